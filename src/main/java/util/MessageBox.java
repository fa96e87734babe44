/*
 * Keeps a first-in, first-out queue of message parameter arrays. open unpacks only the head into
 * the fields, when the head changes through show on an empty queue or through dismiss. update is
 * called each frame: it starts the head's clock, scrolls by one line per key press and dismisses a
 * timed message once its time runs out. draw renders the head, sizing the box to its wrapped
 * lines.
 */
package util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.GameConfig;
import unnamed.Input;

/**
 * Modal messages, shown one at a time in a framed box, in the order they were queued.
 * A message with waitKey set stays until dismiss() (FIRE); one without it also closes by itself after its
 * time (ms, 0 = 3 s). Up/down scroll a text longer than the box.
 */
public final class MessageBox {

	private static final int DEFAULT_TIME = 3000;
	private Vector queue = new Vector();
	private BitmapFont font;
	private BitmapFont titleFont;
	private String title;
	private char[] chars;
	private Object[] lines;
	private Image frame;
	private int anchor;
	private int time;
	private long shownAt;
	private int firstLine;

	public MessageBox() {
	}

	public final void show(BitmapFont font, BitmapFont titleFont, String title, String text, boolean waitKey, int time,
			Image frame, int anchor) {
		// Parameters are boxed into slots 0 to 7 in this order, and open reads them back by the
		// same positions.
		queue.addElement(new Object[] {font, titleFont, title, text, waitKey ? Boolean.TRUE : Boolean.FALSE,
				new Integer(time), frame, new Integer(anchor)});
		if (queue.size() == 1) {
			open();
		}
	}

	private void open() {
		Object[] m = (Object[]) queue.elementAt(0);
		font = (BitmapFont) m[0];
		titleFont = (BitmapFont) m[1];
		title = (String) m[2];
		chars = ((String) m[3]).toCharArray();
		time = ((Integer) m[5]).intValue();
		// waitKey forces time to 0, so update never closes the message. Any other time of 0 or
		// less becomes 3000.
		if (((Boolean) m[4]).booleanValue()) {
			time = 0;
		} else if (time <= 0) {
			time = DEFAULT_TIME;
		}
		frame = (Image) m[6];
		anchor = ((Integer) m[7]).intValue();
		lines = font.wrapText(chars, textWidth());
		// A shownAt of 0 means not yet updated. The clock starts on the first update, not on
		// queueing, so every queued message gets its full time.
		shownAt = 0L;
		firstLine = 0;
	}

	public final boolean isVisible() {
		return !queue.isEmpty();
	}

	public final void dismiss() {
		if (queue.isEmpty()) {
			return;
		}
		queue.removeElementAt(0);
		if (!queue.isEmpty()) {
			open();
		}
	}

	public final void update() {
		if (queue.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (shownAt == 0L) {
			shownAt = now;
		}
		if (Input.wasPressed(Input.UP) && firstLine > 0) {
			firstLine--;
		} else if (Input.wasPressed(Input.DOWN) && firstLine + rows() < lines.length) {
			firstLine++;
		}
		if (time > 0 && now - shownAt >= time) {
			dismiss();
		}
	}

	private int textWidth() {
		return GameConfig.width - 36;
	}

	/**
	 * Leaves 60 px of the screen height and the title height for the frame, and never goes below
	 * 1.
	 */
	private int rows() {
		int titleHeight = title == null ? 0 : titleFont.getLineHeight() + 4;
		int rows = (GameConfig.height - 60 - titleHeight) / font.getLineHeight();
		return rows < 1 ? 1 : rows;
	}

	/** Draws the current message; texts[7] labels the FIRE key under the box. */
	public final void draw(Graphics g, String[] texts) {
		if (queue.isEmpty()) {
			return;
		}
		int lineHeight = font.getLineHeight();
		int rows = rows();
		if (rows > lines.length) {
			rows = lines.length;
		}
		int titleHeight = title == null ? 0 : titleFont.getLineHeight() + 4;
		int boxWidth = GameConfig.width - 20;
		int boxHeight = titleHeight + rows * lineHeight + 16;
		int x = (GameConfig.width - boxWidth) >> 1;
		int y = (GameConfig.height - boxHeight) >> 1;
		g.setClip(0, 0, GameConfig.width, GameConfig.height);
		FadeDrawer.drawTiledFrame(g, 5263440, frame, x, y, boxWidth, boxHeight);
		int textY = y + 8;
		if (title != null) {
			g.setClip(0, 0, GameConfig.width, GameConfig.height);
			titleFont.drawString(g, title, GameConfig.width >> 1, textY, 17);
			textY += titleHeight;
		}
		// Clips to the text rows plus 2 px above and below, so scrolled lines cannot draw over the
		// title or the frame.
		g.setClip(0, textY - 2, GameConfig.width, rows * lineHeight + 4);
		// Text starts at textY when wrapText returned a String[], and one font height lower
		// otherwise.
		int lineY = lines instanceof String[] ? textY : textY + font.getHeight();
		font.drawLines(g, chars, lines, x + 8, lineY, textWidth(), anchor, firstLine, rows);
		g.setClip(0, 0, GameConfig.width, GameConfig.height);
		if (firstLine + rows < lines.length || firstLine > 0) {
			g.setColor(0xFFFFFF);
			int barHeight = rows * lineHeight;
			// The thumb size is proportional to the visible share. With a 40 px bar, 4 rows and 10
			// lines, the thumb is 16 px, and at firstLine 6 it sits (40 - 16) * 6 / 6 = 24 px
			// down, at the bottom.
			int thumb = barHeight * rows / lines.length;
			g.fillRect(x + boxWidth - 6, textY + (barHeight - thumb) * firstLine / (lines.length - rows), 3, thumb);
		}
		if (texts != null && texts.length > 7) {
			font.drawString(g, texts[7].toUpperCase(), GameConfig.width >> 1, GameConfig.height, 33);
		}
	}
}
