/*
 * Entry point that creates the MusicSettings canvas once, makes it current and runs it on its own
 * thread. Static helpers exit, vibrate or open a URL through the instance stored by the
 * constructor, and do nothing while that is still null.
 */
package util;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DebugLog;
import unnamed.MusicSettings;

public class LQMIDlet extends MIDlet {

    public static boolean IS_START = false;
    public static String Version = "1.0";
    public static boolean SUPPORT_GMG = false;
    public static String UrlGmg = "";
    public static boolean isVibrateEnabled = true;
    private static LQMIDlet instance;
    private MusicSettings canvas;

    public LQMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a resume. Only the first call creates the canvas and starts
        // its thread; later calls just show it again.
        if (canvas == null) {
            // The MIDlet-Version application property replaces the default "1.0" when it is
            // present.
            String v = getAppProperty("MIDlet-Version");
            if (v != null) {
                Version = v;
            }
            IS_START = true;
            canvas = new MusicSettings();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        IS_START = false;
    }

    public static void exit() {
        IS_START = false;
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    public static boolean isVibrateEnabled() {
        return isVibrateEnabled;
    }

    /**
     * Does not read isVibrateEnabled, so callers check the switch themselves.
     */
    public static void vibrate(int millis) {
        if (instance != null) {
            Display.getDisplay(instance).vibrate(millis);
        }
    }

    public static void vibrationSwitch() {
        isVibrateEnabled = !isVibrateEnabled;
    }

    public static void WebRequest(String url) {
        try {
            // Exceptions from platformRequest are logged and not rethrown.
            if (instance != null && url != null && url.length() > 0) {
                instance.platformRequest(url);
            }
        } catch (Exception e) {
            DebugLog.logError(e, "WebRequest");
        }
    }
}
