// Stand-in for JSR-184 (Mobile 3D Graphics): an animation track without keyframes; keeps its controller.
package javax.microedition.m3g;

import java.util.Vector;

public class AnimationTrack extends Object3D {

    private AnimationController controller;

    /**
     * JSR-184 builds a track from a keyframe sequence and a property; this one takes neither.
     */
    AnimationTrack() {
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    void addReferences(Vector refs) {
        if (controller != null)
            refs.addElement(controller);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((AnimationTrack) copy).controller = controller;
    }
}
