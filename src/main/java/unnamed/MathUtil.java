package unnamed;

import java.util.Random;

// Math that CLDC 1.1 lacks (atan, round) and the game's random numbers.
public final class MathUtil {

    private static final Random random = new Random();

    // lo <= n < hi
    public static int randomInt(int lo, int hi) {
        // nextInt needs a positive bound, so an empty or reversed range returns lo instead of
        // throwing.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    // lo <= f < hi
    public static float randomRange(int lo, int hi) {
        return lo + random.nextFloat() * (hi - lo);
    }

    public static float tan(int degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }

    public static int round(float value) {
        // Rounds halves up: 2.5 gives 3, -2.5 gives -2.
        return (int) Math.floor(value + 0.5F);
    }

    // arctangent in radians, -pi/2..pi/2
    public static double atan(double v) {
        boolean negative = v < 0.0;
        if (negative) {
            v = -v;
        }
        boolean inverted = v > 1.0;
        if (inverted) {
            v = 1.0 / v;
        }
        // atan(v) = 2 atan(v / (1 + sqrt(1 + v^2))) brings v below tan(pi/8)
        v = v / (1.0 + Math.sqrt(1.0 + v * v));
        double v2 = v * v;
        double term = v;
        double sum = v;
        // After the halving v is at most tan(pi/8), about 0.414, so the last term added is below
        // 1e-9.
        for (int k = 1; k < 12; k++) {
            term *= -v2;
            sum += term / (2 * k + 1);
        }
        sum *= 2.0;
        if (inverted) {
            // For v above 1 the series ran on 1/v, and atan(v) = pi/2 - atan(1/v).
            sum = Math.PI / 2 - sum;
        }
        return negative ? -sum : sum;
    }
}
