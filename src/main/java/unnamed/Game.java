/*
 * Keeps the career as static state (money, chosen car, score, lifetime totals, unlocked tracks,
 * best ranks) and the race being driven in raceStats. startRace zeroes the race stats. Crashes,
 * spins, boosts, laps and the final crossing then raise counters and add signed bonus points, and
 * each award also queues a popup. updateRank turns places gained into nitro. finishRace(boolean,
 * ...) settles the prize or score and the unlocks, and save and load turn the career into
 * '#'-separated text.
 */
package unnamed;

import java.util.Vector;

// Career progress (money, cars, tracks, totals) and the bookkeeping of the race being driven.
public final class Game {
    public static final int levelCount = 6;
    public static String[] levelFiles;
    public static String[] skyFiles;
    public static int currentLevel;
    public static int difficulty;
    public static short selectedCar;
    public static int money;
    public static int score;
    public static boolean unlockAll;
    // lifetime totals: races finished, races won, boosts used
    public static int races;
    public static int wins;
    public static int boosts;
    /**
     * Sized for levelCount until initLevels replaces both arrays; a bestRank of 0 means the track
     * has no result yet.
     */
    public static boolean[] unlocked = new boolean[levelCount];
    public static byte[] bestRank = new byte[levelCount];
    // this race: [0] hits, [1] bumps, [2] crashes, [3] boosts, [4] rank, [5] bonus points,
    // [6] career prize, [7] laps done, [8] quick race score, [9] starting rank
    public static int[] raceStats = new int[10];
    public static boolean raceFinished;
    public static int lastMode;
    private static boolean nextTrackUnlocked;
    // floating HUD numbers: x amount, y rise, z rise speed
    public static Vector popups = new Vector();
    private static final int[] prizes = {1000, 700, 500, 350, 250, 150};

    public static void initLevels(int count) {
        unlocked = new boolean[count];
        bestRank = new byte[count];
        unlocked[0] = true;
    }

