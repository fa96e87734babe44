/*
 * Draws a three-column scrolling table with a selected row and a scrollbar, in a box of fixed
 * 240-pixel width. setItems loads the column arrays and fixes the row and column sizes. moveUp,
 * moveDown and selectIndex change the selection and nudge targetPos. On each frame, paint
 * recentres the selected row, clamps the target, eases scrollPos toward it and draws only the rows
 * near the box. setItems must run before paint, or the column widths are still null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
    private int tick = 0;
    public int selectedIndex = 0;
    public boolean focused = false;
    private boolean compact = false;
    private int frame = 0;
    private int x = 0;
    private int y = 0;
    private int trackWidth = 0;
    public int height = 0;
    private int savedX = 0;
    /**
     * Current top of the first row on screen; paint eases it toward targetPos.
     */
    private int scrollPos = 0;
    /**
     * Desired top of the first row; paint recentres and clamps it.
     */
    private int targetPos = 0;
    /**
     * Total height of all rows, counting each row plus a one-pixel gap.
     */
    private int contentHeight = 0;
    private int[] columnWidths = null;
    private int itemHeight = 0;
    private String[] firstColumn = new String[1];
    private String[] secondColumn = new String[1];
    private String[] thirdColumn = new String[1];
    private int scrollStep = 1;
    private int scrollDelta = 0;
    private int baseY = 0;
    private int rowY = 0;
    private int thumbHeight = 0;
    private int thumbOffset = 0;
    private BitmapFont font;

    /**
     * Only the font argument is used: the box always starts at 0,74 with width 240 and height 268.
     */
    public ScrollList(int posX, int posY, int w, int h, BitmapFont f)
    {
        this.tick = 0;
        this.x = 0;
        this.y = 74;
        this.trackWidth = 240;
        this.height = 268;
        this.font = f;
    }

    /**
     * Returns the three cells of the selected row; the argument is not used.
     */
    public final String[] getSelectedRow(int idx)
    {
        String[] row = new String[3];
        int i = this.selectedIndex;
        row[0] = this.firstColumn[i];
        row[1] = this.secondColumn[i];
        row[2] = this.thirdColumn[i];
        return row;
    }

    /**
     * Only the vertical position is taken; x stays 0.
     */
    public final void setPosition(int unused, int posY)
    {
        this.x = 0;
        this.y = posY;
    }

    /**
     * The width stays 240; only the height changes.
     */
    public final void setSize(int unused, int h)
    {
        this.trackWidth = 240;
        this.height = h;
    }

    /**
     * Selects the row whose trimmed first column equals the decimal text of targetId, or row 0
     * when none does; paint recentres the list afterwards.
     */
    public final void selectIndex(int targetId)
    {
        int idx = 0;
        for (int i = 0; i < this.firstColumn.length; i++)
        {
            if (this.firstColumn[i].trim().equals("" + targetId))
            {
                idx = i;
                break;
            }
        }
        this.selectedIndex = idx;
        this.targetPos -= this.itemHeight;
    }

    public final void setItems(String[] col1, String[] col2, String[] col3, int[] widths, int rowHeight)
    {
        if (col1.length != this.firstColumn.length)
        {
            this.firstColumn = null;
            this.secondColumn = null;
            this.thirdColumn = null;
            System.gc();
            this.firstColumn = new String[col1.length];
            this.secondColumn = new String[col2.length];
            this.thirdColumn = new String[col3.length];
        }
        this.firstColumn = col1;
        this.secondColumn = col2;
        this.thirdColumn = col3;
        this.savedX = this.x;
        this.scrollPos = this.y;
        this.targetPos = this.scrollPos;
        // Example: 30 rows of height 20 give 30 × 21 = 630 pixels of content.
        this.contentHeight = (rowHeight + 1) * this.firstColumn.length;
        // Writes into the caller's array and keeps it. The first column fits three digits, and the
        // rest of the 240 pixels is split two fifths and three fifths after integer division by 5.
        // Example: digit width 8 gives 24, then 216 / 5 = 43, so 86 and 129.
        widths[0] = this.font.stringWidth("9") * 3;
        widths[1] = (240 - widths[0]) / 5 << 1;
        widths[2] = (240 - widths[0]) / 5 * 3;
        this.columnWidths = widths;
        this.itemHeight = rowHeight;
        // compact marks a list taller than the box; paint then shifts the third column 9 pixels
        // left.
        this.compact = this.contentHeight > this.height;
    }

    /**
     * Returns true and changes nothing when the first row is already selected; otherwise it
     * selects the row above and slides the list down a row.
     */
    public final boolean moveUp()
    {
        if (this.selectedIndex == 0)
            return true;
        this.selectedIndex = Math.max(0, this.selectedIndex - 1);
        if (this.selectedIndex != 0)
            this.targetPos += this.itemHeight;
        return false;
    }

    /**
     * Returns true and changes nothing on the last row; otherwise it selects the next row and
     * slides the list up a row.
     */
    public final boolean moveDown()
    {
        if (this.selectedIndex == this.firstColumn.length - 1)
            return true;
        this.selectedIndex = Math.min(this.selectedIndex + 1, this.firstColumn.length - 1);
        this.targetPos -= this.itemHeight;
        return false;
    }

    public final void paint(Graphics g)
    {
        // keep the selected row centred in the visible area
        if (this.contentHeight > this.height)
        {
            if (this.targetPos + this.selectedIndex * (this.itemHeight + 1) + this.itemHeight / 2 < this.y + (this.height - this.itemHeight) / 2)
                this.targetPos += this.y + (this.height - this.itemHeight) / 2 - (this.targetPos + this.selectedIndex * (this.itemHeight + 1) + this.itemHeight / 2);
            else if (this.targetPos + this.selectedIndex * (this.itemHeight + 1) + this.itemHeight / 2 > this.y + (this.height - this.itemHeight) / 2)
                this.targetPos -= this.targetPos + this.selectedIndex * (this.itemHeight + 1) + this.itemHeight / 2 - (this.y + (this.height - this.itemHeight) / 2);
        }
        // Clamping: a list that fits stays pinned at y, and a taller list can leave no gap above
        // its first row or below its last.
        if (this.contentHeight <= this.height)
        {
            this.scrollPos = this.targetPos = this.y;
        }
        else if (this.targetPos > this.y)
        {
            this.targetPos = this.y;
        }
        else if (this.targetPos + this.contentHeight < this.y + this.height)
        {
            this.targetPos = this.y + this.height - this.contentHeight;
        }
        this.scrollDelta = this.targetPos - this.scrollPos;
        if (this.scrollDelta != 0)
        {
            // Each frame moves a third of the remaining distance, at least 2 pixels, and snaps
            // when closer than one step. Example: delta -60 moves 20 pixels up; delta 1 snaps.
            this.scrollStep = Math.max(2, Math.abs(this.scrollDelta / 3));
            if (Math.abs(this.scrollDelta) < this.scrollStep)
                this.scrollPos = this.targetPos;
            else if (this.scrollDelta > 0)
                this.scrollPos += this.scrollStep;
            else if (this.scrollDelta < 0)
                this.scrollPos -= this.scrollStep;
        }
        this.baseY = this.savedX;
        this.rowY = this.scrollPos;
        for (int i = 0; i < this.firstColumn.length; i++)
        {
            // A row is drawn only when its top lies between one row above the box and the bottom
            // of the box.
            if (this.y - this.itemHeight <= this.rowY && this.rowY <= this.y + this.height)
            {
                int rowTop = this.rowY;
                // The selected row is highlighted only while the list is focused, in a colour
                // cycling through twinColors by LemonLiveScreen.select.
                boolean sel = this.focused && i == this.selectedIndex;
                GfxUtil.fillAligned(g, 1, rowTop, this.columnWidths[0], this.itemHeight, 20,
                    sel ? LemonLiveScreen.twinColors[LemonLiveScreen.select % LemonLiveScreen.twinColors.length] : LemonLiveScreen.borderColors[3],
                    false);
                this.font.drawCharsAtPage(g, sel ? 0 : 1, this.firstColumn[i].toCharArray(),
                    1 + (this.columnWidths[0] >> 1), rowTop + (this.itemHeight >> 1), 3);
                GfxUtil.fillAligned(g, 2 + this.columnWidths[0], rowTop, this.columnWidths[1], this.itemHeight, 20,
                    sel ? LemonLiveScreen.twinColors[LemonLiveScreen.select % LemonLiveScreen.twinColors.length] : LemonLiveScreen.borderColors[2],
                    false);
                this.font.drawScrolling(i, g, this.secondColumn[i],
                    this.columnWidths[1] - 10, this.columnWidths[0] + 5, rowTop + (this.itemHeight >> 1), 6);
                GfxUtil.fillAligned(g, 3 + this.columnWidths[0] + this.columnWidths[1], rowTop,
                    this.columnWidths[2], this.itemHeight, 20,
                    sel ? LemonLiveScreen.twinColors[LemonLiveScreen.select % LemonLiveScreen.twinColors.length] : LemonLiveScreen.borderColors[3],
                    false);
                this.font.drawCharsAtPage(g, sel ? 0 : 1, this.thirdColumn[i].toCharArray(),
                    235 - (this.compact ? 9 : 0), rowTop + (this.itemHeight >> 1), 10);
            }
            this.rowY += this.itemHeight + 1;
        }
        GfxUtil.drawBorder(g, this.x, this.y, this.trackWidth, this.height, 20, LemonLiveScreen.borderColors[0], 1);
        GfxUtil.fillAligned(g, this.x + this.trackWidth, this.y, 11, this.height, 24, LemonLiveScreen.borderColors[2], false);
        GfxUtil.drawBorder(g, this.x + this.trackWidth - 1, this.y + 1, 9, this.height - 2, 24,
            this.focused ? LemonLiveScreen.twinColors[LemonLiveScreen.select % LemonLiveScreen.twinColors.length] : LemonLiveScreen.borderColors[6],
            1);
        // The thumb takes the visible share of the content, scaled to a track 6 pixels shorter
        // than the box, and the selection index spreads its offset over the rest of the track.
        // Example: height 268 and content 630 give 268 × 262 / 630 = 111, and with 30 rows the
        // last row puts the thumb at 151, flush with the bottom.
        this.thumbHeight = this.height * (this.height - 6) / this.contentHeight;
        this.thumbOffset = this.selectedIndex * (this.height - 6 - this.thumbHeight) / Math.max(1, this.firstColumn.length - 1);
        GfxUtil.fillAligned(g, this.x + this.trackWidth - 3, this.y + 3 + this.thumbOffset, 5, this.thumbHeight, 24,
            this.focused ? LemonLiveScreen.twinColors[LemonLiveScreen.select % LemonLiveScreen.twinColors.length] : LemonLiveScreen.borderColors[6],
            false);
        ++this.frame;
    }
}
