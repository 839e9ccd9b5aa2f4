// Stand-in for JSR-184 (Mobile 3D Graphics): keeps the projection parameters.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC     = 48;
    public static final int PERSPECTIVE = 50;

    private int     projection = GENERIC;
    private float[] params     = new float[4];

    public Camera() {
    }

    /**
     * JSR-184 throws on an out-of-range fovy, aspect or near/far; this stub keeps any values.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projection = PERSPECTIVE;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    // Fills fovy, aspect ratio, near and far when params is not null.
    public int getProjection(float[] params) {
        if (params != null) {
            if (params.length < 4)
                throw new IllegalArgumentException();
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return projection;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Camera) copy).projection = projection;
        System.arraycopy(params, 0, ((Camera) copy).params, 0, 4);
    }
}
