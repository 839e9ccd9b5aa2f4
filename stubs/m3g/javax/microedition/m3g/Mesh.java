// Stand-in for JSR-184 (Mobile 3D Graphics): one submesh; a duplicate shares its buffers and appearance.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Unlike the M3G Mesh, this stub's constructor accepts a null vertex buffer or submesh, where M3G
 * throws NullPointerException.
 */
public class Mesh extends Node {

    VertexBuffer vertices;
    IndexBuffer  triangles;
    Appearance[] appearances = new Appearance[1];

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        triangles = submesh;
        appearances[0] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void addReferences(Vector refs) {
        if (vertices != null)
            refs.addElement(vertices);
        if (triangles != null)
            refs.addElement(triangles);
        for (int i = 0; i < appearances.length; i++)
            if (appearances[i] != null)
                refs.addElement(appearances[i]);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Mesh mesh = (Mesh) copy;
        mesh.vertices = vertices;
        mesh.triangles = triangles;
        mesh.appearances = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, mesh.appearances, 0, appearances.length);
    }
}
