// Stand-in for JSR-184 (Mobile 3D Graphics): keeps the scene graph, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    private int    userID;
    private Vector animationTracks = new Vector();

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    // Depth-first over this object and everything it references.
    public Object3D find(int userID) {
        if (this.userID == userID)
            return this;
        Vector refs = references();
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null)
                return found;
        }
        return null;
    }

    public int getReferences(Object3D[] references) {
        Vector refs = references();
        if (references != null) {
            if (references.length < refs.size())
                throw new IllegalArgumentException();
            refs.copyInto(references);
        }
        return refs.size();
    }

    // A new object of the same class; references are shared, a node's descendants are duplicated.
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) getClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        copyTo(copy);
        return copy;
    }

    /**
     * This stub applies none of the added animation tracks and always returns 0, while M3G's
     * animate updates the animated properties and returns a validity interval.
     */
    public int animate(int time) {
        return 0;
    }

    public void addAnimationTrack(AnimationTrack animationTrack) {
        if (animationTrack == null)
            throw new NullPointerException();
        if (animationTracks.contains(animationTrack))
            throw new IllegalArgumentException();
        animationTracks.addElement(animationTrack);
    }

    // Subclasses add the objects they reference directly.
    void addReferences(Vector refs) {
    }

    void copyTo(Object3D copy) {
        copy.userID = userID;
        for (int i = 0; i < animationTracks.size(); i++)
            copy.animationTracks.addElement(animationTracks.elementAt(i));
    }

    private Vector references() {
        Vector refs = new Vector();
        addReferences(refs);
        for (int i = 0; i < animationTracks.size(); i++)
            refs.addElement(animationTracks.elementAt(i));
        return refs;
    }
}
