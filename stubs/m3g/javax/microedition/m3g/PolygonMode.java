// Stand-in for JSR-184 (Mobile 3D Graphics): keeps culling, shading and perspective correction.
package javax.microedition.m3g;

/**
 * Unlike M3G, setCulling and setShading store any int, where M3G throws IllegalArgumentException
 * for an unknown mode.
 */
public class PolygonMode extends Object3D {

    public static final int CULL_BACK    = 160;
    public static final int CULL_NONE    = 162;
    public static final int SHADE_FLAT   = 164;
    public static final int SHADE_SMOOTH = 165;

    private int     culling = CULL_BACK;
    private int     shading = SHADE_SMOOTH;
    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        PolygonMode mode = (PolygonMode) copy;
        mode.culling = culling;
        mode.shading = shading;
        mode.perspectiveCorrection = perspectiveCorrection;
    }
}
