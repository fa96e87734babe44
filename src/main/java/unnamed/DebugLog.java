/*
 * Keeps an in-memory debug log, saves it to a record store on every append, and shows it as a
 * scrollable overlay. log and logError add a line to the shared buffer and then rewrite the whole
 * buffer under the "log"/"debug" record. draw runs each frame: the pound key opens the overlay by
 * reloading the stored bytes into the buffer, or closes it if already open, and the star key
 * deletes the store while the overlay is open. When enabled is false nothing is appended or
 * stored, though logError still prints the stack trace.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class DebugLog {
    private static boolean enabled = true;
    private static PagedList activeView = null;
    private static StringBuffer buffer = new StringBuffer();

    public static void log(String text) {
        if (enabled) {
            buffer.append(text);
            buffer.append('\n');
            // The whole buffer is written each time, so the stored record grows with every call
            // rather than holding only the new line.
            RecordStore2.write("log", "debug", buffer.toString().getBytes());
        }
    }

    public static void logError(Exception exception, String text) {
        exception.printStackTrace();
        if (enabled) {
            String message;
            // Exceptions with no message fall back to toString, so the line still names the
            // exception type.
            if ((message = exception.getMessage()) == null) {
                message = exception.toString();
            }
            buffer.append(text);
            buffer.append(':');
            buffer.append(message);
            buffer.append('\n');
            RecordStore2.write("log", "debug", buffer.toString().getBytes());
        }
    }

    public static void print(String text) {
        System.out.println(text);
    }

    public static void draw(Graphics graphics, BitmapFont font) {
        if (Input.wasPressed(Input.POUND)) {
            if (activeView != null) {
                activeView = null;
            } else {
                byte[] data = RecordStore2.readBytes("log", "debug");
                // The buffer is replaced by the stored content, so appends made after opening
                // continue from what was saved.
                buffer.setLength(0);
                if (data != null) {
                    buffer.append(new String(data));
                }
                String text = buffer.toString();
                StringBuffer shown = new StringBuffer(text.length());
                for (int i = 0; i < text.length(); i++) {
                    char c;
                    // Dots and slashes become spaces only in the displayed copy; the buffer and
                    // stored record keep the original text.
                    if ((c = text.charAt(i)) == '.' || c == '/') {
                        c = ' ';
                    }
                    shown.append(c);
                }
                (activeView = new PagedList(font, "log", shown.toString())).setBounds(0, 30, 240, 134);
                activeView.scrollToEnd();
            }
        } else if (Input.wasPressed(Input.STAR) && activeView != null) {
            String recordName = "log";
            try {
                // Deleting the store and clearing the buffer does not change the open view, which
                // keeps the text it was built with.
                RecordStore.deleteRecordStore(recordName);
                buffer.setLength(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (activeView != null) {
            activeView.handleInput();
            // The 240x134 area is cleared to black before the list draws over it.
            graphics.setClip(0, 0, 240, 134);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 134);
            activeView.render(graphics, 3);
        }
    }
}
