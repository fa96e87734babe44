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
        assertFalse(Input.wasPressed(1 << 18));
        Input.update();
        assertTrue(Input.wasPressed(1 << 18));
        assertTrue(Input.wasPressed(327680));
        assertTrue(Input.isHeld(1 << 18));
        Input.update();
        assertFalse(Input.wasPressed(1 << 18));
        assertTrue(Input.isHeld(1 << 18));
        Input.releaseKey(-5);
        assertFalse(Input.isHeld(1 << 18));
    }

    @Test
    public void tapWithinOneFrameStillCounts() {
        Input.pressKey(-7);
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
        assertEquals('#', Input.pendingKey);
    }

    @Test
    public void cheatSequenceMatchesLastPresses() {
        int[] code = {0x20, 0x80, 0x800, 0x2000};
        Input.pressKey('5');
        Input.pressKey('1');
        Input.pressKey('3');
        Input.pressKey('7');
        assertFalse(Input.matchSequence(code));
        Input.pressKey('9');
        assertTrue(Input.matchSequence(code));
        assertFalse(Input.matchSequence(code));
    }

    @Test
    public void textLoaderSplitsLinesAndBreaks() {
        String[] t = TextLoader.split("\uFEFFa\r\nb\\nc\n\nd");
        assertEquals(4, t.length);
        assertEquals("a", t[0]);
        assertEquals("b\nc", t[1]);
        assertEquals("", t[2]);
        assertEquals("d", t[3]);
    }

    @Test
    public void frameTimerStampsEachFrame() throws Exception {
        FrameTimer timer = new FrameTimer();
        timer.start();
        long first = timer.now;
        assertTrue(first > 0);
        Thread.sleep(120);
        timer.start();
        assertTrue(timer.now - first >= 100);
        assertTrue(timer.elapsed >= 10);
        assertTrue(timer.value() > 0);
    }
}
