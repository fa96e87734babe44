/*
 * Drives the race camera around one kart: each update either eases a chase pose in behind the kart
 * or plays a timed shot (a smoothstep fly-in from high and to the side, or one orbit) from the
 * pose the camera had when the shot began. The subject is taken from the controller's player car
 * when none is set, and it is dropped once its transform is gone. A crash shake alternates the
 * camera height and fades one step per frame. permits and isVisible answer whether a kart is in
 * view or in range.
 */
package unnamed;

// The race camera rig: follows a kart from behind, plays timed shots (fly-in, orbit) that end
// through canSkip/skip, shakes on a crash, and answers what the camera can see.
public class GameState {

    static final int FOLLOW = 0;
    static final int FLY_IN = 2;
    static final int ORBIT = 3;

    private static final float FAR = 1500.0F;
    private static final int FOV = 60;
    /**
     * Cosine of half the field of view plus 8 degrees of margin, so cos 38° ≈ 0.788.
     */
    private static final float COS_VIEW = (float) Math.cos(Math.toRadians((FOV >> 1) + 8));

    public ViewCamera hudCamera = new PerspectiveCamera();
    public Vector3 cameraPos = new Vector3();
    public int viewDistance = (int) FAR;
    public Frustum frustum = new Frustum();
    public int playbackMode = FOLLOW;

    protected RacerCar subject;
    private ViewCamera camera = new PerspectiveCamera();
    private Vector3 look = new Vector3();
    private Vector3 startEye = new Vector3();
    private Vector3 startLook = new Vector3();
    private Vector3 eye = new Vector3();
    private Vector3 target = new Vector3();
    private int shotTime;
    private int shotLength;
    private int shake;

    public GameState() {
        camera.setPerspective(1.0F, FAR, FOV);
    }

    public final ViewCamera getCamera() {
        return camera;
    }

    public final boolean isAnimating() {
        return playbackMode != FOLLOW;
    }

    // the running shot has played to its end
    public final boolean canSkip() {
        // A shot of length 0 can be skipped at once.
        return playbackMode != FOLLOW && shotTime >= shotLength;
    }

    /**
     * Skipping snaps straight to the chase pose, with no easing.
     */
    public final void skip(GameController controller) {
        playbackMode = FOLLOW;
        shotTime = 0;
        shotLength = 0;
        if (subjectOf(controller) != null) {
            followPose();
            look.set(target);
            cameraPos.set(eye);
            apply();
        }
    }

    public void reset() {
        playbackMode = FOLLOW;
        shotTime = 0;
        shotLength = 0;
        shake = 0;
    }

    public final void trigger(int strength) {
        // The strongest pending shake wins; a weaker trigger during a shake is ignored.
        if (shake < strength) {
            shake = strength;
        }
    }

    public final void update(GameController controller) {
        if (subjectOf(controller) == null) {
            return;
        }
        // shotTime stops at shotLength, so a finished shot holds its last pose until skip is
        // called.
        if (shotTime < shotLength) {
            shotTime++;
        }
        pose();
        if (shake > 0) {
            // Height offset alternates in sign and fades: shake 4 gives +3.2, then -2.4, +1.6 and
            // -0.8 over the next frames.
            cameraPos.z += (shake & 1) == 0 ? shake * 0.8F : -shake * 0.8F;
            shake--;
        }
        apply();
    }

