// Stand-in for JSR-184 (Mobile 3D Graphics): the root group with an active camera.
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null)
            throw new NullPointerException();
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((World) copy).activeCamera = activeCamera;
    }
}
