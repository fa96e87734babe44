/*
 * Holds text wrapped once in setText and, on each draw, moves the first shown line with up/down
 * presses, then paints the visible rows and, when they don't all fit, a scroll bar. setText must
 * run before draw, which returns at once while font is null. firstLine stays between 0 and the
 * line count less the rows that fit.
 */
package util;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.GameConfig;
import unnamed.Input;

/** A paragraph box (help and about): the text wrapped into a rectangle, scrolled a line at a time with up/down. */
public final class Utils {

	public int top;
	private int left;
	private int width;
	private int height;
	private int anchor;
	private BitmapFont font;
	private char[] chars;
	private Object[] lines;
	private int firstLine;

	public Utils() {
	}

	public final void setText(String text, int x, int y, int w, int h, int anchor, BitmapFont font) {
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		this.anchor = anchor;
		this.font = font;
		chars = text.toCharArray();
		lines = font.wrapText(chars, w - 8);
		firstLine = 0;
	}

	public final void draw(Graphics g) {
		if (font == null) {
			return;
		}
		int lineHeight = font.getLineHeight();
		int rows = height / lineHeight;
		if (rows < 1) {
			rows = 1;
		}
		int maxFirst = lines.length - rows;
		if (maxFirst < 0) {
			maxFirst = 0;
		}
		if (Input.wasPressed(Input.UP) && firstLine > 0) {
			firstLine--;
		} else if (Input.wasPressed(Input.DOWN) && firstLine < maxFirst) {
			firstLine++;
		}
		g.setClip(0, top - 2, GameConfig.width, height + 4);
		// The start y depends on the type wrapText returned: a String array starts at top,
		// anything else one font height lower.
		int y = lines instanceof String[] ? top : top + font.getHeight();
		font.drawLines(g, chars, lines, left, y, width - 8, anchor, firstLine, rows);
		if (maxFirst > 0) {
			int barX = left + width - 4;
			// For example, height 100 showing 5 of 20 lines gives a thumb of 25 pixels.
			int thumb = height * rows / lines.length;
			g.setClip(barX, top, 4, height);
			g.setColor(0x666666);
			g.fillRect(barX + 1, top, 2, height);
			g.setColor(0xFFFFFF);
			g.fillRect(barX, top + (height - thumb) * firstLine / maxFirst, 4, thumb);
		}
		g.setClip(0, 0, GameConfig.width, GameConfig.height);
	}
}
