// Stand-in for JSR-184 (Mobile 3D Graphics): the result of Group.pick (see Group.pickTarget).
package javax.microedition.m3g;

public class RayIntersection {

    private Node    intersected;
    private float   distance;
    private float[] ray = {0, 0, 0, 0, 0, 1};

    public RayIntersection() {
    }

    public Node getIntersected() {
        return intersected;
    }

    public float getDistance() {
        return distance;
    }

    // Origin (x, y, z) then unit direction (x, y, z).
    public void getRay(float[] ray) {
        if (ray.length < 6)
            throw new IllegalArgumentException();
        System.arraycopy(this.ray, 0, ray, 0, 6);
    }

    // The ray starts at the camera and runs along its -Z axis (the camera's own transform only).
    void set(Node intersected, float distance, Camera camera) {
        this.intersected = intersected;
        this.distance = distance;
        float[] v = {0, 0, 0, 1, 0, 0, -1, 0};
        if (camera != null) {
            Transform transform = new Transform();
            camera.getCompositeTransform(transform);
            transform.transform(v);
        }
        float length = (float) Math.sqrt(v[4] * v[4] + v[5] * v[5] + v[6] * v[6]);
        if (length == 0.0F)
            length = 1.0F;
        ray = new float[]{v[0], v[1], v[2], v[4] / length, v[5] / length, v[6] / length};
    }
}
