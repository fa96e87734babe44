package unnamed;

// An affine transform (3x3 rotation + translation, column vectors: p' = R p + t).
// Every operation but setIdentity/copyFrom multiplies on the right, so it acts in local space.
public abstract class TrailMesh {

    // row-major 3x4: m[0..2] t=m[3] / m[4..6] t=m[7] / m[8..10] t=m[11]
    protected final float[] m = new float[12];

    public TrailMesh() {
        setIdentity();
    }

    public final void setIdentity() {
        for (int i = 0; i < 12; i++) {
            m[i] = 0.0F;
        }
        m[0] = m[5] = m[10] = 1.0F;
    }

    public final void copyFrom(TrailMesh other) {
        // Copies rotation and translation together; other may be this.
        System.arraycopy(other.m, 0, m, 0, 12);
    }

    public final void translate(float x, float y, float z) {
        for (int r = 0; r < 12; r += 4) {
            // t += R (x, y, z), so the step is in local axes: after rotate(90), translate(1, 0, 0)
            // moves t by (0, 0, -1).
            m[r + 3] += m[r] * x + m[r + 1] * y + m[r + 2] * z;
        }
    }

    // degrees about the local y axis (the wheel axle)
    public final void rotate(float degrees) {
        float a = (float) Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        postRotate(c, 0.0F, s, 0.0F, 1.0F, 0.0F, -s, 0.0F, c);
    }

    // degrees about the local z axis (a spin on the road)
    public final void tilt(float degrees) {
        float a = (float) Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        postRotate(c, -s, 0.0F, s, c, 0.0F, 0.0F, 0.0F, 1.0F);
    }

    // this = this * other
    public final void multiply(TrailMesh other) {
        float[] o = other.m;
        for (int r = 0; r < 12; r += 4) {
            float a0 = m[r];
            float a1 = m[r + 1];
            float a2 = m[r + 2];
            m[r] = a0 * o[0] + a1 * o[4] + a2 * o[8];
            m[r + 1] = a0 * o[1] + a1 * o[5] + a2 * o[9];
            m[r + 2] = a0 * o[2] + a1 * o[6] + a2 * o[10];
            // The old row is held in a0..a2 because its slots are overwritten above; the
            // translation becomes t + R t_other.
            m[r + 3] += a0 * o[3] + a1 * o[7] + a2 * o[11];
        }
    }

    // appends the rotation whose columns are the local axes fx, fy, fz
    final void setBasis(Vector3 fx, Vector3 fy, Vector3 fz) {
        // The arguments are the rows of B, so fx, fy and fz become its columns.
        postRotate(fx.x, fy.x, fz.x, fx.y, fy.y, fz.y, fx.z, fy.z, fz.z);
    }

    // rotates (not translates) v in place
    public final void transformVector(Vector3 v) {
        float x = v.x;
        float y = v.y;
        float z = v.z;
        v.x = m[0] * x + m[1] * y + m[2] * z;
        v.y = m[4] * x + m[5] * y + m[6] * z;
        v.z = m[8] * x + m[9] * y + m[10] * z;
    }

    // copies this transform into a 4x4 matrix (same row/column order, last row 0 0 0 1)
    public final void syncMatrix(Matrix4 out) {
        out.m00 = m[0];
        out.m01 = m[1];
        out.m02 = m[2];
        out.m03 = m[3];
        out.m10 = m[4];
        out.m11 = m[5];
        out.m12 = m[6];
        out.m13 = m[7];
        out.m20 = m[8];
        out.m21 = m[9];
        out.m22 = m[10];
        out.m23 = m[11];
        out.m30 = 0.0F;
        out.m31 = 0.0F;
        out.m32 = 0.0F;
        out.m33 = 1.0F;
    }

    /**
     * this = this * B with B a pure rotation, so the translation column is left as is.
     */
    private void postRotate(float b00, float b01, float b02, float b10, float b11, float b12, float b20, float b21, float b22) {
        for (int r = 0; r < 12; r += 4) {
            float a0 = m[r];
            float a1 = m[r + 1];
            float a2 = m[r + 2];
            m[r] = a0 * b00 + a1 * b10 + a2 * b20;
            m[r + 1] = a0 * b01 + a1 * b11 + a2 * b21;
            m[r + 2] = a0 * b02 + a1 * b12 + a2 * b22;
        }
    }
}
