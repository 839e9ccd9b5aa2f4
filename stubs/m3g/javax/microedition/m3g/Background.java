// Stand-in for JSR-184 (Mobile 3D Graphics): keeps the clear colour (0xAARRGGBB).
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Background) copy).color = color;
    }
}