    public static void resetProgress() {
        money = 2500;
        score = 0;
        selectedCar = 0;
        races = 0;
        wins = 0;
        boosts = 0;
        unlockAll = false;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = i == 0;
            bestRank[i] = 0;
        }
        raceFinished = false;
    }

    public static boolean isLevelUnlocked(int level) {
        // Track 0 is always open; the bounds check lets any index be asked, and an out-of-range
        // one is false unless unlockAll is set.
        return unlockAll || level == 0 || level >= 0 && level < unlocked.length && unlocked[level];
    }

    public static void selectLevel(int level) {
        currentLevel = level;
        // Tracks 0 and 1 run at difficulty 0, every later one at 1.
        difficulty = level < 2 ? 0 : 1;
    }

    public static void unloadLevel() {
        popups.removeAllElements();
    }

    private static void addPoints(int points) {
        raceStats[5] += points;
        popups.addElement(new Vector3((float) points, 0.0F, 0.0F));
    }

    // a race (re)starts with the player on grid rank `rank`
    public static void startRace(int rank) {
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        raceStats[4] = rank;
        // The grid rank is kept twice: [4] changes during the race, [9] keeps the start.
        raceStats[9] = rank;
        raceFinished = false;
        nextTrackUnlocked = false;
        popups.removeAllElements();
    }

    // the player crossed the line for the last time
    public static void finishRace(int rank, boolean career) {
        raceStats[4] = rank;
        // The last crossing counts as a lap too, so [7] ends equal to the laps driven.
        raceStats[7]++;
        if (rank == 1) {
            addPoints(career ? 100 : 50);
        }
    }

    // the player completed a lap
    public static void completeLap(boolean career) {
        raceStats[7]++;
        addPoints(career ? 50 : 20);
    }

    // the HUD's rank of the player: each place gained in this race gives one nitro unit
    public static void updateRank(RacerCar player, int rank) {
        if (rank < raceStats[4]) {
            // Only gains pay: going from rank 5 to 3 adds 2 * getBoostUnits(), while losing places
            // just records the new rank.
            player.pendingBoost += (raceStats[4] - rank) * player.getBoostUnits();
        }
        raceStats[4] = rank;
    }

    public static void notifyCrash() {
        raceStats[1]++;
        addPoints(-10);
    }

    public static void notifySpin(int hitCount) {
        raceStats[2]++;
        // The penalty grows with hitCount and is capped: 0 gives -10, 1 gives -20, 2 gives -30, 3
        // and above give -40.
        addPoints(hitCount > 3 ? -40 : -10 * (hitCount + 1));
    }

    public static void notifyBoost() {
        raceStats[3]++;
        boosts++;
        addPoints(15);
    }

    // settles the race on the results screen: prize, score, totals, next track
    public static void finishRace(boolean finished, boolean career, GameScreen2 screen) {
        nextTrackUnlocked = false;
        raceFinished = finished;
        if (!finished) {
            return;
        }
        // Rank is clamped to at least 1 so prizes[rank - 1] stays in range; a negative bonus
        // counts as 0 here, but raceStats[5] itself is not changed.
        int rank = raceStats[4] < 1 ? 1 : raceStats[4];
        int points = raceStats[5] < 0 ? 0 : raceStats[5];
        lastMode = screen.getRaceMode();
        races++;
        if (rank == 1) {
            wins++;
        }
        if (career) {
            // Prize scaled by track: rank 2 on level 2 gives 700 * 4 / 2 = 1400, on level 1 gives
            // 700 * 3 / 2 = 1050 (integer division), plus bonus; below rank 6 only the bonus is
            // paid.
            raceStats[6] = (rank <= prizes.length ? prizes[rank - 1] : 0) * (currentLevel + 2) / 2 + points;
            money += raceStats[6];
            score += raceStats[6];
            // Lower is better, and 0 means unset, so the first finish on a track is always
            // recorded.
            if (bestRank[currentLevel] == 0 || rank < bestRank[currentLevel]) {
                bestRank[currentLevel] = (byte) rank;
            }
            // A top-three finish opens the next track; nextTrackUnlocked is set only when that
            // track was still locked.
            if (rank <= 3 && currentLevel + 1 < unlocked.length && !unlocked[currentLevel + 1]) {
                unlocked[currentLevel + 1] = true;
                nextTrackUnlocked = true;
            }
        } else {
            int field = screen.getOpponentCount() + 1;
            // Quick race score: with 5 opponents (field 6), rank 1 over 3 laps gives 6 * 100 * 3 /
            // 7 = 257, rank 6 gives 1 * 300 / 7 = 42, each plus bonus.
            raceStats[8] = (field - rank + 1) * 100 * screen.getLapCount() / (field + 1) + points;
            score += raceStats[8];
        }
    }

    public static boolean isNextTrackUnlocked() {
        return nextTrackUnlocked;
    }

    public static void appendMoneyText(String[] texts, StringBuffer buffer, boolean career) {
        // The buffer is cleared first, so outside a career it is left empty.
        buffer.setLength(0);
        if (career) {
            appendPoints(buffer, money);
        }
    }

    public static void appendPoints(StringBuffer buffer, int value) {
        // The sign goes before the dollar: -25 gives "-$25".
        buffer.append(value < 0 ? "-$" : "$").append(value < 0 ? -value : value);
    }

    public static void appendBonusText(StringBuffer buffer) {
        // Only a positive bonus gets '+': 30 gives "+$30", 0 gives "$0", -10 gives "-$10".
        if (raceStats[5] > 0) {
            buffer.append('+');
        }
        appendPoints(buffer, raceStats[5]);
    }

    /**
     * Six integers, each followed by '#', then one '1' or '0' per track and '#', then one digit
     * per best rank and '#'; a fresh career with 6 tracks gives "2500#0#0#0#0#0#100000#000000#".
     */
    public static void save(StringBuffer buffer) {
        int[] values = {money, selectedCar, score, races, wins, boosts};
        for (int i = 0; i < values.length; i++) {
            buffer.append(values[i]).append('#');
        }
        for (int i = 0; i < unlocked.length; i++) {
            buffer.append(unlocked[i] ? '1' : '0');
        }
        buffer.append('#');
        for (int i = 0; i < bestRank.length; i++) {
            buffer.append((char) ('0' + bestRank[i]));
        }
        buffer.append('#');
    }

    /**
     * Reads the same layout that save writes, one token into buffer per field; Integer.parseInt
     * throws NumberFormatException on a token that is not a number, before any field is assigned.
     */
    public static int load(char[] chars, StringBuffer buffer, int position) {
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            position = GameScreen2.readToken(chars, buffer, position);
            values[i] = Integer.parseInt(buffer.toString());
        }
        money = values[0];
        // A car index outside 0..5 falls back to car 0.
        selectedCar = (short) (values[1] >= 0 && values[1] < 6 ? values[1] : 0);
        score = values[2];
        races = values[3];
        wins = values[4];
        boosts = values[5];
        position = GameScreen2.readToken(chars, buffer, position);
        // Only as many flags as both the array and the token hold are read, and track 0 stays
        // unlocked whatever is stored.
        for (int i = 0; i < unlocked.length && i < buffer.length(); i++) {
            unlocked[i] = i == 0 || buffer.charAt(i) == '1';
        }
        position = GameScreen2.readToken(chars, buffer, position);
        for (int i = 0; i < bestRank.length && i < buffer.length(); i++) {
            // Each digit turns back into a rank, with '0' meaning no result.
            bestRank[i] = (byte) (buffer.charAt(i) - '0');
        }
        return position;
    }
}
