/*
 * Runs RecordStore2 against a MicroEmulator whose record store manager keeps its stores in memory.
 * Checks that missing stores and keys read as null and that a write replaces only the keys it
 * names.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStore2Test {

    @BeforeClass
    public static void emulator() {
        // The anonymous emulator serves the record store manager; its other methods return null,
        // false or a fixed 1, or do nothing. init gets the emulator before it is registered with
        // MIDletBridge.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        rms.init(emu);
        MIDletBridge.setMicroEmulator(emu);
    }

    @Test
    public void absentKeysReadAsNull() {
        // A store that was never written gives null for a byte key, and read returns one null for
        // each requested key.
        assertNull(RecordStore2.readBytes("t_none", "k"));
        String[] v = RecordStore2.read("t_none", new String[]{"a", "b"});
        assertEquals(2, v.length);
        assertNull(v[0]);
        assertNull(v[1]);
    }

    @Test
    public void writingSomeKeysKeepsTheOthers() {
        RecordStore2.write("t_live", new String[]{"user", "pass"}, new String[]{"bob", "s\u00e9cret"});
        // The second write names only pass, so user keeps its value; byte values under other keys
        // live in the same store.
        RecordStore2.write("t_live", new String[]{"pass"}, new String[]{"new"});
        RecordStore2.write("t_live", "opt", new byte[]{1, 2, 3});
        String[] v = RecordStore2.read("t_live", new String[]{"pass", "user", "x"});
        assertEquals("new", v[0]);
        assertEquals("bob", v[1]);
        assertNull(v[2]);
        byte[] b = RecordStore2.readBytes("t_live", "opt");
        assertArrayEquals(new byte[]{1, 2, 3}, b);
        RecordStore2.write("t_live", "opt", new byte[]{9});
        assertArrayEquals(new byte[]{9}, RecordStore2.readBytes("t_live", "opt"));
        assertEquals("bob", RecordStore2.read("t_live", new String[]{"user"})[0]);
        // A null value is stored and read back as null, and the other key in the same write is
        // updated.
        RecordStore2.write("t_live", new String[]{"user", "pass"}, new String[]{null, "p"});
        assertArrayEquals(new String[]{null, "p"}, RecordStore2.read("t_live", new String[]{"user", "pass"}));
    }
}
