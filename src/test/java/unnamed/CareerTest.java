/*
 * Drives one shared game through the career screens by key presses, then calls Game, Unlocks and
 * Segment directly to check prize, unlock, achievement and part rules. Tests run in name order and
 * build on each other: a buys car 1, b fits a part on it, c wins track 0, and d restarts the
 * canvas to check what the record store brings back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import util.ItemList;
import util.LQMIDlet;
import util.MessageBox;

/** Career (dealer, garage, track select, prize, unlock), the profile and options restored on the next start, and their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /**
     * Skips the screens in states 2 and 3 (soft right on 2, fire on 3) until state 4 appears,
     * within one minute.
     */
    @BeforeClass
    public static void toMainMenu() {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen2.currentState != 4 && System.currentTimeMillis() < end) {
            int s = GameScreen2.currentState;
            if (s == 2 || s == 3) {
                press(s == 2 ? SOFT_RIGHT : FIRE);
            } else {
                sleep(100);
            }
        }
        waitState(4, 1000);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls up to 50 times at 100 ms, asserts the condition, then waits 100 ms more before the
     * caller's next press.
     */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 50 && !c.getAsBoolean(); i++) {
            sleep(100);
        }
        assertTrue(c.getAsBoolean());
        sleep(100);
    }

    static boolean message() {
        return ((MessageBox) get(game, "messageQueue")).isVisible();
    }

    static void dismiss() {
        for (int i = 0; i < 20 && message(); i++) {
            press(FIRE);
        }
        assertFalse(message());
    }

    static String saved() {
        return RecordStore2.read("3dsrr_u", new String[]{"p1"})[0];
    }

    @Test
    public void a_dealerRefusesWhenShortAndSellsWhenAffordable() {
        press(DOWN);
        press(FIRE);
        waitState(15, 5000);
        assertTrue(game.isCareerMode());
        press(UP, 2);
        press(FIRE);
        waitState(18, 5000);
        assertEquals(2500, Game.money);
        press(RIGHT, 2);
        press(FIRE);
        // Car 2 is refused with a message; ownership and money stay as they were.
        until(() -> message());
        assertFalse(game.slots[2].owned);
        assertEquals(2500, Game.money);
        dismiss();
        press(LEFT);
        press(FIRE);
        // Car 1 first opens a confirmation popup and stays unowned until the second fire.
        until(() -> get(game, "pendingPopup") != null);
        assertFalse(game.slots[1].owned);
        press(FIRE);
        until(() -> game.slots[1].owned);
        assertTrue(Unlocks.achieved[12]);
        // Buying also earns achievement 12, so money is 2500 less the price plus that reward.
        assertEquals(2500 - Prices.carPrices[1] + Unlocks.rewards[12], Game.money);
        assertEquals(game.getName(), saved());
        // The profile is saved at once, but selectedCar changes to 1 only after leaving this
        // screen.
        assertEquals(0, Game.selectedCar);
        dismiss();
        press(FIRE);
        waitState(15, 5000);
        assertEquals(1, Game.selectedCar);
    }

    @Test
    public void b_garagePaintsFreeAndSellsParts() {
        final Segment car = game.slots[1];
        int money = Game.money;
        press(UP);
        press(FIRE);
        waitState(16, 5000);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        until(() -> car.parts[0] == 2);
        assertEquals(money, Game.money);
        press(DOWN);
        int speed = car.getStat((byte) 0);
        press(FIRE);
        press(FIRE);
        until(() -> get(game, "pendingPopup") != null);
        assertEquals(-1, car.parts[1]);
        press(FIRE);
        until(() -> car.parts[1] == 0);
        assertFalse(car.lockedParts[1][0]);
        assertEquals(money -= Prices.partPrices[1][0], Game.money);
        assertEquals(speed + Prices.partStats[1][0][0], car.getStat((byte) 0));
        press(RIGHT, 2);
        press(FIRE);
        until(() -> message());
        assertEquals(money, Game.money);
        assertEquals(0, car.parts[1]);
        // Option 2 of part 1 is locked, so it is refused with a message, money stays, and option 0
        // stays fitted.
        assertTrue(car.lockedParts[1][2]);
        dismiss();
        assertEquals(game.getName(), saved());
        press(SOFT_RIGHT, 2);
        waitState(15, 5000);
    }

    @Test
    public void c_careerRacePaysPrizeAndUnlocksNextTrack() {
        press(FIRE);
        waitState(19, 5000);
        ItemList levels = (ItemList) get(game, "levelMenu");
        assertEquals(0, levels.getSelectedIndex());
        assertFalse(Game.isLevelUnlocked(1));
        // Track 1 is still locked, so fire there leaves the game in state 19.
        press(RIGHT);
        press(FIRE);
        assertEquals(19, GameScreen2.currentState);
        press(LEFT);
        press(FIRE);
        waitState(49, 60000);
        int money = Game.money;
        // Snapshot so only achievements earned by this race are added to the expected money.
        boolean[] had = (boolean[]) Unlocks.achieved.clone();
        GameScreen.cheatsEnabled = true;
        // With cheatsEnabled set only around this press, '*' brings the race to state 54 with a
        // finish.
        press('*');
        GameScreen.cheatsEnabled = false;
        waitState(54, 5000);
        until(() -> Game.raceFinished);
        // The prize is 1000 plus raceStats[5] when that is positive.
        assertEquals(1000 + Math.max(0, Game.raceStats[5]), Game.raceStats[6]);
        assertTrue(Game.isLevelUnlocked(1));
        assertEquals(1, Game.bestRank[0]);
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen2.currentState == 54 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        waitState(19, 1000);
        assertEquals(1, levels.getSelectedIndex());
        int rewards = 0;
        for (int i = 0; i < had.length; i++) {
            rewards += !had[i] && Unlocks.achieved[i] ? Unlocks.rewards[i] : 0;
        }
        assertTrue(Unlocks.achieved[0] && Unlocks.achieved[1]);
        assertEquals(money + rewards + Game.raceStats[6], Game.money);
        String[] t = saved().split("#");
        // Profile fields are '#'-separated; field 0 holds the money plus prize without the
        // rewards, and fields 6 and 7 are checked against fixed values.
        assertEquals(money + Game.raceStats[6] + "/110000/100000", t[0] + "/" + t[6] + "/" + t[7]);
    }

    @Test
    public void d_progressAndOptionsRestoredOnNextStart() {
        press(SOFT_RIGHT);
        waitState(15, 5000);
        press(SOFT_RIGHT);
        waitState(4, 5000);
        press(DOWN, 3);
        press(FIRE);
        waitState(8, 5000);
        // In state 8, two LEFT presses on the second row lower the volume by 20 and fire on the
        // third row turns vibration off.
        int volume = canvas.getSoundPlayer().volume;
        press(DOWN);
        press(LEFT, 2);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        waitState(4, 5000);
        assertEquals(volume - 20, canvas.getSoundPlayer().volume);
        assertFalse(LQMIDlet.isVibrateEnabled);
        String profile = saved();
        // Clears in-memory progress and vibration so the asserts below can pass only if the new
        // canvas loads them from the record store.
        Game.resetProgress();
        Unlocks.reset();
        LQMIDlet.isVibrateEnabled = true;
        MusicSettings next = new MusicSettings();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(next);
        new Thread(next).start();
        long end = System.currentTimeMillis() + 60000;
        while ((GameScreen2.currentState < 2 || !GameConfig.loaded) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertTrue(GameConfig.loaded);
        GameScreen2 restored = (GameScreen2) next.controller;
        assertEquals(profile, restored.getName());
        assertTrue(restored.slots[1].owned && Game.isLevelUnlocked(1) && Unlocks.achieved[12]);
        assertEquals(volume - 20, next.getSoundPlayer().volume);
        assertFalse(LQMIDlet.isVibrateEnabled);
        assertEquals((byte) 0, get(restored, "saveIndex"));
    }

    @Test
    public void e_careerPrizeUnlockAndBestRankRules() {
        GameScreen2 s = game;
        Game.resetProgress();
        Game.selectLevel(2);
        // The argument is the finishing rank, as bestRank shows; rank 4 on track 2 pays 350 * 4 /
        // 2 = 700 on top of a reset's 2500 and unlocks nothing.
        Game.startRace(4);
        Game.finishRace(true, true, s);
        assertEquals(350 * 4 / 2, Game.raceStats[6]);
        assertEquals(2500 + 700, Game.money);
        assertFalse(Game.isLevelUnlocked(3) || Game.isNextTrackUnlocked());
        assertEquals(4, Game.bestRank[2]);
        Game.startRace(2);
        // Rank 2 with a crash pays 700 * 4 / 2 = 1400 and unlocks track 3.
        Game.notifyCrash();
        Game.finishRace(true, true, s);
        assertEquals(700 * 4 / 2, Game.raceStats[6]);
        assertTrue(Game.isLevelUnlocked(3) && Game.isNextTrackUnlocked());
        assertEquals(2, Game.bestRank[2]);
        Game.startRace(3);
        // Rank 3 with a boost pays 500 * 4 / 2 + 15 = 1015, unlocks no next track and keeps best
        // rank 2.
        Game.notifyBoost();
        Game.finishRace(true, true, s);
        assertEquals(500 * 4 / 2 + 15, Game.raceStats[6]);
        assertFalse(Game.isNextTrackUnlocked());
        assertEquals(2, Game.bestRank[2]);
        Game.selectLevel(5);
        Game.startRace(1);
        Game.finishRace(true, true, s);
        assertFalse(Game.isNextTrackUnlocked());
        int money = Game.money;
        int score = Game.score;
        Game.startRace(1);
        Game.finishRace(false, true, s);
        assertFalse(Game.raceFinished);
        assertEquals(money, Game.money);
        // With false second, money stays but raceStats[8] is added to score.
        Game.finishRace(true, false, s);
        assertEquals(money, Game.money);
        assertTrue(Game.raceStats[8] > 0);
        assertEquals(score + Game.raceStats[8], Game.score);
        // Five races count, not the one finished with false first; the two at rank 1 count as
        // wins.
        assertTrue(Game.races == 5 && Game.wins == 2);
    }

    @Test
    public void f_achievementsFollowTheirRulesAndPayOnce() {
        GameScreen2 s = game;
        Game.resetProgress();
        Unlocks.reset();
        for (int i = 0; i < s.slots.length; i++) {
            s.slots[i].reset();
        }
        int money = Game.money;
        // Achievement 0 fails with no races after the reset and passes once races is 1; the second
        // check still passes but its reward is paid once.
        assertFalse(Unlocks.check(0, s));
        Game.races = 1;
        assertTrue(Unlocks.check(0, s));
        assertTrue(Unlocks.check(0, s));
        assertEquals(money + Unlocks.rewards[0], Game.money);
        Segment car = s.slots[0];
        for (int p = 1; p < 8; p++) {
            car.parts[p] = 2;
        }
        // Achievement 15 needs parts 1 to 7 all at option 2; one part at 1 fails it.
        assertTrue(Unlocks.check(15, s));
        car.parts[7] = 1;
        assertFalse(Unlocks.check(15, s));
        Game.raceFinished = true;
        Game.raceStats[4] = 1;
        Game.lastMode = 54;
        // With raceStats[4] of 1 after mode 54, achievement 10 holds and 11 does not; with 2 and a
        // reset, 10 fails.
        assertTrue(Unlocks.check(10, s));
        assertFalse(Unlocks.check(11, s));
        Game.raceStats[4] = 2;
        Unlocks.reset();
        assertFalse(Unlocks.check(10, s));
    }

    @Test
    public void g_partsChangeStatsAndWorth() {
        Segment car = game.slots[5];
        car.reset();
        int speed = car.getStat((byte) 0);
        assertEquals(speed + Prices.partStats[1][2][0], car.getStatWith((byte) 0, (short) 1, (short) 2));
        assertEquals(speed, car.getStat((byte) 0));
        car.parts[6] = 2;
        car.parts[7] = 2;
        assertEquals(1, car.getStat((byte) 2));
        assertEquals(Prices.carPrices[5], car.computeCost((byte) 0));
        // computeCost(0) is the car price alone; computeCost(1) adds the prices of parts 6 and 7
        // fitted here.
        assertEquals(Prices.carPrices[5] + Prices.partPrices[6][2] + Prices.partPrices[7][2], car.computeCost((byte) 1));
    }

    @Test
    public void h_profileReaderRejectsBadValues() {
        StringBuffer b = new StringBuffer();
        char[] text = "3000#9#0#0#0#0#000000#000000#0#9#7#-1#-1#-1#-1#-1#-1#-1#111111111111111111111111#".toCharArray();
        Segment car = game.slots[0];
        // Game.load returns the offset where Segment.load starts, and the final offset equals the
        // text length, so every field is consumed.
        assertEquals(text.length, car.load(text, b, Game.load(text, b, 0)));
        assertEquals(3000, Game.money);
        assertEquals(0, Game.selectedCar);
        assertTrue(Game.isLevelUnlocked(0));
        assertTrue(car.owned);
        assertEquals(0, car.parts[0]);
        assertEquals(-1, car.parts[1]);
    }
}
