// Stand-in for JSR-184 (Mobile 3D Graphics): a mesh with a skeleton group; a duplicate copies the skeleton.
package javax.microedition.m3g;

import java.util.Vector;

public class SkinnedMesh extends Mesh {

    Group skeleton;

    SkinnedMesh() {
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        if (skeleton != null)
            refs.addElement(skeleton);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        if (skeleton != null) {
            Group bones = (Group) skeleton.duplicate();
            bones.parent = (SkinnedMesh) copy;
            ((SkinnedMesh) copy).skeleton = bones;
        }
    }
}
