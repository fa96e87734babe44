package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    private Segment[] cars = new Segment[6];

    @Before
    public void setUp() {
        Prices.init();
        Game.initLevels(Game.levelCount);
        Game.resetProgress();
        Unlocks.reset();
        for (int i = 0; i < cars.length; i++) {
            cars[i] = new Segment(i);
        }
    }

    private String save() {
        StringBuffer buffer = new StringBuffer();
        Game.save(buffer);
        Unlocks.save(buffer);
        for (int i = 0; i < cars.length; i++) {
            cars[i].save(buffer);
        }
        return buffer.toString();
    }

    @Test
    public void profileRoundTrip() {
        Game.money = 1234;
        Game.selectedCar = 2;
        Game.unlocked[3] = true;
        Game.bestRank[0] = 2;
        Unlocks.achieved[5] = true;
        cars[2].owned = true;
        cars[2].lockedParts[4][1] = false;
        cars[2].parts[4] = 1;
        cars[2].parts[0] = 7;
        String text = save();
        assertTrue(text.length() >= 200);
        setUp();
        assertFalse(cars[2].owned);
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int position = Unlocks.load(chars, buffer, Game.load(chars, buffer, 0));
        for (int i = 0; i < cars.length; i++) {
            position = cars[i].load(chars, buffer, position);
        }
        assertEquals(chars.length, position);
        assertEquals(text, save());
        assertEquals(1234, Game.money);
        assertEquals(2, Game.selectedCar);
        assertTrue(Game.isLevelUnlocked(3));
        assertFalse(Game.isLevelUnlocked(2));
        assertTrue(Unlocks.achieved[5]);
        assertTrue(cars[2].owned && !cars[2].lockedParts[4][1] && cars[2].parts[4] == 1);
    }

    @Test
    public void partsChangeStats() {
        Segment car = cars[0];
        assertTrue(car.owned && !cars[1].owned);
        int speed = car.getStat((byte) 0);
        assertEquals(speed + Prices.partStats[1][2][0], car.getStatWith((byte) 0, (short) 1, (short) 2));
        assertEquals(speed, car.getStatWith((byte) 0, (short) 0, (short) 5));
        car.parts[1] = 2;
        assertEquals(speed + Prices.partStats[1][2][0], car.getStat((byte) 0));
        assertEquals(Prices.carPrices[0] + Prices.partPrices[1][2], car.computeCost((byte) 1));
    }

    @Test
    public void raceBookkeeping() {
        Game.setRank(6);
        Game.notifyBoost();
        Game.notifyCrash();
        assertEquals(5, Game.raceStats[5]);
        assertEquals(2, Game.popups.size());
        Game.setRank(2, true);
        assertEquals(2, Game.raceStats[4]);
        Game.setRank(4);
        assertEquals(0, Game.raceStats[5]);
        assertEquals(0, Game.popups.size());
        StringBuffer buffer = new StringBuffer("x");
        Game.appendMoneyText(null, buffer, true);
        assertEquals("$2500", buffer.toString());
    }
}
