package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation over one image. The .dat file (big-endian): short animation count; per animation a short
 * frame count, then per frame five shorts: x, y, width, height of the region of the image shown, and its time
 * in ms. A region is clipped to the image and drawn where it lies in the image, the image centred on (x, y).
 */
public final class IntroAnimation {

    public static final class Frames {
        public Image image;
        short[][][] anims;
    }

    public Frames frames = new Frames();
    private short[][] current;
    private int duration;
    private int loops;
    private long startTime;

    public IntroAnimation(String dataPath, String imagePath) {
        try {
            frames.image = Image.createImage(imagePath);
        } catch (Exception e) {
            // Without the image, draw() always returns false.
            DebugLog.logError(e, imagePath);
        }
        try {
            InputStream in = getClass().getResourceAsStream(dataPath);
            DataInputStream data = new DataInputStream(in);
            int count = data.readShort();
            frames.anims = new short[count][][];
            for (int a = 0; a < count; a++) {
                short[][] list = new short[data.readShort()][5];
                for (int f = 0; f < list.length; f++) {
                    for (int k = 0; k < 5; k++) {
                        list[f][k] = data.readShort();
                    }
                }
                frames.anims[a] = list;
            }
            data.close();
        } catch (Exception e) {
            DebugLog.logError(e, dataPath);
            // Bad or missing data leaves no animations, so every play() gets an empty frame list.
            frames.anims = new short[0][][];
        }
    }

    /** Starts animation anim; loops is the number of runs (0 or less: endless). */
    public final void play(int anim, int loops) {
        // An index out of range plays an empty list, which draw() reports as nothing to draw.
        current = anim >= 0 && anim < frames.anims.length ? frames.anims[anim] : new short[0][];
        duration = 0;
        for (int f = 0; f < current.length; f++) {
            // Example: frame times 100, 100 and 200 give a 400 ms run.
            duration += current[f][4];
        }
        this.loops = loops;
        startTime = System.currentTimeMillis();
    }

    public final boolean isFinished() {
        if (current == null) {
            return true;
        }
        // loops of 0 or less never finish; 2 loops of 400 ms finish after 800 ms.
        return loops > 0 && System.currentTimeMillis() - startTime >= (long) duration * loops;
    }

    /** Draws the frame due now (the last one once finished); false when there is nothing to draw. */
    public final boolean draw(Graphics g, int x, int y) {
        Image image = frames.image;
        if (image == null || current == null || current.length == 0) {
            return false;
        }
        // The last frame is used once finished, or when all frame times are 0.
        short[] frame = current[current.length - 1];
        if (!isFinished() && duration > 0) {
            // Example: 650 ms into the 100/100/200 run, t is 250, which lands in the third frame.
            long t = (System.currentTimeMillis() - startTime) % duration;
            for (int f = 0; f < current.length; f++) {
                if (t < current[f][4]) {
                    frame = current[f];
                    break;
                }
                t -= current[f][4];
            }
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Clamped to the image; a region wholly outside has no size and is not drawn, yet draw()
        // still returns true.
        int fx = Math.min(Math.max(frame[0], 0), w);
        int fy = Math.min(Math.max(frame[1], 0), h);
        int fw = Math.min(frame[2], w - fx);
        int fh = Math.min(frame[3], h - fy);
        if (fw > 0 && fh > 0) {
            int left = x - (w >> 1);
            int top = y - (h >> 1);
            // The whole image is drawn, but the clip shows only the region, at its place within
            // the image.
            g.setClip(left + fx, top + fy, fw, fh);
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the full screen, not to the caller's previous clip.
            g.setClip(0, 0, GameConfig.width, GameConfig.height);
        }
        return true;
    }
}
