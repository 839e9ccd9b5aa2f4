// Stand-in for JSR-184 (Mobile 3D Graphics): keeps the format and the source image, no pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;

    private int    format = RGB;
    private Object image;

    Image2D() {
    }

    /**
     * Any format is kept, unlike JSR-184.
     */
    public Image2D(int format, Object image) {
        if (image == null)
            throw new NullPointerException();
        this.format = format;
        this.image = image;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Image2D) copy).format = format;
        ((Image2D) copy).image = image;
    }
}
