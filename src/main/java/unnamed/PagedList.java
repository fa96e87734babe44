/*
 * Shows a title and a word-wrapped block of text in a bordered box that scrolls line by line in
 * mode 0 or page by page in mode 1. setBounds derives line count, page count, scroll range and
 * scroll-bar thumb size from the wrapped text. handleInput and scrollToEnd keep scrollOffset
 * within -scrollRange to 0, and render draws the text shifted by it, plus a page indicator and
 * scroll bar when flags 1 and 2 are set. The constructor selects page mode and both flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PagedList {

    private String hint = null;
    private String title = "TITLE";
    private BitmapFont textRenderer = null;
    private int left = 0;
    private int top = 0;
    private int width = 240;
    private int height = 268;
    private int lineHeight = 15;
    /**
     * scrollOffset is zero at the top and grows negative as text moves up; scrollRange is the
     * pixel distance to the start of the last page.
     */
    private int scrollOffset, scrollRange, itemCount, rowsPerPage, mode, trackLength,
            thumbHeight, pageIndex, pageCount;
    private int flags;

    public PagedList(BitmapFont textRenderer, String title, String hint) {
        this.title = title;
        this.hint = hint;
        this.textRenderer = textRenderer;
        lineHeight = this.textRenderer.getLineHeight();
        setBounds(0, 0, 160, 178);
        setMode(1);
        setFlag(1);
        setFlag(2);
        setBounds(left, top, width, height);
    }

    private void setFlag(int flag) {
        if ((flags & flag) == 0) {
            flags |= flag;
        }
    }

    public final void setBounds(int newLeft, int newTop, int newWidth, int newHeight) {
        left = newLeft;
        top = newTop;
        width = newWidth;
        height = newHeight;
        itemCount = textRenderer.wrapString(hint, width).length;
        // Height must be at least lineHeight, since rowsPerPage becomes a divisor just below.
        rowsPerPage = height / lineHeight;
        scrollRange = itemCount * lineHeight;
        boolean evenPage = false;
        // Example with lineHeight 15, height 178 and 25 wrapped lines: 11 rows per page give a
        // 165-pixel page, the 375-pixel total leaves 45 over, so scrollRange becomes 330 and
        // pageCount 2 plus 1, that is 3.
        if (scrollRange % (rowsPerPage * lineHeight) == 0) {
            evenPage = true;
        } else {
            scrollRange -= scrollRange % (rowsPerPage * lineHeight);
        }
        pageCount = scrollRange / (rowsPerPage * lineHeight);
        if (!evenPage) {
            pageCount++;
        }
        // With no wrapped lines scrollRange is 0, the page counts as even, and the page count is
        // raised to 1.
        if (pageCount == 0) {
            pageCount = 1;
        }
        if (evenPage) {
            // Example: 22 lines give 330, an exact two pages, so scrollRange becomes 165, the
            // start of the second page.
            scrollRange = (pageCount - 1) * (rowsPerPage * lineHeight);
        }
        trackLength = rowsPerPage * lineHeight;

        if (scrollRange == 0) {
            thumbHeight = trackLength;
        } else {
            // The thumb is the visible share of the track: 11 rows of 25 lines on a 165-pixel
            // track gives 72.
            thumbHeight = rowsPerPage * trackLength / itemCount;
        }

        if (thumbHeight > trackLength) {
            thumbHeight = trackLength;
        }

        // Any resize returns to the first page.
        scrollOffset = 0;
        pageIndex = 1;
    }

    public final void render(Graphics g, int color) {
        textRenderer.drawChars(g, title.toCharArray(), 120, 8, Graphics.TOP | Graphics.HCENTER);
        if ((flags & 1) != 0) {
            // page indicator
            g.setClip(0, 0, 240, 268);
            String text = new StringBuffer().append(pageIndex).append("/").append(pageCount).toString();
            textRenderer.drawParagraph(g, text, (240 - textRenderer
                    .textWidth(text.toCharArray())) / 2, 268 - lineHeight - 8,
                    800, 800, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & 2) != 0) {
            // scroll bar
            g.setClip(0, 0, 240, 268);
            int thumbTop;
            if (scrollRange == 0) {
                thumbTop = top;
            } else {
                // The thumb moves in proportion to the offset: track 165, thumb 72, offset -165
                // and range 330 give top plus 46.
                thumbTop = top + (trackLength - thumbHeight) * scrollOffset / -scrollRange;
            }
            g.setColor(0xFFFF);
            g.fillRect(222, top - 2, 14, trackLength + 4);
            g.setColor(0xFF0000);
            g.fillRect(224, thumbTop, 10, thumbHeight);
        }

        g.setClip(0, 0, 800, 800);
        g.setColor(0xFF0000);
        g.drawRect(left, top, width, height);
        // Text is clipped to the box and drawn shifted by scrollOffset, so earlier lines fall
        // above the clip.
        textRenderer.setClip(true, left, top, width, height);
        textRenderer.drawParagraph(g, hint, left, top + scrollOffset, width, height - scrollOffset, 3);
        textRenderer.setClip(false, 0, 0, 0, 0);
        g.setClip(0, 0, 800, 800);
    }

    private void setMode(int newMode) {
        mode = newMode;
    }

    public final void scrollToEnd() {
        if (mode == 0) {
            // Line mode jumps straight to the last offset; page mode moves the remaining pages, so
            // from page 1 of 3 the offset drops by 330.
            scrollOffset = -scrollRange;
        } else if (mode == 1) {
            if (pageIndex < pageCount) {
                scrollOffset -= rowsPerPage * lineHeight * (pageCount - pageIndex);
                pageIndex = pageCount;
            }
        }
    }

    public final void handleInput() {
        if (mode == 0) {
            // Line mode moves one line per call while UP or DOWN is held or pressed, clamped to
            // the range.
            if (Input.isHeld(Input.UP) || Input.wasPressed(Input.UP)) {
                scrollOffset += lineHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            if (Input.isHeld(Input.DOWN) || Input.wasPressed(Input.DOWN)) {
                scrollOffset -= lineHeight;
                if (scrollOffset <= -scrollRange) {
                    scrollOffset = -scrollRange;
                }
            }
        } else if (mode == 1) {
            // Page mode turns a page per call while a key is held; the pageIndex checks keep the
            // offset within the range.
            if (Input.isHeld(Input.UP) && pageIndex > 1) {
                scrollOffset += rowsPerPage * lineHeight;
                --pageIndex;
            }
            if (Input.isHeld(Input.DOWN) && pageIndex < pageCount) {
                scrollOffset -= rowsPerPage * lineHeight;
                ++pageIndex;
            }
        }
    }
}
