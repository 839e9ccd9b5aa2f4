// Stand-in for JSR-184 (Mobile 3D Graphics): reads a placeholder scene list instead of M3G binary data.
//
// Placeholder format: plain text, one object a line, fields separated by spaces:
//
//     Type userID ownerID
//
// Type is a class of this package (World, Group, Mesh, SkinnedMesh, MorphingMesh, Camera, Light,
// VertexBuffer, TriangleStripArray, Appearance, PolygonMode, Texture2D, Image2D, AnimationTrack,
// AnimationController, Background). ownerID is the user ID of an object listed on an earlier line;
// every ID is listed once per file. Blank lines and text from '#' to the end of a line are ignored.
// The first object line is "World userID" (no owner); the loaded World is element [0] of the result.
// What an object becomes depends on its owner:
//     Node under a Group or World        child (the first Camera under the World is its active camera)
//     Group under a SkinnedMesh           that mesh's skeleton
//     VertexBuffer / TriangleStripArray / Appearance under a Mesh
//                                         its vertex buffer / index buffer / appearance 0
//     PolygonMode / Texture2D under an Appearance   its polygon mode / texture 0
//     Image2D under a Texture2D           its image
//     AnimationController under an AnimationTrack  its controller
//     AnimationTrack under any object     one of its animation tracks
// There is no geometry, texture or keyframe data. Example:
//
//     World 0
//     Mesh 66 0
//     VertexBuffer 59 66
//     Appearance 65 66
//     PolygonMode 265 65
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;

public class Loader {

    private Loader() {
    }

    /**
     * Reads only the text list above; M3G binary data fails here with an IOException, unlike
     * JSR-184.
     */
    public static Object3D[] load(String name) throws IOException {
        String text = read(name);
        Hashtable objects = new Hashtable();
        World world = null;
        int lineNumber = 0;
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            lineNumber++;
            if (line.indexOf('#') >= 0)
                line = line.substring(0, line.indexOf('#'));
            Vector fields = fields(line);
            if (fields.size() == 0)
                continue;
            String where = name + ":" + lineNumber + ": ";
            if (fields.size() != (world == null ? 2 : 3) || world == null && !"World".equals(fields.elementAt(0)))
                throw new IOException(where + (world == null ? "expected World userID" : "expected Type userID ownerID"));
            Object3D object;
            Integer id;
            try {
                object = (Object3D) Class.forName("javax.microedition.m3g." + fields.elementAt(0)).newInstance();
                id = Integer.valueOf((String) fields.elementAt(1));
            } catch (Exception e) {
                throw new IOException(where + "bad type or id: " + line.trim());
            }
            if (objects.containsKey(id))
                throw new IOException(where + "id listed twice: " + id);
            object.setUserID(id.intValue());
            objects.put(id, object);
            if (world == null) {
                world = (World) object;
                continue;
            }
            Object3D owner;
            try {
                owner = (Object3D) objects.get(Integer.valueOf((String) fields.elementAt(2)));
            } catch (NumberFormatException e) {
                owner = null;
            }
            if (owner == null || !attach(object, owner, world))
                throw new IOException(where + "cannot hang " + fields.elementAt(0) + " under " + fields.elementAt(2));
        }
        if (world == null)
            throw new IOException(name + ": no World");
        // Only the World is returned; JSR-184 returns every object that no other object refers to.
        return new Object3D[]{world};
    }

    private static boolean attach(Object3D object, Object3D owner, World world) {
        if (owner instanceof SkinnedMesh && object instanceof Group) {
            SkinnedMesh mesh = (SkinnedMesh) owner;
            if (mesh.skeleton != null)
                return false;
            mesh.skeleton = (Group) object;
            mesh.skeleton.parent = mesh;
        } else if (owner instanceof Group && object instanceof Node && !(object instanceof World)) {
            ((Group) owner).addChild((Node) object);
            if (owner == world && object instanceof Camera && world.getActiveCamera() == null)
                world.setActiveCamera((Camera) object);
        } else if (owner instanceof Mesh && object instanceof VertexBuffer) {
            ((Mesh) owner).vertices = (VertexBuffer) object;
        } else if (owner instanceof Mesh && object instanceof IndexBuffer) {
            ((Mesh) owner).triangles = (IndexBuffer) object;
        } else if (owner instanceof Mesh && object instanceof Appearance) {
            ((Mesh) owner).setAppearance(0, (Appearance) object);
        } else if (owner instanceof Appearance && object instanceof PolygonMode) {
            ((Appearance) owner).setPolygonMode((PolygonMode) object);
        } else if (owner instanceof Appearance && object instanceof Texture2D) {
            ((Appearance) owner).setTexture(0, (Texture2D) object);
        } else if (owner instanceof Texture2D && object instanceof Image2D) {
            ((Texture2D) owner).setImage((Image2D) object);
        } else if (owner instanceof AnimationTrack && object instanceof AnimationController) {
            ((AnimationTrack) owner).setController((AnimationController) object);
        } else if (object instanceof AnimationTrack) {
            owner.addAnimationTrack((AnimationTrack) object);
        } else {
            return false;
        }
        return true;
    }

    private static Vector fields(String line) {
        Vector fields = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) <= ' ';
            if (blank && start >= 0) {
                fields.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        return fields;
    }

    // Missing resource -> IOException, as the real Loader.
    private static String read(String name) throws IOException {
        InputStream in = null;
        if (name.length() > 0) {
            in = Loader.class.getResourceAsStream(name);
            // In MicroEmulator the MIDlet's jar has a class loader of its own.
            if (in == null && MIDletBridge.getCurrentMIDlet() != null)
                in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        if (in == null)
            throw new IOException("no resource: " + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            return new String(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
