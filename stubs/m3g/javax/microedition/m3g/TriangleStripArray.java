// Stand-in for JSR-184 (Mobile 3D Graphics): a triangle strip array without strips.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    TriangleStripArray() {
    }
}
