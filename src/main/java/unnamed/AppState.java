package unnamed;

/** Application-wide switches. */
public final class AppState {

    /** When set, pausing outside a race does not bring up the "press a key to continue" screen. */
    public static boolean skipPauseScreen = false;

    /**
     * Never instantiated; the class only holds static switches.
     */
    private AppState() {
    }
}
