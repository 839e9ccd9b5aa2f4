// Stand-in for JSR-184 (Mobile 3D Graphics): keeps mode and intensity.
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT     = 128;
    public static final int DIRECTIONAL = 129;

    private int   mode      = DIRECTIONAL;
    private float intensity = 1.0F;

    public Light() {
    }

    /**
     * Any mode is kept; JSR-184 rejects unknown ones.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Light) copy).mode = mode;
        ((Light) copy).intensity = intensity;
    }
}
