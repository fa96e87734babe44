/*
 * Holds global screen size, scale, sound and key-repeat settings plus a load counter; reset zeroes
 * the counter and clears loaded, and tick advances it by one.
 */
package unnamed;

public final class GameConfig {

    public static int width = 240;
    public static int height = 268;
    public static float scaleFactor = 2.0f;
    public static boolean muted = false;
    public static boolean autoRepeat = true;
    public static int loadProgress;
    public static boolean loaded;

    public static void reset() {
        loadProgress = 0;
        loaded = false;
    }

    public static void tick() {
        ++loadProgress;
    }
}
