// Stand-in for JSR-184 (Mobile 3D Graphics): a 4x4 float matrix, row-major, applied to column vectors.
package javax.microedition.m3g;

public class Transform {

    private final float[] matrix = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            matrix[i] = i % 5 == 0 ? 1.0F : 0.0F;
    }

    public void set(Transform transform) {
        System.arraycopy(transform.matrix, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.matrix);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[]{1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[]{sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // Angle in degrees about the axis (ax, ay, az).
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F)
            return;
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0.0F)
            throw new IllegalArgumentException();
        double half = Math.toRadians(angle) / 2.0D;
        float s = (float) Math.sin(half) / length;
        postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(half));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float length = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (length == 0.0F)
            throw new IllegalArgumentException();
        float x = qx / length;
        float y = qy / length;
        float z = qz / length;
        float w = qw / length;
        multiply(new float[]{
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
                0, 0, 0, 1});
    }

    // Multiplies each 4-element vector of the array by this matrix, in place.
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0)
            throw new IllegalArgumentException();
        float[] v = new float[4];
        for (int i = 0; i < vectors.length; i += 4) {
            for (int row = 0; row < 4; row++)
                v[row] = matrix[row * 4] * vectors[i] + matrix[row * 4 + 1] * vectors[i + 1]
                        + matrix[row * 4 + 2] * vectors[i + 2] + matrix[row * 4 + 3] * vectors[i + 3];
            System.arraycopy(v, 0, vectors, i, 4);
        }
    }

    private void multiply(float[] other) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                for (int k = 0; k < 4; k++)
                    result[row * 4 + col] += matrix[row * 4 + k] * other[k * 4 + col];
        System.arraycopy(result, 0, matrix, 0, 16);
    }
}
