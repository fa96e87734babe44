/*
 * Checks the track rules below the menus. a_ races mode 89 on the first track until it times out,
 * and b_ feeds hand-built level files to RouteSolver.load and to the game's own loader and checks
 * each refusal message. From c_ on, the game thread is frozen after it loads an elimination race,
 * and karts move frame by frame through tick, advance and RouteSolver.update. fresh builds that
 * frozen race on its first call and later only rebuilds it, so each of c_ to g_ starts from the
 * grid. The statics w, p, r1, r2 and held carry state between tests, which the NAME_ASCENDING
 * order relies on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level reader and route walk, time attack, then the race rules on a world the game loaded, driven directly. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    /**
     * The world of the race under test, set in a_ and again on the first fresh call.
     */
    static RouteSolver w;
    static RacerCar p, r1, r2;
    /**
     * Set once the game thread has been suspended; after that fresh only rebuilds the world.
     */
    static boolean held;

    @BeforeClass
    public static void startGame() {
        start();
        // SOFT_RIGHT is repeated until state 3, which StartAndMenusTest shows leaves sound off,
        // then FIRE until the main menu (4).
        pressUntil(SOFT_RIGHT, 3);
        pressUntil(FIRE, 4);
    }

    static void pressUntil(int key, int state) {
        long end = System.currentTimeMillis() + 90000;
        // Presses the key once per check, with no pause between presses, until the state matches;
        // after 90 s it fails and reports the last state.
        while (GameScreen2.currentState != state) {
            assertTrue("state " + GameScreen2.currentState, System.currentTimeMillis() < end);
            press(key);
        }
    }

    // main menu -> quick race -> car -> track -> race settings
    static void toSettings() {
        waitState(4, 20000);
        for (int s : new int[]{10, 12, 11}) {
            press(FIRE);
            waitState(s, 10000);
        }
    }

    @Test
    public void a_timeAttackIsLostWhenTheLapsTimeRunsOut() {
        toSettings();
        // RIGHT sets mode 89, and RIGHT on the third row takes the opponents to 0, which is why
        // only one kart is active below.
        press(RIGHT);
        press(DOWN, 2);
        press(RIGHT);
        pressUntil(FIRE, 50); // FIRE also closes the help shown at the start of the first track
        w = ((RacerCar) game.getPlayerCar()).world;
        // The first track is ordered and has 13 route stops whose ids equal their positions, 0 to
        // 12.
        assertTrue(w.ordered);
        assertEquals(13, w.routeNodes.size());
        for (int i = 0; i < 13; i++) {
            assertEquals(i, ((RouteStop) w.routeNodes.elementAt(i)).id);
        }
        assertEquals(1, w.activeNodes.size());
        // raceTime is set directly. At 400 the race is still on after half a second, and at 660
        // the game moves to state 53 within 5 s, so this track's limit lies between the two.
        w.raceTime = 400;
        sleep(500);
        assertEquals(50, GameScreen2.currentState);
        w.raceTime = 660;
        waitState(53, 5000);
    }

    @Test
    public void b_brokenLevelsAreRefusedWithTheirMessage() throws Exception {
        // The directory the test classes were loaded from; levels are written there and passed to
        // load as "/" plus the file name.
        File dir = new File(RaceRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        int[][] loop = {{0, 0, 0, 0, 0}, {1, 1, 100, 0, 0}};
        // Each case pairs level bytes, or null for a file that is never written, with the exact
        // message load must throw: a one-point lane, a stop on route 3, and a missing file.
        Object[][] cases = {
            {level(1, loop), "lane with 1 points"},
            {level(2, new int[][]{{0, 0, 0, 0, 0}, {1, 1, 100, 0, 3}}), "stop 1 route 3"},
            {null, "no level /t3none.dxobj"}};
        for (Object[] c : cases) {
            String name = c[0] == null ? "/t3none.dxobj" : write(dir, (byte[]) c[0]);
            RouteSolver r = new RouteSolver(game);
            try {
                r.load(name);
                // fail throws an AssertionError, which catch (Exception) does not catch, so a
                // level that loads fails the test.
                fail(name);
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
            r.reset();
        }
        // a dead end and a stop off the loop, through the game's loader: refused, logged, back to the main menu
        // (whose start releases the half-built world)
        pressUntil(SOFT_RIGHT, 4);
        // These levels fail the route walk. Stop 1 on piece 0 instead of 1 gives the first
        // message; the loop plus a stop 2 at (500, 500), far from both 100-unit pieces, gives the
        // second.
        Object[][] walks = {
            {level(2, new int[][]{{0, 0, 0, 0, 0}, {1, 0, 100, 0, 0}}), "gk route not connectitvity 1"},
            {level(2, new int[][]{{0, 0, 0, 0, 0}, {1, 1, 100, 0, 0}, {2, 0, 500, 500, 0}}), "route cant ordered"}};
        // The game's level file names are restored in finally, so a failure here cannot leave
        // later tests loading a broken file.
        String[] keep = Game.levelFiles.clone();
        for (Object[] c : walks) {
            toSettings();
            // Every entry points at the written level, so whichever track is selected loads it.
            java.util.Arrays.fill(Game.levelFiles, write(dir, (byte[]) c[0]));
            try {
                press(FIRE);
                waitState(4, 20000);
            } finally {
                System.arraycopy(keep, 0, Game.levelFiles, 0, keep.length);
            }
            // A refused load leaves loadProgress at -1 and returns to the main menu, and the debug
            // log record ends with the loader's message after the "LQUi run load:" prefix.
            assertEquals(-1, GameConfig.loadProgress);
            String log = new String(RecordStore2.readBytes("log", "debug"));
            assertTrue(log, log.endsWith("LQUi run load:" + c[1] + "\n"));
        }
    }

    // map, flag sets (0 none, 1 start), pieces 0 (+x) and 1 (-x) of 100 units, stops {id, piece, x, y, route}
    static byte[] level(int lanePoints, int[][] stops) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1);
        d.writeShort(1);
        d.writeShort(320);
        d.writeByte(2);
        for (int k = 0; k < 2; k++) {
            d.writeByte(12);
            for (int i = 0; i < 12; i++) {
                // Each set holds 12 flags; only flag 5 of set 1 is true, so set 0 has none.
                d.writeBoolean(k == 1 && i == 5);
            }
        }
        d.writeShort(2);
        for (int k = 0; k < 2; k++) {
            d.writeByte(1);
            d.writeShort(2);
            for (float f : new float[]{0, 0, 0, k == 0 ? 100 : -100, 0, 0}) {
                d.writeFloat(f);
            }
            d.writeByte(1);
            // Each piece gets one lane of lanePoints point indices counting up from 0; b_ writes 1
            // to get the one-point refusal and 2 otherwise.
            d.writeByte(lanePoints);
            for (int i = 0; i < lanePoints; i++) {
                d.writeShort(i);
            }
        }
        d.writeShort(stops.length);
        for (int[] s : stops) {
            d.writeShort(s[0]);
            // Stop 0 uses flag set 1 and every other stop uses set 0.
            d.writeByte(s[0] == 0 ? 1 : 0);
            d.writeShort(s[1]);
            // The route byte is written before the coordinates, though it comes last in the stop
            // array: {1, 1, 100, 0, 3} writes id 1, set 0, piece 1, route 3, then x 100, y 0 and z
            // 0.
            d.writeByte(s[4]);
            d.writeFloat(s[2]);
            d.writeFloat(s[3]);
            d.writeFloat(0);
            d.writeByte(0);
            d.writeByte(0);
        }
        return b.toByteArray();
    }

    static int files;

    static String write(File dir, byte[] data) throws Exception {
        // The counter gives each level written in a run its own name; the files stay in the
        // directory.
        String name = "t3level" + files++ + ".dxobj";
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
        return "/" + name;
    }

    // elimination, 2 opponents (so 2 laps); the game loads the shipped track, then its thread is held
    // and the race is driven here, frame by frame, in state 50
    static void fresh() {
        if (!held) {
            held = true;
            waitState(4, 20000);
            toSettings();
            press(RIGHT, 2);
            press(DOWN);
            press(RIGHT, 2);
            press(FIRE);
            long end = System.currentTimeMillis() + 30000;
            // Polls until the level is loaded and the state is still 30, which is before the
            // countdown (49) that RaceFlowTest.load waits for next.
            while (!(GameConfig.loaded && GameScreen2.currentState == 30)) {
                assertTrue(System.currentTimeMillis() < end);
                sleep(20);
            }
            // Once suspended, the game's frames stop; state 50 is then set by hand, so the tests
            // below race without a countdown and without the game thread moving any kart.
            canvas.suspended = true;
            sleep(400);
            GameScreen2.currentState = 50;
            w = ((RacerCar) game.getPlayerCar()).world;
        }
        // Each call puts the world back to its start through rebuild and clears held keys, then
        // takes the three karts again from activeNodes, the player first.
        w.rebuild();
        Input.reset();
        p = (RacerCar) w.activeNodes.elementAt(0);
        r1 = (RacerCar) w.activeNodes.elementAt(1);
        r2 = (RacerCar) w.activeNodes.elementAt(2);
        assertEquals(3, w.activeNodes.size());
    }

    static void drive(RacerCar c, BooleanSupplier until) {
        // Works like RaceFlowTest.drive: a fixed speed of 20 before each advance, failing after
        // 3000 steps.
        for (int i = 0; !until.getAsBoolean(); i++) {
            assertTrue("not reached", i < 3000);
            c.speed = 20;
            c.advance(1);
        }
    }

    static void steer(int key) {
        // A single tick at speed 10 with the key held, so the player's kart reads the key in
        // exactly one frame.
        canvas.keyPressed(key);
        p.speed = 10;
        p.tick();
        canvas.keyReleased(key);
    }

    @Test
    public void c_lapsCountOnLeavingTheStartAndFinishersRankFirst() {
        fresh();
        // On the grid the ranks run against list order: the player, first in activeNodes, is third
        // and r2 is first.
        assertEquals(3, w.rankOf(p));
        assertEquals(2, w.rankOf(r1));
        assertEquals(1, w.rankOf(r2));
        drive(p, () -> p.cycle == 1);
        assertEquals(1, w.rankOf(p));
        drive(p, () -> p.lapIndex == 1);
        // A lap counts at cycle 14, one past the route's 13 stops, as the kart leaves the start;
        // the two-lap race ends at 27 = 2 × 13 + 1.
        assertEquals(14, p.cycle);
        assertEquals(3, w.activeNodes.size());
        assertEquals(0, p.phase);
        drive(p, () -> p.phase == 2);
        assertEquals(27, p.cycle);
        assertEquals(1, w.rankOf(p));
        // The finisher ranks first and raceStats[4] holds that rank; the other two keep their grid
        // order, r2 ahead of r1.
        assertEquals(1, Game.raceStats[4]);
        assertEquals(2, w.rankOf(r2));
        assertEquals(3, w.rankOf(r1));
    }

    @Test
    public void d_forkTakesTheLaneOfLeftOrRight() {
        fresh();
        drive(p, () -> p.cursor.junction.stop.id == 2);
        // RIGHT at stop 2 sets mode 2; the next stop is reached on segment 1, mode is then back to
        // 0, and the kart is still on segment 1 at stop 4.
        steer(RIGHT);
        assertEquals(2, p.mode);
        drive(p, () -> p.cursor.junction.stop.id == 3);
        assertEquals(1, p.cursor.segmentIndex);
        assertEquals(0, p.mode);
        drive(p, () -> p.cursor.junction.stop.id == 4);
        assertEquals(1, p.cursor.segmentIndex);
        // Back at stop 1, on segment 0, no kart holds the pit.
        drive(p, () -> p.cursor.junction.stop.id == 1);
        assertEquals(0, p.cursor.segmentIndex);
        assertNull(w.pitUser);
        drive(p, () -> p.cursor.junction.stop.id == 2);
        // LEFT at stop 2 sets mode 1, and stop 4 is then reached on segment 0.
        steer(LEFT);
        assertEquals(1, p.mode);
        drive(p, () -> p.cursor.junction.stop.id == 4);
        assertEquals(0, p.cursor.segmentIndex);
    }

    @Test
    public void e_pitStopRefuelsAnEmptyKart() {
        fresh();
        p.cursor.travelled = 100000;
        p.tick();
        // With fuelGauge at 0, 40 ticks with FIRE held must leave speed at exactly (int)
        // displayMax >> 1, half rounded down: 25 gives 12.
        p.fuelGauge = 0;
        canvas.keyPressed(FIRE);
        for (int i = 0; i < 40; i++) {
            p.tick();
        }
        canvas.keyReleased(FIRE);
        assertEquals((int) p.displayMax >> 1, p.speed, 0);
        // RIGHT here takes the lane that reaches stop 1 on segment 1, where the player becomes
        // pitUser.
        steer(RIGHT);
        drive(p, () -> p.cursor.junction.stop.id == 1);
        assertEquals(1, p.cursor.segmentIndex);
        assertSame(p, w.pitUser);
        // With no key held the kart must stop within 100 frames, at a cursor distance from 144 up
        // to, but not including, 170.
        for (int i = 0; p.speed > 0; i++) {
            assertTrue(i < 100);
            p.tick();
            p.advance(1);
        }
        assertTrue(p.cursor.distance >= 144 && p.cursor.distance < 170);
        canvas.keyPressed(FIRE);
        // With FIRE held the kart may not move in any frame that starts below full fuel; the loop
        // ends when the kart leaves stop 1, and by then fuel is 100 and the pit is free.
        for (int i = 0; p.cursor.junction.stop.id == 1; i++) {
            assertTrue(i < 200);
            float fuel = p.fuelGauge;
            p.tick();
            p.advance(1);
            if (fuel < 100) {
                assertEquals(0, p.speed, 0);
            }
        }
        canvas.keyReleased(FIRE);
        assertNull(w.pitUser);
        assertEquals(100, p.fuelGauge, 0);
    }

    @Test
    public void f_collisionHandsSpeedToTheKartHit() {
        fresh();
        // r1 is set 10 offset units beyond the player, and followPath moves it there.
        float at = p.cursor.offset;
        r1.cursor.offset = at + 10;
        r1.followPath();
        p.speed = p.displayMax;
        r1.speed = r1.displayMax;
        // hitter is the faster kart, or the player when the speeds are equal.
        RacerCar hitter = p.speed >= r1.speed ? p : r1, hit = hitter == p ? r1 : p;
        float fast = hitter.speed, slow = hit.speed;
        canvas.keyPressed(FIRE);
        w.update();
        canvas.keyReleased(FIRE);
        assertEquals(1, p.phase);
        assertEquals(1, r1.phase);
        // After one update both karts have phase 1, the hitter keeps half its speed and the hit
        // kart gets half of each speed plus 3: at 20 each, 10 and 23. Neither offset moves.
        assertEquals(fast * 0.5F, hitter.speed, 1e-4);
        assertEquals(slow * 0.5F + fast * 0.5F + 3, hit.speed, 1e-4);
        assertEquals(at, p.cursor.offset, 1e-4);
        assertEquals(at + 10, r1.cursor.offset, 1e-4);

        // a kart standing still is hit by one that drives into it from later in the list
        fresh();
        r1.cursor.offset = p.cursor.offset - 10;
        r1.followPath();
        p.speed = 0;
        r1.speed = r1.displayMax;
        w.update();
        assertEquals(1, p.phase);
        assertTrue(p.speed > 0);
    }

    @Test
    public void g_eliminationKnocksOutTheLastKartAtALap() {
        fresh();
        // r2 is put far ahead at cycle 30, so r1 is last when the player completes lap 1.
        r2.cycle = 30;
        drive(p, () -> p.lapIndex == 1);
        // The last kart is knocked out: it has phase 3 and has moved from activeNodes to
        // pendingList.
        assertEquals(3, r1.phase);
        assertTrue(w.pendingList.contains(r1));
        assertFalse(w.activeNodes.contains(r1));
        drive(r2, () -> r2.lapIndex == 1);
        // When r2's lapIndex reaches 1, the player, now last, gets phase 3 but stays in
        // activeNodes, leaving two karts there.
        assertEquals(3, p.phase);
        assertTrue(w.activeNodes.contains(p));
        assertEquals(2, w.activeNodes.size());
    }
}
