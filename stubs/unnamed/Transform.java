// Stand-in for the game's 3D renderer: a 4x4 model transform used only for drawing.
package unnamed;

public class Transform {
    public static Transform identity = new Transform();
    public static Transform scratch = new Transform();

    public final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void translate(float x, float y, float z) {
        for (int r = 0; r < 4; r++) {
            m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
        }
    }

    public void rotateX(int degrees) {
        rotate(degrees, 1, 2);
    }

    public void rotateY(int degrees) {
        rotate(degrees, 2, 0);
    }

    private void rotate(int degrees, int a, int b) {
        double rad = Math.toRadians(degrees % 360);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        System.arraycopy(m, 0, tmp, 0, 16);
        for (int r = 0; r < 4; r++) {
            m[r * 4 + a] = tmp[r * 4 + a] * c + tmp[r * 4 + b] * s;
            m[r * 4 + b] = tmp[r * 4 + b] * c - tmp[r * 4 + a] * s;
        }
    }
}
