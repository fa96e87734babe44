package unnamed;

public final class GameConfig {

    public static int screenWidth = 240;
    public static int screenHeight = 268;
    public static float scaleFactor = 2.0f;
    public static boolean muted = false;
    public static boolean autoRepeat = true;
    public static int tickCount;
    public static boolean timerActive;

    public static void reset() {
        tickCount = 0;
        timerActive = false;
    }

    public static void tick() {
        ++tickCount;
    }
}
