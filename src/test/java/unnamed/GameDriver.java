package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts util.LQMIDlet in MicroEmulator's headless device (in-memory RMS) and drives its canvas with keys. */
final class GameDriver {

    /**
     * Device key codes passed straight to the canvas's keyPressed.
     */
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MusicSettings canvas;
    static GameScreen2 game;

    /**
     * Launches the MIDlet only once, so every test class drives the same running game.
     */
    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        // A 240x320 headless device, loaded through the system class loader so the tests read the
        // same static fields as the game.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "util.LQMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // Waits up to 20 seconds for the MIDlet to show its MusicSettings canvas.
            if (d instanceof MusicSettings) {
                canvas = (MusicSettings) d;
                game = (GameScreen2) canvas.controller;
                return;
            }
            sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not set its canvas");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game is in the given state; fails after the timeout. */
    static void waitState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameScreen2.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameScreen2.currentState + ", expected " + state);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // 200 ms on each side lets the game loop see the press and the release in separate frames.
        sleep(200);
        canvas.keyReleased(keyCode);
        sleep(200);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
