/*
 * A mutable float 3-vector whose operations write their result into the receiver. buildBasis turns
 * a heading and a roll into a rotation on a TrailMesh. The static zero, up and scratch are public
 * mutable instances, so a change made through one reference is seen by every user.
 */
package unnamed;

public final class Vector3 {

    public static final Vector3 zero = new Vector3();
    /**
     * World up is +z. buildBasis takes the side of the vector nearest up from this value.
     */
    public static final Vector3 up = new Vector3(0.0F, 0.0F, 1.0F);
    /**
     * A shared temporary: its contents are not kept between callers.
     */
    public static final Vector3 scratch = new Vector3();

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        set(v);
    }

    public final void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void setTo(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void subtract(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void scale(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public final void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // leaves a zero vector unchanged
    public final void normalize() {
        float len = length();
        if (len > 0.0F) {
            scale(1.0F / len);
        }
    }

    // this = a x b (a or b may be this)
    public final void cross(Vector3 a, Vector3 b) {
        // All three components are computed before any is stored, which is what lets a or b be
        // this. For example, (1,0,0) x (0,1,0) = (0,0,1).
        float cx = a.y * b.z - a.z * b.y;
        float cy = a.z * b.x - a.x * b.z;
        float cz = a.x * b.y - a.y * b.x;
        x = cx;
        y = cy;
        z = cz;
    }

    public final boolean matches(Vector3 v) {
        // Exact float equality with no tolerance.
        return x == v.x && y == v.y && z == v.z;
    }

    /**
     * Skips the square root, for comparing distances.
     */
    public final float distanceSquared(Vector3 v) {
        float dx = x - v.x;
        float dy = y - v.y;
        float dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public final float distanceTo(Vector3 v) {
        return (float) Math.sqrt(distanceSquared(v));
    }

    // Writes into mesh the rotation whose local +x is the heading, local z the side nearest world up,
    // rolled by roll degrees about the heading.
    public static void buildBasis(TrailMesh mesh, Vector3 heading, short roll) {
        Vector3 fx = new Vector3(heading);
        fx.normalize();
        // A zero heading falls back to +x.
        if (fx.x == 0.0F && fx.y == 0.0F && fx.z == 0.0F) {
            fx.x = 1.0F;
        }
        Vector3 fy = new Vector3();
        // For heading (1,0,0) this gives fy (0,1,0), and then fz (0,0,1), which is the identity.
        fy.cross(up, fx);
        // A heading parallel to up makes the cross product near zero. Then fy falls back to +y:
        // for heading (0,0,1), fz comes out as (-1,0,0).
        if (fy.length() < 1.0E-4F) {
            fy.setTo(0.0F, 1.0F, 0.0F);
        }
        fy.normalize();
        Vector3 fz = new Vector3();
        fz.cross(fx, fy);
        if (roll != 0) {
            float a = (float) Math.toRadians(roll);
            float c = (float) Math.cos(a);
            float s = (float) Math.sin(a);
            // Turns fy toward fz by the roll. fz is then rebuilt as fx x ry so the three axes stay
            // perpendicular; at roll 90, ry is the old fz and the new fz is the old -fy.
            Vector3 ry = new Vector3(fy.x * c + fz.x * s, fy.y * c + fz.y * s, fy.z * c + fz.z * s);
            fz.cross(fx, ry);
            fy = ry;
        }
        // setBasis multiplies on the right of what mesh already holds, so a caller wanting only
        // this rotation resets mesh first.
        mesh.setBasis(fx, fy, fz);
    }
}
