/*
 * Runs the game loop on a MIDP GameCanvas: run repeatedly updates sound and requests a repaint,
 * then sleeps for the frame period minus the FrameTimer overrun. Each paint polls Input, advances
 * the GameController and lets it draw, with an optional debug overlay of timings and sound state.
 * Key and touch events are recorded in Input and forwarded to the controller; touches map to two
 * soft keys and to a ten-key row below the 268-pixel play area. hideNotify, showNotify and any
 * stall of over three seconds pause and resume timer, input and sound together.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import util.LQMIDlet;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Flipped from paint while cheats are on; when set, paint also draws the frame timer, the
     * sound state and the update and draw times.
     */
    private static boolean debugOverlay = false;
    public static boolean cheatsEnabled = false;
    public static boolean cheat2Enabled = false;
    public static final int[] cheatCode = {
        0x00000020, 0x00000080, 0x00000800, 0x00002000
    };
    public static final int[] cheat2Code = {
        0x00000020, 0x00000080, 0x00000020, 0x00000080
    };
    private StringBuffer debugText = new StringBuffer();
    /**
     * Time of the last unsuspended pass of run; it stays zero until the first pass, which keeps
     * the stall check from firing at startup.
     */
    public long lastActiveTime = 0L;
    /**
     * Counts the first three paints, each of which clears Input right after polling it.
     */
    public byte initCount;
    /**
     * Set by the first paint that reaches its body; isActive reports it.
     */
    private boolean painted;
    public boolean suspended = false;
    /**
     * Cleared while paint runs and restored in its finally block, so run does not request another
     * repaint while one is still in progress.
     */
    private boolean repaintEnabled = true;
    private Renderer screen;
    protected GameState stateProvider;
    public SoundPlayer soundPlayer = null;
    protected GameController controller;
    public FrameTimer frameTimer = new FrameTimer();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private BitmapFont debugFont = new BitmapFont(font, new int[]{
                0xFFFFFF, 0x000000
            });
    private boolean screenDrawn = false;
    /**
     * Static position of the last press; pointerReleased reads these rather than its own
     * arguments, so a release maps to the same key as its press.
     */
    private static int pointerX, pointerY;
    private String debugState = "closed";

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        screen = new MainScreen();
    }

    public final Renderer getRenderer() {
        return screen;
    }

    public final SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public final GameState getGameState() {
        return stateProvider;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        // Per-frame order is poll Input, advance the controller, then render; the timestamps taken
        // around update and render feed the overlay timing text.
        frameTimer.start();
        repaintEnabled = false;
        try {
            Input.update();
            if (initCount < 3) {
                Input.reset();
                initCount++;
            }
            painted = true;
            long startTime = System.currentTimeMillis();

            controller.update();
            long midTime = System.currentTimeMillis();
            // If the application stopped during the update, the frame is not rendered; the finally
            // block still re-enables repaints.
            if (!LQMIDlet.IS_START) {
                return;
            }
            controller.render(g);

            long endTime = System.currentTimeMillis();
            // The log is drawn before the toggle check, so a toggle shows from the next frame; the
            // toggle flips on every frame the key reads as held.
            if (cheatsEnabled) {
                if (debugOverlay) {
                    DebugLog.draw(g, debugFont);
                }
                if (Input.isHeld(0x00002000)) {
                    debugOverlay = !debugOverlay;
                }
            }
            if (debugOverlay) {
                frameTimer.draw(g);
                g.setClip(0, 0, 1000, 300);
                g.setColor(0x000000);
                g.fillRect(0, 0, 100, 30);
                g.setColor(0xff0000);
                Player player;
                if ((player = soundPlayer.getCurrentPlayer()) != null) {
                    g.drawString(new StringBuffer().append(debugState).append("->")
                            .append(player.getState()).toString(), 0, 0, 0);
                } else {
                    g.drawString(debugState, 0, 0, 0);
                }
                debugText.setLength(0);
                // Example: start 1000, mid 1012 and end 1030 give the text "t:12,18", update time
                // first.
                long drawTime = endTime - midTime;
                long updateTime = midTime - startTime;
                debugText.append("t:");
                debugText.append(updateTime);
                debugText.append(',');
                debugText.append(drawTime);
                g.drawString(debugText.toString(), 0, 20, 0);
            }
        } catch (Exception ex) {
            // Any exception is logged and the rest of the frame is dropped.
            DebugLog.logError(ex, "canvas paint");
            return;
        } finally {
            repaintEnabled = true;
        }
    }

    /**
     * Draws the renderer once with the camera from the game state; it waits until stateProvider is
     * set, calls finish even if rendering throws, and is marked done even after such a failure.
     */
    public final void drawIntroOverlay(Graphics g) {

        if (!screenDrawn && stateProvider != null) {
            Renderer screen = this.screen;
            try {
                screen.setState(stateProvider.getCamera());
                screen.render(g);
            } catch (Exception ex) {
                System.err.println("may be need hi phone");
            } finally {
                screen.finish();
            }
            screenDrawn = true;
        }
    }

    public void run() {
        try {

            // When LQMIDlet.IS_START goes false the loop ends, memory is collected and the
            // application exits.
            while (LQMIDlet.IS_START) {
                // restart timing after a stall of more than three seconds
                if (!suspended && System.currentTimeMillis() - lastActiveTime > 3000 && lastActiveTime != 0) {
                    // Pausing then resuming restarts the frame timer, clears input, releases and
                    // resumes sound, and also calls controller.pause.
                    pauseGame();
                    resumeGame();
                }
                if (!suspended) {
                    if (soundPlayer != null) {
                        soundPlayer.update();
                    }
                    if (repaintEnabled) {
                        repaint();
                    }
                    lastActiveTime = System.currentTimeMillis();
                }
                // Sleep is the frame period minus how far the last frame overran, clamped to 10 to
                // 1000 ms; an overrun larger than the period still yields a 10 ms sleep so the
                // thread gives up the processor.
                long targetMillis = FrameTimer.PERIOD;
                long sleepMillis;
                if ((sleepMillis = (targetMillis - frameTimer.overrun)) < 10) {
                    sleepMillis = 10;
                } else if (sleepMillis > 1000) {
                    sleepMillis = 1000;
                }

                if (soundPlayer.isPlaying) {
                    soundPlayer.isPlaying = false;
                }
                Thread.sleep(sleepMillis);
            }
            System.gc();
            LQMIDlet.exit();
            return;
        } catch (Exception ex) {
            DebugLog.logError(ex, "Canvas run");
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Same regions as pointerPressed, but releases only update Input and are not forwarded to
        // the controller.
        if (pointerY <= 268) {
            // soft key area
            if (pointerY >= 238) {
                if (pointerX > 0 && pointerX <= 40) {
                    Input.releaseKey(-6);
                }
                if (pointerX > 200 && pointerX <= 240) {
                    Input.releaseKey(-7);
                }
            }
            return;
        }
        // Ten 24-pixel columns across the 240-pixel width map to key codes 48 to 57, the values of
        // Canvas.KEY_NUM0 to KEY_NUM9; x of 0 or past 240 maps to nothing.
        if (pointerY > 268) {
            // on-screen number row
            if (pointerX > 0 && pointerX <= 24) {
                Input.releaseKey(48);
            } else if (pointerX > 24 && pointerX <= 48) {
                Input.releaseKey(49);
            } else if (pointerX > 48 && pointerX <= 72) {
                Input.releaseKey(50);
            } else if (pointerX > 72 && pointerX <= 96) {
                Input.releaseKey(51);
            } else if (pointerX > 96 && pointerX <= 120) {
                Input.releaseKey(52);
            } else if (pointerX > 120 && pointerX <= 144) {
                Input.releaseKey(53);
            } else if (pointerX > 144 && pointerX <= 168) {
                Input.releaseKey(54);
            } else if (pointerX > 168 && pointerX <= 192) {
                Input.releaseKey(55);
            } else if (pointerX > 192 && pointerX <= 216) {
                Input.releaseKey(56);
            } else if (pointerX > 216 && pointerX <= 240) {
                Input.releaseKey(57);
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Stored so the matching release resolves to the same key.
        pointerX = x;
        pointerY = y;
        // Touches at or above y 268 are the play area; only its band from y 238 carries soft keys,
        // at x 1 to 40 and 201 to 240.
        if (y <= 268) {
            // soft key area
            if (pointerY >= 238) {
                if (pointerX > 0 && pointerX <= 40) {
                    Input.pressKey(-6);
                }
                if (pointerX > 200 && pointerX <= 240) {
                    Input.pressKey(-7);
                }
            }
            // Soft-key presses return here, so they reach Input but not the controller.
            return;
        }
        // Example: a touch at x 130 falls in the 121 to 144 column and presses key 53.
        if (pointerY > 268) {
            // on-screen number row
            if (pointerX > 0 && pointerX <= 24) {
                Input.pressKey(48);
            } else if (pointerX > 24 && pointerX <= 48) {
                Input.pressKey(49);
            } else if (pointerX > 48 && pointerX <= 72) {
                Input.pressKey(50);
            } else if (pointerX > 72 && pointerX <= 96) {
                Input.pressKey(51);
            } else if (pointerX > 96 && pointerX <= 120) {
                Input.pressKey(52);
            } else if (pointerX > 120 && pointerX <= 144) {
                Input.pressKey(53);
            } else if (pointerX > 144 && pointerX <= 168) {
                Input.pressKey(54);
            } else if (pointerX > 168 && pointerX <= 192) {
                Input.pressKey(55);
            } else if (pointerX > 192 && pointerX <= 216) {
                Input.pressKey(56);
            } else if (pointerX > 216 && pointerX <= 240) {
                Input.pressKey(57);
            }
        }

        // Forwards Input.pendingKey to the controller only when it is nonzero.
        if (Input.pendingKey != 0) {
            this.controller.handleKeyPress(Input.pendingKey);
        }
    }

    public void keyPressed(int keyCode) {
        // Hardware keys are recorded in Input and forwarded at once, without waiting for the next
        // paint.
        Input.pressKey(keyCode);
        this.controller.handleKeyPress(keyCode);
    }

    public void keyReleased(int keyCode) {
        Input.releaseKey(keyCode);
    }

    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    private void pauseGame() {
        // Order: stop timing, clear input, mark suspended so run stops updating sound and
        // repainting, release sound, then tell the controller.
        frameTimer.stop();
        Input.reset();
        suspended = true;
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
        }
        controller.pause();
    }

    private void resumeGame() {
        // Input is cleared last so keys held across the pause do not carry over; the controller is
        // not notified of resuming.
        frameTimer.restart();
        suspended = false;
        if (soundPlayer != null) {
            soundPlayer.resume();
        }
        Input.reset();
    }

    public final boolean isActive() {
        return painted;
    }
}
