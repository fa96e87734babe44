/*
 * Single-line text field for keypad entry using multi-tap: repeated presses of one digit key
 * within a second cycle through that key's characters, other actions delete or end the cycle, and
 * long text scrolls to show its tail. handleKey updates the text and recomputes the scroll state
 * (scrollOffset, visibleText) that paint then reads, so paint reflects the last key handled. paint
 * draws the box, the text or its mask and a blinking cursor; in password mode the last character
 * stays readable for one second. The static helpers build font textures and models and do not
 * touch field state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextInput {
    public boolean focused;
    public int width;
    public int height;

    private int padding;
    private int borderColor;
    private int fillColor;
    private int activeBorderColor;
    private int activeFillColor;
    private BitmapFont font;
    private StringBuffer text;
    private StringBuffer maskedText;
    private long lastKeyTime;
    private int cycleIndex;
    private int lastKey;
    private char[][] keyChars;
    private int maxLength;
    private int visibleChars;
    private int charWidth;
    private int scrollOffset;
    private String visibleText;
    private long lastTypedTime;
    private boolean password;

    public TextInput() {
    }

    /**
     * Builds a FontTexture from the glyph size, path and unit; the last argument it passes is
     * always 0.
     */
    public static Texture loadTexture(int glyphHeight, String fontPath, int glyphWidth, int unit, int needNormals) {
        return new FontTexture(glyphHeight, fontPath, glyphWidth, unit, 0);
    }

    public static Model3D createModel(Texture texture) {
        TexturedModel layout = new TexturedModel();
        layout.setTexture(texture);
        return layout;
    }

    /**
     * Capacity is fixed at 128 whatever glyphCount is.
     */
    public static Model3D createPainter(int glyphCount) {
        TexturedModel layout = new TexturedModel();
        layout.setCapacity(128);
        return layout;
    }

    public TextInput(BitmapFont font, int maxLength, int visibleChars, boolean password) {
        this.focused = false;
        this.width = 0;
        this.height = 0;
        this.padding = 2;
        this.borderColor = 2261776;
        this.fillColor = 996872;
        this.activeBorderColor = 16251248;
        this.activeFillColor = 996872;
        this.font = null;
        this.text = null;
        this.maskedText = null;
        this.lastKeyTime = 0L;
        this.cycleIndex = 0;
        this.lastKey = 0;
        this.keyChars = null;
        this.maxLength = 0;
        this.visibleChars = 0;
        this.charWidth = 0;
        this.scrollOffset = 0;
        this.visibleText = "";
        this.password = false;
        this.password = password;
        this.font = font;
        this.text = new StringBuffer(maxLength);
        if (password) {
            this.maskedText = new StringBuffer(maxLength);
        }
        this.maxLength = maxLength;
        this.visibleChars = visibleChars;
        // One character cell is the width of "W" plus spacing. Width fits visibleChars + 4 cells
        // and five paddings; for a cell of 9 and visibleChars 10 that is 14*9 + 10 = 136.
        this.charWidth = this.font.textWidth("W".toCharArray()) + this.font.getCharSpacing();
        this.width = (this.visibleChars + 4) * this.charWidth + this.padding * 5;
        this.height = this.font.getHeight() + 4 + 4 * this.padding;
        // Entry i lists what digit key i cycles through; its first character is what a first press
        // inserts.
        this.setKeyChars(" 0+()[]", "1.,@!?", "abc2ABC", "def3DEF", "ghi4GHI", "jkl5JKL", "mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ");
    }

    public void setKeyChars(String zero, String one, String two, String three, String four, String five, String six, String seven, String eight, String nine) {
        this.keyChars = new char[10][];
        this.keyChars[0] = zero.toCharArray();
        this.keyChars[1] = one.toCharArray();
        this.keyChars[2] = two.toCharArray();
        this.keyChars[3] = three.toCharArray();
        this.keyChars[4] = four.toCharArray();
        this.keyChars[5] = five.toCharArray();
        this.keyChars[6] = six.toCharArray();
        this.keyChars[7] = seven.toCharArray();
        this.keyChars[8] = eight.toCharArray();
        this.keyChars[9] = nine.toCharArray();
    }

    public void setColors(int activeFillColor, int activeBorderColor, int fillColor, int borderColor) {
        this.activeFillColor = activeFillColor;
        this.activeBorderColor = activeBorderColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public String getText() {
        return this.text.toString();
    }

    public void handleKey(char key, int action) {
        // Subtracting '0' turns a digit character into a key index 0 to 9, used only in the digit
        // branches.
        int keyCode = key - 48;
        if (key >= 48 && key <= 57 && this.text.length() < this.maxLength) {
            // Same key within 1000 ms replaces the last character with the next one in its set,
            // wrapping. Pressing 2 quickly gives a, b, c, 2, A, B, C, then a again.
            if (System.currentTimeMillis() < this.lastKeyTime + 1000L && keyCode == this.lastKey) {
                this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[keyCode].length;
                this.text.setCharAt(this.text.length() - 1, this.keyChars[keyCode][this.cycleIndex]);
            } else {
                this.lastKey = keyCode;
                this.cycleIndex = 0;
                this.text.append(this.keyChars[keyCode][this.cycleIndex]);
            }
            this.lastKeyTime = System.currentTimeMillis();
            this.lastTypedTime = this.lastKeyTime;
        } else if (key >= 48 && key <= 57 && this.text.length() == this.maxLength && System.currentTimeMillis() < this.lastKeyTime + 1000L && keyCode == this.lastKey) {
            this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[keyCode].length;
            this.text.setCharAt(this.text.length() - 1, this.keyChars[keyCode][this.cycleIndex]);
            this.lastKeyTime = System.currentTimeMillis();
            this.lastTypedTime = this.lastKeyTime;
        } else if ((action == -3 || action == -8) && this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
            this.lastKeyTime = 0L;
            this.lastTypedTime = 0L;
        } else if (action == -7) {
            this.lastKeyTime = 0L;
        }

        int textWidth = this.font.textWidth(this.text.toString().toCharArray());
        this.visibleText = null;
        // When the text reaches the width minus two cells, scrollOffset grows from visibleChars
        // until a prefix of that many characters is at least that wide, and visibleText is the
        // last scrollOffset characters.
        if (textWidth >= this.width - (this.charWidth << 1)) {
            this.scrollOffset = this.visibleChars;
            while (this.font.textWidth(this.text.toString().substring(0, this.scrollOffset).toCharArray()) < this.width - (this.charWidth << 1)) {
                ++this.scrollOffset;
            }
            this.visibleText = this.text.toString().substring(this.text.length() - this.scrollOffset, this.text.length());
        } else {
            // Text fits: scrollOffset 0 and visibleText stays null, so paint draws the full text.
            this.scrollOffset = 0;
        }
    }

    public void paint(Graphics graphics, int x, int y) {
        // The clip is one pixel larger than the box on each axis.
        graphics.setClip(x, y, this.width + 1, this.height + 1);
        if (this.focused) {
            graphics.setColor(this.activeBorderColor);
            graphics.fillRect(x, y, this.width, this.height);
            graphics.setColor(this.activeFillColor);
            graphics.fillRect(x + this.padding, y + this.padding, this.width - (this.padding << 1), this.height - (this.padding << 1));
        } else {
            graphics.setColor(this.borderColor);
            graphics.fillRect(x, y, this.width, this.height);
            graphics.setColor(this.fillColor);
            graphics.fillRect(x + this.padding, y + this.padding, this.width - (this.padding << 1), this.height - (this.padding << 1));
        }

        char[] maskedChars = null;
        if (this.scrollOffset > this.visibleChars && !this.password) {
            this.font.drawChars(graphics, this.visibleText.toCharArray(), x + (this.padding << 1), y + (this.padding << 1), 20);
        } else if (this.password && this.text.length() > 0) {
            // Defaults to 2000 so that, when nothing was typed recently (lastTypedTime 0), every
            // character is masked.
            long delta = 2000L;
            if (this.lastTypedTime > 0L) {
                long now = System.currentTimeMillis();
                delta = now - this.lastTypedTime;
            }

            this.maskedText.setLength(0);
            int visible = this.text.length();
            // Within one second of typing the last character is shown in clear: "abc" typed 300 ms
            // ago draws as "**c".
            if (delta < 1000L) {
                visible--;
            }

            for (int i = 0; i < visible; ++i) {
                this.maskedText.append('*');
            }

            if (delta < 1000L) {
                this.maskedText.append(this.text.charAt(visible));
            }

            if (this.scrollOffset > this.visibleChars) {
                // Drops leading characters so the mask matches the scrolled tail; length 20 with
                // scrollOffset 15 removes the first 5.
                this.maskedText.delete(0, this.text.length() - this.scrollOffset);
            }

            maskedChars = this.maskedText.toString().toCharArray();
            this.font.drawChars(graphics, maskedChars, x + (this.padding << 1), y + (this.padding << 1), 20);
        } else {
            maskedChars = this.text.toString().toCharArray();
            this.font.drawChars(graphics, maskedChars, x + (this.padding << 1), y + (this.padding << 1), 20);
        }

        // The cursor shows for 500 ms and hides for 500 ms, by the parity of the time in
        // half-seconds.
        if (this.focused && System.currentTimeMillis() / 500L % 2L == 0L) {
            graphics.setColor(this.activeBorderColor);
            if (this.scrollOffset > this.visibleChars && !this.password) {
                graphics.fillRect(x + this.font.textWidth(this.visibleText.toCharArray()) + (this.padding * 3), y + (this.padding << 1), this.padding, this.height - (this.padding << 2));
            } else if (maskedChars != null) {
                // The cursor sits just after the drawn text, three paddings in from the box edge.
                graphics.fillRect(x + this.font.textWidth(maskedChars) + (this.padding * 3), y + (this.padding << 1), this.padding, this.height - (this.padding << 2));
            }
        }

    }

    public void paintWithColor(Graphics graphics, int x, int y, int color) {
        if (this.focused) {
            // The new color is stored, so it stays as the focused border color for later paints
            // too.
            this.activeBorderColor = color;
        }
        this.paintCentered(graphics, x, y);
    }

    /**
     * Draws any string at the field's text inset without drawing the box.
     */
    public void paintText(Graphics graphics, int x, int y, String messageText) {
        this.font.drawChars(graphics, messageText.toString().toCharArray(), x + (this.padding << 1), y + (this.padding << 1), 20);
    }

    /**
     * x is taken as the available width: with x 240 and width 136 the box starts at (240 - 136) /
     * 2 = 52.
     */
    public void paintCentered(Graphics graphics, int x, int y) {
        this.paint(graphics, (x - this.width) / 2, y);
    }
}