    // true while the kart is in front of the camera and in range (so it must not vanish)
    public final boolean permits(RacerCar car) {
        Vector3 p = car.getTransform();
        if (p == null) {
            return false;
        }
        float dx = p.x - cameraPos.x;
        float dy = p.y - cameraPos.y;
        float dz = p.z - cameraPos.z;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist > FAR) {
            return false;
        }
        // A kart closer than two radii counts as seen whatever the direction.
        if (dist < 2.0F * RacerCar.getRadius()) {
            return true;
        }
        Vector3 d = camera.direction;
        // Dot product against dist times the cosine: with a unit view direction this accepts karts
        // within about 38° of the view axis.
        return dx * d.x + dy * d.y + dz * d.z >= dist * COS_VIEW;
    }

    // within view distance of the camera (the frustum stand-in holds no planes)
    public static boolean isVisible(RacerCar car, Frustum frustum, Vector3 camPos, int viewDistance) {
        Vector3 p = car.getTransform();
        // Padded by the kart radius and compared squared, so no square root is needed.
        float reach = viewDistance + RacerCar.getRadius();
        return p != null && p.distanceSquared(camPos) <= reach * reach;
    }

    protected final void beginShot(RacerCar car, int shot, int length) {
        subject = car;
        playbackMode = shot;
        shotTime = 0;
        shotLength = length;
        // The shot blends from wherever the camera was when it began.
        startEye.set(cameraPos);
        startLook.set(look);
        if (shot == FLY_IN) {
            // from high above, ahead and to the side of the kart
            Vector3 p = car.getTransform();
            Vector3 h = heading();
            Vector3 s = side(h);
            // Fly-in start: 220 units ahead along the heading, 120 to the side and 160 above the
            // kart, looking at the kart.
            startEye.setTo(p.x + h.x * 220.0F + s.x * 120.0F, p.y + h.y * 220.0F + s.y * 120.0F, p.z + 160.0F);
            startLook.set(p);
        }
        pose();
        apply();
    }

    private RacerCar subjectOf(GameController controller) {
        // The player's car is adopted when no subject is set, and dropped again when its transform
        // is null.
        if (subject == null && controller != null && controller.getPlayerCar() instanceof RacerCar) {
            subject = (RacerCar) controller.getPlayerCar();
        }
        if (subject != null && subject.getTransform() == null) {
            subject = null;
        }
        return subject;
    }

    private Vector3 heading() {
        Vector3 h = new Vector3(subject.getHeading());
        // The heading is flattened to the ground plane; when it has no ground part, the x axis is
        // used instead.
        h.z = 0.0F;
        h.normalize();
        if (h.x == 0.0F && h.y == 0.0F) {
            h.x = 1.0F;
        }
        return h;
    }

    private static Vector3 side(Vector3 h) {
        Vector3 s = new Vector3();
        s.cross(Vector3.up, h);
        return s;
    }

    // chase pose behind the kart into eye/target
    private void followPose() {
        Vector3 p = subject.getTransform();
        Vector3 h = heading();
        // Eye 60 units behind and 24 above the kart, target 30 ahead and 6 above.
        eye.setTo(p.x - h.x * 60.0F, p.y - h.y * 60.0F, p.z + 24.0F);
        target.setTo(p.x + h.x * 30.0F, p.y + h.y * 30.0F, p.z + 6.0F);
    }

    private void pose() {
        followPose();
        if (playbackMode == FOLLOW) {
            // Covers half the remaining gap each frame: a lag of 40 units shrinks to 20, 10, 5.
            blend(cameraPos, eye, 0.5F);
            blend(look, target, 0.5F);
            return;
        }
        // Shot progress runs from 0 to 1; a zero length jumps to the end pose.
        float t = shotLength > 0 ? (float) shotTime / shotLength : 1.0F;
        if (playbackMode == FLY_IN) {
            // Smoothstep easing: t 0.25 gives 0.15625, t 0.5 gives 0.5, t 1 gives 1.
            float s = t * t * (3.0F - 2.0F * t);
            cameraPos.set(startEye);
            blend(cameraPos, eye, s);
            look.set(startLook);
            blend(look, target, s);
        } else {
            // one turn around the kart, starting behind it
            Vector3 p = subject.getTransform();
            Vector3 h = heading();
            Vector3 sd = side(h);
            double a = t * 2.0 * Math.PI;
            // At t 0, c is -70, so the orbit starts 70 units behind the kart; at t 0.25 it is 70
            // to the side.
            float c = (float) -Math.cos(a) * 70.0F;
            float sn = (float) Math.sin(a) * 70.0F;
            cameraPos.setTo(p.x + h.x * c + sd.x * sn, p.y + h.y * c + sd.y * sn, p.z + 25.0F);
            look.setTo(p.x, p.y, p.z + 5.0F);
        }
    }

    private static void blend(Vector3 v, Vector3 to, float f) {
        v.x += (to.x - v.x) * f;
        v.y += (to.y - v.y) * f;
        v.z += (to.z - v.z) * f;
    }

    private void apply() {
        // An eye sitting on its target gives no view direction, so the target is lowered by one
        // unit.
        if (cameraPos.distanceSquared(look) < 1.0E-4F) {
            look.z -= 1.0F;
        }
        camera.setPositionTarget(cameraPos, look, Vector3.up);
    }
}
