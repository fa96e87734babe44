/*
 * Decides each of 20 achievements from Game counters and the car slots of a GameScreen2, keeps
 * their reached flags in static state shared by every instance, and persists those flags. holds
 * derives a condition, check marks the flag and pays the reward, and checkAll runs check over
 * every index. save and load write and read the flags as one character per achievement followed by
 * '#'. An instance holds only the list's selection and scroll, which draw updates from key input
 * on each frame before rendering.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.TextIds;

// The 20 achievements: their rules, their money rewards (paid once, when first reached),
// and the list shown in GameScreen2 state 21 (UP/DOWN move, Back returns to the main menu).
public final class Unlocks {
    /**
     * Indexed by achievement number, like rewards. holds has cases 0 to 18, and its default case
     * covers 19 and any other index.
     */
    public static boolean[] achieved = new boolean[20];
    public static int[] rewards = {200, 300, 800, 2000, 500, 1500, 1000, 300, 1000, 1000,
            500, 500, 500, 3000, 200, 2000, 500, 2000, 5000, 1000};
    private int selected;
    private int scroll;

    public static void reset() {
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = false;
        }
    }

    /**
     * Builds every aggregate on each call, whatever i is. won requires a finished race whose
     * raceStats[4] equals 1.
     */
    private static boolean holds(int i, GameScreen2 screen) {
        boolean won = Game.raceFinished && Game.raceStats[4] == 1;
        int owned = 0;
        boolean fitted = false;
        boolean full = false;
        for (int k = 0; k < screen.slots.length; k++) {
            Segment car = screen.slots[k];
            if (car == null) {
                continue;
            }
            // A slot counts as full only if the car is owned and every part from index 1 on,
            // except index 8, equals 2. For example, parts 1 to 7 and 9 at 2 with part 8 at 0 is
            // full. fitted needs just one owned car with any part from index 1 on at 0 or above.
            boolean all = car.owned;
            for (int p = 1; p < car.parts.length; p++) {
                fitted |= car.owned && car.parts[p] >= 0;
                all &= p == 8 || car.parts[p] == 2;
            }
            full |= all;
            owned += car.owned ? 1 : 0;
        }
        int unlockedCount = 0;
        int firsts = 0;
        // bestRank is read at the same indices as unlocked, so it must be at least as long as
        // unlocked.
        for (int k = 0; k < Game.unlocked.length; k++) {
            unlockedCount += Game.unlocked[k] ? 1 : 0;
            firsts += Game.bestRank[k] == 1 ? 1 : 0;
        }
        switch (i) {
            case 0: return Game.races >= 1;
            case 1: return Game.wins >= 1;
            case 2: return Game.wins >= 5;
            case 3: return Game.wins >= 20;
            case 4: return Game.races >= 10;
            case 5: return Game.races >= 50;
            case 6: return won && Game.raceStats[0] == 0;
            case 7: return Game.boosts >= 10;
            case 8: return Game.boosts >= 100;
            case 9: return Game.money >= 10000;
            // The mode values 54 and 89 are compared as they stand.
            case 10: return won && Game.lastMode == 54;
            case 11: return won && Game.lastMode == 89;
            case 12: return owned >= 2;
            case 13: return owned >= screen.slots.length;
            case 14: return fitted;
            case 15: return full;
            case 16: return unlockedCount >= 4;
            case 17: return unlockedCount >= Game.unlocked.length;
            case 18: return firsts >= Game.bestRank.length;
            default: return Game.score >= 20000;
        }
    }

    // true when achievement i is reached; the first time it is marked and its reward is paid
    public static boolean check(int i, GameScreen2 screen) {
        // The condition is tested again on every call, so a flagged achievement whose condition no
        // longer holds still returns false.
        if (!holds(i, screen)) {
            return false;
        }
        if (!achieved[i]) {
            achieved[i] = true;
            // Money is added only on the false-to-true change of the flag. Flags restored by load
            // never pay, because load sets them without going through check.
            Game.money += rewards[i];
        }
        return true;
    }

    public static void checkAll(GameScreen2 screen) {
        for (int i = 0; i < achieved.length; i++) {
            check(i, screen);
        }
    }

    /**
     * Writes 20 characters, '1' or '0', then the '#' terminator.
     */
    public static void save(StringBuffer buffer) {
        for (int i = 0; i < achieved.length; i++) {
            buffer.append(achieved[i] ? '1' : '0');
        }
        buffer.append('#');
    }

    /**
     * Reads the next token into buffer through GameScreen2.readToken and returns the position it
     * leaves. A short token leaves the remaining flags unchanged, extra characters are ignored,
     * and any character but '1' clears a flag.
     */
    public static int load(char[] chars, StringBuffer buffer, int position) {
        position = GameScreen2.readToken(chars, buffer, position);
        for (int i = 0; i < achieved.length && i < buffer.length(); i++) {
            achieved[i] = buffer.charAt(i) == '1';
        }
        return position;
    }

    public void resetScroll() {
        selected = 0;
        scroll = 0;
    }

    /**
     * Input is handled before drawing. UP wraps around, so from 0 it goes to (0 + 19) % 20 = 19.
     * Back calls screen.clear() and returns without drawing this frame.
     */
    public void draw(Graphics g, int top, GameScreen2 screen, Image lockIcon) {
        int count = achieved.length;
        if (Input.wasPressed(Input.UP)) {
            selected = (selected + count - 1) % count;
        } else if (Input.wasPressed(Input.DOWN)) {
            selected = (selected + 1) % count;
        } else if (Input.wasPressed(Input.SOFT_RIGHT)) {
            screen.clear();
            return;
        }
        BitmapFont font = screen.smallFont;
        BitmapFont titleFont = GameConfig.width >= 240 ? screen.bigFont : font;
        String[] texts = screen.texts;
        int done = 0;
        for (int i = 0; i < count; i++) {
            done += achieved[i] ? 1 : 0;
        }
        int width = GameConfig.width;
        int y = top + 4;
        titleFont.drawString(g, texts[21] + " " + done + "/" + count, width >> 1, y, 17);
        y += titleFont.getLineHeight() + 4;
        int rowHeight = font.getLineHeight() + 4;
        // A row grows to the lock icon's height plus 2 px when that is taller than a text line.
        if (lockIcon != null && lockIcon.getHeight() + 2 > rowHeight) {
            rowHeight = lockIcon.getHeight() + 2;
        }
        // The number of rows that fit between the current y and the footer, never below 1.
        int rows = (GameConfig.height - screen.getFooterHeight() - 2 - y) / rowHeight;
        if (rows < 1) {
            rows = 1;
        }
        // Keeps the selection inside the window. With 5 rows and selected 7, scroll becomes 3 and
        // rows 3 to 7 are shown.
        if (selected < scroll) {
            scroll = selected;
        } else if (selected >= scroll + rows) {
            scroll = selected - rows + 1;
        }
        int iconWidth = lockIcon == null ? 0 : lockIcon.getWidth() + 4;
        for (int i = scroll; i < count && i < scroll + rows; i++) {
            g.setClip(0, 0, width, GameConfig.height);
            if (i == selected) {
                g.setColor(0x505080);
                g.fillRect(2, y, width - 4, rowHeight - 1);
            }
            int mid = y + (rowHeight >> 1);
            if (!achieved[i] && lockIcon != null) {
                g.drawImage(lockIcon, 6, mid, Graphics.LEFT | Graphics.VCENTER);
            }
            String reward = "$" + rewards[i];
            int rewardX = width - 6 - font.stringWidth(reward);
            font.drawString(g, reward, width - 6, mid, 10);
            // The name is clipped to end 10 px before the reward text, so a long name cannot run
            // into the price.
            font.setClip(true, 6 + iconWidth, y, rewardX - 10 - iconWidth, rowHeight);
            font.drawString(g, texts[TextIds.achievementNames[i]], 6 + iconWidth, mid, 6);
            font.setClip(false, 0, 0, 0, 0);
            y += rowHeight;
        }
        g.setClip(0, 0, width, GameConfig.height);
        screen.drawSoftKeys(g, -1, 1);
    }
}
