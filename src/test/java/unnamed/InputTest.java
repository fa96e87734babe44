/*
 * Checks Input's static key latch: pressKey records a key, update makes it visible to wasPressed
 * for one frame while isHeld lasts until release, clear and reset drop it, and matchSequence
 * checks recent presses against GameScreen.cheatCode. setUp resets Input before each test, since
 * that shared state would otherwise carry over.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class InputTest {

    @Before
    public void setUp() {
        Input.reset();
    }

    @Test
    public void pressIsSeenForOneFrameAndHeldUntilRelease() {
        Input.pressKey(-5);
        // Not seen until the next update.
        assertFalse(Input.wasPressed(1 << 18));
        Input.update();
        assertTrue(Input.wasPressed(1 << 18));
        // This mask also holds bit 18, and the press is reported.
        assertTrue(Input.wasPressed(327680));
        assertTrue(Input.isHeld(1 << 18));
        Input.update();
        // A second update ends the press but not the hold.
        assertFalse(Input.wasPressed(1 << 18));
        assertTrue(Input.isHeld(1 << 18));
        Input.releaseKey(-5);
        assertFalse(Input.isHeld(1 << 18));
    }

    @Test
    public void tapWithinOneFrameStillCountsUntilCleared() {
        Input.pressKey(-7);
        // Released before any update, the tap still shows after update.
        Input.releaseKey(-7);
        Input.update();
        assertTrue(Input.wasPressed(131072));
        Input.clear();
        assertFalse(Input.wasPressed(131072));
    }

    @Test
    public void keypadDigitsNavigate() {
        Input.pressKey('2');
        Input.pressKey('5');
        Input.pressKey('9');
        Input.pressKey('*');
        Input.pressKey('#');
        Input.update();
        assertTrue(Input.wasPressed(1));
        assertTrue(Input.wasPressed(1 << 18));
        assertTrue(Input.wasPressed(0x2000));
        assertTrue(Input.wasPressed(16384));
        assertTrue(Input.wasPressed(32768));
        assertFalse(Input.wasPressed(2));
        // pendingKey keeps the last key passed to pressKey.
        assertEquals('#', Input.pendingKey);
    }

    @Test
    public void otherReleaseKeepsPendingKeyAndResetDropsAll() {
        Input.pressKey('a');
        assertEquals('a', Input.pendingKey);
        Input.pressKey('1');
        Input.pressKey('3');
        Input.pressKey('7');
        Input.releaseKey('3');
        // Releasing an earlier key leaves pendingKey at the last press.
        assertEquals('7', Input.pendingKey);
        assertTrue(Input.isHeld(0x20));
        assertFalse(Input.isHeld(0x80));
        Input.reset();
        Input.update();
        assertFalse(Input.isHeld(0x20));
        assertFalse(Input.wasPressed(0x20));
        assertEquals(0, Input.pendingKey);
        Input.pressKey('9');
        // After reset the earlier digits are gone, so '9' alone matches nothing.
        assertFalse(Input.matchSequence(GameScreen.cheatCode));
    }

    @Test
    public void cheatSequenceMatchesLastPressesOnce() {
        int[] code = GameScreen.cheatCode;
        for (int i = 0; i < 9; i++) {
            Input.pressKey('0');
        }
        Input.pressKey('1');
        Input.pressKey('3');
        Input.pressKey('7');
        assertFalse(Input.matchSequence(code));
        Input.pressKey('x');
        Input.pressKey('9');
        assertTrue(Input.matchSequence(code));
        // The match is reported once, and not again on the immediate next call.
        assertFalse(Input.matchSequence(code));
        Input.pressKey('1');
        Input.pressKey('3');
        Input.pressKey('8');
        Input.pressKey('9');
        assertFalse(Input.matchSequence(code));
    }
}
