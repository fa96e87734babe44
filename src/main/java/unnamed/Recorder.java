package unnamed;

// The camera director of a race: which kart the rig films and which shot it plays.
public final class Recorder extends GameState {

    /**
     * Shot lengths in ticks.
     */
    private static final int FLY_IN_TICKS = 30;
    private static final int ORBIT_TICKS = 40;

    // race start: the countdown fly-in onto the kart
    public final void start(RacerCar car) {
        reset();
        beginShot(car, FLY_IN, FLY_IN_TICKS);
    }

    public final void record(RacerCar car) {
        record(car, false);
    }

    // films car; newShot starts the finish shot (one turn around it), otherwise the running shot goes on
    public final void record(RacerCar car, boolean newShot) {
        // Without newShot only the subject changes, so the shot in progress carries on with the
        // new kart.
        if (newShot) {
            beginShot(car, ORBIT, ORBIT_TICKS);
        } else {
            subject = car;
        }
    }
}
