package unnamed;

/** A scripted sequence run in state 51 (GameController.getMenuState); nothing in the game creates one yet. */
public interface GameMode {

    /** Index of the SoundPlayer track played while the sequence runs. */
    int getMusicTrack();

    /**
     * Reports whether the sequence has run to its end.
     */
    boolean isDone();

    /** Advances the sequence by one frame. */
    void update();

    /** Ends the sequence at once (right soft key). */
    void skip();
}
