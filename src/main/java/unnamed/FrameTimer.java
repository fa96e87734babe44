package unnamed;

import javax.microedition.lcdui.Graphics;

/** Frame clock of the canvas: stamped at the start of every paint. */
public final class FrameTimer {

    public static final int PERIOD = 90;
    public long now;
    public long overrun;
    private long last;
    private long secondStart;
    private int frames;
    private float fps = 1000.0F / PERIOD;
    private boolean running = true;

    public void start() {
        long t = System.currentTimeMillis();
        now = t;
        // The first stamp after construction or restart only resets the counters, so the paused
        // time is not measured as one long frame.
        if (!running || last == 0L) {
            running = true;
            last = t;
            secondStart = t;
            frames = 0;
            overrun = 0L;
            return;
        }
        long period = t - last;
        last = t;
        // how far the last frame ran past the target period; the run loop sleeps that much less
        overrun = period > PERIOD ? period - PERIOD : 0L;
        frames++;
        if (t - secondStart >= 1000L) {
            // Example: 12 frames over 1080 ms gives about 11.1 fps.
            fps = frames * 1000.0F / (t - secondStart);
            frames = 0;
            secondStart = t;
        }
    }

    public void stop() {
        running = false;
        overrun = 0L;
    }

    /**
     * The next start() begins a fresh measurement; overrun stays as it was until then.
     */
    public void restart() {
        running = false;
        now = System.currentTimeMillis();
        last = 0L;
    }

    /** Frames per second measured over the last second. */
    public float getFps() {
        return fps;
    }

    public void draw(Graphics g) {
        // Draws into a 100 by 16 box at the top right of a 240-wide area and leaves the clip set
        // that way.
        g.setClip(0, 0, 240, 268);
        g.setColor(0x000000);
        g.fillRect(140, 0, 100, 16);
        g.setColor(0x00FF00);
        g.drawString(new StringBuffer().append("fps ").append((int) fps).append(" +")
                .append(overrun).toString(), 142, 0, Graphics.TOP | Graphics.LEFT);
    }
}
