package unnamed;

// Shop prices and part effects. Stats: 0 top speed (units a tick), 1 acceleration (x0.1 a tick),
// 2 fuel use (energy drain, lower lasts longer), 3 nitro capacity. Parts: 0 paint (free), 1 engine,
// 2 nitro tank, 3 acceleration, 4 tyres, 5 turbo, 6 suspension, 7 brakes, 8 spoiler.
public final class Prices {
    public static int[] carPrices;
    public static int[][] partPrices;
    public static int[][][] partStats;
    public static int[] statMax;

    public static void init() {
        // Indexed by car variant; car 0 costs nothing.
        carPrices = new int[]{0, 2000, 4000, 7000, 11000, 16000};
        statMax = new int[]{48, 30, 10, 24};
        // Indexed [part][option], with options 0..2. Paint (part 0) is free at every option.
        partPrices = new int[][]{{0, 0, 0}, {600, 1500, 3000}, {400, 1000, 2200}, {500, 1200, 2600},
                {700, 1600, 3200}, {300, 800, 1800}, {400, 900, 2000}, {500, 1100, 2400}, {250, 500, 900}};
        // Indexed [part][option][stat] and added to the car's base stats. A negative fuel-use
        // entry makes the car last longer.
        partStats = new int[][][]{
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                {{2, 0, 0, 0}, {4, 0, 1, 0}, {6, 0, 1, 0}},
                {{0, 0, 0, 3}, {0, 0, 0, 6}, {0, 0, 0, 9}},
                {{0, 2, 0, 0}, {0, 4, 0, 0}, {0, 6, 0, 0}},
                {{1, 1, 0, 0}, {2, 2, 0, 0}, {3, 3, 0, 0}},
                {{1, 1, 0, 0}, {2, 1, 1, 0}, {3, 2, 1, 0}},
                {{0, 1, -1, 0}, {0, 2, -1, 0}, {0, 3, -2, 0}},
                {{0, 1, -1, 0}, {0, 1, -2, 0}, {0, 2, -2, 0}},
                {{1, 0, 0, 0}, {1, 0, 0, 0}, {2, 0, 0, 0}}};
    }
}
