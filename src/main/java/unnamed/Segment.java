/*
 * Computes a garage car's stats as its variant's base values plus the stat effects of each fitted
 * part from Prices, clamped at one. Paint textures load lazily, one per colour slot, while the
 * body, wheel and low-detail models load in the constructor. save and load use the same
 * '#'-separated text: the owned flag, nine part values, then one 24-character field of lock flags.
 */
package unnamed;

// One car of the garage (GameScreen2.slots; the profile RacerCar drives with):
// ownership, paint (parts[0]), fitted parts (-1 = stock) and bought parts, and the stats they give.
public final class Segment {
    public static final int[] colors = {0xD02020, 0x2050D0, 0x20A040, 0xE0C020, 0xF07010, 0x8030B0, 0xE0E0E0, 0x303030};
    /**
     * One row per variant, in Prices' stat order; variant indexes this table, so it must be 0..5.
     */
    private static final int[][] baseStats = {{22, 9, 5, 6}, {24, 10, 5, 8}, {26, 11, 4, 9}, {28, 12, 4, 10},
            {30, 13, 3, 11}, {32, 14, 3, 12}};
    public int variant;
    public boolean owned;
    public short[] parts = new short[9];
    /**
     * Row 0 holds one flag per colour; rows 1..8 hold one flag per option level.
     */
    public boolean[][] lockedParts = new boolean[9][];
    private Texture[] textures = new Texture[colors.length];
    private Model3D body;
    private Model3D wheel;
    private Model3D lod;

    public Segment(int index) {
        variant = index;
        lockedParts[0] = new boolean[colors.length];
        for (int i = 1; i < parts.length; i++) {
            lockedParts[i] = new boolean[3];
        }
        reset();
        String name = "/res/car" + index;
        body = TextInput.createModel(TextInput.loadTexture(0, name + ".tex", 0, 0, 0));
        wheel = TextInput.createModel(TextInput.loadTexture(0, name + "w.tex", 0, 0, 0));
        lod = TextInput.createModel(TextInput.loadTexture(0, name + "l.tex", 0, 0, 0));
    }

    public void reset() {
        // Variant 0 is always owned, and load keeps it owned.
        owned = variant == 0;
        parts[0] = (short) variant;
        for (int i = 1; i < parts.length; i++) {
            parts[i] = -1;
            for (int j = 0; j < 3; j++) {
                lockedParts[i][j] = true;
            }
        }
    }

    private static int partEffect(int part, int option, int stat) {
        // Part 0 (paint) and an unfitted part (-1) add nothing.
        return part > 0 && option >= 0 ? Prices.partStats[part][option][stat] : 0;
    }

    public int getStat(byte stat) {
        int value = baseStats[variant][stat];
        for (int i = 1; i < parts.length; i++) {
            value += partEffect(i, parts[i], stat);
        }
        // Clamped to at least 1. Example: base fuel use 5, suspension option 2 (-2) and brakes
        // option 2 (-2) give 1.
        return value < 1 ? 1 : value;
    }

    public int getStatWith(byte stat, short part, short option) {
        // Previews a swap by removing the fitted option's effect for that part and adding the
        // candidate's. Example: an engine fitted at option 0 (+2 speed) previewed at option 2 (+6)
        // raises speed by 4.
        int value = getStat(stat) - partEffect(part, parts[part], stat) + partEffect(part, option, stat);
        return value < 1 ? 1 : value;
    }

    // the car's worth: its price, plus the fitted parts when withParts > 0 (orders the rivals' grid)
    public int computeCost(byte withParts) {
        int cost = Prices.carPrices[variant];
        // withParts is tested in the loop condition, so 0 returns the bare car price.
        for (int i = 1; withParts > 0 && i < parts.length; i++) {
            if (parts[i] >= 0) {
                cost += Prices.partPrices[i][parts[i]];
            }
        }
        return cost;
    }

    public short getColor() {
        return parts[0];
    }

    // prepares the paint this car races in
    public void preparePaint(short paint) {
        getTexture(paint);
    }

    public Texture getTexture(short color) {
        // Negative colours fall back to slot 0 and large ones wrap: with 8 colours, 10 maps to
        // slot 2.
        int c = color < 0 ? 0 : color % colors.length;
        if (textures[c] == null) {
            textures[c] = TextInput.loadTexture(0, "/res/car" + variant + "_" + c + ".tex", 0, 0, 0);
        }
        return textures[c];
    }

    public Model3D getBodyModel() {
        return body;
    }

    public Model3D getWheelModel() {
        return wheel;
    }

    public Model3D getLodModel() {
        return lod;
    }

    public Model3D getExtraModel(GameScreen2 screen) {
        // The option of part 8 selects the extra model; there is none without a fitted option or
        // an effect layer.
        return parts[8] < 0 || screen.effectLayer == null ? null : screen.effectLayer.getModel(parts[8]);
    }

    public Texture getExtraTexture(short color, GameScreen2 screen) {
        return parts[8] < 0 || screen.effectLayer == null ? null : screen.effectLayer.getTexture(parts[8], color);
    }

    public void save(StringBuffer buffer) {
        // A stock variant 0 writes '1#0#' followed by eight '-1#' tokens, then 24 lock characters
        // and a closing '#'.
        buffer.append(owned ? '1' : '0').append('#');
        for (int i = 0; i < parts.length; i++) {
            buffer.append(parts[i]).append('#');
        }
        for (int i = 1; i < parts.length; i++) {
            for (int j = 0; j < 3; j++) {
                buffer.append(lockedParts[i][j] ? '1' : '0');
            }
        }
        buffer.append('#');
    }

    public int load(char[] chars, StringBuffer buffer, int position) {
        position = GameScreen2.readToken(chars, buffer, position);
        owned = variant == 0 || "1".equals(buffer.toString());
        for (int i = 0; i < parts.length; i++) {
            position = GameScreen2.readToken(chars, buffer, position);
            // A non-numeric token makes parseInt throw NumberFormatException, which reaches the
            // caller.
            int value = Integer.parseInt(buffer.toString());
            if (i == 0) {
                // An out-of-range paint reverts to the variant's own colour index; out-of-range
                // parts revert to stock.
                parts[0] = (short) (value >= 0 && value < colors.length ? value : variant);
            } else {
                parts[i] = (short) (value >= -1 && value < 3 ? value : -1);
            }
        }
        position = GameScreen2.readToken(chars, buffer, position);
        // Reads at most 24 flags, three per part 1..8 (k=4 sets part 2, option 1). A shorter field
        // leaves the remaining flags as they were.
        for (int k = 0; k < buffer.length() && k < 24; k++) {
            lockedParts[1 + k / 3][k % 3] = buffer.charAt(k) == '1';
        }
        return position;
    }
}
