/*
 * Drives one running game by key presses and state polling from the menus through whole races in
 * modes 53, 89 and 54, and checks the pause menu, restart and quit-to-menu along the way. The
 * tests share the game and its settings, so the NAME_ASCENDING order matters: b leaves one
 * opponent and one lap, which c relies on, and each test starts in the state the test before it
 * left. Some tests pause the game and move karts directly with drive, then resume so that the
 * game's own frames judge the outcome. checkResults then compares the results state with the
 * counters in Game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick race from the menus to the results in each mode, and the pause menu (one running game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceFlowTest {
    /**
     * Default waitState timeout in milliseconds for screen changes; loading and the countdown get
     * longer limits.
     */
    static final long T = 20000;

    static int state() {
        return GameScreen2.currentState;
    }

    static RacerCar player() {
        return (RacerCar) game.getPlayerCar();
    }

    /**
     * Checks the state at once without waiting, so it is used after a press that must not change
     * the screen.
     */
    static void stays(int s) {
        assertEquals(s, state());
    }

    /** From the race settings: start loading the level and wait for the countdown. */
    static void load() {
        press(FIRE);
        // Loading waits first for 30 and then up to 90 s for the countdown (49), since loading can
        // take far longer than T.
        waitState(30, T);
        waitState(49, 90000);
    }

    /** Dismisses the first track's hint and counts down until racing. */
    static void countdown() {
        long end = System.currentTimeMillis() + 60000;
        // Each FIRE press while the countdown (49) lasts closes the hint or moves the countdown
        // on; after 60 s the loop fails instead of spinning.
        while (state() == 49) {
            assertTrue("countdown did not end", System.currentTimeMillis() < end);
            press(FIRE);
        }
        stays(50);
    }

    /** Holds FIRE until the race ends, then checks the results screen. */
    static void driveToResults(int mode) {
        // Read before driving so that checkResults can expect exactly one more finished race.
        int races = Game.races;
        // keyPressed without a release keeps FIRE held over many frames; the loop only sleeps
        // until the state leaves 50 or 90 s pass.
        canvas.keyPressed(FIRE);
        try {
            long end = System.currentTimeMillis() + 90000;
            while (state() == 50 && System.currentTimeMillis() < end) {
                sleep(50);
            }
        } finally {
            // Released in finally so that a failed wait cannot leave FIRE held for the later tests
            // on the same game.
            canvas.keyReleased(FIRE);
        }
        checkResults(mode, races);
    }

    static void checkResults(int mode, int races) {
        waitState(54, T);
        sleep(500);
        int rank = Game.raceStats[4];
        assertEquals(2, player().phase);
        // Only first or second place is accepted, so a race in which the player falls further back
        // fails here.
        assertTrue(rank == 1 || rank == 2);
        assertEquals(races + 1, Game.races);
        assertEquals(mode, Game.lastMode);
        // Expects raceStats[8] to be (3 - rank) * 100 / 3 in integer arithmetic, plus raceStats[5]
        // when that is positive: rank 1 gives 66 and rank 2 gives 33, so second place with
        // raceStats[5] at 10 gives 43.
        assertEquals((3 - rank) * 100 / 3 + Math.max(0, Game.raceStats[5]), Game.raceStats[8]);
    }

    /** Pages through the results back to the track select. */
    static void leaveResults() {
        // Up to 25 FIRE presses page through the results; stays then requires the track select
        // (12) without waiting.
        for (int i = 0; i < 25 && state() == 54; i++) {
            press(FIRE);
        }
        stays(12);
    }

    static void drive(RacerCar c, java.util.function.BooleanSupplier until) {
        // Speed is set to 20 before every advance(1), so the kart moves at a fixed pace whatever
        // advance did to its speed; 3000 steps without meeting the condition fail the test.
        for (int i = 0; !until.getAsBoolean(); i++) {
            assertTrue(i < 3000);
            c.speed = 20;
            c.advance(1);
        }
    }

    static void pauseMenu(int down) {
        // SOFT_LEFT opens the pause menu (52); down is the number of DOWN presses that move to the
        // wanted item, and 0 stays on the first item.
        press(SOFT_LEFT);
        waitState(52, T);
        press(DOWN, down);
    }

    @Test
    public void a_selectScreensRefuseLockedAndGoBack() {
        start();
        waitState(2, 90000);
        press(SOFT_RIGHT);
        waitState(3, T);
        // The condition is checked before each FIRE press, so FIRE is pressed only until the main
        // menu (4) appears.
        for (long end = System.currentTimeMillis() + 60000; state() != 4; press(FIRE)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        press(FIRE);
        waitState(10, T);
        // RIGHT then FIRE on the car screen must not move on, so the state is still 10.
        press(RIGHT);
        press(FIRE);
        stays(10);
        press(SOFT_RIGHT);
        waitState(4, T);
        press(FIRE);
        waitState(10, T);
        press(FIRE);
        waitState(12, T);
        // The earlier RIGHT does not carry over: after the screen is left and reopened, FIRE
        // selects car 0.
        assertEquals(0, Game.selectedCar);
        // As on the car screen, RIGHT then FIRE on the track screen must leave it at 12.
        press(RIGHT);
        press(FIRE);
        stays(12);
        press(SOFT_RIGHT);
        waitState(10, T);
        press(FIRE);
        waitState(12, T);
        press(FIRE);
        waitState(11, T);
        press(SOFT_RIGHT);
        waitState(12, T);
        // LEFT then FIRE does reach the settings (11), unlike RIGHT above.
        press(LEFT);
        press(FIRE);
        waitState(11, T);
    }

    @Test
    public void b_settingsModeLapsOpponents() {
        assertEquals(53, game.getRaceMode());
        assertEquals(2, game.getLapCount());
        assertEquals(5, game.getOpponentCount());
        press(DOWN);
        // From 2 laps, two LEFT presses wrap through 1 to 10, and RIGHT from 10 wraps back to 1,
        // so the lap count runs from 1 to 10.
        press(LEFT, 2);
        assertEquals(10, game.getLapCount());
        press(RIGHT);
        assertEquals(1, game.getLapCount());
        press(DOWN);
        // On the opponent row, RIGHT from 5 wraps to 0 and LEFT goes back to 5.
        press(RIGHT);
        assertEquals(0, game.getOpponentCount());
        press(LEFT);
        assertEquals(5, game.getOpponentCount());
        press(DOWN);
        press(LEFT);
        // Changing the mode to 54 also changes the lap count, here to 5.
        assertEquals(54, game.getRaceMode());
        assertEquals(5, game.getLapCount());
        press(UP);
        press(RIGHT);
        assertEquals(1, game.getOpponentCount());
        // In mode 54 the lap count follows the opponent count: one opponent gives one lap, and
        // LEFT brings 5 laps back.
        assertEquals(1, game.getLapCount());
        press(LEFT);
        assertEquals(5, game.getLapCount());
        press(RIGHT);
        press(UP);
        press(RIGHT);
        // Back in mode 53, the one lap and one opponent set in mode 54 are kept, and the next test
        // races with them.
        assertEquals(53, game.getRaceMode());
        assertEquals(1, game.getLapCount());
        assertEquals(1, game.getOpponentCount());
        stays(11);
    }

    @Test
    public void c_raceWithPauseMenu() {
        load();
        assertEquals(0, Game.currentLevel);
        // Level 0 with the single opponent left by b gives two active karts.
        assertEquals(2, player().world.activeNodes.size());
        countdown();
        // FIRE is held to drive for 1.5 s and released only once the pause menu is open, so the
        // position and race time recorded next are taken while paused.
        canvas.keyPressed(FIRE);
        sleep(1500);
        pauseMenu(0);
        canvas.keyReleased(FIRE);
        Vector3 at = new Vector3();
        at.set(player().getTransform());
        int time = player().world.raceTime;
        // Half a second in the pause menu must leave raceTime and the player's transform exactly
        // unchanged.
        sleep(500);
        assertEquals(time, player().world.raceTime);
        assertEquals(0f, at.distanceSquared(player().getTransform()), 0f);
        // SOFT_RIGHT resumes racing (50), after which raceTime grows again.
        press(SOFT_RIGHT);
        waitState(50, T);
        sleep(300);
        assertTrue(player().world.raceTime > time);
        pauseMenu(0);
        // FIRE on the first pause item also resumes.
        press(FIRE);
        waitState(50, T);
        // Two DOWN presses and FIRE lead to state 55, SOFT_RIGHT goes back to the pause menu, one
        // more DOWN and FIRE open state 7, and two SOFT_RIGHT presses return through the pause
        // menu to racing.
        pauseMenu(2);
        press(FIRE);
        waitState(55, T);
        press(SOFT_RIGHT);
        waitState(52, T);
        press(DOWN);
        press(FIRE);
        waitState(7, T);
        press(SOFT_RIGHT);
        waitState(52, T);
        press(SOFT_RIGHT);
        waitState(50, T);
        driveToResults(53);
        // In mode 53 both karts are still active after the race.
        assertEquals(2, player().world.activeNodes.size());
        leaveResults();
    }

    @Test
    public void d_timeAttackPausedInCountdownToResults() {
        // FIRE on the track select, where c left the game, opens the settings, and RIGHT moves the
        // mode from 53 to 89.
        press(FIRE);
        waitState(11, T);
        press(RIGHT);
        assertEquals(89, game.getRaceMode());
        load();
        // The pause menu also opens during the countdown, and SOFT_RIGHT goes back to the
        // countdown (49), not to racing.
        pauseMenu(0);
        press(SOFT_RIGHT);
        waitState(49, T);
        countdown();
        driveToResults(89);
        assertTrue(player().world.raceTime < 330);
        leaveResults();
    }

    @Test
    public void e_eliminationKnocksOutTheKartBehindAtTheLineRestartToResults() {
        press(FIRE);
        waitState(11, T);
        // RIGHT moves the mode on from 89, which d left set, to 54.
        press(RIGHT);
        assertEquals(54, game.getRaceMode());
        load();
        // r is the second active kart, the single opponent that b left.
        RacerCar p = player(), r = (RacerCar) p.world.activeNodes.elementAt(1);
        RouteSolver w = p.world;
        Vector3 grid = new Vector3();
        grid.set(p.getTransform());
        // While paused the game's frames do not move the karts, so drive moves both of them by
        // hand; the cursor is left one item down for the FIRE below.
        pauseMenu(1);
        int n = w.routeNodes.size();
        // n is the route's stop count. The opponent reaches cycle n first, then the player reaches
        // it and passes position 100, and once the opponent finishes (phase 2) the player must
        // have phase 3.
        drive(r, () -> r.cycle == n);
        drive(p, () -> p.cycle == n && p.cursor.position > 100);
        drive(r, () -> r.phase == 2);
        assertEquals(3, p.phase);
        // FIRE on the second pause item asks first: SOFT_RIGHT keeps the pause menu open, and two
        // FIRE presses go through with it and restart at the countdown (49).
        press(FIRE);
        press(SOFT_RIGHT);
        stays(52);
        press(FIRE);
        press(FIRE);
        waitState(49, T);
        // The restart puts both phases and the player's cycle back to 0, and the player back
        // within a squared distance of 1 of its grid position.
        assertEquals(0, p.phase);
        assertEquals(0, r.phase);
        assertEquals(0, p.cycle);
        assertEquals(0f, grid.distanceSquared(p.getTransform()), 1f);
        pauseMenu(0);
        // Read after the restart, so checkResults expects one more race than this count.
        int races = Game.races;
        drive(r, () -> r.cycle == n);
        drive(p, () -> p.phase == 2);
        press(SOFT_RIGHT);
        checkResults(54, races);
        assertEquals(1, Game.raceStats[4]);
        // After the player finishes first, the opponent has phase 3 and has moved from activeNodes
        // to pendingList.
        assertEquals(1, w.activeNodes.size());
        assertEquals(3, r.phase);
        assertTrue(w.pendingList.contains(r));
        leaveResults();
    }

    @Test
    public void f_mainMenuFromPauseLeavesTheRace() {
        // FIRE from the track select opens the settings, and after load the fifth pause item (four
        // DOWN presses) asks for confirmation as the restart in e did; two FIRE presses confirm
        // and lead to the main menu (4).
        press(FIRE);
        waitState(11, T);
        load();
        pauseMenu(4);
        press(FIRE);
        press(SOFT_RIGHT);
        stays(52);
        press(FIRE);
        press(FIRE);
        waitState(4, T);
    }

    @Test
    public void g_passingAKartRefillsTheNitro() {
        // f left the main menu, so three FIRE presses go through the car, track and settings
        // screens.
        press(FIRE);
        waitState(10, T);
        press(FIRE);
        waitState(12, T);
        press(FIRE);
        waitState(11, T);
        load();
        countdown();
        RacerCar p = player();
        java.util.Vector karts = p.world.activeNodes;
        // The expected refill at the end is this many units for each kart passed.
        int units = p.getBoostUnits();
        // the others are driven three tiles ahead, so no kart is passed while the bar stays empty
        pauseMenu(0);
        // While paused, every other kart is moved on to cycle 3 or more.
        for (int i = 0; i < karts.size(); i++) {
            RacerCar k = (RacerCar) karts.elementAt(i);
            if (k != p) drive(k, () -> k.cycle >= 3);
        }
        press(SOFT_RIGHT);
        waitState(50, T);
        // After resuming, the first UP raises raceStats[3] to 1; a second UP a second later, with
        // boostCharge still 0, leaves it at 1.
        press(UP);
        assertEquals(1, Game.raceStats[3]);
        sleep(1000);
        assertEquals(0f, p.boostCharge, 0f);
        press(UP);
        assertEquals(1, Game.raceStats[3]);
        pauseMenu(0);
        // gained is the number of karts ahead, the player's rank minus one, and ahead ends as two
        // cycles past the highest cycle in the list.
        int gained = Game.raceStats[4] - 1, ahead = 0;
        assertTrue(gained > 0);
        for (int i = 0; i < karts.size(); i++) {
            ahead = Math.max(ahead, ((RacerCar) karts.elementAt(i)).cycle + 2);
        }
        // Copied because the lambda below needs an effectively final value.
        int cycle = ahead;
        drive(p, () -> p.cycle >= cycle);
        press(SOFT_RIGHT);
        waitState(50, T);
        sleep(500);
        assertEquals(1, Game.raceStats[4]);
        // Passing them all refills the charge by units for each kart, capped at maxBoost: at rank
        // 4 with 30 units, gained is 3 and the charge is 90, or maxBoost if that is lower.
        assertEquals(Math.min(p.maxBoost, gained * units), p.boostCharge, 0f);
        press(UP);
        // With charge present, UP now raises raceStats[3] to 2.
        assertEquals(2, Game.raceStats[3]);
    }
}
