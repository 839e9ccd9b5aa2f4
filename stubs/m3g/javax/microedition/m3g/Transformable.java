// Stand-in for JSR-184 (Mobile 3D Graphics): keeps translation, orientation, scale and a general matrix.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float[]   translation = new float[3];
    private float[]   scale       = {1.0F, 1.0F, 1.0F};
    private Transform orientation = new Transform();
    private Transform transform   = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        rotation.postMultiply(orientation);
        orientation = rotation;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    /**
     * No bottom-row check here; for a Node, M3G rejects a last row other than 0 0 0 1.
     */
    public void setTransform(Transform transform) {
        if (transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }

    // T R S M, as in M3G.
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postMultiply(orientation);
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.postMultiply(this.transform);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Transformable target = (Transformable) copy;
        System.arraycopy(translation, 0, target.translation, 0, 3);
        System.arraycopy(scale, 0, target.scale, 0, 3);
        target.orientation.set(orientation);
        target.transform.set(transform);
    }
}
