/*
 * Runs a racing game's screens as one state machine keyed by a byte code. changeState records the
 * new code and clears stateEntered. The next update() then drops the previous screen's images,
 * loads and sets up what the new screen needs, and picks its music before it handles input for
 * that state; render() draws by the same code. Slow work runs on a background thread through
 * run(): loadMode 0 loads startup assets, menus, options and the saved profile, and loadMode 1
 * builds a track. pendingPopup and messageQueue take over input and drawing while set. Options and
 * profile text are stored through RecordStore2, keyed by saveIndex.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.FadeDrawer;
import util.ItemList;
import util.LQMIDlet;
import util.MessageBox;
import util.TextIds;
import util.Utils;

public final class GameScreen2
implements GameController, Runnable, Configurable {
    /**
     * Reset to 0 each time a state is entered, except when the countdown resumes from the pause
     * menu. It serves as a blink timer in most screens, and as the x position of the sliding digit
     * during the countdown in drawPlaying.
     */
    private static int frameCounter;
    /**
     * Reset with frameCounter on state entry. During the countdown it is the digit index (0, 1,
     * 2). During the race drawPlaying adds 15 per frame, and stepCounter - 100 capped at 0 gives
     * the slide-in offset of the HUD. updateResults uses it to record the player only on its first
     * two steps.
     */
    private static int stepCounter;
    /**
     * Cycles 0, 1, 2 once per race frame and lifts the bottom HUD image by that many pixels, so
     * the image bobs.
     */
    private static int shakeOffset;
    /**
     * How long, in milliseconds, the splash states -1 and 0 and the logo state 1 (after its
     * animation ends) stay before update moves on.
     */
    private static int timeoutMs = 2500;
    private static int repeatMs = 40;
    /**
     * Every image from here to alphaImage, apart from skyImage, is set to null at the start of
     * each state entry in update, and the entering state reloads only the ones it draws. skyImage
     * and minimapImages are freed by releaseLevel. The images loaded once in run() (background,
     * black, sel, soft-key, digits, HUD parts) are never cleared in this class.
     */
    private Image lockImage;
    private Image alphaImage;
    private Image tunicoImage;
    private Image splashImage;
    private Image spriteSheet;
    private Image extraImage;
    private Image sliderImage;
    private Image rowIcon;
    private Image footerImage;
    private Image lock1Image;
    private Image buttonImage;
    private Image scrollArrowImage;
    private Image highlightImage;
    private Image[] bannerImages;
    private Image titleImage;
    private Image[] barImages;
    private Image trackThumbImage;
    private Image skyImage;
    private Image arrowSprite;
    private Image cursorImage;
    private Image numberImage;
    private Image bottomImage;
    private Image softKeyImage;
    private Image[] progressImages;
    private Image[] panelImages;
    private Image[] barEdgeImages;
    private Image[] minimapImages;
    private Image selImage;
    private Image backgroundImage;
    private Image blackImage;
    /**
     * Fonts are loaded in the constructor. Most screens pick smallFont below a screen width of 240
     * (or 176) and bigFont above it.
     */
    public BitmapFont bigFont;
    public BitmapFont smallFont;
    private BitmapFont blueFont;
    private BitmapFont smallBoldFont;
    /**
     * Lays out and draws the long text of states 6 and 7; the startup load in run() replaces it
     * with a fresh instance.
     */
    private Utils messageBox = new Utils();
    private GameMode gameMode;
    /**
     * Set by selectPlayerCar. drawLoading reads it once loading ends: a non-null car sends the
     * game to the countdown state 49, otherwise to the main menu 4.
     */
    private Entity playerCar;
    /**
     * Supplies the game state, renderer, sound player, frame timer and music track ids used by
     * every screen.
     */
    private MusicSettings gameEngine;
    /**
     * Track world, created by the level load in run() only for level files containing ".dxobj" and
     * reset and dropped by releaseLevel. Race states, drawScene and drawPlaying dereference it, so
     * they rely on a track having been loaded.
     */
    private RouteSolver world;
    /**
     * Static, so every instance and any caller reads the same screen code. Only changeState and
     * returnToLastState write it.
     */
    public static byte currentState;
    /**
     * Code of the screen left by the latest changeState. returnToLastState consumes it and sets it
     * to -1, and several entry blocks check it to style a screen differently when reached from the
     * main menu (4) or the pause menu (52).
     */
    private static byte lastState = -1;
    /**
     * Race state that was active when the pause menu 52 opened; resuming from the pause menu
     * returns there.
     */
    private static byte pausedState;
    /**
     * 0 after each changeState, telling update to run the entry setup once. update sets it to 1
     * when the setup succeeds, and render draws the screen only after that.
     */
    private byte stateEntered;
    /**
     * keyHoldUp and keyHoldDown are set to 4 on a left/up or right/down press. adjustForKeyHold
     * counts them down once per arrow drawn, nudging the matching arrow for the first calls so the
     * press shows.
     */
    private int keyHoldUp;
    private int keyHoldDown;
    private Unlocks unlocks;
    private LemonLiveScreen menu;
    /**
     * Item that awaits a yes/no answer. Its id picks the action in handlePopup and the text in
     * drawPopupFrame; the upgradeMenu and slotMenu lists themselves mark a part or car purchase.
     * While set, the current state sends input to handlePopup and draws the popup box instead of
     * its soft keys.
     */
    private ItemList pendingPopup;
    private int fadeTop;
    private int fadeBottom;
    /**
     * drawFade counts fadeSteps up to 4 while the game state animates and back down after it;
     * fadeTop and fadeBottom are the heights of the black bars it draws. The race screen only lets
     * the right soft key skip while fadeBottom is 0.
     */
    private int fadeSteps;
    /**
     * Page of the results screen 54: values 0 to 19 show that achievement's text, 20 shows the
     * career hint page, and 21 or more shows the race statistics. Each confirm press moves it
     * forward.
     */
    private int tipIndex;
    /**
     * Set by finishLoad when the first level (index 0) is loaded. drawScene then shows text 37
     * once, the first time the opening animation can be skipped.
     */
    private boolean howToPlayPending;
    /**
     * Set when results are entered in career mode, from Game.isNextTrackUnlocked, and used to
     * choose the hint on the results hint page.
     */
    private boolean bonusUnlocked;
    /**
     * quickRaceTrack and careerTrack remember the level shown in the quick-race (12) and career
     * (19) level pickers. On entry the picker walks down from the remembered level to the nearest
     * unlocked one.
     */
    private short quickRaceTrack = 0;
    private short careerTrack = 0;
    private static boolean hintsOn = false;
    /**
     * Cleared on each state entry and again in states 50, 52 and 55.
     */
    public boolean loading = false;
    /**
     * Wall-clock time the current state's setup finished. The splash states compare it with the
     * frame timer, and the logo state keeps moving it forward while its animation runs.
     */
    private long stateStartTime;
    private IntroAnimation introAnimation;
    /**
     * While true, render draws only a blinking text 16 on black and update returns right after any
     * entry setup, so nothing else reacts to keys. A FIRE press seen in render clears it and
     * starts the state's music again.
     */
    private boolean inTransition = false;
    private boolean tallScreen;
    /**
     * Countdown position saved when the pause menu opens from state 49 and restored by update when
     * the countdown resumes from the pause menu. restartRace zeroes both so a restart from the
     * pause menu begins the countdown from its start.
     */
    private int savedTicks;
    private int savedFrames;
    /**
     * Modal message box. While visible, update only forwards FIRE to dismiss it, render draws it
     * over the screen, and drawSoftKeys hides both labels.
     */
    private MessageBox messageQueue = new MessageBox();
    /**
     * Chosen just before new Thread(this).start(): 0 runs the startup load in run(), 1 loads the
     * selected track.
     */
    private int loadMode;
    /**
     * Set when a sound, volume, vibration or hint option changes on screens 8 and 55; leaving
     * those screens writes the options once and clears it.
     */
    private boolean dirty = false;
    /**
     * Incremented each frame a highlighted menu is drawn and taken modulo the length of
     * LemonLiveScreen.twinColors to pick the highlight color, so the highlight cycles through
     * those colors.
     */
    private int animationIndex;
    /**
     * Time allowed per lap in race mode 89, in the same units as world.raceTime. formatTime reads
     * those units as tenths of a second, so two laps give 2 * 330 = 660, shown as 01:06.
     */
    private static int timePerLap = 330;
    /**
     * Shared scratch buffer for building text. Most users reset its length first;
     * appendAchievementText only appends, so its callers reset it before calling.
     */
    StringBuffer textBuffer = new StringBuffer(100);
    /**
     * Column indexes into arrowSprite (four columns) and into scrollArrowImage (two columns, where
     * only UP and DOWN are used).
     */
    private static int INDICATOR_UP = 0;
    private static int INDICATOR_DOWN = 1;
    private static int INDICATOR_LEFT = 2;
    private static int INDICATOR_RIGHT = 3;
    /**
     * Number of bars in the volume meter. Each left or right press changes the volume by 100 /
     * volumeSteps, which is 10 here.
     */
    private int volumeSteps = 10;
    /**
     * Cycled by drawLoading, one entry per frame, after the loading text.
     */
    private String[] loadingDots = {"...", ".....", "......."};
    private int dotIndex = 0;
    /**
     * Six car records, created in initModels. The index matches the slotMenu entries 0 to 5 and
     * Game.selectedCar, and the upgrade list index is the part index into each car's parts array.
     */
    public Segment[] slots = new Segment[6];
    public EffectLayer effectLayer;
    public Model3D map3D;
    /**
     * Camera for the spinning car preview in drawSlotPanel. Screens 10 and 18 also read its
     * viewport to center the lock icon and the side arrows on the preview.
     */
    private ViewCamera camera = new PerspectiveCamera();
    /**
     * Grows by 2 per preview frame; it sets the body's rotation and the two wheel spin rates.
     */
    private int spinAngle;
    /**
     * Quick-race settings edited on screen 11: opponents wrap between a minimum (0, or 1 in mode
     * 54) and 5, laps between 1 and 10. Career mode ignores both and uses 5 for each.
     */
    private int opponentCount = 5;
    private int lapCount = 2;
    Texture emptyTexture;
    /**
     * Record store names and the options key passed to RecordStore2 for the options record and the
     * per-slot profile records.
     */
    private String optionsStoreName = "3dsrr_o";
    private String profileStoreName = "3dsrr_u";
    private String optionsKey = "3dsrr_opt";
    /**
     * Read each render: 1 steps a fade-in and 2 a fade-out through FadeDrawer, and any non-zero
     * value draws the fade overlay last.
     */
    private int overlayMode = 0;
    /**
     * On the upgrade screen 16, true while left and right change the selected part's option
     * instead of leaving the list alone. The first confirm sets it, and the next confirm or a
     * cancel clears it.
     */
    private boolean editing = false;
    /**
     * Menu trees built in run(). Item ids double as text indexes, so texts[item.getId()] is each
     * label. Sub-lists hang under some items: id 20 holds the sound options, id 49 the race modes,
     * and each upgrade part its options.
     */
    private ItemList mainMenu = new ItemList(null, -1);
    private ItemList pauseMenu = new ItemList(null, -1);
    private ItemList slotMenu = new ItemList(null, -1);
    private ItemList resultMenu = new ItemList(null, -1);
    private ItemList upgradeMenu = new ItemList(null, -1);
    private ItemList optionMenu = new ItemList(null, -1);
    private ItemList levelMenu = new ItemList(null, -1);
    /**
     * Localized strings indexed by the text ids used throughout. run() replaces entry 39 with a
     * longer about text.
     */
    protected String[] texts = TextLoader.load("/res/txt.lang");
    private static boolean debugFlag = false;
    /**
     * Profile slot in use, saved with the options. While negative, saveProfile and
     * loadProfileRecord do nothing; setIndex is the method that changes it.
     */
    private byte saveIndex = -1;
    private boolean firstRun = true;

    public final boolean isFinished() {
        // True only while the state-51 race screen is active.
        if (currentState == 51) {
            return true;
        }
        return false;
    }

    /**
     * Draws the 3D race view: it turns the camera heading into a scroll position for the sky
     * panorama, rebuilds the world's render list when its overlay is visible, and renders that
     * list through the engine renderer.
     */
    private void drawScene(Graphics graphics) {
        GameState state;
        Vector3 direction;
        int angle;
        // Heading in degrees from the camera direction's x and y. atan only covers -90 to 90, so
        // 180 is added for negative x and 360 for positive x with negative y. Example: direction
        // (-1, -1) gives 45 + 180 = 225; (1, -1) gives -45 + 360 = 315. Straight along the y axis
        // avoids the division and gives 90 or 270.
        if ((direction = (state = gameEngine.getGameState()).getCamera().direction).x == 0.0F) {
            angle = direction.y > 0.0F ? 90 : 270;
        } else {
            // The constant is a float approximation of pi, used to turn radians into degrees.
            angle = MathUtil.round((float) (MathUtil.atan((double) (direction.y / direction.x)) * 180.0 / 3.141592502593994));
            if (direction.x < 0.0F) {
                angle += 180;
            } else if (direction.x > 0.0F && direction.y < 0.0F) {
                angle += 360;
            }
        }
        ViewCamera view = state.getCamera();
        if (skyImage != null) {
            if (angle > 360) {
                angle -= 360;
            }
            int width;
            int offset;
            // The panorama scrolls twice its own width per full turn, then wraps into 0 to width -
            // 1. Example: width 240, angle 225 gives 480 * 225 / 360 = 300, and 300 - 240 = 60.
            if ((offset = ((width = skyImage.getWidth()) << 1) * angle / 360) >= width) {
                offset -= offset / width * width;
            }
            int screenWidth = GameConfig.width;
            int screenHeight = GameConfig.height;
            int top;
            // Puts the sky's bottom edge on the screen's bottom edge, or at the top when the image
            // is shorter than the screen.
            if ((top = -skyImage.getHeight() + screenHeight) > 0) {
                top = 0;
            }
            // When the camera looks downward (negative z), the sky moves up in proportion to how
            // steeply it looks down.
            if (view.direction.z < 0.0F) {
                top += MathUtil.round(view.direction.z * skyImage.getHeight());
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 24 is TOP|RIGHT, so this copy ends at offset and fills the strip left of it.
            if (offset > 0) {
                graphics.drawImage(skyImage, offset, top, 24);
            }
            // tiles the panorama across the screen width
            tile: while (true) {
                // Anchor 0 is treated as TOP|LEFT by the lcdui Graphics API. Each pass draws one
                // copy at offset; the inner loop moves offset one width to the right and starts
                // another pass while a copy still has to start left of the screen's right edge.
                // Example: width 240 on a 240-wide screen with offset 60: one copy at 60, and the
                // test 60 + 240 < 240 fails, so the loop ends.
                graphics.drawImage(skyImage, offset, top, 0);
                while (offset + width < screenWidth) {
                    if ((offset += width) + width > 0) {
                        continue tile;
                    }
                }
                break;
            }
        }
        // Skips the game state's animation as soon as it allows it, unless a popup is waiting, and
        // shows the first-level help text once at that moment.
        if (state.isAnimating() && state.canSkip() && pendingPopup == null) {
            state.skip(this);
            if (howToPlayPending) {
                howToPlayPending = false;
                messageQueue.show(smallFont, bigFont, null, texts[37], true, 0, blackImage, 20);
            }
        }
        // Rebuilds what the overlay draws this frame: clear the lists, collect the world's items,
        // reset every visibility flag, render the track culled by the frustum and view distance,
        // then add each active car from both car lists that passes GameState.isVisible.
        if (world.overlay.visible) {
            Stats overlay = world.overlay;
            Vector3 cameraPos = state.cameraPos;
            int viewDistance = state.viewDistance;
            Frustum frustum = state.frustum;
            world.overlay.clear();
            world.effects.clear();
            overlay.clear();
            world.collect(overlay);
            for (int i = 0; i < world.visibleFlags.length; i++) {
                world.visibleFlags[i] = false;
            }
            world.track.render(cameraPos, viewDistance, frustum, world, overlay, false);
            for (int i = 0; i < world.activeNodes.size(); i++) {
                RacerCar car;
                if ((car = (RacerCar) world.activeNodes.elementAt(i)).isActive() && GameState.isVisible(car, frustum, cameraPos, viewDistance)) {
                    car.render(overlay, cameraPos, viewDistance);
                }
            }
            for (int i = 0; i < world.pendingList.size(); i++) {
                RacerCar car;
                if ((car = (RacerCar) world.pendingList.elementAt(i)).isActive() && GameState.isVisible(car, frustum, cameraPos, viewDistance)) {
                    car.render(overlay, cameraPos, viewDistance);
                }
            }
        }
        // releaseTarget runs in finally, so the renderer is released even if rendering throws; any
        // exception only drops this frame's 3D layer.
        Renderer renderer = gameEngine.getRenderer();
        try {
            Renderer.clearBackground = false;
            renderer.setCamera(gameEngine.getGameState().getCamera());
            renderer.bindTarget(graphics);
            renderer.clear();
            world.overlay.render(renderer);
        } catch (Exception exception) {
            return;
        } finally {
            renderer.releaseTarget();
        }
    }

    private SoundPlayer getSoundPlayer() {
        return gameEngine.getSoundPlayer();
    }

    public final GameMode getMenuState() {
        return null;
    }

    /**
     * Zeroing the saved countdown position matters when the restart comes from the pause menu:
     * changeState(49) then leaves lastState at 52, and update's entry would otherwise restore the
     * old countdown position.
     */
    private void restartRace() {
        savedTicks = 0;
        savedFrames = 0;
        gameEngine.getGameState().reset();
        world.rebuild();
        changeState((byte) 49);
    }

    /**
     * Per-tick logic of the results state 54, whose pages are drawn by drawResults. While the game
     * state animates, it skips the animation when allowed or else records the player car with
     * false; once the animation ends, the first two steps record it with true. The state and world
     * keep updating, and after three frames a confirm press moves to the next page or leaves the
     * screen.
     */
    private void updateResults() {
        if (pendingPopup != null) {
            handlePopup();
            return;
        }
        if (gameEngine.getGameState().isAnimating()) {
            if (gameEngine.getGameState().canSkip()) {
                gameEngine.getGameState().skip(this);
            } else {
                ((Recorder) gameEngine.getGameState()).record((RacerCar) playerCar, false);
            }
        } else if (stepCounter < 2) {
            ((Recorder) gameEngine.getGameState()).record((RacerCar) playerCar, true);
        }
        gameEngine.getGameState().update(this);
        world.update();
        // The three-frame guard keeps the key press that ended the race from also turning the
        // first page.
        if (frameCounter > 3) {
            if (!gameEngine.getGameState().isAnimating() && Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                Input.clear();
                // Moves to the next achievement that is not yet marked achieved but whose
                // condition Unlocks.check now meets, or stops at 20 (the hint page) when none is
                // left. The loop uses the same test as the entry setup for state 54.
                if (tipIndex < 20) {
                    tipIndex++;
                    while (tipIndex < 20 && (Unlocks.achieved[tipIndex] || !Unlocks.check(tipIndex, this))) {
                        tipIndex++;
                    }
                } else if (tipIndex == 20) {
                    tipIndex++;
                } else if (isCareerMode()) {
                    if (Game.currentLevel + 1 >= Game.levelCount) {
                        changeState((byte) 4);
                    } else if (Game.isLevelUnlocked(Game.currentLevel + 1)) {
                        careerTrack = (short) (Game.currentLevel + 1);
                        changeState((byte) 19);
                    } else {
                        changeState((byte) 19);
                    }
                } else {
                    changeState((byte) 12);
                }
            }
        }
        stepCounter++;
        frameCounter++;
    }

    /**
     * Draws the results state over the frozen race view and shows nothing more while the game
     * state animates. The page depends on tipIndex: one achievement card, the career hint card, or
     * the statistics table with the money line.
     */
    private void drawResults(Graphics graphics) {
        drawScene(graphics);
        if (gameEngine.getGameState().isAnimating()) {
            return;
        }
        BitmapFont titleFont = GameConfig.width > 176 ? bigFont : smallFont;
        BitmapFont footerFont = GameConfig.width > 176 ? blueFont : smallFont;
        int lineHeight = titleFont.getLineHeight();
        if (tipIndex < 20) {
            BitmapFont font = smallFont;
            String title = texts[165];
            textBuffer.setLength(0);
            appendAchievementText(tipIndex);
            String text = textBuffer.toString();
            // The card is 10 pixels narrower than the screen and holds one title line plus the
            // wrapped text and three spare lines. Shifts bind more loosely than minus in Java, so
            // "a - b >> 1" means (a - b) / 2: a 240-wide screen gives width 230 and left 5.
            int width = GameConfig.width - 10;
            int lines = font.wrapString(text, width).length + 3;
            int fontHeight = font.getLineHeight();
            int height = lineHeight * 1 + lines * fontHeight;
            int left = GameConfig.width - width >> 1;
            int top = GameConfig.height - height - getFooterHeight() >> 1;
            FadeDrawer.drawTiledFrame(graphics, 8421504, backgroundImage, left - 3, top, width + 6, height);
            int centerX = left + (width >> 1);
            int y = top + fontHeight;
            titleFont.drawScrolling(0, graphics, title, width, centerX, y, 17);
            font.drawParagraph(graphics, text, centerX - (width >> 1), y + lineHeight + fontHeight, width, lines * fontHeight, 17);
        } else if (tipIndex == 20) {
            // The career hint card tells whether the game is finished, the next track is locked,
            // or a bonus was unlocked. When no text applies, or outside career mode, tipIndex
            // advances here during drawing, so the next frame shows the statistics.
            if (isCareerMode()) {
                BitmapFont font = smallFont;
                String title;
                String text;
                if (Game.currentLevel + 1 >= Game.levelCount) {
                    title = texts[165];
                    text = texts[95];
                } else if (Game.isLevelUnlocked(Game.currentLevel + 1)) {
                    if (bonusUnlocked) {
                        title = texts[165];
                        text = texts[TextIds.hintIds[1]];
                    } else {
                        title = null;
                        text = null;
                    }
                } else {
                    title = texts[94];
                    text = texts[TextIds.hintIds[0]];
                }
                if (title != null) {
                    int width = GameConfig.width - 16;
                    int titleLines = titleFont.wrapString(title, width).length;
                    int textLines = font.wrapString(text, width).length;
                    // Height counts a top margin line, the title lines, a gap line, the text lines
                    // and a bottom line, all in title-font line heights.
                    int height = (1 + (titleLines + 1 + textLines + 1)) * lineHeight;
                    int left = GameConfig.width - width >> 1;
                    int top = GameConfig.height - height >> 1;
                    FadeDrawer.drawTiledFrame(graphics, 8421504, backgroundImage, left - 4, top, width + 8, height);
                    int y = top + lineHeight;
                    titleFont.drawScrolling(0, graphics, title, width - 20, left + (width >> 1), y, 17);
                    font.drawParagraph(graphics, text, left, y + (lineHeight << 1), width, textLines * lineHeight, 17);
                } else {
                    tipIndex++;
                }
            } else {
                tipIndex++;
            }
        } else {
            // The statistics box is as wide as the title image and 3/4 of the screen tall plus one
            // line, but no lower than the space above the money line and footer; it is then
            // centered in that space.
            int width = titleImage.getWidth();
            int height = GameConfig.height * 3 / 4 + lineHeight;
            int bottom = GameConfig.height - getFooterHeight() - lineHeight - 2;
            if (height > bottom) {
                height = bottom;
            }
            int left = GameConfig.width - width >> 1;
            int top = bottom - height >> 1;
            FadeDrawer.drawTiledFrame(graphics, 8421504, backgroundImage, left, top, width, height);
            FadeDrawer.drawImageRegion(graphics, titleImage, GameConfig.width >> 1, top, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 17);
            int y = top + titleImage.getHeight();
            Game.appendMoneyText(texts, textBuffer, isCareerMode());
            footerFont.drawString(graphics, textBuffer.toString(), 2, GameConfig.height - getFooterHeight(), 36);
            // text ids of the row labels and their values
            int[] labels;
            int[] values;
            if (isCareerMode()) {
                // Career rows show rank, time and Game.raceStats[6] formatted as points;
                // quick-race rows show rank, time and Game.raceStats[8] as a plain number.
                labels = new int[]{86, 89, 168};
                values = new int[]{Game.raceStats[4], world.raceTime, Game.raceStats[6]};
            } else {
                labels = new int[]{86, 89, 167};
                values = new int[]{Game.raceStats[4], world.raceTime, Game.raceStats[8]};
            }
            String[] valueTexts = new String[values.length];
            int maxWidth = 0;
            // Formats each value and keeps the widest, so all values start at one column that ends
            // 20 pixels inside the box's right edge.
            for (int i = 0; i < values.length; i++) {
                textBuffer.setLength(0);
                if (labels[i] == 86) {
                    textBuffer.append(values[i]);
                } else if (labels[i] == 89) {
                    formatTime(textBuffer, values[i]);
                } else if (labels[i] == 168 && isCareerMode()) {
                    Game.appendPoints(textBuffer, values[i]);
                } else {
                    textBuffer.append(values[i]);
                }
                valueTexts[i] = textBuffer.toString();
                int textWidth = titleFont.stringWidth(valueTexts[i]);
                if (maxWidth < textWidth) {
                    maxWidth = textWidth;
                }
            }
            int space;
            // Splits the height left below the title image into labels.length + 1 bands and
            // centers the rows in it. Example: space 200 with three rows gives step 50, and rows
            // start (200 - 150) / 2 = 25 below the title image, minus the 5-pixel nudge.
            int step = (space = GameConfig.height - getFooterHeight() - titleImage.getHeight() - bigFont.getLineHeight()) / (labels.length + 1);
            int rowY = y + (space - step * labels.length >> 1);
            rowY -= 5;
            for (int i = 0; i < labels.length; i++) {
                titleFont.drawString(graphics, texts[labels[i]].toUpperCase(), left + 20, rowY, 20);
                titleFont.drawString(graphics, valueTexts[i], left + width - 20 - maxWidth, rowY, 20);
                rowY += step;
            }
        }
        if (pendingPopup != null) {
            drawPopupFrame(graphics);
            return;
        }
        // Matches the three-frame input guard in updateResults, so the confirm key is shown only
        // once it works.
        if (frameCounter > 3) {
            drawSoftKeys(graphics, 7, -1);
        }
    }

    private void drawFade(Graphics graphics) {
        // fadeSteps rises by one per frame while the game state animates, up to 4, and falls back
        // toward 0 after the animation ends. The bars are drawn only for positive heights.
        if (gameEngine.getGameState().isAnimating()) {
            if (fadeSteps >= 4) {
                fadeTop = 0;
                fadeBottom = 0;
            } else {
                fadeTop = 0 * fadeSteps >> 2;
                fadeBottom = 0 * fadeSteps >> 2;
                fadeSteps++;
            }
        } else if (fadeSteps > 0) {
            fadeTop = 0 - 0 * (3 - fadeSteps) >> 2;
            fadeBottom = 0 - 0 * (3 - fadeSteps) >> 2;
            fadeSteps--;
        }
        if (fadeTop > 0) {
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.width, fadeTop);
        }
        if (fadeBottom > 0) {
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            graphics.setColor(0);
            graphics.fillRect(0, GameConfig.height - fadeBottom, GameConfig.width, fadeBottom);
        }
    }

    /**
     * Sets the transition flag. When it is cleared, the track for the current screen starts: menu,
     * select, garage, race or challenge, retry or finish. When it is set, all sound stops through
     * the last line of the method. State 22 also reaches that last line and stops all sound; the
     * states that only return leave the current sound alone.
     */
    private void setTransition(boolean transition) {
        inTransition = transition;
        if (!inTransition) {
            switch (currentState) {
                case -1:
                case 0:
                case 1:
                case 2:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 3:
                    gameEngine.getSoundPlayer().play(gameEngine.menuTrack);
                    return;
                case 4:
                    // With the exit confirmation open, the main menu stays silent, because
                    // choosing exit stopped all sound.
                    if (pendingPopup == null) {
                        gameEngine.getSoundPlayer().play(gameEngine.menuTrack);
                        return;
                    }
                    return;
                case 6:
                case 7:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 8:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 9:
                    return;
                case 10:
                case 11:
                case 12:
                    gameEngine.getSoundPlayer().play(gameEngine.selectTrack);
                    return;
                case 15:
                case 16:
                case 18:
                case 19:
                    gameEngine.getSoundPlayer().play(gameEngine.garageTrack);
                    return;
                case 21:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 22:
                    break;
                case 30:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 49:
                case 50:
                    gameEngine.getSoundPlayer().play(isCareerMode() ? gameEngine.challengeTrack : gameEngine.raceTrack);
                    return;
                case 51:
                    gameEngine.getSoundPlayer().play(((GameMode) null).getMusicTrack());
                    return;
                case 52:
                case 55:
                    gameEngine.getSoundPlayer().stopAll();
                    return;
                case 53:
                    gameEngine.getSoundPlayer().stopAll();
                    gameEngine.getSoundPlayer().play(gameEngine.retryTrack);
                    return;
                case 54:
                    gameEngine.getSoundPlayer().stopAll();
                    gameEngine.getSoundPlayer().play(gameEngine.finishTrack);
                    return;
                default:
                    return;
            }
        }
        gameEngine.getSoundPlayer().stopAll();
    }

    /**
     * Returns to the screen before the last change, for the help, about and sound screens. The
     * loading state 30 cannot be rerun that way, so it maps to the main menu. With no saved state
     * (-1) only the scrolling text is reset.
     */
    private void returnToLastState() {
        if (lastState == 30) {
            lastState = 4;
        }
        if (lastState >= 0) {
            currentState = lastState;
            lastState = -1;
            stateEntered = 0;
        }
        BitmapFont.resetScroll();
    }

    /**
     * Switching to the state that is already current does nothing, so that state's entry setup
     * does not run again. Otherwise the new code is stored, stateEntered is cleared so the next
     * update runs its setup, and any scrolling text restarts.
     */
    public final void changeState(byte value) {
        if (currentState == value) {
            return;
        }
        // Opening the pause menu saves the countdown position when leaving state 49, remembers
        // which race state to resume, and stops all sound.
        if (value == 52) {
            if (currentState == 49) {
                savedTicks = stepCounter;
                savedFrames = frameCounter;
            }
            pausedState = currentState;
            lastState = currentState;
            gameEngine.getSoundPlayer().stopAll();
        } else {
            lastState = currentState;
        }
        currentState = value;
        stateEntered = 0;
        BitmapFont.resetScroll();
    }

    /**
     * Loads the four bitmap fonts and starts at the logo state 1. currentState starts at the
     * static default 0, so the change goes through and leaves lastState at 0.
     */
    public GameScreen2(MusicSettings gameEngine) {
        tallScreen = GameConfig.height > 196;
        this.gameEngine = gameEngine;
        bigFont = new BitmapFont("/res/big.ssf");
        blueFont = new BitmapFont("/res/blue.ssf");
        smallFont = new BitmapFont("/res/small.ssf");
        smallBoldFont = new BitmapFont("/res/smallB.ssf");
        changeState((byte) 1);
    }

    public final void pause() {
        // Only the race states 49 to 51 open the pause menu. Elsewhere the screen just enters the
        // transition (text 16 on black) unless AppState.skipPauseScreen is set. In a race the
        // pause menu opens unless a message is on screen, and the transition flag is set in both
        // cases.
        if (currentState != 51 && currentState != 50 && currentState != 49) {
            if (!AppState.skipPauseScreen) {
                setTransition(true);
            }
            return;
        }
        pauseMenu.reset();
        if (!messageQueue.isVisible()) {
            changeState((byte) 52);
        }
        setTransition(true);
    }

    public final void update() {
        // Entry setup, run once per state change while stateEntered is 0.
        if (stateEntered == 0) {
            try {
                loading = false;
                keyHoldDown = 0;
                keyHoldUp = 0;
                // Resuming the countdown from the pause menu restores its saved position; every
                // other entry starts both counters at 0.
                if (lastState == 52 && currentState == 49) {
                    stepCounter = savedTicks;
                    frameCounter = savedFrames;
                } else {
                    frameCounter = 0;
                    stepCounter = 0;
                }
                // The previous screen's images and intro animation are dropped and System.gc() is
                // requested before the new screen loads its own, which keeps peak memory down.
                splashImage = null;
                bannerImages = null;
                lock1Image = null;
                titleImage = null;
                spriteSheet = null;
                rowIcon = null;
                footerImage = null;
                highlightImage = null;
                extraImage = null;
                sliderImage = null;
                buttonImage = null;
                scrollArrowImage = null;
                barImages = null;
                tunicoImage = null;
                trackThumbImage = null;
                lockImage = null;
                alphaImage = null;
                if (introAnimation != null) {
                    introAnimation.frames.image = null;
                }
                introAnimation = null;
                menu = null;
                System.gc();
                switch (currentState) {
                    case -1:
                        splashImage = Image.createImage("/res/cmcc.png");
                        break;
                    case 0:
                        splashImage = Image.createImage("/res/sp.png");
                        break;
                    case 1:
                        GameConfig.reset();
                        introAnimation = new IntroAnimation("/res/logo1.dat", "/res/logo1.png");
                        introAnimation.play(0, 1);
                        break;
                    case 2:
                        bannerImages = new Image[]{Image.createImage("/res/2.png"), Image.createImage("/res/logo.png"),
                                Image.createImage("/res/p3.png")};
                        break;
                    case 3:
                        frameCounter = 0;
                        bannerImages = new Image[]{Image.createImage("/res/1.png")};
                        break;
                    // Main menu: releases any loaded track and adds the highlight bar, cursor
                    // sprite and scroll arrows. If a race mode other than 53 was left selected,
                    // the mode returns to 53 with 5 opponents and 2 laps.
                    case 4: {
                        releaseLevel();
                        bannerImages = new Image[]{Image.createImage("/res/logo.png"), Image.createImage("/res/13.png"),
                                Image.createImage("/res/14.png")};
                        highlightImage = Image.createImage("/res/31.png");
                        spriteSheet = Image.createImage("/res/p4.png");
                        scrollArrowImage = Image.createImage("/res/67.png");
                        ItemList modeMenu;
                        if ((modeMenu = optionMenu.find(49)).selectedItem().getId() != 53) {
                            modeMenu.selectById(53);
                            opponentCount = 5;
                            lapCount = 2;
                        }
                        break;
                    }
                    case 6:
                    case 7: {
                        // State 7 shows text 37 and state 6 shows text 39, which run() rebuilt as
                        // the about text. Banners appear only when the screen was opened from the
                        // main menu, and on screens at least 320 tall the text starts below the
                        // top banner.
                        int textId = currentState == 7 ? 37 : 39;
                        int top = bigFont.getLineHeight() + 20;
                        if (lastState == 4) {
                            bannerImages = new Image[]{Image.createImage(GameConfig.height < 320 ? "/res/l.png" : "/res/logo.png"),
                                    Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                            if (GameConfig.height >= 320) {
                                top += bannerImages[0].getHeight();
                            }
                        }
                        int width = GameConfig.width - 10;
                        int height = GameConfig.height - top - smallFont.getHeight() - 10;
                        int anchor;
                        if (currentState == 7) {
                            if (lastState == 4) {
                                anchor = 20;
                            } else {
                                anchor = 20;
                            }
                        } else {
                            anchor = 17;
                        }
                        messageBox.setText(texts[textId], 5, top, width, height, anchor, smallFont);
                        break;
                    }
                    // Resets the sound sub-menu of the main menu so its selection starts at the
                    // first row.
                    case 8:
                        mainMenu.find(20).reset();
                        if (lastState == 4) {
                            bannerImages = new Image[]{Image.createImage(GameConfig.height < 320 ? "/res/l.png" : "/res/logo.png"),
                                    Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        }
                        break;
                    // Car picker for quick race: releases the track, uses a taller banner layout
                    // on tall screens, and starts on the currently selected car.
                    case 10:
                        releaseLevel();
                        if (!tallScreen) {
                            bannerImages = new Image[]{Image.createImage("/res/12.png"), Image.createImage("/res/13.png"),
                                    Image.createImage("/res/14.png")};
                        } else {
                            bannerImages = new Image[]{Image.createImage("/res/logo.png"), Image.createImage("/res/12.png"),
                                    Image.createImage(GameConfig.height == 640 ? "/res/14_5.png" : "/res/14.png")};
                        }
                        lockImage = Image.createImage("/res/lock.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        slotMenu.setSelectedIndex(Game.selectedCar);
                        break;
                    case 11:
                        releaseLevel();
                        bannerImages = new Image[]{Image.createImage(tallScreen ? "/res/logo.png" : "/res/l.png"),
                                Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        highlightImage = Image.createImage("/res/31.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        alphaImage = Image.createImage("/res/alpha.png");
                        optionMenu.setSelectedIndex((short) 0);
                        break;
                    // Quick-race level picker. First it steps the selection up past locked levels,
                    // then it searches down from quickRaceTrack for the nearest unlocked level.
                    // Example: quickRaceTrack 4 with levels 0 to 2 unlocked selects level 2.
                    case 12: {
                        releaseLevel();
                        bannerImages = new Image[]{Image.createImage(tallScreen ? "/res/logo.png" : "/res/l.png"),
                                Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        trackThumbImage = Image.createImage("/res/track.png");
                        lockImage = Image.createImage("/res/lock.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        optionMenu.setSelectedIndex((short) 0);
                        while (levelMenu.getSelectedIndex() > 0 && !Game.isLevelUnlocked(levelMenu.getSelectedIndex())) {
                            levelMenu.moveUp(false);
                        }
                        short level = quickRaceTrack;
                        while (level >= 0) {
                            if (Game.isLevelUnlocked(level)) {
                                levelMenu.setSelectedIndex(level);
                                break;
                            }
                            level--;
                        }
                        break;
                    }
                    // Career menu: resultMenu is set to item 31, the level-picker entry.
                    case 15:
                        spriteSheet = Image.createImage("/res/p4.png");
                        rowIcon = Image.createImage("/res/30.png");
                        highlightImage = Image.createImage("/res/t2.png");
                        bannerImages = new Image[]{Image.createImage(tallScreen ? "/res/logo.png" : "/res/l.png"),
                                Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        resultMenu.selectById(31);
                        break;
                    // Upgrade screen: each part list is reset and then set to the option the
                    // selected car has fitted, with negative values shown as option 0. The upgrade
                    // list order matches the car's parts array.
                    case 16: {
                        bannerImages = new Image[]{Image.createImage("/res/9.png"), Image.createImage("/res/13.png"),
                                Image.createImage("/res/14.png")};
                        barImages = new Image[]{Image.createImage("/res/9_1.png"), Image.createImage("/res/9_2.png"),
                                Image.createImage("/res/9_3.png")};
                        footerImage = Image.createImage("/res/p14.png");
                        sliderImage = Image.createImage("/res/66.png");
                        spriteSheet = Image.createImage("/res/t1.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        alphaImage = Image.createImage("/res/alpha.png");
                        lock1Image = Image.createImage("/res/lock1.png");
                        tunicoImage = Image.createImage("/res/tunico.png");
                        upgradeMenu.reset();
                        short[] parts = slots[Game.selectedCar].parts;
                        for (int i = 0; i < parts.length; i++) {
                            upgradeMenu.getItem(i).setSelectedIndex(parts[i] > 0 ? parts[i] : (short) 0);
                        }
                        break;
                    }
                    case 18:
                        bannerImages = new Image[]{Image.createImage("/res/9.png"), Image.createImage("/res/13.png"),
                                Image.createImage("/res/14.png")};
                        barImages = new Image[]{Image.createImage("/res/9_1.png"), Image.createImage("/res/9_2.png"),
                                Image.createImage("/res/9_3.png")};
                        spriteSheet = Image.createImage("/res/p4.png");
                        lockImage = Image.createImage("/res/lock.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        slotMenu.setSelectedIndex(Game.selectedCar);
                        resultMenu.selectById(31);
                        break;
                    // Career level picker: on tall screens it adds the map image whose blinking
                    // marker shows the chosen track, then selects careerTrack or the nearest
                    // unlocked level below it.
                    case 19: {
                        releaseLevel();
                        bannerImages = new Image[]{Image.createImage(tallScreen ? "/res/17.png" : "/res/l.png"),
                                Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        barImages = new Image[]{Image.createImage("/res/9_1.png"), Image.createImage("/res/9_2.png"),
                                Image.createImage("/res/9_3.png")};
                        if (tallScreen) {
                            extraImage = Image.createImage("/res/19.png");
                        }
                        spriteSheet = Image.createImage("/res/z1.png");
                        trackThumbImage = Image.createImage("/res/track.png");
                        lockImage = Image.createImage("/res/lock.png");
                        buttonImage = Image.createImage("/res/p7.png");
                        short level = careerTrack;
                        while (level >= 0) {
                            if (Game.isLevelUnlocked(level)) {
                                levelMenu.setSelectedIndex(level);
                                break;
                            }
                            level--;
                        }
                        break;
                    }
                    case 21:
                        unlocks.resetScroll();
                        bannerImages = new Image[]{Image.createImage(!tallScreen ? "/res/l.png" : "/res/logo.png"),
                                Image.createImage("/res/13.png"), Image.createImage("/res/14.png")};
                        lock1Image = Image.createImage("/res/lock1.png");
                        break;
                    // Creates the LemonLiveScreen menu with eleven key codes and a fixed 240 x 268
                    // size, preselects the current profile slot, and opens its main menu when
                    // coming from the title screen or its server options otherwise.
                    case 22:
                        menu = new LemonLiveScreen(this, bigFont, smallFont, 147);
                        if (saveIndex >= 0) {
                            menu.selectedServer = saveIndex;
                        }
                        menu.setKeyCodes(-5, -6, -7, -1, -2, -3, -4, 50, 52, 54, 56);
                        menu.setSize(240, 268);
                        if (lastState == 3) {
                            menu.showMainMenu();
                            break;
                        }
                        menu.openServerOptions();
                        break;
                    // Loading screen: only GameConfig is reset here; the track load thread starts
                    // from the check that runs every update while loadProgress is 0.
                    case 30:
                        GameConfig.reset();
                        bannerImages = new Image[]{Image.createImage("/res/2.png"), Image.createImage("/res/logo.png"),
                                Image.createImage("/res/p3.png")};
                        break;
                    case 50:
                        loading = false;
                        break;
                    // Entering the pause menu clears the 3D render list; entering the pause sound
                    // screen 55 resets its sub-menu instead.
                    case 52:
                    case 55:
                        loading = false;
                        if (currentState == 55) {
                            pauseMenu.find(20).reset();
                            break;
                        }
                        world.overlay.clear();
                        break;
                    // Results: the race is finished through Game, the title image is chosen by
                    // mode, the profile is saved, and tipIndex starts at the first achievement
                    // newly met, or at 20 when none is.
                    case 54:
                        Game.finishRace(true, isCareerMode(), this);
                        if (isCareerMode()) {
                            titleImage = Image.createImage("/res/10.png");
                            bonusUnlocked = Game.isNextTrackUnlocked();
                        } else {
                            titleImage = Image.createImage("/res/11.png");
                        }
                        saveProfile();
                        tipIndex = 0;
                        while (tipIndex < 20 && (Unlocks.achieved[tipIndex] || !Unlocks.check(tipIndex, this))) {
                            tipIndex++;
                        }
                        break;
                    default:
                        break;
                }
                // Starts the music for the new state unless a transition is showing.
                setTransition(inTransition);
                stateEntered = 1;
                stateStartTime = System.currentTimeMillis();
            } catch (Exception exception) {
                // Setup failures are only logged. stateEntered stays 0, so the setup is tried
                // again on the next update.
                DebugLog.logError(exception, "resinitState");
            }
        }
        if (inTransition) {
            return;
        }
        // With cheats on: in race states STAR jumps to the results with rank 1 and POUND to the
        // retry screen; on the level pickers STAR toggles Game.unlockAll; in the shop and upgrade
        // screens it adds 1000 money. With cheats off, the main menu watches two key sequences
        // that switch the cheat flags on.
        if (GameScreen.cheatsEnabled) {
            if (currentState != 18 && currentState != 16) {
                if (currentState != 19 && currentState != 12) {
                    if (currentState == 50 || currentState == 49) {
                        if (Input.wasPressed(Input.STAR)) {
                            if (currentState != 54) {
                                changeState((byte) 54);
                            }
                            Game.raceStats[4] = 1;
                        } else if (Input.wasPressed(Input.POUND)) {
                            if (currentState != 53) {
                                changeState((byte) 53);
                            }
                        }
                    }
                } else if (Input.wasPressed(Input.STAR)) {
                    Game.unlockAll = !Game.unlockAll;
                }
            } else if (Input.wasPressed(Input.STAR)) {
                Game.money += 1000;
            }
        } else if (currentState == 4) {
            if (Input.matchSequence(GameScreen.cheatCode)) {
                GameScreen.cheatsEnabled = true;
            } else if (Input.matchSequence(GameScreen.cheat2Code)) {
                System.out.println("cheat2");
                GameScreen.cheat2Enabled = true;
            }
        }
        if (messageQueue.isVisible()) {
            if (Input.wasPressed(Input.FIRE)) {
                messageQueue.dismiss();
            }
            messageQueue.update();
            return;
        }
        // Starts the track load thread for the loading screen. It is guarded by loadProgress being
        // 0, and loadMode is set before the thread starts, so run() takes the track branch.
        if (GameConfig.loadProgress == 0 && currentState == 30) {
            loadMode = 1;
            GameConfig.tick();
            new Thread(this).start();
        }
        states:
        switch (currentState) {
            case -1:
                // The splash states compare the frame timer against stateStartTime and move on
                // after timeoutMs.
                if (gameEngine.frameTimer.now - stateStartTime > timeoutMs) {
                    changeState((byte) 0);
                    return;
                }
                break;
            case 0:
                if (gameEngine.frameTimer.now - stateStartTime > timeoutMs) {
                    changeState((byte) 1);
                    return;
                }
                break;
            case 1:
                // While the logo animates, stateStartTime keeps moving forward so the timeout
                // counts from the animation's end. Then the startup load thread starts once, and
                // after the timeout the game moves to the sound prompt (2) when sound is supported
                // or straight to the title (3).
                if (!introAnimation.isFinished()) {
                    stateStartTime = gameEngine.frameTimer.now;
                    return;
                }
                if (GameConfig.loadProgress == 0) {
                    loadMode = 0;
                    GameConfig.tick();
                    new Thread(this).start();
                    return;
                }
                if (gameEngine.frameTimer.now - stateStartTime > timeoutMs) {
                    changeState(SoundPlayer.soundSupported ? (byte) 2 : (byte) 3);
                    return;
                }
                break;
            case 2: {
                boolean accepted;
                // Sound prompt: confirm turns sound on and raises a volume below 1 by 10, so 0
                // becomes 10; the right soft key turns sound off. Both go to the title screen.
                if (!(accepted = Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) && !Input.wasPressed(Input.SOFT_RIGHT)) {
                    break;
                }
                Input.clear();
                gameEngine.getSoundPlayer().setEnabled(accepted);
                if (accepted) {
                    if (gameEngine.getSoundPlayer().volume < 1) {
                        gameEngine.getSoundPlayer().volume += 10;
                    }
                }
                changeState((byte) 3);
                return;
            }
            case 3:
                // The title screen accepts FIRE only after the startup load has set
                // GameConfig.loaded; it then selects profile slot 0 and opens the main menu.
                if (Input.wasPressed(Input.FIRE) && GameConfig.loaded) {
                    Input.clear();
                    setIndex(0);
                    return;
                }
                break;
            case 4:
                // Main menu: a pending popup takes the input first. Up and down move the cursor
                // and start the arrow nudge. Confirm acts on the item id: most ids open a screen,
                // id 25 calls LQMIDlet.WebRequest, id 27 opens the exit confirmation and stops the
                // music, and id 19 does nothing.
                if (pendingPopup != null) {
                    handlePopup();
                    break;
                }
                if (Input.wasPressed(Input.UP)) {
                    keyHoldUp = 4;
                    mainMenu.moveUp(true);
                    break;
                }
                if (Input.wasPressed(Input.DOWN)) {
                    keyHoldDown = 4;
                    mainMenu.moveDown(true);
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    switch (mainMenu.selectedItem().getId()) {
                        case 19:
                            break states;
                        case 20:
                            changeState((byte) 8);
                            break states;
                        case 21:
                            changeState((byte) 21);
                            break states;
                        case 22:
                            changeState((byte) 22);
                            break states;
                        case 24:
                            changeState((byte) 7);
                            break states;
                        case 25:
                            LQMIDlet.WebRequest(LQMIDlet.UrlGmg);
                            break states;
                        case 26:
                            changeState((byte) 6);
                            break states;
                        case 27:
                            pendingPopup = mainMenu.selectedItem();
                            gameEngine.getSoundPlayer().stopAll();
                            break;
                        case 28:
                            changeState((byte) 15);
                            break states;
                        case 32:
                            changeState((byte) 10);
                            break states;
                        default:
                            break;
                    }
                }
                return;
            case 6:
            case 7:
                if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    returnToLastState();
                }
                break;
            case 8:
            case 55: {
                // States 8 and 55 edit the same kind of sound sub-menu (id 20), taken from the
                // main menu or the pause menu. A preview sound that started more than 500 ms ago
                // is stopped here.
                ItemList soundMenu = (currentState == 8 ? mainMenu : pauseMenu).find(20);
                if (Input.wasPressed(Input.UP)) {
                    soundMenu.moveUp(true);
                } else if (Input.wasPressed(Input.DOWN)) {
                    soundMenu.moveDown(true);
                }
                if (gameEngine.getSoundPlayer().startTime > 0L) {
                    long now = System.currentTimeMillis();
                    if (now > gameEngine.getSoundPlayer().startTime + 500L) {
                        gameEngine.getSoundPlayer().stopAll();
                    }
                }
                // Leaving writes the options only when something changed, then returns to the
                // screen the sound screen was opened from.
                if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    if (dirty) {
                        saveOptions();
                        dirty = false;
                    }
                    returnToLastState();
                    break;
                }
                ItemList item;
                // Item 12 toggles sound and, once it is on, restarts the menu track so the change
                // can be heard.
                if ((item = soundMenu.selectedItem()).getId() == 12) {
                    if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                        SoundPlayer player;
                        (player = gameEngine.getSoundPlayer()).toggle();
                        dirty = true;
                        if (player.isEnabled()) {
                            player.stop();
                            player.play(gameEngine.menuTrack);
                        }
                        break;
                    }
                } else {
                    // Item 20 changes the volume by 100 / volumeSteps and clamps it to 0..100.
                    // Example: 95 plus 10 gives 105, clamped to 100. The menu track restarts when
                    // the player reports it just became audible.
                    if (item.getId() == 20) {
                        SoundPlayer player = gameEngine.getSoundPlayer();
                        boolean changed = false;
                        if (Input.wasPressed(Input.LEFT)) {
                            if (player.volume > 0) {
                                player.volume -= 100 / volumeSteps;
                                if (player.volume < 0) {
                                    player.volume = 0;
                                }
                                changed = true;
                            }
                        } else if (Input.wasPressed(Input.RIGHT) && player.volume < 100) {
                            player.volume += 100 / volumeSteps;
                            if (player.volume > 100) {
                                player.volume = 100;
                            }
                            changed = true;
                        }
                        if (changed) {
                            dirty = true;
                            if (player.becameAudible()) {
                                player.stop();
                                player.play(gameEngine.menuTrack);
                            }
                        }
                        break;
                    }
                    // Item 46 toggles vibration through LQMIDlet and item 166 toggles hints; both
                    // mark the options for saving.
                    if (item.getId() == 46) {
                        if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                            dirty = true;
                            LQMIDlet.vibrationSwitch();
                            break;
                        }
                    } else if (item.getId() == 166 && Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                        dirty = true;
                        hintsOn = !hintsOn;
                    }
                }
                return;
            }
            case 9:
                return;
            case 10:
                // Car picker: left and right cycle the cars. Confirm accepts only an owned car,
                // stores it as Game.selectedCar, saves the profile and opens the level picker; the
                // right soft key returns to the main menu.
                if (Input.wasPressed(Input.LEFT)) {
                    keyHoldUp = 4;
                    slotMenu.moveUp(false);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.RIGHT)) {
                    keyHoldDown = 4;
                    slotMenu.moveDown(false);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    if (slots[slotMenu.getSelectedIndex()].owned) {
                        Game.selectedCar = slotMenu.getSelectedIndex();
                        saveProfile();
                        changeState((byte) 12);
                        break;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState((byte) 4);
                }
                return;
            case 11: {
                // In mode 54 the opponent count must be at least 1, and the lap count is tied to
                // it, so moving the cursor skips the lap row (51).
                int minLength = 0;
                int mode;
                if ((mode = optionMenu.find(49).selectedItem().getId()) == 54) {
                    minLength = 1;
                    if (opponentCount < 1) {
                        opponentCount = 1;
                    }
                    lapCount = opponentCount;
                }
                if (Input.wasPressed(Input.UP)) {
                    optionMenu.moveUp(true);
                    if (mode == 54 && optionMenu.selectedItem().getId() == 51) {
                        optionMenu.moveUp(true);
                    }
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.DOWN)) {
                    optionMenu.moveDown(true);
                    if (mode == 54 && optionMenu.selectedItem().getId() == 51) {
                        optionMenu.moveDown(true);
                    }
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.LEFT)) {
                    keyHoldUp = 4;
                    ItemList item;
                    // Opponents wrap: going below the minimum jumps to 5. Example: mode 53 with 0
                    // opponents, LEFT gives -1 and then 5. For other rows except laps, left steps
                    // that row's own option list.
                    if ((item = optionMenu.selectedItem()).getId() == 52) {
                        opponentCount--;
                        if (opponentCount >= minLength) {
                            break;
                        }
                        opponentCount = 5;
                    } else {
                        if (item.getId() != 51) {
                            item.moveUp(true);
                            break;
                        }
                        // Laps wrap between 1 and 10 in both directions.
                        lapCount--;
                        if (lapCount >= 1) {
                            break;
                        }
                        lapCount = 10;
                    }
                } else if (Input.wasPressed(Input.RIGHT)) {
                    keyHoldDown = 4;
                    ItemList item;
                    // Going past 5 opponents wraps to the minimum: 5 + 1 = 6, and 6 + 1 <= 6
                    // fails, so the count becomes 0, or 1 in mode 54.
                    if ((item = optionMenu.selectedItem()).getId() == 52) {
                        opponentCount++;
                        if (opponentCount + 1 <= 6) {
                            break;
                        }
                        opponentCount = minLength;
                    } else {
                        if (item.getId() != 51) {
                            item.moveDown(true);
                            break;
                        }
                        lapCount++;
                        if (lapCount <= 10) {
                            break;
                        }
                        lapCount = 1;
                    }
                } else if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    if (Game.isLevelUnlocked(levelMenu.getSelectedIndex())) {
                        Game.selectLevel(levelMenu.getSelectedIndex());
                        changeState((byte) 30);
                        break;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState((byte) 12);
                }
                return;
            }
            case 12:
                // The remembered quick-race level follows the picker each tick, so re-entering the
                // picker starts from it.
                quickRaceTrack = levelMenu.getSelectedIndex();
                if (Input.wasPressed(Input.LEFT)) {
                    keyHoldUp = 4;
                    levelMenu.moveUp(false);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.RIGHT)) {
                    keyHoldDown = 4;
                    levelMenu.moveDown(false);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    if (Game.isLevelUnlocked(levelMenu.getSelectedIndex())) {
                        Input.clear();
                        changeState((byte) 11);
                        break;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState((byte) 10);
                }
                return;
            case 15:
                // Career menu: item 29 opens the shop, item 30 the upgrade screen, and anything
                // else the career level picker; the right soft key returns to the main menu.
                if (Input.wasPressed(Input.UP)) {
                    resultMenu.moveUp(true);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.DOWN)) {
                    resultMenu.moveDown(true);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    switch (resultMenu.selectedItem().getId()) {
                        case 29:
                            changeState((byte) 18);
                            break;
                        case 30:
                            changeState((byte) 16);
                            break;
                        default:
                            changeState((byte) 19);
                            break states;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState((byte) 4);
                }
                return;
            case 16: {
                // Upgrade screen: up and down move between parts; left and right change the option
                // only while editing. The first confirm starts editing. The next confirm fits a
                // color at once; a locked option opens the purchase popup when affordable and
                // shows text 108 otherwise; an owned option is fitted, editing ends and the
                // profile is saved.
                if (pendingPopup != null) {
                    handlePopup();
                    break;
                }
                Segment car = slots[Game.selectedCar];
                if (Input.wasPressed(Input.UP)) {
                    upgradeMenu.moveUp(false);
                    BitmapFont.resetScroll();
                } else if (Input.wasPressed(Input.DOWN)) {
                    upgradeMenu.moveDown(false);
                    BitmapFont.resetScroll();
                } else if (Input.wasPressed(Input.LEFT)) {
                    keyHoldUp = 4;
                    if (editing) {
                        upgradeMenu.selectedItem().moveUp(false);
                    }
                } else if (Input.wasPressed(Input.RIGHT)) {
                    keyHoldDown = 4;
                    if (editing) {
                        upgradeMenu.selectedItem().moveDown(false);
                    }
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    if (!editing) {
                        editing = true;
                        break;
                    }
                    short part = upgradeMenu.getSelectedIndex();
                    ItemList item;
                    switch ((item = upgradeMenu.selectedItem()).getId()) {
                        case 56:
                            car.parts[part] = item.getSelectedIndex();
                            editing = false;
                            saveProfile();
                            break;
                        default: {
                            short option = item.getSelectedIndex();
                            if (car.lockedParts[part][option]) {
                                if (Game.money >= Prices.partPrices[part][option]) {
                                    pendingPopup = upgradeMenu;
                                    break;
                                }
                                messageQueue.show(smallFont, bigFont, null, texts[108], true, 0, blackImage, 17);
                                break;
                            }
                            car.parts[part] = item.getSelectedIndex();
                            editing = false;
                            saveProfile();
                            break states;
                        }
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    // The right soft key cancels editing first, and leaves for the career menu
                    // only when not editing.
                    if (editing) {
                        editing = false;
                        break;
                    }
                    changeState((byte) 15);
                }
                return;
            }
            case 18:
                // Shop: confirm on an owned car selects it and opens the career menu in career
                // mode, or the race options otherwise. An unowned car opens the purchase popup
                // when the money covers Prices.carPrices, and shows text 108 when it does not.
                if (pendingPopup != null) {
                    handlePopup();
                    break;
                }
                if (Input.wasPressed(Input.LEFT)) {
                    slotMenu.moveUp(false);
                    BitmapFont.resetScroll();
                    keyHoldUp = 4;
                    break;
                }
                if (Input.wasPressed(Input.RIGHT)) {
                    keyHoldDown = 4;
                    slotMenu.moveDown(false);
                    BitmapFont.resetScroll();
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    Segment car;
                    if ((car = slots[slotMenu.getSelectedIndex()]).owned) {
                        Game.selectedCar = slotMenu.getSelectedIndex();
                        saveProfile();
                        changeState(isCareerMode() ? (byte) 15 : (byte) 11);
                    } else {
                        if (Game.money < Prices.carPrices[slotMenu.getSelectedIndex()]) {
                            messageQueue.show(smallFont, bigFont, null, texts[108], true, 0, blackImage, 17);
                            break;
                        }
                        pendingPopup = slotMenu;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState(isCareerMode() ? (byte) 15 : (byte) 4);
                }
                return;
            case 19:
                // Career level picker: careerTrack follows the selection, and moving it resets the
                // remembered quick-race level to 0. Confirm on an unlocked level starts loading;
                // the right soft key returns to the career menu.
                careerTrack = levelMenu.getSelectedIndex();
                if (Input.wasPressed(Input.LEFT)) {
                    keyHoldUp = 4;
                    levelMenu.moveUp(false);
                    BitmapFont.resetScroll();
                    quickRaceTrack = 0;
                } else if (Input.wasPressed(Input.RIGHT)) {
                    quickRaceTrack = 0;
                    keyHoldDown = 4;
                    levelMenu.moveDown(false);
                    BitmapFont.resetScroll();
                } else if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    if (Game.isLevelUnlocked(levelMenu.getSelectedIndex())) {
                        Game.selectLevel(levelMenu.getSelectedIndex());
                        changeState((byte) 30);
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState((byte) 15);
                }
                frameCounter++;
                return;
            case 49:
            case 50:
            case 51:
                // Race states: with a popup open the game state keeps updating but the render list
                // is cleared, so drawScene shows no world objects. Otherwise the world and the
                // game state update, and the left soft key opens the pause menu.
                if (pendingPopup != null) {
                    handlePopup();
                    gameEngine.getGameState().update(this);
                    world.overlay.clear();
                    break;
                }
                if (currentState == 51) {
                    if (!((GameMode) null).isDone()) {
                        ((GameMode) null).update();
                    }
                }
                world.update();
                gameEngine.getGameState().update(this);
                // In state 51 the right soft key also skips, but only once the bottom fade bar has
                // gone.
                if (currentState == 51) {
                    if (Input.wasPressed(Input.SOFT_LEFT)) {
                        pauseMenu.reset();
                        changeState((byte) 52);
                        break;
                    }
                    if (fadeBottom == 0 && Input.wasPressed(Input.SOFT_RIGHT)) {
                        ((GameMode) null).skip();
                        Input.clear();
                        break;
                    }
                } else if (Input.wasPressed(Input.SOFT_LEFT)) {
                    pauseMenu.reset();
                    changeState((byte) 52);
                }
                return;
            case 52:
                // Pause menu: ids 15 (to main menu), 27 (exit) and 40 (restart) ask for
                // confirmation through a popup, 20 opens the sound screen 55, 24 opens the help
                // screen, and 47 or the right soft key resume the paused race state.
                if (pendingPopup != null) {
                    handlePopup();
                    break;
                }
                if (Input.wasPressed(Input.UP)) {
                    BitmapFont.resetScroll();
                    pauseMenu.moveUp(true);
                    break;
                }
                if (Input.wasPressed(Input.DOWN)) {
                    BitmapFont.resetScroll();
                    pauseMenu.moveDown(true);
                    break;
                }
                if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                    Input.clear();
                    switch (pauseMenu.selectedItem().getId()) {
                        case 15:
                        case 27:
                            pendingPopup = pauseMenu.selectedItem();
                            break states;
                        case 20:
                            changeState((byte) 55);
                            break;
                        case 24:
                            changeState((byte) 7);
                            break;
                        case 40:
                            pendingPopup = pauseMenu.selectedItem();
                            break;
                        case 47:
                            changeState(pausedState);
                            break;
                        default:
                            break states;
                    }
                } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                    changeState(pausedState);
                }
                return;
            case 53:
                // Retry screen: after the three-frame guard, confirm restarts the race and the
                // right soft key returns to the main menu.
                if (pendingPopup != null) {
                    handlePopup();
                    break;
                }
                gameEngine.getGameState().update(this);
                if (frameCounter > 3) {
                    if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
                        Input.clear();
                        restartRace();
                    } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
                        changeState((byte) 4);
                    }
                }
                frameCounter++;
                return;
            case 54:
                updateResults();
                return;
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        // Runs every frame, even before the state's setup, so fades keep stepping.
        if (overlayMode == 1) {
            FadeDrawer.stepFadeIn();
        } else if (overlayMode == 2) {
            FadeDrawer.stepFadeOut();
        }
        // Nothing but the fade overlay is drawn until the current state's setup has finished.
        if (stateEntered != 0) {
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            int color;
            if (!inTransition) {
                switch (currentState) {
                    case -1:
                    case 0:
                        color = 16777215;
                        break;
                    case 1:
                        color = 7543852;
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        // Race screens clear to a color picked by whether the world has a sky
                        // model and which level is loaded.
                        color = null == world.skyModel ? 3158064 : Game.currentLevel == 7 ? 926299 : Game.currentLevel == 3 ? 856085 : 8441337;
                        break;
                    default:
                        color = 0;
                        break;
                }
            } else {
                color = 0;
            }
            graphics.setColor(color);
            graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
            if (inTransition) {
                BitmapFont font = GameConfig.width < 240 ? smallFont : bigFont;
                // frameCounter cycles 0 to 13 here, and the text shows on 10 of every 14 frames,
                // so it blinks.
                if ((frameCounter = ++frameCounter % 14) < 10) {
                    int height = font.getLineHeight() * 3;
                    font.drawParagraph(graphics, texts[16], 15, GameConfig.height - height >> 1, GameConfig.width - 30, height, 3);
                }
                if (Input.wasPressed(Input.FIRE)) {
                    Input.clear();
                    setTransition(false);
                }
                return;
            }
            // Anchors follow lcdui Graphics: 3 is HCENTER|VCENTER, 17 TOP|HCENTER, 33
            // BOTTOM|HCENTER. One banner is centered. Three banners are stacked from the top,
            // except on the car, shop, upgrade and career-level screens, where [0] sits at the top
            // and [1] and [2] sit at the bottom with [2] last. Two banners put [1] at the top and
            // [0] at the bottom.
            if (bannerImages != null) {
                int centerX = GameConfig.width >> 1;
                if (bannerImages.length == 1) {
                    graphics.drawImage(bannerImages[0], centerX, GameConfig.height >> 1, 3);
                } else if (bannerImages.length > 2) {
                    if (currentState != 16 && currentState != 10 && currentState != 18 && currentState != 19) {
                        graphics.drawImage(bannerImages[0], centerX, 0, 17);
                        graphics.drawImage(bannerImages[1], centerX, bannerImages[0].getHeight(), 17);
                        graphics.drawImage(bannerImages[2], centerX, bannerImages[0].getHeight() + bannerImages[1].getHeight(), 17);
                    } else {
                        graphics.drawImage(bannerImages[1], centerX, GameConfig.height - bannerImages[2].getHeight(), 33);
                        graphics.drawImage(bannerImages[2], centerX, GameConfig.height, 33);
                        graphics.drawImage(bannerImages[0], centerX, 0, 17);
                    }
                } else {
                    graphics.drawImage(bannerImages[1], centerX, 0, 17);
                    graphics.drawImage(bannerImages[0], centerX, GameConfig.height, 33);
                }
            }
            switch (currentState) {
                case -1:
                    graphics.drawImage(splashImage, GameConfig.width >> 1, GameConfig.height >> 1, 3);
                    break;
                case 0:
                    graphics.drawImage(splashImage, GameConfig.width >> 1, GameConfig.height >> 1, 3);
                    break;
                case 1:
                    if (introAnimation.draw(graphics, GameConfig.width >> 1, GameConfig.height >> 1)) {
                        gameEngine.drawIntroOverlay(graphics);
                    }
                    break;
                case 2: {
                    BitmapFont font = GameConfig.width < 240 ? smallFont : bigFont;
                    int top = bannerImages[0].getHeight() + bannerImages[1].getHeight();
                    font.drawParagraph(graphics, texts[14], 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight(), 3);
                    drawSoftKeys(graphics, 8, 9);
                    break;
                }
                case 3: {
                    // Same 10-of-14 blink as the transition text; the text sits just above the
                    // bottom line.
                    frameCounter = ++frameCounter % 14;
                    BitmapFont font = GameConfig.width >= 240 ? bigFont : smallFont;
                    BitmapFont small = smallFont;
                    int lineHeight = font.getLineHeight();
                    int width = GameConfig.width - 20;
                    int height = (font.wrapString(texts[16], width).length + 1) * lineHeight;
                    if (frameCounter < 10) {
                        int y = GameConfig.height - height - lineHeight - 3;
                        font.drawParagraph(graphics, texts[16], 10, y, width, height, 3);
                    }
                    small.drawScrolling(0, graphics, "# 2009 Sample Games", GameConfig.width - 8, GameConfig.width >> 1, GameConfig.height - 12, 3);
                    break;
                }
                case 4: {
                    // Main menu layout: the widest label is limited to the screen width minus a
                    // margin kept for the cursor sprite or lock icon, and at least 20 pixels.
                    int maxWidth = 0;
                    BitmapFont font = GameConfig.width < 240 ? smallFont : bigFont;
                    for (int i = 0; i < mainMenu.size(); i++) {
                        ItemList item = mainMenu.getItem(i);
                        int textWidth = font.stringWidth(texts[item.getId()]);
                        if (maxWidth < textWidth) {
                            maxWidth = textWidth;
                        }
                    }
                    int margin = 0;
                    if (spriteSheet != null) {
                        margin = spriteSheet.getWidth() / 3 + 10;
                    }
                    if (lockImage != null && margin < lockImage.getWidth() + 10) {
                        margin = lockImage.getWidth() + 10;
                    }
                    if (margin < 20) {
                        margin = 20;
                    }
                    if (maxWidth > GameConfig.width - margin) {
                        maxWidth = GameConfig.width - margin;
                    }
                    int lineHeight;
                    int rowHeight;
                    // Each row is 1.5 line heights, but never shorter than the highlight bar plus
                    // 4.
                    if ((rowHeight = (lineHeight = font.getLineHeight()) + (lineHeight >> 1)) < highlightImage.getHeight() + 4) {
                        rowHeight = highlightImage.getHeight() + 4;
                    }
                    int bannerHeight = bannerImages[0].getHeight();
                    int arrowHeight = scrollArrowImage.getHeight();
                    int space;
                    int rows;
                    // When not every item fits, two scroll-arrow heights are kept free and the row
                    // count is computed again. Example: 205 pixels of space with 30-pixel rows
                    // fits 6 of 9 items; minus 2 * 10 for arrows leaves 185, which still fits 6.
                    if ((rows = (space = GameConfig.height - bannerHeight - getFooterHeight()) / rowHeight) < mainMenu.size()) {
                        rows = (space -= arrowHeight << 1) / rowHeight;
                    }
                    if (rows > mainMenu.size()) {
                        rows = mainMenu.size();
                    } else if (rows < 1) {
                        rows = 1;
                    }
                    int visible = mainMenu.visibleCount(rows);
                    int centerX = GameConfig.width >> 1;
                    boolean scrolling = visible < mainMenu.size();
                    int highlightWidth = highlightImage.getWidth();
                    int textX;
                    // Labels are centered as a block, but never start left of the cursor sprite's
                    // width plus 5.
                    if ((textX = GameConfig.width - maxWidth >> 1) < spriteSheet.getWidth() / 3 + 5) {
                        textX = spriteSheet.getWidth() / 3 + 5;
                    }
                    // y is the center of the first visible row, with the visible rows centered
                    // vertically in the free space.
                    int y = bannerHeight + (space - rowHeight * visible >> 1) + (rowHeight >> 1);
                    if (scrolling) {
                        y += scrollArrowImage.getHeight();
                    }
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    int textWidth;
                    if ((textWidth = GameConfig.width - 30) > maxWidth + 10) {
                        textWidth = maxWidth + 10;
                    }
                    if (scrolling) {
                        drawIndicatorCell(graphics, INDICATOR_UP, centerX, y - (rowHeight >> 1), 33);
                    }
                    // The selected row gets the highlight bar at the left edge and the first third
                    // of spriteSheet as a cursor, anchored by its bottom-right corner at textX.
                    // Labels wider than the text width scroll instead of being clipped.
                    for (int i = mainMenu.getScrollOffset(); i < mainMenu.getScrollOffset() + visible; i++) {
                        ItemList item = mainMenu.getItem(i);
                        String text = texts[item.getId()];
                        int itemWidth = font.stringWidth(text);
                        if (i == mainMenu.getSelectedIndex()) {
                            FadeDrawer.drawImageRegion(graphics, highlightImage, 0, y - highlightImage.getHeight() / 2, 0, 0, highlightWidth,
                                    highlightImage.getHeight(), 20);
                            FadeDrawer.drawImageRegion(graphics, spriteSheet, textX, y + highlightImage.getHeight() / 2, 0, 0,
                                    spriteSheet.getWidth() / 3, spriteSheet.getHeight(), 40);
                        }
                        if (itemWidth > textWidth) {
                            font.drawScrolling(i, graphics, text, textWidth, textX, y, 6);
                        } else {
                            font.drawString(graphics, text, textX, y, 6);
                        }
                        y += rowHeight;
                    }
                    if (pendingPopup != null) {
                        drawPopupFrame(graphics);
                    } else {
                        drawSoftKeys(graphics, 2, -1);
                    }
                    if (scrolling) {
                        drawIndicatorCell(graphics, INDICATOR_DOWN, centerX, y - (rowHeight >> 1) + scrollArrowImage.getHeight(), 33);
                    }
                    break;
                }
                case 6:
                case 7: {
                    // Opened from the pause menu, the frozen race view is drawn under a tinted
                    // full-screen frame; otherwise a panel is drawn below the top banner. The
                    // title sits 20 pixels above messageBox.top.
                    if (lastState == 52) {
                        drawScene(graphics);
                        FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, 0, GameConfig.width, GameConfig.height);
                    } else {
                        int top = bannerImages != null && GameConfig.height >= 320 ? bannerImages[0].getHeight() : 0;
                        if (bannerImages != null) {
                            FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight() + 1);
                        }
                    }
                    String title = texts[currentState == 6 ? 26 : 24];
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    graphics.setColor(0);
                    bigFont.drawString(graphics, title, GameConfig.width >> 1, messageBox.top - 20, 3);
                    messageBox.draw(graphics);
                    drawSoftKeys(graphics, -1, 1);
                    break;
                }
                case 8:
                case 55: {
                    // Rows are spaced by the small font's line height plus 9, centered below the
                    // banner. The left soft key is hidden while the volume row is selected,
                    // because left and right adjust that row.
                    ItemList soundMenu = (currentState == 8 ? mainMenu : pauseMenu).find(20);
                    int boxWidth = GameConfig.width - 20;
                    BitmapFont font;
                    int rowHeight = (font = smallFont).getLineHeight() + 4;
                    int gap = GameConfig.height >= 320 ? 20 : 5;
                    int contentHeight = rowHeight * soundMenu.size() + bigFont.getLineHeight() + gap;
                    int left = GameConfig.width - boxWidth >> 1;
                    int top = bannerImages != null && GameConfig.height >= 320 ? bannerImages[0].getHeight() : 0;
                    if (lastState == 52) {
                        drawScene(graphics);
                        FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, 0, GameConfig.width, GameConfig.height);
                    } else if (bannerImages != null) {
                        FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight() + 1);
                    }
                    int y = top + (GameConfig.height - top - contentHeight - getFooterHeight() >> 1);
                    bigFont.drawString(graphics, texts[20], left + (boxWidth >> 1), y + 2, 3);
                    y += bigFont.getLineHeight() + gap;
                    int highlightColor = LemonLiveScreen.twinColors[animationIndex % LemonLiveScreen.twinColors.length];
                    animationIndex++;
                    int leftKey = 4;
                    for (int i = 0; i < soundMenu.size(); i++) {
                        ItemList item;
                        if ((item = soundMenu.getItem(i)).getId() == 12) {
                            if (soundMenu.getSelectedIndex() == i) {
                                FadeDrawer.drawTiledFrame(graphics, highlightColor, selImage, left, y - (rowHeight >> 1), boxWidth, rowHeight + 5);
                            }
                            font.drawString(graphics,
                                    new StringBuffer().append(texts[12]).append(": ")
                                    .append(texts[getSoundPlayer().isEnabled() ? 10 : 11]).toString(), GameConfig.width >> 1, y, 3);
                        } else if (item.getId() == 20) {
                            if (soundMenu.getSelectedIndex() == i) {
                                FadeDrawer.drawTiledFrame(graphics, highlightColor, selImage, left, y - (rowHeight >> 1), boxWidth, rowHeight + 5);
                                leftKey = -1;
                            }
                            drawVolumeBar(graphics, font, y, soundMenu.getSelectedIndex() == i);
                        } else if (item.getId() == 46) {
                            if (soundMenu.getSelectedIndex() == i) {
                                FadeDrawer.drawTiledFrame(graphics, highlightColor, selImage, left, y - (rowHeight >> 1), boxWidth, rowHeight + 5);
                            }
                            font.drawString(graphics,
                                    new StringBuffer().append(texts[46]).append(": ")
                                    .append(texts[LQMIDlet.isVibrateEnabled() ? 10 : 11]).toString(),
                                    left + (boxWidth >> 1), y, 3);
                        } else if (item.getId() == 166) {
                            if (soundMenu.getSelectedIndex() == i) {
                                FadeDrawer.drawTiledFrame(graphics, highlightColor, selImage, left, y - (rowHeight >> 1), boxWidth, rowHeight + 5);
                            }
                            font.drawString(graphics,
                                    new StringBuffer().append(texts[166]).append(": ")
                                    .append(texts[hintsOn ? 10 : 11]).toString(), left + (boxWidth >> 1), y, 3);
                        }
                        y += rowHeight + 5;
                    }
                    drawSoftKeys(graphics, leftKey, 1);
                    break;
                }
                case 10: {
                    // The lock icon covers an unowned car in the preview viewport. The side arrows
                    // are enabled only where there is a car to move to, and the stat bars fill the
                    // space between the preview and the footer.
                    drawSlotPanel(graphics);
                    int centerY = camera.y + (camera.height >> 1);
                    if (!slots[slotMenu.getSelectedIndex()].owned) {
                        FadeDrawer.drawImageRegion(graphics, lockImage, camera.x + (camera.width >> 1), centerY, 0, 0, lockImage.getWidth(),
                                lockImage.getHeight(), 3);
                    }
                    drawArrowButton(graphics, 20, centerY, 3, false, slotMenu.getSelectedIndex() > 0, true);
                    drawArrowButton(graphics, GameConfig.width - 20, centerY, 3, true, slotMenu.getSelectedIndex() + 1 < slotMenu.size(), true);
                    int top = camera.y + camera.height;
                    if (!tallScreen) {
                        top += 2;
                    } else {
                        top = GameConfig.height - bannerImages[2].getHeight() + 2;
                        if (GameConfig.height > 220) {
                            top += 3;
                        }
                    }
                    drawStatBars(graphics, top, GameConfig.height - top - getFooterHeight());
                    drawSoftKeys(graphics, slots[slotMenu.getSelectedIndex()].owned ? 7 : -1, 1);
                    break;
                }
                case 11: {
                    // Race options: on short screens the title text sits at the top instead of a
                    // banner.
                    int top;
                    if (tallScreen) {
                        top = bannerImages[0].getHeight();
                    } else {
                        smallFont.drawString(graphics, texts[55].toUpperCase(), GameConfig.width >> 1, 5, 17);
                        top = 5 + bigFont.getLineHeight();
                    }
                    BitmapFont font = smallFont;
                    BitmapFont titleFont = GameConfig.width < 240 ? smallFont : bigFont;
                    int rowHeight = (font.getLineHeight() << 1) + 2;
                    if (GameConfig.height > 220) {
                        rowHeight += 10;
                    }
                    int rows;
                    if ((rows = (GameConfig.height - top - getFooterHeight()) / rowHeight) > optionMenu.size()) {
                        rows = optionMenu.size();
                    } else if (rows < 1) {
                        rows = 1;
                    }
                    int gap = GameConfig.height > 320 ? rowHeight : 0;
                    int y = (GameConfig.height - top - getFooterHeight() - rows * rowHeight - gap * 2 >> 1) + top;
                    int visible = optionMenu.visibleCount(rows);
                    int centerX = GameConfig.width >> 1;
                    int[] widths = new int[optionMenu.size()];
                    int boxWidth = 0;
                    for (int i = 0; i < optionMenu.size(); i++) {
                        ItemList item = optionMenu.getItem(i);
                        widths[i] = font.stringWidth(texts[item.getId()]);
                        if (boxWidth < widths[i]) {
                            boxWidth = widths[i];
                        }
                    }
                    // The option box is the widest label plus 30, at least 3/4 of the screen, and
                    // at most the screen minus room for two arrow buttons.
                    boxWidth += 30;
                    if (boxWidth < (GameConfig.width >> 2) * 3) {
                        boxWidth = (GameConfig.width >> 2) * 3;
                    }
                    int buttonWidth = buttonImage.getWidth() >> 2;
                    if (boxWidth > GameConfig.width - (buttonWidth << 1) - 5) {
                        boxWidth = GameConfig.width - (buttonWidth << 1) - 5;
                    }
                    if (optionMenu.getScrollOffset() > 0) {
                        drawStripCell(graphics, INDICATOR_UP, centerX, y - 1, 33);
                    }
                    int fontHeight = font.getLineHeight();
                    for (int i = optionMenu.getScrollOffset(); i < optionMenu.getScrollOffset() + visible; i++) {
                        ItemList item = optionMenu.getItem(i);
                        String text = texts[item.getId()];
                        if (widths[i] > boxWidth && i == optionMenu.getSelectedIndex()) {
                            titleFont.drawScrolling(0, graphics, text, boxWidth - 12, centerX + 6, y, 3);
                        } else {
                            titleFont.drawString(graphics, text, centerX, y, 3);
                        }
                        // Under each label it shows the value: the opponent count, the lap count,
                        // or the chosen mode's name. The arrows are hidden on the lap row in mode
                        // 54, because there the laps follow the opponents.
                        if (item.getId() == 52) {
                            text = String.valueOf(opponentCount);
                        } else if (item.getId() == 51) {
                            text = String.valueOf(lapCount);
                        } else if (item.getId() == 49) {
                            text = texts[item.selectedItem().getId()];
                        }
                        if (highlightImage == null) {
                            if (i == optionMenu.getSelectedIndex()) {
                                LemonLiveScreen.drawTiledImage(graphics, alphaImage, centerX - (boxWidth >> 1), y + (rowHeight >> 1) - (fontHeight >> 1), boxWidth, fontHeight);
                            }
                        } else if (i == optionMenu.getSelectedIndex()) {
                            FadeDrawer.drawImageRegion(graphics, highlightImage, centerX, y + (rowHeight >> 1) - (highlightImage.getHeight() >> 1), 0, 0, boxWidth,
                                    highlightImage.getHeight(), 17);
                        } else {
                            LemonLiveScreen.drawTiledImage(graphics, alphaImage, centerX - (boxWidth >> 1), y + (rowHeight >> 1) - (highlightImage.getHeight() >> 1), boxWidth,
                                    highlightImage.getHeight());
                        }
                        font.drawString(graphics, text, centerX, y + (rowHeight >> 1), 3);
                        if (item.getId() != 51 || getRaceMode() != 54) {
                            boolean selected = i == optionMenu.getSelectedIndex();
                            drawArrowButton(graphics, centerX - (boxWidth >> 1), y + (rowHeight >> 1), 10, false, selected, selected);
                            drawArrowButton(graphics, centerX + (boxWidth >> 1), y + (rowHeight >> 1), 6, true, selected, selected);
                        }
                        y += rowHeight + gap;
                    }
                    if (optionMenu.getScrollOffset() + visible < optionMenu.size()) {
                        drawStripCell(graphics, INDICATOR_DOWN, centerX, y, 17);
                    }
                    drawSoftKeys(graphics, 31, 1);
                    break;
                }
                case 12: {
                    // Level picker: a gray bar with side arrows holds the level name, and the
                    // track thumbnail is centered in the space below it. A locked level gets the
                    // lock icon, the hint text at the bottom, and no confirm key.
                    int top = tallScreen ? bannerImages[0].getHeight() : 0;
                    int buttonWidth = buttonImage.getWidth() >> 2;
                    FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight() + 1);
                    BitmapFont font;
                    int lineHeight = (font = GameConfig.width < 176 ? smallFont : bigFont).getLineHeight();
                    int left = GameConfig.width <= 176 ? buttonWidth + 5 : 20;
                    int barWidth = GameConfig.width - (left << 1);
                    short level = levelMenu.getSelectedIndex();
                    ItemList item = levelMenu.selectedItem();
                    int y;
                    if (tallScreen) {
                        y = top + (GameConfig.height > 220 ? 2 : 1);
                    } else {
                        top += 2;
                        bigFont.drawString(graphics, texts[50], GameConfig.width >> 1, top, 17);
                        y = top + (bigFont.getLineHeight() + 1);
                    }
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    graphics.setColor(10066329);
                    graphics.fillRect(left, y, barWidth, lineHeight + 2);
                    int centerY = y + (lineHeight >> 1);
                    centerY++;
                    drawArrowButton(graphics, left, centerY, 10, false, level > 0, true);
                    drawArrowButton(graphics, left + barWidth, centerY, 6, true, level + 1 < levelMenu.size(), true);
                    int centerX = GameConfig.width >> 1;
                    font.drawScrolling(0, graphics, texts[item.getId()], barWidth - 10, centerX, centerY, 3);
                    int nextY = centerY + (lineHeight >> 1);
                    nextY += 2;
                    nextY++;
                    Object[] lines;
                    int contentHeight = (lines = smallFont.wrapString(texts[TextIds.hintIds[2]], barWidth)).length * smallFont.getLineHeight() + trackThumbHeight();
                    int thumbY = nextY + (GameConfig.height - nextY - contentHeight - getFooterHeight() >> 1);
                    drawTrackThumb(graphics, level, centerX, thumbY, 17);
                    if (!Game.isLevelUnlocked(level)) {
                        FadeDrawer.drawImageRegion(graphics, lockImage, centerX, thumbY + (trackThumbHeight() >> 1), 0, 0, lockImage.getWidth(),
                                lockImage.getHeight(), 3);
                        int textHeight = lineHeight * lines.length;
                        int textY = GameConfig.height - getFooterHeight() - textHeight + (smallFont.getLeading() + 2);
                        smallFont.drawParagraph(graphics, texts[TextIds.hintIds[2]], left, textY, barWidth, textHeight, 33);
                        drawSoftKeys(graphics, -1, 1);
                        break;
                    }
                    drawSoftKeys(graphics, 7, 1);
                    break;
                }
                case 15: {
                    // Career menu rows are at least 1.5 line heights and tall enough for the icon
                    // and the row image. Only the first three rows get a row image, a sprite icon
                    // from column i, and two separator lines.
                    BitmapFont font;
                    int lineHeight;
                    int rowHeight = (lineHeight = (font = GameConfig.width < 240 ? smallFont : bigFont).getLineHeight()) + (lineHeight >> 1);
                    int iconWidth = spriteSheet.getWidth() / 3;
                    int iconHeight = spriteSheet.getHeight();
                    if (rowHeight < iconHeight + 5) {
                        rowHeight = iconHeight + 5;
                    }
                    if (rowHeight < rowIcon.getHeight()) {
                        rowHeight = rowIcon.getHeight();
                    }
                    int top = tallScreen ? bannerImages[0].getHeight() : 0;
                    int space;
                    int rows;
                    if ((rows = (space = GameConfig.height - top - getFooterHeight()) / rowHeight) > resultMenu.size()) {
                        rows = resultMenu.size();
                    } else if (rows < 1) {
                        rows = 1;
                    }
                    int[] widths = new int[resultMenu.size()];
                    int maxWidth = 10;
                    for (int i = 0; i < resultMenu.size(); i++) {
                        ItemList item = resultMenu.getItem(i);
                        widths[i] = font.stringWidth(texts[item.getId()]);
                        if (maxWidth < widths[i]) {
                            maxWidth = widths[i];
                        }
                    }
                    int boxWidth;
                    if ((boxWidth = maxWidth + rowIcon.getWidth()) < highlightImage.getWidth()) {
                        boxWidth = highlightImage.getWidth();
                    }
                    int gap = GameConfig.height > 320 ? 10 : 0;
                    int left = GameConfig.width - iconWidth - boxWidth >> 1;
                    int y = top + (space - rowHeight * rows - gap * 2 >> 1) + (rowHeight >> 1) + (font.getLineHeight() >> 1);
                    int visible = resultMenu.visibleCount(rows);
                    int textWidth = GameConfig.width - 40;
                    if (resultMenu.getScrollOffset() > 0) {
                        drawStripCell(graphics, INDICATOR_UP, left, y - rowHeight, 36);
                    }
                    int highlightX = left + rowIcon.getWidth() * 3 / 4 - 2;
                    for (int i = resultMenu.getScrollOffset(); i < resultMenu.getScrollOffset() + visible; i++) {
                        ItemList item = resultMenu.getItem(i);
                        String text = texts[item.getId()];
                        if (i < 3) {
                            if (i == resultMenu.getSelectedIndex()) {
                                if (boxWidth > highlightImage.getWidth()) {
                                    // stretches the highlight by repeating its middle part between the two caps
                                    int capWidth = highlightImage.getHeight();
                                    int middleWidth = highlightImage.getWidth() - capWidth - capWidth;
                                    int x = highlightX;
                                    FadeDrawer.drawImageRegion(graphics, highlightImage, x, y, 0, 0, capWidth, highlightImage.getHeight(), 36);
                                    x += capWidth;
                                    int remaining = boxWidth - capWidth - capWidth;
                                    while (remaining > 0) {
                                        int part = remaining > middleWidth ? middleWidth : remaining;
                                        FadeDrawer.drawImageRegion(graphics, highlightImage, x, y, capWidth, 0, part, highlightImage.getHeight(),
                                                36);
                                        remaining -= part;
                                        x += part;
                                    }
                                    FadeDrawer.drawImageRegion(graphics, highlightImage, x, y, highlightImage.getWidth() - capWidth, 0, capWidth,
                                            highlightImage.getHeight(), 36);
                                } else {
                                    FadeDrawer.drawImage(graphics, highlightImage, highlightX, y, 36);
                                }
                            }
                            FadeDrawer.drawImageRegion(graphics, rowIcon, left, y, 0, 0, rowIcon.getWidth(), rowIcon.getHeight(), 36);
                            FadeDrawer.drawImageRegion(graphics, spriteSheet, left + 1, y, i * iconWidth, 0, iconWidth, iconHeight, 36);
                            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                            graphics.setColor(0);
                            graphics.drawLine(left + rowIcon.getWidth(), y - 1, highlightX + boxWidth, y - 1);
                            graphics.setColor(13421772);
                            graphics.drawLine(left, y, highlightX + boxWidth, y);
                        }
                        if (widths[i] > textWidth && i == resultMenu.getSelectedIndex()) {
                            font.drawScrolling(0, graphics, text, textWidth - 12, left + rowIcon.getWidth(),
                                    y - (highlightImage.getHeight() >> 1), 6);
                        } else {
                            font.drawString(graphics, text, left + rowIcon.getWidth(), y - (highlightImage.getHeight() >> 1), 6);
                        }
                        y += rowHeight + gap;
                    }
                    if (resultMenu.getScrollOffset() + visible < resultMenu.size()) {
                        drawStripCell(graphics, INDICATOR_DOWN, left, y - (rowHeight >> 1), 20);
                    }
                    if (pendingPopup != null) {
                        drawPopupFrame(graphics);
                        break;
                    }
                    drawSoftKeys(graphics, 2, 1);
                    break;
                }
                case 16:
                    drawUpgradeMenu(graphics);
                    break;
                case 18: {
                    // Shop: the stat bars sit inside the top banner and the title bar across the
                    // top, with the money at the bottom-left. An unowned car gets the lock icon
                    // and its price when positive, and the left key then reads text 110 instead of
                    // 2.
                    drawSlotPanel(graphics);
                    int barTop = barImages[0].getHeight() + 2;
                    if (GameConfig.height >= 320) {
                        barTop += 3;
                    }
                    drawStatBars(graphics, barTop, bannerImages[0].getHeight() - barTop);
                    int iconWidth;
                    int titleWidth = (iconWidth = spriteSheet.getWidth() / 3) + smallBoldFont.stringWidth(texts[29]) + 10;
                    drawTitleBar(graphics, titleWidth);
                    FadeDrawer.drawImageRegion(graphics, spriteSheet, barImages[0].getWidth(), barImages[0].getHeight(), 0, 0, iconWidth,
                            spriteSheet.getHeight(), 36);
                    smallBoldFont.drawString(graphics, texts[29], barImages[0].getWidth() + titleWidth, barImages[0].getHeight() >> 1, 10);
                    Game.appendMoneyText(texts, textBuffer, true);
                    BitmapFont font = GameConfig.width >= 176 ? blueFont : smallFont;
                    int footerY = GameConfig.height - getFooterHeight();
                    font.drawString(graphics, textBuffer.toString(), 2, footerY, 36);
                    int centerY = camera.y + (camera.height >> 1);
                    if (!slots[slotMenu.getSelectedIndex()].owned) {
                        FadeDrawer.drawImageRegion(graphics, lockImage, camera.x + (camera.width >> 1), centerY, 0, 0, lockImage.getWidth(),
                                lockImage.getHeight(), 3);
                        if (Prices.carPrices[slotMenu.getSelectedIndex()] > 0) {
                            textBuffer.setLength(0);
                            textBuffer.append(texts[109]);
                            textBuffer.append(": $");
                            textBuffer.append(Prices.carPrices[slotMenu.getSelectedIndex()]);
                            font.drawString(graphics, textBuffer.toString(), GameConfig.width >> 1, camera.y + (camera.height << 2) / 5, 17);
                        }
                    }
                    drawArrowButton(graphics, 20, centerY, 3, false, slotMenu.getSelectedIndex() > 0, true);
                    drawArrowButton(graphics, GameConfig.width - 20, centerY, 3, true, slotMenu.getSelectedIndex() + 1 < slotMenu.size(), true);
                    if (pendingPopup != null) {
                        drawPopupFrame(graphics);
                        break;
                    }
                    drawSoftKeys(graphics, slots[slotMenu.getSelectedIndex()].owned ? 2 : 110, 1);
                    break;
                }
                case 19: {
                    // Marker positions are given for a 240-wide screen and a 104-tall banner and
                    // are scaled to the real sizes. Example: on a 176-wide screen x = 192 becomes
                    // 192 * 176 / 240 = 140. The table holds ten entries, one per level index.
                    int[][] markers = null;
                    boolean hasMap;
                    if (hasMap = extraImage != null) {
                        markers = new int[][]{{192, 32}, {115, 33}, {200, 80}, {34, 39}, {104, 31}, {111, 38}, {130, 60},
                                {104, 45}, {118, 43}, {214, 99}};
                        if (GameConfig.width != 240) {
                            for (int i = 0; i < markers.length; i++) {
                                markers[i][0] = markers[i][0] * GameConfig.width / 240;
                            }
                        }
                        if (bannerImages[0].getHeight() != 104) {
                            for (int i = 0; i < markers.length; i++) {
                                markers[i][1] = markers[i][1] * bannerImages[0].getHeight() / 104;
                            }
                        }
                    }
                    int top = hasMap ? bannerImages[0].getHeight() : 0;
                    FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight() + 1);
                    int barHeight = barImages[0].getHeight();
                    int buttonWidth = buttonImage.getWidth() >> 2;
                    int buttonHeight = buttonImage.getHeight();
                    int titleWidth = spriteSheet.getWidth() + smallBoldFont.stringWidth(texts[50]) + 10;
                    drawTitleBar(graphics, titleWidth);
                    FadeDrawer.drawImage(graphics, spriteSheet, barImages[0].getWidth(), barHeight - 1, 36);
                    smallBoldFont.drawString(graphics, texts[50], barImages[0].getWidth() + titleWidth, barImages[0].getHeight() >> 1, 10);
                    BitmapFont font;
                    int lineHeight = (font = GameConfig.width < 176 ? smallFont : bigFont).getLineHeight();
                    int left = GameConfig.width < 176 ? buttonWidth + 10 : 20;
                    int barWidth = GameConfig.width - (left << 1);
                    short level = levelMenu.getSelectedIndex();
                    if (hasMap) {
                        int frameWidth = extraImage.getWidth() >> 1;
                        int frameHeight = extraImage.getHeight();
                        int frameX = frameWidth;
                        // The marker uses the right frame of extraImage except on every fifth
                        // frame, so it flickers.
                        if (frameCounter % 5 == 0) {
                            frameX = 0;
                        }
                        FadeDrawer.drawImageRegion(graphics, extraImage, markers[level][0], markers[level][1], frameX, 0, frameWidth, frameHeight, 3);
                    }
                    ItemList item = levelMenu.selectedItem();
                    int y = hasMap ? bannerImages[0].getHeight() : 0;
                    y += 2;
                    if (tallScreen) {
                        if (GameConfig.width > 220) {
                            y += 8;
                        }
                    } else {
                        y += barHeight;
                    }
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    graphics.setColor(10066329);
                    int rowHeight;
                    if ((rowHeight = buttonHeight + 6) < lineHeight + 4) {
                        rowHeight = lineHeight + 4;
                    }
                    graphics.fillRect(left, y, barWidth, rowHeight);
                    int centerY = y + (rowHeight >> 1);
                    drawArrowButton(graphics, left, centerY, 10, false, level > 0, true);
                    drawArrowButton(graphics, left + barWidth, centerY, 6, true, level + 1 < levelMenu.size(), true);
                    int centerX = GameConfig.width >> 1;
                    font.drawScrolling(0, graphics, texts[item.getId()], barWidth - 10, centerX, centerY, 3);
                    int below = centerY + (hasMap ? lineHeight : lineHeight >> 1);
                    int thumbY;
                    if (GameConfig.width >= 176) {
                        thumbY = below + (GameConfig.height - below - (lineHeight << 1) - getFooterHeight() >> 1);
                    } else {
                        thumbY = below + (GameConfig.height - below - lineHeight * 3 - getFooterHeight() >> 1);
                    }
                    drawTrackThumb(graphics, level, centerX, thumbY, 3);
                    int leftKey = 31;
                    // A locked level hides the confirm key. An unlocked level that is not the last
                    // shows a hint at the bottom, chosen by whether the next level is unlocked.
                    if (!Game.isLevelUnlocked(level)) {
                        FadeDrawer.drawImageRegion(graphics, lockImage, centerX, thumbY, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 3);
                        leftKey = -1;
                    } else if (level + 1 < Game.levelCount) {
                        String hint;
                        if (Game.isLevelUnlocked(level + 1)) {
                            hint = texts[TextIds.hintIds[1]];
                        } else {
                            hint = texts[TextIds.hintIds[0]];
                        }
                        int textWidth = GameConfig.width - 10;
                        int textHeight = lineHeight * smallFont.wrapString(hint, textWidth).length;
                        int textY = GameConfig.height - getFooterHeight() - textHeight;
                        textY += 2;
                        smallFont.drawParagraph(graphics, hint, 5, textY, textWidth, textHeight, 33);
                    }
                    drawSoftKeys(graphics, leftKey, 1);
                    break;
                }
                case 21: {
                    int top = 0;
                    if (bannerImages != null) {
                        if (tallScreen) {
                            top = bannerImages[0].getHeight();
                        }
                        FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, 0, top, GameConfig.width, GameConfig.height - top - getFooterHeight() + 1);
                    }
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    unlocks.draw(graphics, top, this, lock1Image);
                    break;
                }
                case 22:
                    menu.paint(graphics);
                    break;
                case 30:
                    drawLoading(graphics);
                    break;
                case 49:
                case 50:
                case 51:
                    drawPlaying(graphics);
                    break;
                case 52: {
                    // Pause menu over the frozen race view: a box 3/4 of the screen wide and six
                    // rows tall, with the row pointer moving down one row before each item is
                    // drawn, so the items start one row below the box top.
                    drawScene(graphics);
                    drawFade(graphics);
                    BitmapFont font = GameConfig.width >= 240 ? bigFont : smallFont;
                    int boxWidth = (GameConfig.width >> 2) * 3;
                    int rowHeight = font.getLineHeight();
                    if (GameConfig.height > 128) {
                        rowHeight += rowHeight >> 1;
                    } else {
                        rowHeight += 2;
                    }
                    int boxHeight = rowHeight * 6;
                    if (pendingPopup != null) {
                        drawPopupFrame(graphics);
                        break;
                    }
                    int left = GameConfig.width - boxWidth >> 1;
                    int y = GameConfig.height - getFooterHeight() - boxHeight - rowHeight >> 1;
                    FadeDrawer.drawTiledFrame(graphics, 8421504, backgroundImage, left - 10, y, boxWidth + 20, boxHeight + rowHeight);
                    int highlightColor = LemonLiveScreen.twinColors[animationIndex % LemonLiveScreen.twinColors.length];
                    animationIndex++;
                    for (int i = 0; i < pauseMenu.size(); i++) {
                        ItemList item = pauseMenu.getItem(i);
                        y += rowHeight;
                        if (i == pauseMenu.getSelectedIndex()) {
                            FadeDrawer.drawTiledFrame(graphics, highlightColor, selImage, left, y - (rowHeight >> 1), boxWidth, rowHeight + 1);
                        }
                        if (font.stringWidth(texts[item.getId()]) > boxWidth && i == pauseMenu.getSelectedIndex()) {
                            font.drawScrolling(0, graphics, texts[item.getId()], boxWidth - 10, left + (boxWidth >> 1), y, 3);
                        } else {
                            font.drawString(graphics, texts[item.getId()], left + (boxWidth >> 1), y, 3);
                        }
                    }
                    drawSoftKeys(graphics, 2, 1);
                    break;
                }
                case 53: {
                    // Retry screen over the frozen race view: text 94, then text 41 with a
                    // question mark, and the soft keys only after the three-frame input guard.
                    drawScene(graphics);
                    FadeDrawer.drawTiledFrame(graphics, 8421504, backgroundImage, 0, 0, GameConfig.width, GameConfig.height);
                    int centerX = GameConfig.width >> 1;
                    int y = (GameConfig.height >> 1) - bigFont.getHeight();
                    bigFont.drawString(graphics, texts[94], centerX, y, 3);
                    textBuffer.setLength(0);
                    textBuffer.append(texts[41]);
                    textBuffer.append('?');
                    smallFont.drawString(graphics, textBuffer.toString(), centerX, y + (bigFont.getHeight() << 2), 3);
                    if (pendingPopup != null) {
                        drawPopupFrame(graphics);
                        break;
                    }
                    if (frameCounter > 3) {
                        drawSoftKeys(graphics, 8, 9);
                    }
                    break;
                }
                case 54:
                    drawResults(graphics);
                    break;
                default:
                    break;
            }
            // The message box is drawn after the screen, so it stays on top.
            if (messageQueue.isVisible()) {
                messageQueue.draw(graphics, texts);
            }
        }
        if (overlayMode != 0) {
            FadeDrawer.drawAlphaRegion(graphics, 0, 0, 0);
        }
    }

    /**
     * Frees everything tied to the current track, then requests garbage collection. Entering the
     * main menu, car picker, race options or either level picker calls it, and so does the exit
     * confirmation with id 36.
     */
    private void releaseLevel() {
        skyImage = null;
        minimapImages = null;
        Game.unloadLevel();
        if (world != null) {
            world.reset();
        }
        world = null;
        gameMode = null;
        Scene3D.clearCache();
        System.gc();
    }

    /**
     * Answers the pending popup. Confirm clears it before acting, so the action can open another
     * screen or popup. Cancel only clears it, and on the main menu it restarts the music that the
     * exit popup stopped.
     */
    private void handlePopup() {
        if (pendingPopup == null) {
            return;
        }
        if (Input.wasPressed(Input.SOFT_LEFT | Input.FIRE)) {
            Input.clear();
            ItemList popup = pendingPopup;
            pendingPopup = null;
            switch (popup.getId()) {
                case 15:
                    mainMenu.reset();
                    changeState((byte) 4);
                    break;
                case 27:
                    LQMIDlet.IS_START = false;
                    break;
                case 36:
                    releaseLevel();
                    LQMIDlet.IS_START = false;
                    break;
                case 40:
                    restartRace();
                    break;
                case 169:
                    break;
                default:
                    // Part purchase: unlocks the option, charges Prices.partPrices and fits the
                    // part; a car purchase charges Prices.carPrices and marks the car owned. Only
                    // these two paths reach the profile save; other unknown popups return at once.
                    if (popup == upgradeMenu) {
                        short part = upgradeMenu.getSelectedIndex();
                        ItemList option;
                        short index = (option = upgradeMenu.selectedItem()).getSelectedIndex();
                        Segment car;
                        (car = slots[Game.selectedCar]).lockedParts[part][index] = false;
                        Game.money -= Prices.partPrices[part][index];
                        car.parts[part] = option.getSelectedIndex();
                    } else {
                        if (popup != slotMenu) {
                            return;
                        }
                        // Achievement states are refreshed before the car is marked owned.
                        // Achievement 12 or 13 is announced only if it was not already achieved
                        // and its check now passes.
                        Unlocks.checkAll(this);
                        Segment car = slots[slotMenu.getSelectedIndex()];
                        Game.money -= Prices.carPrices[slotMenu.getSelectedIndex()];
                        car.owned = true;
                        messageQueue.show(smallFont, bigFont, null, texts[111], true, 0, blackImage, 17);
                        if (!Unlocks.achieved[12] && Unlocks.check(12, this)) {
                            textBuffer.setLength(0);
                            appendAchievementText(12);
                            messageQueue.show(smallFont, bigFont, texts[165], textBuffer.toString(), false, 0, blackImage, 17);
                        } else if (!Unlocks.achieved[13] && Unlocks.check(13, this)) {
                            textBuffer.setLength(0);
                            appendAchievementText(13);
                            messageQueue.show(smallFont, bigFont, texts[165], textBuffer.toString(), false, 0, blackImage, 17);
                        }
                    }
                    saveProfile();
                    return;
            }
        } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
            pendingPopup = null;
            if (currentState == 4) {
                setTransition(inTransition);
            }
        }
    }

    /**
     * Adds two lines, "text 161: achievement name" and "text 164: reward", for one achievement
     * index. It only appends, so callers clear textBuffer first.
     */
    private void appendAchievementText(int index) {
        textBuffer.append(texts[161]);
        textBuffer.append(": ");
        textBuffer.append(texts[TextIds.achievementNames[index]]);
        textBuffer.append('\n');
        textBuffer.append(texts[164]);
        textBuffer.append(": ");
        textBuffer.append(Unlocks.rewards[index]);
    }

    private void drawPopupFrame(Graphics graphics) {
        // Picks the question for the popup, with text 112 for both purchase kinds, and draws it
        // upper-cased in a centered box that has one blank line above and below the wrapped text.
        if (pendingPopup == null) {
            return;
        }
        BitmapFont font = smallFont;
        int textId = -1;
        switch (pendingPopup.getId()) {
            case 15:
                textId = 44;
                break;
            case 27:
            case 36:
                textId = 42;
                break;
            case 40:
                textId = 45;
                break;
            case 169:
                textId = 170;
                break;
            default:
                if (pendingPopup != upgradeMenu && pendingPopup != slotMenu) {
                    break;
                }
                textId = 112;
                break;
        }
        String text = texts[textId].toUpperCase();
        int width = GameConfig.width - 30;
        Object[] lines = font.wrapString(text, width);
        int height = font.getLineHeight() * (lines.length + 2);
        int top = GameConfig.height - height >> 1;
        int left = GameConfig.width - width >> 1;
        FadeDrawer.drawTiledFrame(graphics, 5263440, blackImage, left - 5, top, width + 10, height);
        font.drawParagraph(graphics, text, left, top, width, height, 3);
        drawSoftKeys(graphics, 8, 9);
    }

    /**
     * Turns race time in tenths of a second into mm:ss with two-digit parts; 1000 or more minutes
     * show as ???. Example: 754 gives 75 seconds, so minutes 1 and rest 15, written as 01:15.
     */
    private static void formatTime(StringBuffer buffer, int time) {
        int seconds;
        int minutes = (seconds = time / 10) / 60;
        int rest = seconds - minutes * 60;
        if (minutes < 10) {
            buffer.append('0');
            buffer.append(minutes);
        } else if (minutes > 999) {
            buffer.append("???");
        } else {
            buffer.append(minutes);
        }
        buffer.append(':');
        if (rest < 10) {
            buffer.append('0');
        }
        buffer.append(rest);
    }

    /**
     * Draws the race view and HUD, and also ends the race. Mode 53 shows the results when the
     * player car's phase reaches 2. Mode 54 does the same and shows the retry screen at phase 3.
     * Mode 89 counts down timePerLap * laps minus the elapsed time and shows the retry screen when
     * that reaches 0.
     */
    private void drawPlaying(Graphics graphics) {
        drawScene(graphics);
        drawFade(graphics);
        RacerCar player = (RacerCar) this.playerCar;
        int raceMode = getRaceMode();
        int timeLeft = world.raceTime;
        if (raceMode == 89 && (timeLeft = timePerLap * getLapCount() - timeLeft) < 0) {
            timeLeft = 0;
        }
        switch (raceMode) {
            case 53:
                if (player.phase == 2) {
                    changeState((byte) 54);
                }
                break;
            case 54:
                if (player.phase == 3) {
                    changeState((byte) 53);
                    break;
                }
                if (player.phase == 2) {
                    changeState((byte) 54);
                }
                break;
            case 89:
                if (timeLeft < 1) {
                    changeState((byte) 53);
                    break;
                }
                if (player.phase == 2) {
                    changeState((byte) 54);
                }
                break;
            default:
                break;
        }
        if (currentState == 49) {
            // Countdown: the number 3 - stepCounter slides right from x = 0 by width / 15 per
            // frame. Past the center plus 20 it restarts at the left with the next number, and
            // after the third the race state 50 begins. Example: on a 240-wide screen it moves 16
            // per frame and wraps once it passes 140.
            if (!gameEngine.getGameState().isAnimating() && pendingPopup == null && !messageQueue.isVisible()) {
                if (numberImage == null) {
                    textBuffer.setLength(0);
                    textBuffer.append(3 - stepCounter);
                    bigFont.drawString(graphics, textBuffer.toString(), frameCounter, GameConfig.height >> 1, 3);
                } else {
                    drawNumber(graphics, 3 - stepCounter, frameCounter, GameConfig.height >> 1, 3, false);
                }
                if ((frameCounter += GameConfig.width / 15) > (GameConfig.width >> 1) + 20) {
                    frameCounter = 0;
                    if (++stepCounter >= 3) {
                        changeState((byte) 50);
                    }
                }
            }
        } else {
            // progressImages[0] holds the empty bar in its lower half and the full bar in its
            // upper half. The filled width is the car's passed stops out of all stops for all
            // laps. Example: width 100, 8 stops, 2 laps and cycle 9 fill 100 * 8 / 16 = 50. The
            // finish flag blinks once the fill reaches it.
            int progressWidth = progressImages[0].getWidth();
            int progressHeight = progressImages[0].getHeight() >> 1;
            int progressX = GameConfig.width - progressWidth >> 1;
            FadeDrawer.drawImageRegion(graphics, progressImages[0], progressX, 2, 0, progressHeight, progressWidth, progressHeight, 20);
            int filled;
            if ((filled = (int) (progressWidth * (player.cycle - 1) / (world.routeNodes.size() * getLapCount()))) > 0) {
                FadeDrawer.drawImageRegion(graphics, progressImages[0], progressX, 2, 0, 0, filled, progressHeight, 20);
                if (frameCounter % 5 > 1) {
                    int flagX = progressWidth - progressImages[1].getWidth();
                    if (filled >= flagX) {
                        graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                        graphics.drawImage(progressImages[1], progressX + flagX, 2 + (progressHeight >> 1), 6);
                    }
                }
            }
            int y = 4 + (progressHeight + 5);
            BitmapFont font;
            int rowHeight = (font = GameConfig.width > 128 ? bigFont : smallFont).getLineHeight() + 2;
            int slide;
            // slide starts negative and reaches 0 after about seven frames (stepCounter grows by
            // 15), so the HUD text slides in from the edges. Example: stepCounter 0 gives slide
            // -100 and a margin of -92 on wide screens.
            if ((slide = stepCounter - 100) > 0) {
                slide = 0;
            }
            int margin = slide + (GameConfig.width > 128 ? 8 : 2);
            textBuffer.setLength(0);
            formatTime(textBuffer, timeLeft);
            font.drawString(graphics, textBuffer.toString(), GameConfig.width - margin, y, 24);
            font.drawString(graphics, this.texts[87], margin, y, 20);
            int rowY = y + rowHeight;
            if (isCareerMode()) {
                textBuffer.setLength(0);
                Game.appendBonusText(textBuffer);
                blueFont.drawString(graphics, textBuffer.toString(), GameConfig.width - margin, rowY, 24);
            }
            // Minimap dots are placed by scaling each car's position by the map size over the
            // track's extent, measured from the map's center, with y flipped for the screen.
            // Opponents use the right dot frame, and the player's left-frame dot is skipped every
            // fifth frame so it blinks.
            if (minimapImages != null) {
                int mapWidth = minimapImages[1].getWidth();
                int mapHeight = minimapImages[1].getHeight();
                int mapX = GameConfig.width - (mapWidth >> 1) - 3;
                int mapY = rowY + (mapHeight >> 1) + rowHeight;
                graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                graphics.drawImage(minimapImages[1], mapX, mapY, 3);
                int dotWidth = minimapImages[0].getWidth() >> 1;
                int dotHeight = minimapImages[0].getHeight();
                for (int i = 0; i < world.activeNodes.size(); i++) {
                    RacerCar car;
                    if ((car = (RacerCar) world.activeNodes.elementAt(i)) != player && car.isActive()) {
                        int dx = MathUtil.round(car.getTransform().x * mapWidth / (world.track.maxX - world.track.minX));
                        int dy = MathUtil.round(car.getTransform().y * mapHeight / (world.track.maxY - world.track.minY));
                        FadeDrawer.drawImageRegion(graphics, minimapImages[0], mapX + dx, mapY - dy, dotWidth, 0, dotWidth, dotHeight, 3);
                    }
                }
                if (frameCounter % 5 != 0) {
                    int dx = MathUtil.round(player.getTransform().x * mapWidth / (world.track.maxX - world.track.minX));
                    int dy = MathUtil.round(player.getTransform().y * mapHeight / (world.track.maxY - world.track.minY));
                    FadeDrawer.drawImageRegion(graphics, minimapImages[0], mapX + dx, mapY - dy, 0, 0, dotWidth, dotHeight, 3);
                }
            }
            int rank = world.rankOf(player);
            isCareerMode();
            Game.updateRank(player, rank);
            int rankX = margin;
            int lapLabelY;
            // Rank as "rank/cars", either as font text or as bitmap digits. drawNumber and
            // drawSlash return their widths, which place the slash and the total.
            if (numberImage == null) {
                textBuffer.setLength(0);
                textBuffer.append(Game.raceStats[4]);
                textBuffer.append('/');
                textBuffer.append(world.activeNodes.size());
                font.drawString(graphics, textBuffer.toString(), rankX, rowY, 20);
                lapLabelY = rowY + rowHeight;
            } else {
                int slashX;
                int countX = (slashX = rankX + drawNumber(graphics, Game.raceStats[4], rankX, rowY, 20, true)) + drawSlash(graphics, slashX, rowY, 20, false);
                drawNumber(graphics, world.activeNodes.size(), countX, rowY, 20, false);
                lapLabelY = rowY + (numberImage.getHeight() / 2 + 5);
            }
            int lapX = margin;
            font.drawString(graphics, this.texts[51], lapX, lapLabelY, 20);
            int lapY = lapLabelY + rowHeight;
            if (numberImage == null) {
                textBuffer.setLength(0);
                textBuffer.append(player.lapIndex + 1);
                textBuffer.append('/');
                textBuffer.append(getLapCount());
                font.drawString(graphics, textBuffer.toString(), lapX, lapY, 20);
            } else {
                int slashX;
                int totalX = (slashX = lapX + drawNumber(graphics, player.lapIndex + 1, lapX, lapY, 20, true)) + drawSlash(graphics, slashX, lapY, 20, false);
                drawNumber(graphics, getLapCount(), totalX, lapY, 20, false);
                numberImage.getHeight();
            }
            // The fuel gauge blinks when empty: it is skipped every fourth frame. The fill is
            // drawn from the bottom, fuel * height / 100 pixels tall; fuel 50 with a 40-pixel
            // gauge shows 20.
            if (player.fuelGauge > 0.0F || frameCounter % 4 != 0) {
                graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                int gaugeX = GameConfig.width - panelImages[1].getWidth() - 1 - slide;
                int gaugeY = GameConfig.height - panelImages[1].getHeight() - 1;
                graphics.drawImage(panelImages[1], gaugeX, gaugeY, 0);
                int fillX = gaugeX + (panelImages[1].getWidth() - (GameConfig.width < 176 ? 1 : 2));
                gaugeY += 2;
                int fillWidth = panelImages[0].getWidth() >> 1;
                int fillHeight = panelImages[0].getHeight();
                FadeDrawer.drawImageRegion(graphics, panelImages[0], fillX, gaugeY, fillWidth, 0, fillWidth, fillHeight, 40);
                int level = (int) (player.fuelGauge * fillHeight / 100.0F);
                FadeDrawer.drawImageRegion(graphics, panelImages[0], fillX, gaugeY, 0, fillHeight - level, fillWidth, level, 40);
            }
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            int boostX = margin;
            int boostY = GameConfig.height - rowHeight;
            graphics.drawImage(barEdgeImages[1], boostX, boostY, 36);
            int cellY = boostY - (barEdgeImages[1].getHeight() - barEdgeImages[0].getHeight() >> 1);
            int cellWidth = barEdgeImages[0].getWidth();
            if (GameConfig.width >= 160) {
                boostX += 2;
            }
            // The boost meter is three cells. Full charge draws all three; otherwise it draws
            // cellWidth * 3 * charge / max pixels, hidden on cooldown frames where cooldown % 5 is
            // 1. Example: cellWidth 10 with half charge gives 15 pixels, one full cell and half of
            // the next.
            int maxBoost = player.maxBoost;
            if (player.boostCharge >= maxBoost) {
                for (int i = 0; i < 3; i++) {
                    FadeDrawer.drawImageRegion(graphics, barEdgeImages[0], boostX, cellY, 0, 0, cellWidth, barEdgeImages[0].getHeight(), 36);
                    boostX += cellWidth;
                }
            } else if (player.cooldown < 1 || player.cooldown % 5 != 1) {
                int part;
                for (int remaining = (int) (cellWidth * player.boostCharge * 3.0F / maxBoost); remaining > 0; remaining -= part) {
                    part = remaining > cellWidth ? cellWidth : remaining;
                    FadeDrawer.drawImageRegion(graphics, barEdgeImages[0], boostX, cellY, 0, 0, part, barEdgeImages[0].getHeight(), 36);
                    boostX += part;
                }
            }
            // Floating score popups use a Vector3: x is the amount shown, y the height above 3/5
            // of the screen, z the rising speed, which grows by 1 per frame. A popup is removed
            // once it has risen past half the screen height.
            int index = 0;
            while (index < Game.popups.size()) {
                Vector3 popup;
                if ((popup = (Vector3) Game.popups.elementAt(index)).y > GameConfig.height >> 1) {
                    Game.popups.removeElementAt(index);
                    continue;
                }
                popup.y += popup.z;
                popup.z += 1.0F;
                textBuffer.setLength(0);
                if (popup.x > 0.0F) {
                    textBuffer.append('+');
                }
                textBuffer.append((int) popup.x);
                bigFont.drawString(graphics, textBuffer.toString(), GameConfig.width >> 1, GameConfig.height * 3 / 5 - (int) popup.y, 0);
                index++;
            }
            // looks two stops ahead for a warning sign or a junction
            world.warnAhead = player == world.pitUser;
            world.junctionAhead = false;
            if (!world.warnAhead) {
                if (world.ordered) {
                    int count = world.routeNodes.size();
                    int stopIndex = world.routeNodes.indexOf(player.cursor.junction.stop);
                    for (int i = 0; i < 2; i++) {
                        if (++stopIndex >= count) {
                            stopIndex -= count;
                        }
                        RouteStop stop = (RouteStop) world.routeNodes.elementAt(stopIndex);
                        if (world.flagsOf(stop.nodeType).bits[10]) {
                            world.warnAhead = true;
                        }
                        if (stop.junction.links.length > 2) {
                            world.junctionAhead = true;
                        }
                    }
                } else {
                    // Without an ordered route, a copy of the player's cursor is moved twice, and
                    // after each move the stop whose junction accepts the new point is tested,
                    // skipping the junction the player is on.
                    world.locator.set(player.cursor);
                    Junction current = world.locator.junction;
                    for (int i = 0; i < 2; i++) {
                        Vector3 point = new Vector3();
                        Junction.moveCursor(world.locator, point, world);
                        int j = 0;
                        while (j < world.routeNodes.size()) {
                            RouteStop stop;
                            if ((stop = (RouteStop) world.routeNodes.elementAt(j)).junction == current || !stop.junction.tryEnter(world.locator, point)) {
                                j++;
                                continue;
                            }
                            if (world.flagsOf(stop.nodeType).bits[10]) {
                                world.warnAhead = true;
                            }
                            if (stop.junction.links.length > 2) {
                                world.junctionAhead = true;
                            }
                            break;
                        }
                    }
                }
            }
            // cursorImage holds two icons: the right half is the warning, and the left half the
            // junction marker shown when there is no warning.
            if (world.warnAhead) {
                FadeDrawer.drawImageRegion(graphics, cursorImage, GameConfig.width >> 1, GameConfig.height >> 2, cursorImage.getWidth() >> 1, 0,
                        cursorImage.getWidth() >> 1, cursorImage.getHeight(), 3);
            } else if (world.junctionAhead) {
                FadeDrawer.drawImageRegion(graphics, cursorImage, GameConfig.width >> 1, GameConfig.height >> 2, 0, 0, cursorImage.getWidth() >> 1,
                        cursorImage.getHeight(), 3);
            }
            frameCounter++;
            stepCounter += 15;
        }
        // In state 51 the soft keys are drawn instead of the bottom image, and the right key
        // appears only once the fade bar has gone.
        if (pendingPopup == null) {
            if (currentState == 51) {
                drawSoftKeys(graphics, 3, fadeBottom == 0 ? 5 : -1);
                return;
            }
            if (!messageQueue.isVisible()) {
                graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                if (shakeOffset > 1) {
                    shakeOffset = 0;
                } else {
                    shakeOffset++;
                }
                graphics.drawImage(bottomImage, 0, GameConfig.height - shakeOffset, 36);
                return;
            }
        } else {
            drawPopupFrame(graphics);
        }
    }

    /**
     * arrowSprite holds four equal columns, picked by the INDICATOR_* frame numbers.
     */
    private void drawStripCell(Graphics graphics, int frame, int x, int y, int anchor) {
        int frameWidth = arrowSprite.getWidth() >> 2;
        FadeDrawer.drawImageRegion(graphics, arrowSprite, x, y, frame * frameWidth, 0, frameWidth, arrowSprite.getHeight(), anchor);
    }

    private void drawIndicatorCell(Graphics graphics, int frame, int x, int y, int anchor) {
        // scrollArrowImage holds two columns (up, down); the arrow is nudged briefly after the
        // matching key press.
        int drawY = adjustForKeyHold(y, frame == INDICATOR_DOWN);
        int frameWidth = scrollArrowImage.getWidth() >> 1;
        FadeDrawer.drawImageRegion(graphics, scrollArrowImage, x, drawY, frame * frameWidth, 0, frameWidth, scrollArrowImage.getHeight(), 33);
    }

    /**
     * The volume meter is a staircase of volumeSteps outlined bars, 5 pixels apart and 3 wide, bar
     * i being step * (i + 1) tall. The first volume * volumeSteps / 100 bars are filled, so volume
     * 70 fills 7. When the row is selected and sound is on, left and right arrows appear only
     * where the volume can still move.
     */
    private void drawVolumeBar(Graphics graphics, BitmapFont font, int y, boolean selected) {
        SoundPlayer player = gameEngine.getSoundPlayer();
        int left = GameConfig.width - 5 * volumeSteps >> 1;
        int step;
        if ((step = font.getLineHeight() / volumeSteps) < 1) {
            step = 1;
        }
        int barHeight = step * volumeSteps;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
        int bottom = y + (barHeight >> 1);
        for (int i = 0; i < volumeSteps; i++) {
            graphics.drawRect(left + i * 5, bottom - step * (i + 1), 3, step * (i + 1));
        }
        if (player.isEnabled()) {
            int filled = player.volume * volumeSteps / 100;
            for (int i = 0; i < filled; i++) {
                graphics.fillRect(left + i * 5, bottom - step * (i + 1), 3, step * (i + 1));
            }
            if (selected) {
                if (filled > 0) {
                    drawStripCell(graphics, INDICATOR_LEFT, left, y + 2, 10);
                }
                if (filled < volumeSteps) {
                    drawStripCell(graphics, INDICATOR_RIGHT, left + 5 * volumeSteps, y + 2, 6);
                }
            }
        }
    }

    /**
     * The progress bar is 81% of the screen width and treats loadProgress 550 as full. Example:
     * 240 * 0.81 gives 194, and progress 275 fills 192 * 275 / 550 = 96 pixels. The text's x is
     * taken from its longest dot string, so the cycling dots do not shift it.
     */
    private void drawLoading(Graphics graphics) {
        frameCounter++;
        int barWidth = (int) (GameConfig.width * 0.81F);
        int left = GameConfig.width - barWidth >> 1;
        int quarter = GameConfig.height >> 2;
        int y = GameConfig.height - quarter;
        graphics.setColor(3355443);
        graphics.fillRect(left, y - 2, barWidth, 2);
        graphics.fillRect(left + barWidth - 1, y, 1, 2);
        graphics.setColor(10066329);
        graphics.fillRect(left, y + 2, barWidth, 2);
        graphics.fillRect(left, y, 1, 2);
        graphics.setColor(16763904);
        graphics.fillRect(left + 1, y, (barWidth - 2) * GameConfig.loadProgress / 550, 2);
        textBuffer.setLength(0);
        textBuffer.append(texts[6]);
        textBuffer.append(loadingDots[2]);
        int textWidth = smallFont.stringWidth(textBuffer.toString());
        textBuffer.setLength(0);
        textBuffer.append(texts[6]);
        textBuffer.append(loadingDots[dotIndex]);
        dotIndex++;
        if (dotIndex >= 3) {
            dotIndex = 0;
        }
        int textX = GameConfig.width - textWidth >> 1;
        smallFont.drawString(graphics, textBuffer.toString(), textX, y - 10, 36);
        // After the load thread sets GameConfig.loaded, the bar still climbs 4 per frame to 550,
        // then opens the countdown if a player car exists or the main menu otherwise. A progress
        // of -1, set by a failed track load, goes back to the main menu.
        if (GameConfig.loaded) {
            if (GameConfig.loadProgress >= 550) {
                System.gc();
                if (playerCar != null) {
                    changeState((byte) 49);
                } else {
                    changeState((byte) 4);
                }
                gameEngine.lastActiveTime = 0;
                return;
            }
            GameConfig.loadProgress += 4;
            return;
        }
        if (GameConfig.loadProgress == -1) {
            changeState((byte) 4);
        }
    }

    /**
     * getLapCount and getOpponentCount fix both values at 5 in career mode and return the
     * quick-race settings otherwise.
     */
    final int getLapCount() {
        if (isCareerMode()) {
            return 5;
        }
        return lapCount;
    }

    final int getOpponentCount() {
        if (isCareerMode()) {
            return 5;
        }
        return opponentCount;
    }

    /**
     * Writes volume (int), vibration (boolean), hints (boolean) and the profile slot (byte) as one
     * record. The startup load in run() reads them back in the same order, so both must change
     * together. Errors are only printed.
     */
    private void saveOptions() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(gameEngine.getSoundPlayer().volume);
            dataOutputStream.writeBoolean(LQMIDlet.isVibrateEnabled());
            dataOutputStream.writeBoolean(hintsOn);
            dataOutputStream.writeByte(saveIndex);
            RecordStore2.write(optionsStoreName, optionsKey, byteArrayOutputStream.toByteArray());
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException iOException) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (IOException iOException) {
                }
            }
        }
    }

    /**
     * Copies characters into buffer up to the next '#' and returns the index just after it, or
     * chars.length when there is none. Example: "12#ab#" from 0 leaves "12" in buffer and returns
     * 3.
     */
    public static int readToken(char[] chars, StringBuffer buffer, int position) {
        buffer.setLength(0);
        for (; position < chars.length; position++) {
            if (chars[position] == '#') {
                position++;
                break;
            }
            buffer.append(chars[position]);
        }
        return position;
    }

    /**
     * Resets progress, achievements and cars first, so null text, or text that fails partway,
     * leaves defaults or partly loaded values. The reading order Game, Unlocks, then the cars must
     * match buildProfileText.
     */
    private void loadProfile(String text) {
        Game.resetProgress();
        Unlocks.reset();
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset();
        }
        if (text == null) {
            return;
        }
        try {
            char[] chars = text.toCharArray();
            StringBuffer buffer = new StringBuffer(5);
            int position = Unlocks.load(chars, buffer, Game.load(chars, buffer, 0));
            for (int i = 0; i < slots.length; i++) {
                position = slots[i].load(chars, buffer, position);
            }
        } catch (Exception exception) {
            DebugLog.logError(exception, "load user");
        }
    }

    /**
     * Serializes Game, Unlocks and each car into one string; on an error it logs and returns an
     * empty string.
     */
    private String buildProfileText() {
        String text = "";
        try {
            StringBuffer buffer;
            Game.save(buffer = new StringBuffer());
            Unlocks.save(buffer);
            for (int i = 0; i < slots.length; i++) {
                slots[i].save(buffer);
            }
            text = buffer.toString();
        } catch (Exception exception) {
            DebugLog.logError(exception, "save user");
        }
        return text;
    }

    private void loadProfileRecord() {
        if (saveIndex < 0) {
            return;
        }
        String[] keys = {LemonLiveScreen.profileKeys[saveIndex]};
        String[] values;
        // The stored value for this slot's key is loaded, and a missing value resets the profile
        // to defaults.
        loadProfile((values = RecordStore2.read(profileStoreName, keys))[0] == null ? null : values[0]);
    }

    private void saveProfile() {
        if (saveIndex < 0) {
            return;
        }
        String text = buildProfileText();
        String[] keys = {LemonLiveScreen.profileKeys[saveIndex]};
        String[] values = {text};
        RecordStore2.write(profileStoreName, keys, values);
    }

    /**
     * Creates the six car records and loads the shared 3D assets; the shadow scene is attached to
     * map3D and then released.
     */
    private void initModels() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Segment(i);
        }
        emptyTexture = TextInput.loadTexture(0, "/res/empty.tex", 0, 0, 0);
        effectLayer = new EffectLayer(this);
        Scene3D shadow = Scene3D.load("/res/yingzi.lq3d");
        map3D = TextInput.createModel(TextInput.loadTexture(1, "/res/map_0_effect.tex", 0, 1, 0));
        map3D.attach(shadow);
        shadow.release();
    }

    /**
     * Career mode is read from the main menu cursor: it is on while item 28 stays selected there,
     * including on the screens opened from it.
     */
    public final boolean isCareerMode() {
        if (mainMenu.selectedItem().getId() == 28) {
            return true;
        }
        return false;
    }

    public final int getRaceMode() {
        if (isCareerMode()) {
            return 53;
        }
        return optionMenu.find(49).selectedItem().getId();
    }

    /**
     * Renders the spinning car preview. The viewport depends on the screen: car picker 10, shop
     * 18, or the upgrade screen. On the upgrade screen, while editing, the color list and the
     * id-83 effect list preview the highlighted option instead of what is fitted.
     */
    private void drawSlotPanel(Graphics graphics) {
        Renderer renderer = gameEngine.getRenderer();
        try {
            short effectIndex = -1;
            short carIndex = slotMenu.getSelectedIndex();
            Segment car;
            short color;
            if (currentState == 10) {
                int bannerHeight = bannerImages[0].getHeight();
                if (!tallScreen) {
                    camera.setViewport(0, 0, GameConfig.width, bannerHeight);
                } else {
                    int height = GameConfig.height - bannerImages[2].getHeight() - bannerHeight;
                    camera.setViewport(0, bannerHeight, GameConfig.width, height);
                }
                car = slots[carIndex];
                color = slots[carIndex].getColor();
            } else if (currentState == 18) {
                camera.setViewport(0, bannerImages[0].getHeight(), GameConfig.width, GameConfig.height - bannerImages[0].getHeight() - smallFont.getLineHeight() * 3);
                car = slots[carIndex];
                color = slots[carIndex].getColor();
            } else {
                int width = GameConfig.width - iconWidth();
                int height = GameConfig.height - bannerImages[0].getHeight() - bannerImages[2].getHeight();
                camera.setViewport(0, bannerImages[0].getHeight(), width, height);
                carIndex = Game.selectedCar;
                car = slots[carIndex];
                if (editing && upgradeMenu.selectedItem().getId() == 83) {
                    effectIndex = upgradeMenu.find(83).getSelectedIndex();
                }
                if (editing && upgradeMenu.selectedItem().getId() == 56) {
                    color = upgradeMenu.find(56).getSelectedIndex();
                } else {
                    color = car.getColor();
                    upgradeMenu.find(56).setSelectedIndex(color);
                }
            }
            // The eye starts at (0, -50, 20) and is scaled by 0.55 * 2.2 = 1.21 in the shop, 0.5 *
            // 2.2 = 1.1 elsewhere, and 0.45 * 2.2 = 0.99 on the car picker, so the car picker
            // shows the car from closest.
            camera.setPerspective(1.0F, 1000.0F, 42);
            Vector3 eye = new Vector3(0.0F, -50.0F, 20.0F);
            if (currentState == 18) {
                eye.scale(0.55F);
            } else if (currentState != 10 && currentState != 3) {
                eye.scale(0.5F);
            } else {
                eye.scale(0.45F);
            }
            eye.scale(2.2F);
            camera.setPositionTarget(eye, Vector3.zero, Vector3.up);
            renderer.setCamera(camera);
            renderer.bindTarget(graphics);
            renderer.clear();
            spinAngle += 2;
            Transform transform;
            (transform = Transform.identity).setIdentity();
            // The body turns spinAngle degrees about Y; tall screens on the car picker lower the
            // car by 4 units.
            if (GameConfig.height >= 360 && currentState == 10) {
                transform.translate(0.0F, 0.0F, -4.0F);
            }
            transform.rotateY(spinAngle);
            Model3D body = car.getBodyModel();
            Texture texture = car.getTexture(color);
            body.enabled = true;
            renderer.render(body, texture, transform);
            Model3D wheel;
            (wheel = car.getWheelModel()).enabled = true;
            Transform wheelTransform = Transform.scratch;
            // RacerCar.wheelOffsets holds four values per car, read as two (x, z) wheel positions.
            // The two wheels spin at ten times and twice the body angle.
            int offset = carIndex * 4;
            wheelTransform.set(transform);
            wheelTransform.translate(RacerCar.wheelOffsets[offset], 0.0F, RacerCar.wheelOffsets[offset + 1]);
            wheelTransform.rotateX(spinAngle * 10);
            renderer.render(wheel, texture, wheelTransform);
            wheelTransform.set(transform);
            wheelTransform.translate(RacerCar.wheelOffsets[offset + 2], 0.0F, RacerCar.wheelOffsets[offset + 3]);
            wheelTransform.rotateX(spinAngle << 1);
            renderer.render(wheel, texture, wheelTransform);
            if (effectLayer != null) {
                Model3D extra;
                Texture extraTexture;
                if (effectIndex >= 0) {
                    extra = effectLayer.getModel(effectIndex);
                    extraTexture = effectLayer.getTexture(effectIndex, color);
                } else {
                    extra = car.getExtraModel(this);
                    extraTexture = car.getExtraTexture(color, this);
                }
                if (extra != null) {
                    extra.enabled = true;
                    renderer.render(extra, extraTexture, transform);
                }
            }
            if (map3D != null) {
                renderer.render(map3D, transform);
            }
        } catch (Exception exception) {
            return;
        } finally {
            renderer.releaseTarget();
        }
    }

    /**
     * tunicoImage is a grid of 9 columns by 2 rows, one column per part icon; row 0 is drawn for
     * the selected item and row 1 otherwise.
     */
    private int iconWidth() {
        return tunicoImage.getWidth() / 9;
    }

    private int iconHeight() {
        return tunicoImage.getHeight() / 2;
    }

    /**
     * Draws a left cap, a middle tiled to middleWidth, and a right cap along the top edge.
     */
    private void drawTitleBar(Graphics graphics, int middleWidth) {
        FadeDrawer.drawImage(graphics, barImages[0], 0, 0, 20);
        int width = barImages[0].getWidth();
        LemonLiveScreen.drawTiledImage(graphics, barImages[1], width, 0, middleWidth, barImages[1].getHeight());
        FadeDrawer.drawImage(graphics, barImages[2], width + middleWidth, 0, 20);
    }

    /**
     * Upgrade screen. The car preview is drawn only on screens taller than 220. A column of part
     * icons on the right has slider arrows whose frame shows whether the list can scroll that way,
     * and the editor box at the bottom shows color swatches or the selected option with its price
     * and stat changes.
     */
    private void drawUpgradeMenu(Graphics graphics) {
        if (editing && upgradeMenu.selectedItem().getId() != 56 && footerImage != null) {
            graphics.drawImage(footerImage, 0, GameConfig.height - footerImage.getHeight(), 0);
        }
        if (GameConfig.height > 220) {
            drawSlotPanel(graphics);
        }
        Segment car = slots[Game.selectedCar];
        int barTop = barImages[0].getHeight() + 2;
        if (GameConfig.height >= 320) {
            barTop += 3;
        }
        int bannerHeight;
        drawStatBars(graphics, barTop, (bannerHeight = bannerImages[0].getHeight()) - barTop);
        int titleWidth = spriteSheet.getWidth() + smallBoldFont.stringWidth(texts[30]) + 10;
        drawTitleBar(graphics, titleWidth);
        FadeDrawer.drawImage(graphics, spriteSheet, barImages[0].getWidth(), barImages[0].getHeight() - 1, 36);
        smallBoldFont.drawString(graphics, texts[30], barImages[0].getWidth() + titleWidth, barImages[0].getHeight() >> 1, 10);
        BitmapFont moneyFont = GameConfig.width > 176 ? bigFont : smallFont;
        Game.appendMoneyText(texts, textBuffer, true);
        moneyFont.drawString(graphics, textBuffer.toString(), 2, GameConfig.height - getFooterHeight(), 36);
        BitmapFont font;
        int lineHeight = (font = smallFont).getLineHeight();
        int footerHeight = bannerImages[2].getHeight();
        int arrowHeight = sliderImage.getHeight() >> 1;
        int iconWidth = iconWidth();
        int iconHeight = iconHeight();
        int iconX = GameConfig.width - 6 - iconWidth / 2;
        int listTop = bannerHeight + 1;
        int listHeight;
        int rows;
        // Rows of icon height fit between the top banner and getBottomY, minus one slider arrow
        // above and one below.
        if ((rows = (listHeight = getBottomY() - listTop - (arrowHeight << 1)) / iconHeight) > upgradeMenu.size()) {
            rows = upgradeMenu.size();
        } else if (rows < 1) {
            rows = 1;
        }
        int visible = upgradeMenu.visibleCount(rows);
        int leftKey = 2;
        int topFrame = upgradeMenu.getScrollOffset() < 1 ? arrowHeight : 0;
        FadeDrawer.drawImageRegion(graphics, sliderImage, iconX, listTop, 0, topFrame, sliderImage.getWidth() >> 1, sliderImage.getHeight() >> 1, 17);
        int bottomFrame = upgradeMenu.getScrollOffset() + visible < upgradeMenu.size() ? 0 : arrowHeight;
        FadeDrawer.drawImageRegion(graphics, sliderImage, iconX, getBottomY(), sliderImage.getWidth() >> 1, bottomFrame, sliderImage.getWidth() >> 1,
                sliderImage.getHeight() >> 1, 33);
        int firstY = listTop + (listHeight - iconHeight * visible >> 1) + (iconHeight >> 1) + arrowHeight;
        for (int i = upgradeMenu.getScrollOffset(); i < upgradeMenu.getScrollOffset() + visible; i++) {
            int id = upgradeMenu.getItem(i).getId();
            int y = firstY + iconHeight * (i - upgradeMenu.getScrollOffset());
            boolean selected = i == upgradeMenu.getSelectedIndex();
            int frame;
            // Maps each upgrade item id to its icon column in tunicoImage.
            switch (id) {
                case 56:
                    frame = 7;
                    break;
                case 57:
                    frame = 1;
                    break;
                case 61:
                    frame = 0;
                    break;
                case 65:
                    frame = 4;
                    break;
                case 69:
                    frame = 6;
                    break;
                case 71:
                    frame = 2;
                    break;
                case 75:
                    frame = 5;
                    break;
                case 79:
                    frame = 3;
                    break;
                case 83:
                    frame = 8;
                    break;
                default:
                    frame = 0;
                    break;
            }
            int cellWidth = iconWidth();
            int cellHeight = iconHeight();
            int frameY = selected ? 0 : cellHeight;
            FadeDrawer.drawImageRegion(graphics, tunicoImage, iconX, y, frame * cellWidth, frameY, cellWidth, cellHeight, 3);
        }
        int buttonWidth = buttonImage.getWidth() >> 2;
        int boxWidth = GameConfig.width - iconWidth - (buttonWidth << 1) - 7;
        int boxHeight;
        if ((boxHeight = buttonImage.getHeight()) < lineHeight) {
            boxHeight = lineHeight;
        }
        // Swatch size depends on screen height, and the box grows to fit it.
        BitmapFont titleFont = GameConfig.height > 160 ? bigFont : smallFont;
        int swatchSize;
        if (GameConfig.height > 320) {
            swatchSize = boxHeight - 2;
        } else if (GameConfig.height > 160) {
            swatchSize = 15;
        } else {
            swatchSize = 8;
        }
        if (boxHeight < swatchSize) {
            boxHeight = swatchSize;
        }
        ItemList item = upgradeMenu.selectedItem();
        int boxY = GameConfig.height - footerHeight + 5;
        titleFont.drawString(graphics, texts[item.getId()], buttonWidth + boxWidth / 2, boxY - boxHeight / 2 - 1, 33);
        if (editing) {
            int left = buttonWidth;
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            graphics.setColor(0);
            graphics.fillRect(buttonWidth, boxY - boxHeight / 2, boxWidth, boxHeight);
            drawArrowButton(graphics, buttonWidth, boxY, 10, false, item.getSelectedIndex() > 0, true);
            drawArrowButton(graphics, buttonWidth + boxWidth, boxY, 6, true, item.getSelectedIndex() + 1 < item.size(), true);
            switch (item.getId()) {
                // Color items hold RGB values as their ids, and as many swatches as fit in the box
                // are drawn from the list's scroll offset; a white outline marks the selected one.
                case 56: {
                    graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
                    int count = item.visibleCount(boxWidth / (swatchSize + 2));
                    int startX = left + (boxWidth - count * (swatchSize + 2) >> 1);
                    for (int i = 0; i < count; i++) {
                        graphics.setColor(item.getItem(i + item.getScrollOffset()).getId());
                        graphics.fillRect(startX + (swatchSize + 2) * i, boxY - (swatchSize >> 1), swatchSize, swatchSize);
                        if (i + item.getScrollOffset() == item.getSelectedIndex()) {
                            graphics.setColor(16777215);
                            graphics.drawRect(startX + (swatchSize + 2) * i, boxY - (swatchSize >> 1), swatchSize, swatchSize);
                        }
                    }
                    break;
                }
                default: {
                    // A locked option shows " $" and its price, and the left key becomes text 110.
                    // When it also costs more than Game.money, the text moves right and the small
                    // lock icon is drawn before it.
                    String name = texts[item.selectedItem().getId()];
                    textBuffer.setLength(0);
                    textBuffer.append(name);
                    short part = upgradeMenu.getSelectedIndex();
                    short option = item.getSelectedIndex();
                    if (car.lockedParts[part][option]) {
                        textBuffer.append(" $");
                        textBuffer.append(Prices.partPrices[part][option]);
                        leftKey = 110;
                    }
                    boolean tooExpensive = car.lockedParts[part][option] && Game.money < Prices.partPrices[part][option];
                    int textX = left + (boxWidth >> 1);
                    if (tooExpensive) {
                        textX += lock1Image.getWidth() >> 1;
                    }
                    String text = textBuffer.toString();
                    font.drawString(graphics, text, textX, boxY, 3);
                    if (tooExpensive) {
                        FadeDrawer.drawImage(graphics, lock1Image, textX - 2 - (font.stringWidth(text) >> 1), boxY, 10);
                    }
                    // Each non-zero stat change of the option is listed with a sign, and the gap
                    // between lines grows with screen height.
                    int statY = boxY + lineHeight;
                    if (GameConfig.height >= 400) {
                        statY += 20;
                    } else if (GameConfig.height > 220) {
                        statY += 10;
                    } else if (GameConfig.height >= 176) {
                        statY += 5;
                    } else if (GameConfig.height > 128) {
                        statY += 2;
                    }
                    int[] statNames = {106, 65, 107, 61};
                    for (int i = 0; i < statNames.length; i++) {
                        if (Prices.partStats[part][option][i] != 0) {
                            font.drawString(graphics, texts[statNames[i]], left, statY, 6);
                            textBuffer.setLength(0);
                            if (Prices.partStats[part][option][i] > 0) {
                                textBuffer.append('+');
                            }
                            textBuffer.append(Prices.partStats[part][option][i]);
                            font.drawString(graphics, textBuffer.toString(), left + boxWidth, statY, 10);
                            statY += lineHeight;
                            if (GameConfig.height >= 320) {
                                statY += lineHeight;
                            } else if (GameConfig.height > 160) {
                                statY += lineHeight >> 1;
                            }
                        }
                    }
                    break;
                }
            }
        }
        if (pendingPopup != null) {
            drawPopupFrame(graphics);
            return;
        }
        drawSoftKeys(graphics, leftKey, 1);
    }

    /**
     * Counts the key-hold timer down once per call and moves the value by one pixel while the
     * timer is above 2, so only the first two calls after a press are shifted. Both branches add
     * 1.
     */
    private int adjustForKeyHold(int value, boolean down) {
        if (down) {
            if (keyHoldDown > 0) {
                value += keyHoldDown > 2 ? 1 : 0;
                keyHoldDown--;
            }
        } else if (keyHoldUp > 0) {
            value -= keyHoldUp > 2 ? -1 : 0;
            keyHoldUp--;
        }
        return value;
    }

    /**
     * buttonImage holds four columns: disabled left, disabled right, enabled left, enabled right.
     */
    private void drawArrowButton(Graphics graphics, int x, int y, int anchor, boolean right, boolean enabled, boolean animate) {
        int frameWidth = buttonImage.getWidth() >> 2;
        int frameX = enabled ? frameWidth + frameWidth : 0;
        if (right) {
            frameX += frameWidth;
        }
        if (animate) {
            x = adjustForKeyHold(x, right);
        }
        FadeDrawer.drawImageRegion(graphics, buttonImage, x, y, frameX, 0, frameWidth, buttonImage.getHeight(), anchor);
    }

    /**
     * Draws four stat bars for the selected car. Rows use (height - 10) / 4 when that exceeds the
     * line height, capped at twice the line height. Example: height 90 with 12-pixel lines gives
     * 20.
     */
    private void drawStatBars(Graphics graphics, int top, int height) {
        int[] statMax = Prices.statMax;
        Segment car;
        if (currentState == 16) {
            car = slots[Game.selectedCar];
        } else {
            car = slots[slotMenu.getSelectedIndex()];
        }
        BitmapFont font;
        int rowHeight = (font = smallFont).getLineHeight();
        int maxRow = height - 10 >> 2;
        if (rowHeight < maxRow) {
            if (maxRow > rowHeight << 1) {
                maxRow = rowHeight << 1;
            }
            rowHeight = maxRow;
        }
        String[] names = {texts[106], texts[65], texts[107], texts[61]};
        int labelWidth = 0;
        for (int i = 0; i < names.length; i++) {
            int textWidth = font.stringWidth(names[i]);
            if (labelWidth < textWidth) {
                labelWidth = textWidth;
            }
        }
        labelWidth += 30;
        int barX = labelWidth;
        int barWidth = GameConfig.width - 10 - barX;
        int y = top + 1 + (height - rowHeight * names.length >> 1);
        short part = -1;
        short option = -1;
        if (currentState == 16 && editing) {
            part = upgradeMenu.getSelectedIndex();
            option = upgradeMenu.selectedItem().getSelectedIndex();
        }
        int barHeight = rowHeight >> 1;
        for (byte stat = 0; stat < names.length; stat++) {
            font.drawString(graphics, names[stat], 2, y, 20);
            graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            graphics.setColor(16777215);
            graphics.drawRect(barX, y, barWidth, barHeight);
            graphics.setColor(0);
            graphics.fillRect(barX + 1, y + 1, barWidth - 1, barHeight - 2);
            graphics.setColor(13408512);
            // The fill is barWidth * stat / max. While a part is being edited, a gain is drawn in
            // a second color after the fill and a loss in a third color over the end of the fill.
            int filled = barWidth * car.getStat(stat) / statMax[stat];
            graphics.fillRect(barX + 1, y + 1, filled - 1, barHeight - 2);
            if (part >= 0) {
                int change;
                if ((change = barWidth * car.getStatWith(stat, part, option) / statMax[stat] - filled) > 0) {
                    graphics.setColor(10079283);
                    graphics.fillRect(barX + 1 + filled - 1, y + 1, change, barHeight - 2);
                } else if (change < 0) {
                    graphics.setColor(13369395);
                    graphics.fillRect(barX + 1 + filled - 1 + change, y + 1, -change, barHeight - 2);
                }
            }
            y += rowHeight;
        }
    }

    private int trackThumbHeight() {
        return trackThumbImage.getHeight() >> 1;
    }

    /**
     * Thumbnails sit in a grid of 5 columns by 2 rows, and the second row begins one pixel below
     * the first row's height. Example: level 7 is column 2, row 1. Levels 10 and above draw
     * nothing.
     */
    private void drawTrackThumb(Graphics graphics, int level, int x, int y, int anchor) {
        if (level >= 10) {
            return;
        }
        int cellWidth = trackThumbImage.getWidth() / 5;
        int cellHeight = trackThumbHeight();
        int cellY = level >= 5 ? cellHeight + 1 : 0;
        int cellX = level % 5 * cellWidth;
        FadeDrawer.drawImageRegion(graphics, trackThumbImage, x, y, cellX, cellY, cellWidth, cellHeight, anchor);
    }

    public final int getFooterHeight() {
        // Height of the footer strip: one small-font line plus one pixel.
        return smallFont.getLineHeight() + 1;
    }

    /**
     * Draws the soft-key labels (negative or out-of-range ids are skipped, and both are hidden
     * while a message is visible) and three one-pixel lines across the top of the footer.
     * softKeyImage has two halves: its right half marks the left key and its left half the right
     * key.
     */
    public final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (messageQueue.isVisible()) {
            leftKey = -1;
            rightKey = -1;
        }
        int iconWidth = softKeyImage == null ? 2 : softKeyImage.getWidth() >> 1;
        int bottom = GameConfig.height;
        int lineHeight = smallFont.getLineHeight();
        int iconY = bottom - (smallFont.getHeight() >> 1) - smallFont.getLeading();
        if (leftKey >= 0 && leftKey < texts.length) {
            if (softKeyImage != null) {
                FadeDrawer.drawImageRegion(graphics, softKeyImage, 4, iconY, iconWidth, 0, iconWidth, softKeyImage.getHeight(), 6);
            }
            String label = texts[leftKey].toUpperCase();
            smallFont.drawString(graphics, label, iconWidth + 6, bottom, 36);
        }
        if (rightKey >= 0 && rightKey < texts.length) {
            int rightX = GameConfig.width - 6;
            if (softKeyImage != null) {
                FadeDrawer.drawImageRegion(graphics, softKeyImage, rightX + 2, iconY, 0, 0, iconWidth, softKeyImage.getHeight(), 10);
            }
            smallFont.drawString(graphics, texts[rightKey], rightX - iconWidth, bottom, 40);
        }
        graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
        int lineY = bottom - (lineHeight + 1);
        graphics.setColor(6710886);
        graphics.fillRect(0, lineY, GameConfig.width, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, lineY - 1, GameConfig.width, 1);
        graphics.setColor(3355443);
        graphics.fillRect(0, lineY - 2, GameConfig.width, 1);
    }

    private int getBottomY() {
        return GameConfig.height - 2 - (smallFont.getLineHeight() + 2);
    }

    // the digit "1" is drawn narrower than the other digits
    private int drawNarrowOne(Graphics graphics, int x, int y, int anchor, boolean highlighted) {
        // numberImage is 11 cells wide (digits 0 to 9, then a slash) and 2 rows tall, plain and
        // highlighted. A "1" takes a strip about half a cell wide from the middle of cell 1.
        // Example: cells of 10 give a width of 6 starting at x = 13.
        int digitWidth = numberImage.getWidth() / 11;
        int halfHeight = numberImage.getHeight() >> 1;
        int frameY = highlighted ? halfHeight : 0;
        int oneWidth = (digitWidth >> 1) + 1;
        int frameX = digitWidth + oneWidth / 2;
        FadeDrawer.drawImageRegion(graphics, numberImage, x, y, frameX, frameY, oneWidth, halfHeight, anchor);
        return oneWidth;
    }

    /**
     * Draws a non-negative number in bitmap digits and returns a width to advance by; negative
     * values draw nothing and return 0.
     */
    private int drawNumber(Graphics graphics, int value, int x, int y, int anchor, boolean highlighted) {
        if (value < 0) {
            return 0;
        }
        int digitWidth = numberImage.getWidth() / 11;
        int halfHeight = numberImage.getHeight() >> 1;
        int frameY = highlighted ? halfHeight : 0;
        if (value <= 9) {
            if (value == 1) {
                return drawNarrowOne(graphics, x, y, anchor, highlighted);
            }
            FadeDrawer.drawImageRegion(graphics, numberImage, x, y, value * digitWidth, frameY, digitWidth, halfHeight, anchor);
            return digitWidth;
        }
        textBuffer.setLength(0);
        textBuffer.append(value);
        char[] digits = textBuffer.toString().toCharArray();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == '1') {
                x += drawNarrowOne(graphics, x, y, anchor, highlighted);
            } else {
                // Subtracting 48, the code of '0', turns the digit character into its cell index.
                int digit = digits[i] - 48;
                FadeDrawer.drawImageRegion(graphics, numberImage, x, y, digit * digitWidth, frameY, digitWidth, halfHeight, anchor);
                x += digitWidth;
            }
        }
        return digitWidth * digits.length;
    }

    /**
     * Draws the slash from cell 10 in the plain row and returns one cell width.
     */
    private int drawSlash(Graphics graphics, int x, int y, int anchor, boolean highlighted) {
        int digitWidth = numberImage.getWidth() / 11;
        int halfHeight = numberImage.getHeight() >> 1;
        FadeDrawer.drawImageRegion(graphics, numberImage, x, y, digitWidth * 10, 0, digitWidth, halfHeight, 20);
        return digitWidth;
    }

    public final void run() {
        // Startup load, run on a background thread. It fills the price tables and the track list,
        // builds every menu and the about text, loads the shared images and HUD camera, creates
        // the models, then reads the options and the current profile. Setting GameConfig.loaded at
        // the end unlocks the title screen.
        if (loadMode == 0) {
            Prices.init();
            String[] entries;
            // gk.lang holds pairs of level file name and sky image name. A count mismatch is only
            // reported, and the loop still reads Game.levelCount pairs.
            if ((entries = TextLoader.load("/res/gk.lang")).length >> 1 != Game.levelCount) {
                System.err.println(new StringBuffer().append("gk.txt error,gkNum should be ").append(Game.levelCount).toString());
            }
            int levelCount;
            Game.levelFiles = new String[levelCount = Game.levelCount];
            Game.skyFiles = new String[levelCount];
            for (int i = 0; i < levelCount; i++) {
                Game.levelFiles[i] = new StringBuffer().append("/res/").append(entries[i << 1]).toString();
                Game.skyFiles[i] = entries[(i << 1) + 1];
            }
            // Main menu ids in order; the sound item and its sub-menu are added only when sound or
            // vibration is supported.
            mainMenu.clear();
            mainMenu.add(32);
            mainMenu.add(28);
            mainMenu.add(21);
            mainMenu.add(22);
            if (LQMIDlet.SUPPORT_GMG) {
                mainMenu.add(25);
            }
            if (SoundPlayer.soundSupported || SoundPlayer.vibraSupported) {
                mainMenu.add(20);
                populateMenu(mainMenu);
            }
            mainMenu.add(24);
            mainMenu.add(26);
            mainMenu.add(27);
            slotMenu.clear();
            for (int i = 0; i < 6; i++) {
                slotMenu.add(i);
            }
            levelMenu.clear();
            levelMenu.addAll(TextIds.levelNames);
            // Race options: mode (49), laps (51) and opponents (52), with modes 53, 89 and 54
            // under the mode item.
            optionMenu.add(49);
            optionMenu.add(51);
            optionMenu.add(52);
            ItemList modes;
            (modes = optionMenu.find(49)).add(53);
            modes.add(89);
            modes.add(54);
            resultMenu.clear();
            resultMenu.add(29);
            resultMenu.add(30);
            resultMenu.add(31);
            upgradeMenu.clear();
            // The order in which parts are added fixes each part's index into Segment.parts,
            // lockedParts and the Prices part tables; index 0 is the color list.
            upgradeMenu.add(56).addAll(Segment.colors);
            ItemList engineParts;
            (engineParts = upgradeMenu.add(57)).add(58);
            engineParts.add(59);
            engineParts.add(60);
            ItemList nitroParts;
            (nitroParts = upgradeMenu.add(61)).add(62);
            nitroParts.add(63);
            nitroParts.add(64);
            ItemList accelerationParts;
            (accelerationParts = upgradeMenu.add(65)).add(66);
            accelerationParts.add(67);
            accelerationParts.add(68);
            ItemList tyreParts;
            (tyreParts = upgradeMenu.add(69)).add(67);
            tyreParts.add(68);
            tyreParts.add(70);
            ItemList turboParts;
            (turboParts = upgradeMenu.add(71)).add(72);
            turboParts.add(73);
            turboParts.add(74);
            ItemList suspensionParts;
            (suspensionParts = upgradeMenu.add(75)).add(76);
            suspensionParts.add(77);
            suspensionParts.add(78);
            ItemList brakeParts;
            (brakeParts = upgradeMenu.add(79)).add(80);
            brakeParts.add(81);
            brakeParts.add(82);
            ItemList spoilerParts;
            (spoilerParts = upgradeMenu.add(83)).add(72);
            spoilerParts.add(73);
            spoilerParts.add(74);
            pauseMenu.clear();
            pauseMenu.add(47);
            pauseMenu.add(40);
            if (SoundPlayer.soundSupported || SoundPlayer.vibraSupported) {
                pauseMenu.add(20);
                populateMenu(pauseMenu);
            }
            pauseMenu.add(24);
            pauseMenu.add(15);
            pauseMenu.add(27);
            // Text 39 becomes a longer about text built from text 0, fixed lines,
            // LQMIDlet.Version, the old text 39 and a rights notice; the about screen 6 shows it.
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(40)).setLength(0);
            stringBuffer.append(texts[0]);
            stringBuffer.append('\n');
            stringBuffer.append('\n');
            stringBuffer.append("DEVELOPED AND PUBLISHED BY SAMPLE GAMES - 100% GAME JUICE");
            stringBuffer.append('\n');
            stringBuffer.append('\n');
            stringBuffer.append("INFO AND SUPPORT:");
            stringBuffer.append('\n');
            stringBuffer.append("www.sample-games.example");
            stringBuffer.append('\n');
            stringBuffer.append("support@sample-games.example");
            stringBuffer.append('\n');
            stringBuffer.append('\n');
            stringBuffer.append("VERSION\n");
            stringBuffer.append(LQMIDlet.Version);
            stringBuffer.append("\n\n");
            stringBuffer.append(texts[39]);
            stringBuffer.append("\n\n");
            stringBuffer.append("# 2009 Sample Games");
            stringBuffer.append("\nAll Rights Reserved.");
            texts[39] = null;
            texts[39] = stringBuffer.toString();
            Game.initLevels(TextIds.levelNames.length);
            unlocks = new Unlocks();
            messageBox = new Utils();
            try {
                backgroundImage = Image.createImage("/res/blue.png");
                blackImage = Image.createImage("/res/black.png");
                selImage = Image.createImage("/res/sel.png");
                softKeyImage = Image.createImage("/res/soft.png");
                numberImage = Image.createImage("/res/pn.png");
                arrowSprite = Image.createImage("/res/arrow.png");
                progressImages = new Image[]{Image.createImage("/res/p12.png"), Image.createImage("/res/69.png")};
                barEdgeImages = new Image[]{Image.createImage("/res/p9.png"), Image.createImage("/res/p11.png")};
                bottomImage = Image.createImage("/res/16.png");
                panelImages = new Image[]{Image.createImage("/res/p8.png"), Image.createImage("/res/p10.png")};
                cursorImage = Image.createImage("/res/20.png");
                ViewCamera hudCamera = gameEngine.getGameState().hudCamera;
                int width = GameConfig.width >> 1;
                int height = GameConfig.height >> 3;
                // The HUD camera's viewport is half the screen wide and an eighth tall, centered
                // just below the progress bar.
                hudCamera.setViewport(GameConfig.width - width >> 1, 5 + (progressImages[0].getHeight() >> 1), width, height);
                hudCamera.setPerspective(1.0F, 200.0F, 60);
            } catch (IOException iOException) {
            }
            initModels();
            byte[] data;
            if ((data = RecordStore2.readBytes(optionsStoreName, optionsKey)) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    // Reads the fields in the order saveOptions writes them; the stored hint flag
                    // is read and then set to false.
                    gameEngine.getSoundPlayer().volume = dataInputStream.readInt();
                    LQMIDlet.isVibrateEnabled = dataInputStream.readBoolean();
                    hintsOn = dataInputStream.readBoolean();
                    hintsOn = false;
                    saveIndex = dataInputStream.readByte();
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                finally {
                    try {
                        byteArrayInputStream.close();
                    }
                    catch (IOException iOException) {
                    }
                    try {
                        dataInputStream.close();
                    }
                    catch (IOException iOException) {
                    }
                }
            }
            loadProfileRecord();
            GameConfig.loaded = true;
            return;
        }
        // Track load. A world is built only when the level file name contains ".dxobj", and
        // GameConfig.tick is called around the slow load. The thread waits while the engine is
        // suspended before pointing the renderer at the game camera and setting GameConfig.loaded.
        // A failure sets loadProgress to -1, which drawLoading turns into a return to the main
        // menu.
        if (loadMode == 1) {
            try {
                String levelFile;
                DebugLog.print(levelFile = Game.levelFiles[Game.currentLevel]);
                if (levelFile.indexOf(".dxobj") > 0) {
                    EffectLoader.load("/res/3_effect.tex");
                    world = new RouteSolver(this);
                    GameConfig.tick();
                    world.load(levelFile);
                    GameConfig.tick();
                }
                while (gameEngine.suspended) {
                    Thread.sleep(50L);
                }
                System.out.println(GameConfig.loadProgress);
                Renderer renderer = gameEngine.getRenderer();
                renderer.setCamera(gameEngine.getGameState().getCamera());
                GameConfig.loaded = true;
                return;
            }
            catch (Exception exception) {
                DebugLog.logError(exception, "LQUi run load");
                GameConfig.loadProgress = -1;
                return;
            }
        }
    }

    /**
     * Loads the level's sky and minimap images, arms the first-level help text, and starts the
     * effects of each active car. The world must already be loaded.
     */
    final void finishLoad() throws IOException {
        skyImage = Image.createImage(new StringBuffer().append("/res/").append(Game.skyFiles[Game.currentLevel]).toString());
        minimapImages = new Image[]{Image.createImage("/res/01.png"),
                Image.createImage(new StringBuffer().append("/res/smap").append(Game.currentLevel).append(".png").toString())};
        howToPlayPending = Game.currentLevel == 0;
        for (int i = 0; i < world.activeNodes.size(); i++) {
            ((RacerCar) world.activeNodes.elementAt(i)).initEffects();
        }
    }

    /**
     * Fills a menu's sound sub-menu (id 20) with the toggle and volume rows when sound is
     * supported, and the vibration row when vibration is supported.
     */
    private static void populateMenu(ItemList menu) {
        ItemList soundMenu = menu.find(20);
        if (SoundPlayer.soundSupported) {
            soundMenu.add(12);
            soundMenu.add(20);
        }
        if (SoundPlayer.vibraSupported) {
            soundMenu.add(46);
        }
    }

    public final GameState getStateProvider() {
        return gameEngine.getGameState();
    }

    /**
     * True only for the player car while the engine is active, the race state 50 is running and no
     * game state animation plays.
     */
    public final boolean isPlayerRacing(Entity entity) {
        if (playerCar == entity && gameEngine.isActive() && currentState == 50) {
            if (!gameEngine.getGameState().isAnimating()) {
                return true;
            }
        }
        return false;
    }

    public final Entity getPlayerCar() {
        return playerCar;
    }

    public final void selectPlayerCar(int index) {
        // The player car is the first entry of the world's active car list.
        playerCar = (Entity) world.activeNodes.elementAt(0);
    }

    public final void clear() {
        Input.clear();
        changeState((byte) 4);
    }

    /**
     * Switching to another profile slot saves the options with the new slot and loads that slot's
     * profile. The main menu opens in either case.
     */
    public final void setIndex(int index) {
        if (saveIndex != index) {
            saveIndex = (byte) index;
            saveOptions();
            loadProfileRecord();
        }
        if (firstRun) {
            firstRun = false;
        }
        changeState((byte) 4);
    }

    public final String getLabel() {
        return String.valueOf(Game.score);
    }

    public final boolean[] getFlags() {
        Unlocks.checkAll(this);
        return Unlocks.achieved;
    }

    /**
     * Replaces the profile with the given text and saves it. Text shorter than 200 characters is
     * replaced by null, which leaves the reset defaults; empty or null data does nothing.
     */
    public final void setLabel(String data) {
        if (data != null && data.length() >= 1) {
            if (data != null && data.length() < 200) {
                data = null;
            }
            loadProfile(data);
            saveProfile();
            return;
        }
    }

    public final String getName() {
        return buildProfileText();
    }

    /**
     * Resets progress, achievements and cars, then saves that empty profile to the current slot.
     */
    public final void reset() {
        Game.resetProgress();
        Unlocks.reset();
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset();
        }
        saveProfile();
    }

    public final String getText() {
        return texts[0];
    }

    /**
     * Only the online screen 22 takes raw key codes; the shared input state is then cleared so the
     * same key does not act twice.
     */
    public final void handleKeyPress(int key) {
        if (inTransition) {
            return;
        }
        if (currentState != 9 && currentState == 22) {
            if (menu != null) {
                menu.handleKey(key);
            }
            Input.clear();
        }
    }

    public final GameScreen getCanvas() {
        return gameEngine;
    }

    // the player's kart was hit: count it and shake the phone when vibration is on
    final int registerHit() {
        // Returns the hit count including this hit, because the counter is pre-incremented; the
        // vibration call passes 200.
        if (LQMIDlet.isVibrateEnabled()) {
            LQMIDlet.vibrate(200);
        }
        return ++Game.raceStats[0];
    }
}
