// Stand-in for JSR-184 (Mobile 3D Graphics): keeps its image, filtering, wrapping and blending.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST    = 210;
    public static final int FUNC_MODULATE     = 227;
    public static final int WRAP_REPEAT       = 241;

    private Image2D image;
    private int     levelFilter = FILTER_BASE_LEVEL;
    private int     imageFilter = FILTER_NEAREST;
    private int     wrappingS   = WRAP_REPEAT;
    private int     wrappingT   = WRAP_REPEAT;
    private int     blending    = FUNC_MODULATE;

    Texture2D() {
    }

    /**
     * This stub keeps any image, null included, while M3G throws NullPointerException for null and
     * IllegalArgumentException for sides that are not powers of two.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public void setBlending(int func) {
        blending = func;
    }

    void addReferences(Vector refs) {
        if (image != null)
            refs.addElement(image);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Texture2D texture = (Texture2D) copy;
        texture.image = image;
        texture.levelFilter = levelFilter;
        texture.imageFilter = imageFilter;
        texture.wrappingS = wrappingS;
        texture.wrappingT = wrappingT;
        texture.blending = blending;
    }
}
