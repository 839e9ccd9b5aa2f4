// Stand-in for JSR-184 (Mobile 3D Graphics): an animation controller that controls nothing.
package javax.microedition.m3g;

public class AnimationController extends Object3D {

    public AnimationController() {
    }
}
