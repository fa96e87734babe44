/*
 * Reads and writes keyed byte values in an RMS store, opening and closing the store on each call.
 * The public methods wrap a single key or UTF-8 strings into arrays and pass them to get or put.
 * Both scan every record, read the leading UTF key and match it against the requested keys with
 * indexOf. get and put are synchronized on the class, so only one read or write pass runs at a
 * time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named records kept in RMS record stores: every record holds a key (UTF) followed by
 * its value bytes. Absent keys read as null; writing some keys keeps the others.
 */
public final class RecordStore2 {

    public static void write(String store, String key, byte[] data) {
        put(store, new String[]{key}, new byte[][]{data});
    }

    public static void write(String store, String[] keys, String[] values) {
        byte[][] data = new byte[keys.length][];
        try {
            for (int i = 0; i < keys.length; i++) {
                // A null value stays null, which put treats as deleting that key.
                data[i] = values[i] == null ? null : values[i].getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        put(store, keys, data);
    }

    public static byte[] readBytes(String store, String key) {
        // Yields null when the key is absent or the store cannot be opened.
        return get(store, new String[]{key})[0];
    }

    public static String[] read(String store, String[] keys) {
        byte[][] data = get(store, keys);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            try {
                if (data[i] != null) {
                    values[i] = new String(data[i], "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    private static int indexOf(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized byte[][] get(String store, String[] keys) {
        byte[][] data = new byte[keys.length][];
        RecordStore rs = null;
        try {
            // createIfNecessary is false, so a read never creates the store.
            rs = RecordStore.openRecordStore(store, false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                byte[] record = en.nextRecord();
                ByteArrayInputStream in = new ByteArrayInputStream(record);
                int i = indexOf(keys, new DataInputStream(in).readUTF());
                if (i >= 0) {
                    // After readUTF the stream sits just past the key, so available() is the
                    // length of the value. If a key occurs in several records, the last one
                    // enumerated wins.
                    data[i] = new byte[in.available()];
                    in.read(data[i], 0, data[i].length);
                }
            }
            en.destroy();
        } catch (Exception e) {
            // no store yet: every key is absent
        } finally {
            close(rs);
        }
        return data;
    }

    private static synchronized void put(String store, String[] keys, byte[][] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // done[i] records that a record for keys[i] was already met, so a later duplicate of
            // the same key is deleted instead of being rewritten too.
            boolean[] done = new boolean[keys.length];
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                String key = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
                int i = indexOf(keys, key);
                if (i < 0) {
                    continue;
                }
                // A null value deletes the record, and so does any second record of a key already
                // handled.
                if (data[i] == null || done[i]) {
                    rs.deleteRecord(id);
                } else {
                    byte[] record = encode(key, data[i]);
                    rs.setRecord(id, record, 0, record.length);
                }
                done[i] = true;
            }
            en.destroy();
            // Keys that have a value but no existing record are appended; a null value for an
            // absent key adds nothing.
            for (int i = 0; i < keys.length; i++) {
                if (!done[i] && data[i] != null) {
                    byte[] record = encode(keys[i], data[i]);
                    rs.addRecord(record, 0, record.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static byte[] encode(String key, byte[] value) throws java.io.IOException {
        // This is only the initial capacity. writeUTF takes 2 length bytes plus the key's
        // modified-UTF-8 length, which exceeds key.length() for non-ASCII characters; the stream
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + key.length() + 2);
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeUTF(key);
        dout.write(value);
        dout.flush();
        return out.toByteArray();
    }

    private static void close(RecordStore rs) {
        // Close errors are swallowed so the finally blocks can call this whether or not the open
        // succeeded.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
