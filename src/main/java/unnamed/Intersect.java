/*
 * Tests two oriented boxes for overlap on the 15 separating axes: the 3 face axes of A, the 3 of
 * B, and the 9 cross products of their edges. It works in A's frame after rotating B's axes and
 * the centre offset into that frame. It returns false as soon as any axis separates the boxes.
 */
package unnamed;

// Oriented-box overlap by the separating-axis test.
public final class Intersect {

    // Box A: centre posA, half sizes halfA, toA = A's inverse rotation (world -> A's frame).
    // Box B: centre posB, half sizes halfB, rotB = B's rotation (B's frame -> world).
    public static boolean test(Vector3 posA, Vector3 halfA, Matrix4 toA, Vector3 posB, Vector3 halfB, Matrix4 rotB) {
        float[] ia = rows(toA);
        float[] rb = rows(rotB);
        float[] r = new float[9];
        float[] ar = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // r is B's rotation expressed in A's frame. The small epsilon on each absolute
                // value keeps the cross-product tests robust when edges are nearly parallel.
                float v = ia[i * 3] * rb[j] + ia[i * 3 + 1] * rb[3 + j] + ia[i * 3 + 2] * rb[6 + j];
                r[i * 3 + j] = v;
                ar[i * 3 + j] = Math.abs(v) + 1.0E-5F;
            }
        }
        float dx = posB.x - posA.x;
        float dy = posB.y - posA.y;
        float dz = posB.z - posA.z;
        float[] t = new float[3];
        for (int i = 0; i < 3; i++) {
            // The centre offset rotated into A's frame.
            t[i] = ia[i * 3] * dx + ia[i * 3 + 1] * dy + ia[i * 3 + 2] * dz;
        }
        float[] a = {halfA.x, halfA.y, halfA.z};
        float[] b = {halfB.x, halfB.y, halfB.z};
        // axes of A
        for (int i = 0; i < 3; i++) {
            // Offset along A's axis i against A's half size plus B's extent projected onto that
            // axis.
            if (Math.abs(t[i]) > a[i] + b[0] * ar[i * 3] + b[1] * ar[i * 3 + 1] + b[2] * ar[i * 3 + 2]) {
                return false;
            }
        }
        // axes of B
        for (int j = 0; j < 3; j++) {
            float d = t[0] * r[j] + t[1] * r[3 + j] + t[2] * r[6 + j];
            if (Math.abs(d) > b[j] + a[0] * ar[j] + a[1] * ar[3 + j] + a[2] * ar[6 + j]) {
                return false;
            }
        }
        // A_i x B_j
        for (int i = 0; i < 3; i++) {
            int i1 = (i + 1) % 3;
            int i2 = (i + 2) % 3;
            for (int j = 0; j < 3; j++) {
                int j1 = (j + 1) % 3;
                int j2 = (j + 2) % 3;
                float ra = a[i1] * ar[i2 * 3 + j] + a[i2] * ar[i1 * 3 + j];
                float rbj = b[j1] * ar[i * 3 + j2] + b[j2] * ar[i * 3 + j1];
                // Axis A_i × B_j: the offset and both extents are projected onto it using only the
                // r entries.
                if (Math.abs(t[i2] * r[i1 * 3 + j] - t[i1] * r[i2 * 3 + j]) > ra + rbj) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float[] rows(Matrix4 m) {
        // Only the 3×3 rotation part is read; any translation in the matrix is ignored.
        return new float[]{m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22};
    }
}
