/*
 * Holds a 4x4 float matrix in sixteen public fields and changes it in place by transpose, product
 * and inverse. multiply and invert both stage their numbers in the shared static work array while
 * holding its lock, so calls on different matrices from several threads do not mix their rows.
 * toArray and fromArray map the fields to and from row-major order (index r*4+c), which both loops
 * index into. temp is one shared static instance.
 */
package unnamed;

// 4x4 matrix, mRC = row R, column C; column vectors (v' = M v).
public final class Matrix4 {

    public static final Matrix4 temp = new Matrix4();

    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    /**
     * Scratch space for multiply (this at 0..15, o at 16..31) and for invert (a 4x8 augmented
     * matrix, row r starting at r*8); guarded by synchronizing on the array itself.
     */
    private static final float[] work = new float[32];

    public Matrix4() {
        // Starts as the identity; the other twelve fields keep Java's default of zero.
        m00 = m11 = m22 = m33 = 1.0F;
    }

    // all zero
    public final void reset() {
        // Loads sixteen zeros, so unlike the constructor this leaves no identity diagonal.
        fromArray(new float[16], 0);
    }

    public final void set(Matrix4 o) {
        m00 = o.m00; m01 = o.m01; m02 = o.m02; m03 = o.m03;
        m10 = o.m10; m11 = o.m11; m12 = o.m12; m13 = o.m13;
        m20 = o.m20; m21 = o.m21; m22 = o.m22; m23 = o.m23;
        m30 = o.m30; m31 = o.m31; m32 = o.m32; m33 = o.m33;
    }

    public final void transpose() {
        float t;
        t = m01; m01 = m10; m10 = t;
        t = m02; m02 = m20; m20 = t;
        t = m03; m03 = m30; m30 = t;
        t = m12; m12 = m21; m21 = t;
        t = m13; m13 = m31; m31 = t;
        t = m23; m23 = m32; m32 = t;
    }

    // this = this * o
    public final void multiply(Matrix4 o) {
        synchronized (work) {
            float[] w = work;
            toArray(w, 0);
            o.toArray(w, 16);
            // The product goes into a fresh array, not straight into the fields, because every
            // output entry still reads the original rows of this. Example: c[1*4+2] is row 1 of
            // this (w[4..7]) dotted with column 2 of o (w[18], w[22], w[26], w[30]).
            float[] c = new float[16];
            for (int r = 0; r < 4; r++) {
                for (int k = 0; k < 4; k++) {
                    c[r * 4 + k] = w[r * 4] * w[16 + k] + w[r * 4 + 1] * w[20 + k] + w[r * 4 + 2] * w[24 + k] + w[r * 4 + 3] * w[28 + k];
                }
            }
            fromArray(c, 0);
        }
    }

    // Gauss-Jordan with partial pivoting; a singular matrix is left unchanged.
    public final void invert() {
        synchronized (work) {
            float[] w = work;
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) {
                    // The right half of each 8-wide row starts as the identity; the row operations
                    // that turn the left half into the identity turn this half into the inverse.
                    w[r * 8 + 4 + c] = r == c ? 1.0F : 0.0F;
                }
            }
            float[] a = new float[16];
            toArray(a, 0);
            for (int r = 0; r < 4; r++) {
                System.arraycopy(a, r * 4, w, r * 8, 4);
            }
            for (int col = 0; col < 4; col++) {
                int pivot = col;
                for (int r = col + 1; r < 4; r++) {
                    // Picks the row at or below col with the largest magnitude in this column, so
                    // the division below uses the biggest available pivot.
                    if (Math.abs(w[r * 8 + col]) > Math.abs(w[pivot * 8 + col])) {
                        pivot = r;
                    }
                }
                float p = w[pivot * 8 + col];
                // Returning here skips fromArray, so the fields keep their old values; the work
                // array is left half reduced, and the next call rewrites it before use.
                if (Math.abs(p) < 1.0E-12F) {
                    return;
                }
                if (pivot != col) {
                    for (int c = 0; c < 8; c++) {
                        float t = w[col * 8 + c];
                        w[col * 8 + c] = w[pivot * 8 + c];
                        w[pivot * 8 + c] = t;
                    }
                }
                for (int c = 0; c < 8; c++) {
                    w[col * 8 + c] /= p;
                }
                // Clears column col in every other row, above as well as below, so after the last
                // column the left half is the identity and no back-substitution is needed.
                for (int r = 0; r < 4; r++) {
                    float f = w[r * 8 + col];
                    if (r != col && f != 0.0F) {
                        for (int c = 0; c < 8; c++) {
                            w[r * 8 + c] -= f * w[col * 8 + c];
                        }
                    }
                }
            }
            // Copies the right half (offset 4 in each 8-wide row) back as the result.
            for (int r = 0; r < 4; r++) {
                System.arraycopy(w, r * 8 + 4, a, r * 4, 4);
            }
            fromArray(a, 0);
        }
    }

    private void toArray(float[] a, int i) {
        a[i] = m00; a[i + 1] = m01; a[i + 2] = m02; a[i + 3] = m03;
        a[i + 4] = m10; a[i + 5] = m11; a[i + 6] = m12; a[i + 7] = m13;
        a[i + 8] = m20; a[i + 9] = m21; a[i + 10] = m22; a[i + 11] = m23;
        a[i + 12] = m30; a[i + 13] = m31; a[i + 14] = m32; a[i + 15] = m33;
    }

    private void fromArray(float[] a, int i) {
        m00 = a[i]; m01 = a[i + 1]; m02 = a[i + 2]; m03 = a[i + 3];
        m10 = a[i + 4]; m11 = a[i + 5]; m12 = a[i + 6]; m13 = a[i + 7];
        m20 = a[i + 8]; m21 = a[i + 9]; m22 = a[i + 10]; m23 = a[i + 11];
        m30 = a[i + 12]; m31 = a[i + 13]; m32 = a[i + 14]; m33 = a[i + 15];
    }
}
