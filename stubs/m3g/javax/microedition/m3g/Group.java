// Stand-in for JSR-184 (Mobile 3D Graphics): keeps its children; pick hits nothing unless a test says so.
//
// Test hook: pickTarget and pickDistance are set by tests only (the game never touches them).
// While pickTarget is null, pick() returns false. When a test sets it to a node that is a
// descendant of the picked group and pickable (it, its ancestors and the group have picking
// enabled), pick() returns true and fills the RayIntersection with that node, pickDistance and
// a ray from the camera's position along its viewing direction (-Z of its own transform).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    public static Node  pickTarget;
    public static float pickDistance;

    private Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null)
            throw new NullPointerException();
        if (child.parent != null || child instanceof World)
            throw new IllegalArgumentException();
        for (Node node = this; node != null; node = node.parent)
            if (node == child)
                throw new IllegalArgumentException();
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    /**
     * Scope, x and y are ignored; JSR-184 casts a ray through (x, y) against nodes within the
     * scope.
     */
    public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
        Node node = pickTarget;
        if (node == null || node == this)
            return false;
        for (; node != this; node = node.parent)
            if (node == null || !node.isPickingEnabled())
                return false;
        if (!isPickingEnabled())
            return false;
        if (ri != null)
            ri.set(pickTarget, pickDistance, camera);
        return true;
    }

    void addReferences(Vector refs) {
        for (int i = 0; i < children.size(); i++)
            refs.addElement(children.elementAt(i));
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        for (int i = 0; i < children.size(); i++)
            ((Group) copy).addChild((Node) ((Node) children.elementAt(i)).duplicate());
    }
}
