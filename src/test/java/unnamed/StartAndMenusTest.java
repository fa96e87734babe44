/*
 * Walks one running game from start through each main-menu screen by keys and by touch, reading
 * private fields by reflection to see what a frame did. It ends by quitting and building a new
 * game object, which must read back the options saved in d_. The tests run in name order on the
 * shared game, so z_ runs last, and each test expects the main menu (4) that the one before it
 * returned to.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import util.ItemList;
import util.LQMIDlet;

/** Start, the screens off the main menu, touch and exit, on one running game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest {

    /**
     * Looks only at fields declared by the object's own class, private ones included; inherited
     * fields are not found.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for a frame to have acted on the keys given so far. */
    static void until(Callable<Boolean> c) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s, then checks once more so that a timeout fails
        // the test.
        for (int i = 0; i < 250 && !c.call(); i++) {
            sleep(20);
        }
        assertTrue(c.call());
    }

    static ItemList menu() throws Exception {
        return (ItemList) get(game, "mainMenu");
    }

    /** Moves the main-menu cursor to the item and confirms it, with a key or a touch on the left soft-key cell. */
    static void open(int id, int state, boolean touch) throws Exception {
        waitState(4, 5000);
        ItemList m = menu();
        int i = 0;
        while (m.getItem(i).getId() != id) {
            i++;
        }
        // DOWN presses that wrap round the menu to reach the item: item 1 with index 6 selected in
        // 8 items takes (1 - 6 + 8) % 8 = 3 presses.
        press(DOWN, (i - m.getSelectedIndex() + m.size()) % m.size());
        until(() -> m.selectedItem().getId() == id);
        if (touch) {
            touch(20, 250);
        } else {
            press(FIRE);
        }
        waitState(state, 5000);
    }

    static void touch(int x, int y) {
        canvas.pointerPressed(x, y);
        sleep(200);
        canvas.pointerReleased(x, y);
        sleep(200);
    }

    @Test
    public void a_logoSoundQuestionTitleMainMenu() throws Exception {
        start();
        assertEquals(1, GameScreen2.currentState);
        waitState(2, 40000);
        press(SOFT_RIGHT);
        waitState(3, 5000);
        // SOFT_RIGHT at state 2 leaves sound off, and the configuration is already loaded by state
        // 3.
        assertFalse(canvas.getSoundPlayer().isEnabled());
        assertTrue(GameConfig.loaded);
        press(FIRE);
        waitState(4, 5000);
        // The main menu holds exactly these eight item ids, in this order.
        int[] ids = {32, 28, 21, 22, 20, 24, 26, 27};
        assertEquals(ids.length, menu().size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu().getItem(i).getId());
        }
    }

    @Test
    public void b_achievementsOpenAndGoBack() throws Exception {
        open(21, 21, false);
        press(SOFT_RIGHT);
        waitState(4, 5000);
    }

    @Test
    public void c_helpScrollsAndAboutOpens() throws Exception {
        open(24, 7, false);
        Object box = get(game, "messageBox");
        // Waits until the help text has more than 10 lines so that it can scroll; two DOWN presses
        // and one UP leave the first shown line at 1.
        until(() -> get(box, "lines") != null && ((Object[]) get(box, "lines")).length > 10);
        press(DOWN, 2);
        press(UP);
        until(() -> get(box, "firstLine").equals(1));
        press(SOFT_RIGHT);
        waitState(4, 5000);
        open(26, 6, false);
        // indexOf > 0 requires the version line to be present but not at the very start of the
        // text.
        until(() -> new String((char[]) get(box, "chars")).indexOf("VERSION\n" + LQMIDlet.Version) > 0);
        press(SOFT_RIGHT);
        waitState(4, 5000);
    }

    @Test
    public void d_soundOptionsChangeAndAreSaved() throws Exception {
        open(20, 8, false);
        SoundPlayer player = canvas.getSoundPlayer();
        // Volume starts at 80 and moves in steps of 5: three RIGHT presses and one LEFT reach 90.
        assertEquals(80, player.volume);
        assertTrue(LQMIDlet.isVibrateEnabled());
        press(FIRE);
        until(() -> player.isEnabled());
        press(DOWN);
        press(RIGHT, 3);
        press(LEFT);
        until(() -> player.volume == 90);
        press(DOWN);
        press(FIRE);
        until(() -> !LQMIDlet.isVibrateEnabled());
        press(DOWN);
        press(FIRE);
        until(() -> !player.isEnabled());
        press(SOFT_RIGHT);
        waitState(4, 5000);
        // After these changes the options record holds the volume as an int, followed by a false
        // boolean.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore2.readBytes("3dsrr_o", "3dsrr_opt")));
        assertEquals(90, in.readInt());
        assertFalse(in.readBoolean());
    }

    @Test
    public void e_touchRowTypesCheatsAndSoftKeyCellsSelect() throws Exception {
        waitState(4, 5000);
        // Touches in the row at y 290 hit 24-pixel cells at x = 24 × d + 12, so cells 1, 3, 7 and
        // 9 are touched at 36, 84, 180 and 228; the sequence 1, 3, 1, 3 sets only cheat2Enabled.
        int[] second = {1, 3, 1, 3}, first = {1, 3, 7, 9};
        for (int d : second) {
            touch(24 * d + 12, 290);
        }
        until(() -> GameScreen.cheat2Enabled);
        assertFalse(GameScreen.cheatsEnabled);
        // A press at x 230 holds input bit 13 only until it is released.
        canvas.pointerPressed(230, 290);
        assertTrue(Input.isHeld(1 << 13));
        canvas.pointerReleased(230, 290);
        assertFalse(Input.isHeld(1 << 13));
        sleep(200);
        for (int d : first) {
            touch(24 * d + 12, 290);
        }
        until(() -> GameScreen.cheatsEnabled);
        open(24, 7, true);
        // Help opened by touch leaves SOFT_LEFT not held, and a touch at (220, 250) leaves help.
        assertFalse(Input.isHeld(Input.SOFT_LEFT));
        touch(220, 250);
        waitState(4, 5000);
        open(32, 10, false);
        press(FIRE);
        waitState(12, 5000);
        assertFalse(Game.unlockAll);
        // '*' on the track screen sets unlockAll, here after the cheat cells above were entered.
        press('*');
        until(() -> Game.unlockAll);
        press(SOFT_RIGHT);
        waitState(10, 5000);
        press(SOFT_RIGHT);
        waitState(4, 5000);
    }

    @Test
    public void z_exitAsksThenQuitsAndOptionsAreReadBack() throws Exception {
        open(27, 4, false);
        // The exit item keeps the main menu state and shows a popup. SOFT_RIGHT closes it without
        // quitting, while FIRE twice ends the game and clears IS_START.
        until(() -> get(game, "pendingPopup") != null);
        press(SOFT_RIGHT);
        until(() -> get(game, "pendingPopup") == null);
        assertTrue(LQMIDlet.IS_START);
        press(FIRE);
        until(() -> get(game, "pendingPopup") != null);
        press(FIRE);
        until(() -> !LQMIDlet.IS_START);
        sleep(300);
        // The vibrate flag is set to true by hand and a new MusicSettings runs its controller on
        // this thread, so the expected volume 90 and vibrate off must come from the saved options.
        LQMIDlet.isVibrateEnabled = true;
        MusicSettings next = new MusicSettings();
        ((GameScreen2) next.controller).run();
        assertEquals(90, next.getSoundPlayer().volume);
        assertFalse(LQMIDlet.isVibrateEnabled());
    }
}
