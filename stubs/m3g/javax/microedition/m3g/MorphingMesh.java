// Stand-in for JSR-184 (Mobile 3D Graphics): a mesh without morph targets.
package javax.microedition.m3g;

public class MorphingMesh extends Mesh {

    MorphingMesh() {
    }
}
