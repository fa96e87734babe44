/*
 * Static helpers that fill or outline a rectangle placed by an anchor, and draw a line across the
 * screen width; each sets the Graphics clip to the drawn area and leaves it set afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxUtil {

    public static void fillAligned(Graphics g, int x, int y, int width, int height, 
            int anchor, int fillColor, boolean topOverlap) {
        // shift the origin according to the anchor
        switch (anchor) {
            // Anchors are sums of MIDP Graphics constants, such as 3 for HCENTER plus VCENTER and
            // 40 for RIGHT plus BOTTOM; any other value, such as TOP plus LEFT, keeps the origin.
            // Example: anchor 3 with x 120 and width 50 gives x 95.
            case 3: { x -= width >> 1; y -= height >> 1; break; }
            case 6: { y -= height >> 1; break; }
            case 10: { x -= width; y -= height >> 1; break; }
            case 17: { x -= width >> 1; break; }
            case 24: { x -= width; break; }
            case 33: { x -= width >> 1; y -= height; break; }
            case 36: { y -= height; break; }
            case 40: { x -= width; y -= height; break; }
        }
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
    }

    public static void drawBorder(Graphics g, int x, int y, int width, int height, 
            int anchor, int lineColor, int thickness) {
        // shift the origin according to the anchor
        switch (anchor) {
            case 3: { x -= width >> 1; y -= height >> 1; break; }
            case 6: { y -= height >> 1; break; }
            case 10: { x -= width; y -= height >> 1; break; }
            case 17: { x -= width >> 1; break; }
            case 24: { x -= width; break; }
            case 33: { x -= width >> 1; y -= height; break; }
            case 36: { y -= height; break; }
            case 40: { x -= width; y -= height; break; }
        }
        g.setClip(x, y, width, height);
        g.setColor(lineColor);
        // Draws one outline per layer, each inset one more pixel; layer 2 of a 20-wide box spans
        // x+2 to x+17. A thickness of 0 or less draws nothing.
        for (int layer = 0; layer < thickness; ++layer) {
            g.drawRect(x + layer, y + layer, (width - (layer << 1)) - 1, 
                (height - (layer << 1)) - 1);
        }
    }

    public static void drawClippedLine(Graphics g, int x1, int y1, int x2, int y2,
            int lineColor) {
        // the line always spans the full screen width
        int clipX = Math.min(0, 240);
        int clipY = Math.min(y1, y2);
        int clipWidth = Math.abs(240) + 1;
        // Adding one keeps a one-pixel-high clip when y1 equals y2.
        int clipHeight = Math.abs(y2 - y1) + 1;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(lineColor);
        g.drawLine(0, y1, 240, y2);
    }
}
