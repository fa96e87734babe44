/*
 * Static holder of the outcome of the latest network request: a status byte, the reply code, a
 * re-login flag and the remaining reply fields keyed by name; reset clears all of them at once.
 */
package unnamed;

import java.util.Hashtable;

public final class NetworkState {
    public static String responseCode = null;
    public static boolean relogin = false;
    static Hashtable fields = new Hashtable();
    private static byte status = 0;

    public static int getStatus() {
        return status;
    }

    static void setStatus(byte value) {
        status = value;
    }

    public static void reset(byte value) {
        status = value;
        responseCode = null;
        relogin = false;
        fields.clear();
    }

    public static String getField(int id) {
        return getField(String.valueOf(id));
    }

    static String getField(String key) {
        String value = (String) fields.get(key);
        // Absent keys read as the empty string, never null, so callers can test the length
        // directly.
        return value == null ? "" : value;
    }
}
