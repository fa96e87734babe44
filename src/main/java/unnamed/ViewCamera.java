/*
 * Camera state for rendering: basis vectors, a viewport, a camera-to-world look-at matrix and a
 * perspective projection, combined on request. setPositionTarget or lookAt fill the basis and
 * look-at matrix; setViewport sets aspect, which setPerspective reads, so the viewport must be set
 * before the projection to take effect. getMatrix multiplies the projection by the inverted
 * look-at and transposes the result, reusing resultMatrix and the shared Matrix4.temp, so each
 * call overwrites the matrix returned by the previous one.
 */
package unnamed;

public abstract class ViewCamera {

    protected float aspect;

    private Matrix4 resultMatrix = new Matrix4();
    private Matrix4 lookAtMatrix = new Matrix4();
    private Matrix4 perspectiveMatrix = new Matrix4();

    public int x;
    public int y;
    public int width;
    public int height;

    public Vector3 right = new Vector3();
    public Vector3 up = new Vector3();
    public Vector3 direction = new Vector3();
    public Vector3 position = new Vector3();

    public ViewCamera() {
        // Default viewport is 240x268, giving an initial aspect of 240/268.
        this.setViewport(0, 0, 240, 268);
    }

    /**
     * Normalizes the caller's vectors in place. right is direction × up, and up is recomputed from
     * right × direction so the basis is orthogonal; the columns hold right, up, negated direction
     * and the eye translation.
     */
    protected void lookAt(Vector3 eye, Vector3 direction, Vector3 upVector) {
        direction.normalize();
        upVector.normalize();

        this.right.cross(direction, upVector);
        this.up.cross(this.right, direction);
        this.direction.set(direction);

        this.lookAtMatrix.m00 = this.right.x;
        this.lookAtMatrix.m01 = this.up.x;
        this.lookAtMatrix.m02 = -this.direction.x;
        this.lookAtMatrix.m03 = eye.x;

        this.lookAtMatrix.m10 = this.right.y;
        this.lookAtMatrix.m11 = this.up.y;
        this.lookAtMatrix.m12 = -this.direction.y;
        this.lookAtMatrix.m13 = eye.y;

        this.lookAtMatrix.m20 = this.right.z;
        this.lookAtMatrix.m21 = this.up.z;
        this.lookAtMatrix.m22 = -this.direction.z;
        this.lookAtMatrix.m23 = eye.z;

        this.lookAtMatrix.m30 = 0.0F;
        this.lookAtMatrix.m31 = 0.0F;
        this.lookAtMatrix.m32 = 0.0F;
        this.lookAtMatrix.m33 = 1.0F;
    }

    public final void setPositionTarget(Vector3 eye, Vector3 target, Vector3 upVector) {
        this.position.set(eye);
        // direction becomes target minus eye and is then passed to lookAt, which normalizes it in
        // place.
        this.direction.set(target);
        this.direction.subtract(eye);
        this.lookAt(eye, this.direction, upVector);
    }

    public final void setViewport(int vx, int vy, int vw, int vh) {
        this.x = vx;
        this.y = vy;
        this.width = vw;
        this.height = vh;

        // A zero or negative size keeps the previous aspect, avoiding a division by zero.
        if (vw > 0 && vh > 0) {
            this.aspect = (float) vw / vh;
        }

    }

    public void setPerspective(float near, float far, int angleInt) {
        // Half the given angle goes to MathUtil.tan, in whatever angle unit it uses.
        float fov = MathUtil.tan(angleInt >> 1);

        this.perspectiveMatrix.reset();

        float projectionX = 1.0F / (fov * this.aspect);
        float projectionY = 1.0F / fov;
        // Depth maps near to 0 and far to 1 after the divide by w: for near 1 and far 100, m22 =
        // 100/99 and m32 = -100/99, so z = 1 gives 0 and z = 100 gives 100/100 = 1.
        float projectionZ = far / (far - near);

        this.perspectiveMatrix.m00 = projectionX;
        this.perspectiveMatrix.m11 = projectionY;
        this.perspectiveMatrix.m22 = projectionZ;
        this.perspectiveMatrix.m32 = -far * near / (far - near);
        this.perspectiveMatrix.m23 = 1.0F;
    }

    public final Matrix4 getMatrix() {
        Matrix4.temp.set(this.lookAtMatrix);
        // Inverting camera-to-world gives the world-to-camera view matrix.
        Matrix4.temp.invert();

        this.resultMatrix.set(this.perspectiveMatrix);
        this.resultMatrix.multiply(Matrix4.temp);
        // The caller receives the transpose of projection times view.
        this.resultMatrix.transpose();

        return this.resultMatrix;
    }
}
