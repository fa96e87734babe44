/*
 * Runs a fade and draws with clipping on an MIDP Graphics, keeping all state in static fields so
 * every caller shares one fade. stepFadeIn and stepFadeOut move progress by fadeStep toward
 * targetAlpha and set alpha. drawAlphaRegion writes that alpha into the top byte of a cached ARGB
 * pixel buffer and draws it. drawImageRegion shows part of an image by clipping to the target
 * rectangle and shifting the whole image, and drawTiledFrame uses it to build a frame from the
 * corners, edges and middle of one image.
 */
package util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FadeDrawer {

	private static int targetAlpha;
	private static int fadeStep ;
	private static int  progress;
	private static int alpha;
	/**
	 * Holds the alpha last written into alphaRgb, so the pixel loop runs again only when the fade
	 * value changes.
	 */
	private static int lastAlpha;
	// pixel buffer size and its pixels, kept between calls
	private static final int rgbWidth = 0;
	private static final int rgbHeight = 0;
	private static int[] alphaRgb = new int[rgbWidth * rgbHeight];

	/**
	 * Uses a strict test, so progress landing exactly on targetAlpha returns false and the next
	 * call clamps and returns true. With fadeStep 40 and target 255, the steps are 40, 80 … 240,
	 * then 280 clamps to 255.
	 */
	public static boolean stepFadeIn(){
		progress += fadeStep;
		if (progress > targetAlpha){
			progress = targetAlpha;
			alpha = progress;
			return true;
		}
		alpha = progress;
		return false;
	}

	/**
	 * Alpha falls as progress rises, and the >= test ends the fade on the call that reaches the
	 * target. Example: 215 + 40 = 255 gives alpha 0 and returns true.
	 */
	public static boolean stepFadeOut(){
		progress += fadeStep;
		if (progress >= targetAlpha){
			progress = targetAlpha;
			alpha = 0xFF - progress;
			return true;
		}
		alpha = 0xFF - progress;
		return false;
	}

	public static void drawAlphaRegion(Graphics g, int x, int y, int anchor){
		if (alpha != lastAlpha){
			// magenta pixels stay fully transparent
			final int transparentColor = 0xFF00FF;
			final int opaqueColor = 0xFFFFFF;
			// Each pixel keeps its RGB. Magenta gets alpha 0, white 0xFF, and any other colour the
			// current alpha, or 0 when alpha is not positive.
			for (int i = 0; i < alphaRgb.length; i ++){
				final int baseColor = alphaRgb[i] & 0xFFFFFF;
				int alpha_ = 0;
				if (transparentColor == baseColor){
					alpha_ = 0;
				} else if (opaqueColor == baseColor){
					alpha_ = 0xFF;
				} else if (alpha > 0){
					alpha_ = alpha;
				}

				// The top byte of baseColor is masked off, so the addition acts as an OR. Example:
				// alpha 0x80 on 0x336699 gives 0x80336699.
				alphaRgb[i] = (alpha_ << 24) + baseColor;
			}
			lastAlpha = alpha;
		}
		// Nothing is drawn at alpha 0.
		if (0 != alpha) {
			// the region drawn from the pixel buffer
			int regionAnchor = 0;
			int regionH = 0;
			int regionW = 0;
			int srcY = 0;
			int srcX = 0;
			int regionY = 0;
			int regionX = 0;
			if (regionAnchor == 0) {
				g.setClip(regionX, regionY, regionW, regionH);
				g.drawRGB(alphaRgb, srcX + srcY * rgbWidth, regionW, regionX, regionY, regionW, regionH, true);
				return;
			}
			// For an anchored region, the size is clamped to the buffer and shrunk by the source
			// offset so rows stay inside it. The screen position then moves back by the full size
			// for RIGHT/BOTTOM, or by half for the centre flags.
			int width = regionW > rgbWidth ? rgbWidth : regionW;
			int height = regionH > rgbHeight ? rgbHeight : regionH;
			int screen_x = regionX;
			int screen_y = regionY;
			int draw_width = width;
			int draw_height = height;
			if (srcX > 0)
			draw_width = (rgbWidth - srcX) > width ? width : rgbWidth - srcX;
			if (srcY > 0)
			draw_height = (rgbHeight - srcY) > height ? height : rgbHeight - srcY;
			if ((regionAnchor & Graphics.RIGHT) != 0) {
				screen_x = regionX - draw_width;
			} else if ((regionAnchor & Graphics.HCENTER) != 0) {
				screen_x = regionX - (draw_width >> 1);
			}
			if ((regionAnchor & Graphics.BOTTOM) != 0) {
				screen_y = regionY - draw_height;
			} else if ((regionAnchor & Graphics.VCENTER) != 0) {
				screen_y = regionY - (draw_height >> 1);
			}
			g.setClip(screen_x, screen_y, draw_width, draw_height);
			g.drawRGB(alphaRgb, srcX + srcY * rgbWidth, draw_width, screen_x, screen_y, draw_width, draw_height, true);
		}
	}

	public final static void drawImage(Graphics g, Image src, int x, int y, int anchor) {
		// The whole image is drawn by passing its full size as the region.
		drawImageRegion(g, src, x, y, 0, 0, src.getWidth(), src.getHeight(), anchor);
	}

	public final static void drawImageRegion(Graphics g, Image src,
	int x, int y,
	int x_src, int y_src, int width, int height,
	int anchor) {
		// Example: x 50, x_src 10 draws the image at 40, so its column 10 lands on the clip edge
		// at 50.
		if (anchor == 0) {
			g.setClip(x, y, width, height);
			g.drawImage(src, x - x_src, y - y_src, anchor);
		} else {
			if (width > src.getWidth())
			width = src.getWidth();
			if (height > src.getHeight())
			height = src.getHeight();
			int screen_x = x;
			int screen_y = y;
			int draw_width = width;
			int draw_height = height;
			int draw_x_src = x - x_src;
			int draw_y_src = y - y_src;
			// Trims a region that runs past the image edge. Width 30 at x_src 20 in a 40-pixel
			// image becomes 20.
			if (x_src > 0)
			draw_width = (draw_width + x_src) > src
					.getWidth() ? src
							.getWidth() - x_src : width;
			if (y_src > 0)
			draw_height = (draw_height + y_src) > src
					.getHeight() ? src
							.getHeight() - y_src : height;
			// drawImage gets the same anchor, so its right edge goes at draw_x_src. Adding the
			// image width minus draw_width puts the image's left edge at screen_x - x_src, which
			// lines the source piece up with the clip.
			if ((anchor & Graphics.RIGHT) != 0) {
				screen_x -= draw_width;
				draw_x_src += src.getWidth() - draw_width;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				screen_x -= draw_width >> 1;
				draw_x_src += (src.getWidth() >> 1)
				- (draw_width >> 1);
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				screen_y -= draw_height;
				draw_y_src += src.getHeight() - draw_height;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				screen_y -= draw_height >> 1;
				draw_y_src += (src.getHeight() >> 1)
				- (draw_height >> 1);
			}
			g.setClip(screen_x, screen_y, draw_width, draw_height);
			g.drawImage(src, draw_x_src, draw_y_src, anchor);
		}

	}

	public static void drawTiledFrame(Graphics g, int color, Image baseImage, int x, int y, int width, int height){
		// Without an image, it fills the rectangle inside a fixed 240x268 clip.
		if (null == baseImage)	{
			g.setColor(color);
			g.setClip(0, 0, 240, 268);
			g.fillRect(x, y, width, height);
		} else {

			final int len = 10;
			final int core = len*2;


			int image_w = baseImage.getWidth();
			int image_h = baseImage.getHeight();
			int middle_w = image_w - core;
			int middle_h = image_h - core;

			final int max_x = x + width;
			final int max_y = y + height;

			// The middle is tiled in steps of image size minus 20, and the last tile is cut to
			// fit. Width 95 with a 40-wide image gives j = 10, 30, 50, 70, and the last tile is 15
			// wide.
			for (int i = len; i < height - len; i = i + middle_h) {
				for (int j = len; j < width - len; j = j + middle_w) {
					drawImageRegion(g, baseImage, x + j, y + i, len, len,
					((j + middle_w) > width - len) ? width
					- len - j : middle_w,
					((i + middle_h) > height - len) ? height
					- len - i : middle_h,
					Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int i = len; i < height - len; i = i + middle_h) {
				drawImageRegion(g, baseImage, x, y + i, 0, len, len,
				((i + middle_h) > height - len) ? height - len - i
				: middle_h, Graphics.TOP | Graphics.LEFT);
			}
			// The right and bottom edges use max_x/max_y with RIGHT/BOTTOM anchors so they end
			// flush with the frame.
			for (int i = len; i < height - len; i = i + middle_h) {
				drawImageRegion(g, baseImage, max_x, y + i, image_w - len, len,
				len, ((i + middle_h) > height
				- len) ? height - len - i
				: middle_h,
				Graphics.TOP | Graphics.RIGHT);
			}
			for (int i = len; i < width - len; i = i + middle_w) {
				drawImageRegion(g, baseImage, x + i, y, len, 0, ((i + middle_w) > width
				- len) ? width - len
				- i
				: middle_w,
				len, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = len; i < width - len; i = i + middle_w) {
				drawImageRegion(g, baseImage, x + i, max_y, len,
				image_h - len,
				((i + middle_w) > width -
				 len) ? width - len - i
				: middle_w, len,
				Graphics.BOTTOM |
				Graphics.LEFT);
			}
			// The corners are drawn last, on top of the edge strips.
			drawImageRegion(g, baseImage, x, y, 0, 0, len, len,
			Graphics.TOP | Graphics.LEFT);
			drawImageRegion(g, baseImage, max_x, y, image_w - len, 0, len,
			len, Graphics.TOP | Graphics.RIGHT);
			drawImageRegion(g, baseImage, x, max_y, 0, image_h - len,
			len, len, Graphics.BOTTOM | Graphics.LEFT);
			drawImageRegion(g, baseImage, max_x, max_y, image_w - len,
			image_h - len, len, len, Graphics.BOTTOM
			| Graphics.RIGHT);
		}
	}
}
