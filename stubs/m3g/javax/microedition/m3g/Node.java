// Stand-in for JSR-184 (Mobile 3D Graphics): a scene graph node with one parent and two flags.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node            parent;
    private boolean renderingEnabled = true;
    private boolean pickingEnabled   = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    public boolean isPickingEnabled() {
        return pickingEnabled;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Node) copy).renderingEnabled = renderingEnabled;
        ((Node) copy).pickingEnabled = pickingEnabled;
    }
}
