/*
 * Reads a classpath resource fully into memory in 1 KB chunks, decodes it as UTF-8 and passes the
 * text to split, which cuts it into the id-indexed string table. A missing resource, or any
 * exception while reading, gives an empty array instead of failing the caller.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Text resources: UTF-8, one string a line, line k is id k; a backslash followed by 'n'
 * inside a line is a line break.
 */
public final class TextLoader {

    public static String[] load(String path) {
        InputStream in = null;
        try {
            in = TextLoader.class.getResourceAsStream(path);
            if (in == null) {
                System.out.println("missing text resource " + path);
                return new String[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[1024];
            int n;
            // Stops on -1 (end of stream) and also on a zero-byte read.
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            return split(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            DebugLog.logError(e, "TextLoader " + path);
            return new String[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static String[] split(String text) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int len = text.length();
        int i = 0;
        // A leading U+FEFF byte-order mark is skipped so that it does not end up at the start of
        // string 0.
        if (len > 0 && text.charAt(0) == '\uFEFF') {
            i = 1;
        }
        for (; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c == '\r') {
                continue;
            } else if (c == '\\' && i + 1 < len && text.charAt(i + 1) == 'n') {
                line.append('\n');
                i++;
            } else {
                line.append(c);
            }
        }
        // Empty lines in the middle still add "", which keeps the ids aligned. A final newline
        // adds no trailing empty entry, because the buffer is empty at that point.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
