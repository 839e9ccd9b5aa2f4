// Stand-in for JSR-184 (Mobile 3D Graphics): keeps a polygon mode and textures; a duplicate shares them.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

    private PolygonMode polygonMode;
    /**
     * Two texture units are assumed here; JSR-184 leaves that count to the device.
     */
    private Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    void addReferences(Vector refs) {
        if (polygonMode != null)
            refs.addElement(polygonMode);
        for (int i = 0; i < textures.length; i++)
            if (textures[i] != null)
                refs.addElement(textures[i]);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Appearance) copy).polygonMode = polygonMode;
        System.arraycopy(textures, 0, ((Appearance) copy).textures, 0, textures.length);
    }
}
