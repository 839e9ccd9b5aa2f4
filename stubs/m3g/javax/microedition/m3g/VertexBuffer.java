// Stand-in for JSR-184 (Mobile 3D Graphics): a vertex buffer without vertices.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    public VertexBuffer() {
    }
}
