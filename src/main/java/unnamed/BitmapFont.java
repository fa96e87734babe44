/*
 * Draws text in one of two modes, fixed by the constructor used: glyphs cut from a bitmap sheet
 * loaded from a resource, or a platform Font whose page index selects a color. Most measuring and
 * drawing methods branch on whether font is null. Bitmap glyphs are drawn by clipping Graphics to
 * one glyph rectangle and drawing the whole sheet offset so only that glyph shows. wrapText turns
 * text into line records that drawParagraph, drawLines and drawScrollableText consume. Alignment
 * helpers return an adjusted y and leave adjusted anchor flags in a static field that the caller
 * reads at once; marquee state lives in static arrays shared by all instances.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 *  <i> Class made for rendering bitmap font </i>
 * </p>
 */
public final class BitmapFont
{
	/**
	 * <p>Height of bitmap font<p>
	 */
	private int height;
	/**
	 * <p>Spacing between chars<p>
	 */
	private int charSpacing;
	/**
	 * <p><i>Width of line spacing</i><p>
	 */
	private int leading;
	/**
	 * <p><i> Width of ' ' char (space) </i>
	 */
	private int spaceWidth;
	/**
	 * <p>Number of glyphs in font<p>
	 */
	private int glyphCount;
	/**
	 * <p><i>Number of all chars in font</i><p>
	 */
	private int charCount;
	/**
	 * <p>Index of current glyphs page<p>
	 */
	private int pageIndex;
	/**
	 * Holds pageIndex while drawCharsAtPage draws, so the page chosen for that one call is undone
	 * afterwards.
	 */
	private int savedPageIndex;
	
	/**
	 * <p><i>Bounds of glpyhs</i><p>
	 */
	private short [][] glyphRects;
	/**
	 * <p><i>Array of all supported chars of font</i><p>
	 */
	private char [] glyphChars;
	/**
	 * <p><i>Array of glyph indexes corresponding to chars</i></p>
	 */
	private short [][] charGlyphs;
	/**
	 * <p><i>Pages of glyphs</i></p>
	 */
	private Image [] pages;

	/**
	 * When true, bitmap glyphs are trimmed against clipX/clipY/clipWidth/clipHeight in drawGlyph
	 * and drawLine; in font mode this rectangle becomes the Graphics clip before drawing.
	 */
	private boolean clipEnabled;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	
	/**
	 * Second return value of alignLine and alignVertical; every caller copies it into its own
	 * align straight after the call. Being static, it is shared by all instances.
	 */
	private static int alignFlags;
	
	/**
	 * Number of independent marquee slots; drawScrolling does nothing for a slot index outside
	 * 0..scrollCacheSize-1.
	 */
	private static int scrollCacheSize = 20;
	/**
	 * Per-slot toggle flipped on every scrolling frame; the offset moves only when it is set, so
	 * text moves one pixel every two calls.
	 */
	private static boolean scrollFlipped[] = new boolean[scrollCacheSize];
	/**
	 * Per-slot horizontal pixel offset of scrolling text, added to x when drawing; it starts at 0
	 * and counts down.
	 */
	private static short scrollOffsets[] = new short[scrollCacheSize];
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Start of dynamic font part
	/**
	 * <p>Font which will be used
	 */
	private Font font;
	/**
	 * <p>Color of text for each page of font</p>
	 */
	private int colors[];
	
	/**
	 * Reads the font from a classpath resource through loadFont, then closes the stream and
	 * ignores any close failure.
	 */
	public BitmapFont( String path )
	{
		DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( path ) );
		loadFont( stream, null );
		try
		{
			stream.close();
		}
		catch ( IOException e )
		{
		}
	}
    
    /**
     * Reads, in order: a version byte (ignored), a glyph count, six bytes per glyph, the font
     * metrics, a char table, and finally image bytes up to end of stream. Counts are unsigned
     * bytes, so at most 255 glyphs and 255 chars. Any exception is printed and swallowed, so a bad
     * resource leaves the fields partly set. The materials argument is not read.
     */
    private void loadFont( DataInputStream stream, int[][] materials )
    {
		try
		{   
			@SuppressWarnings("unused")
            int version = stream.readByte();

			//read glyphs
			this.glyphCount = stream.readUnsignedByte();
			this.glyphRects = new short[ this.glyphCount ][ 6 ];
			
			for ( int i = 0; i < this.glyphCount; i++ )
			{
				// Columns 0-3 are the glyph's x, y, width and height in the sheet; columns 4 and 5
				// are signed offsets that drawGlyph subtracts from the draw position.
				this.glyphRects[ i ][ 0 ] = (short)stream.readUnsignedByte();
				this.glyphRects[ i ][ 1 ] = (short)stream.readUnsignedByte();
				this.glyphRects[ i ][ 2 ] = (short)stream.readUnsignedByte();
				this.glyphRects[ i ][ 3 ] = (short)stream.readUnsignedByte();
				this.glyphRects[ i ][ 4 ] = (short)stream.readByte();
				this.glyphRects[ i ][ 5 ] = (short)stream.readByte();
			}

			//read font
			this.height = stream.readUnsignedByte();
			// Read as a signed byte, so spacing between characters may be negative to overlap
			// glyphs.
			this.charSpacing = stream.readByte();
			this.leading = stream.readUnsignedByte();
			this.spaceWidth = stream.readUnsignedByte();

			this.charCount = stream.readUnsignedByte();
			this.glyphChars = new char[ this.charCount ];
			this.charGlyphs = new short[ this.charCount ][];

			// glyphChars must come out in ascending order, because indexOfChar finds chars by
			// binary search.
			for ( int i = 0; i < this.charCount; i++ )
			{
				this.glyphChars[ i ] = stream.readChar();

				int gc = stream.readUnsignedByte();

				// A char may map to several glyphs; drawChar draws all of them at the same origin,
				// layering them.
				this.charGlyphs[ i ] = new short[ gc ];
				for ( int j = 0; j < gc; j++ ){
					this.charGlyphs[ i ][ j ] = (short)stream.readUnsignedByte();
				}
			}
			
			// Everything left in the stream is taken as one image, so the image must be the last
			// part of the resource.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			byte [] b = new byte[128];
			int s = stream.read( b );
			
			while( s != -1 )
			{
				output.write( b, 0, s );
				s = stream.read( b );
			}

			byte images [] = output.toByteArray();
			
			// Bitmap mode has exactly one page, so setPage accepts only 0 here.
			this.pages = new Image[1];
			this.pages[0] = Image.createImage( images, 0, images.length );
			
			this.pageIndex = 0;

			output.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }

	/**
	 * Only stores the rectangle; it affects nothing until a later draw call reads it.
	 */
	public final void setClip( boolean enabled, int x, int y, int w, int h )
	{
		this.clipEnabled = enabled;
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = w;
		this.clipHeight = h;
	}

	/**
	 * In bitmap mode the limit is the number of image pages; in font mode it is the colors array,
	 * so the page picks the text color. A page at or past the limit leaves pageIndex unchanged.
	 */
	public final void setPage( int page )
	{
		if ( this.font == null ){
			if ( page < this.pages.length )
			{
				this.pageIndex = page;
			}
		}else{
			if ( page < this.colors.length )
			{
				this.pageIndex = page;
			}
		}
	}

    /**
     * In font mode this returns String[] from wrapByFont; otherwise a short[][] whose entries are
     * {start index, inclusive end index, pixel width}. Example with 5 px glyphs, charSpacing 1,
     * spaceWidth 3 and width 100: "ab cd" gives w 6, 12, then the space records wordEnd 1 and
     * wordW 11 and makes w 16; 'c' sets lineEnd 3, 'd' makes w 28. The last char closes the line,
     * giving {0,4,27}, which matches textWidth for the same chars.
     */
    public final Object [] wrapText(char [] cc, int width)
    {
        if ( this.font != null )
        {
            return wrapByFont( cc, width, this.font );
        }
        
        int wordEnd = 0;
        int wordW = 0;
        int lineEnd = 0;
        
        int w = 0;
        int lineStart = 0;
        
        boolean lineEmpty = true;
        
        // These values serve only as distinct state tags and are compared only for equality.
        final int STATE_END_LINE = 78;    
        final int STATE_CHAR = 67;
        final int STATE_SPACE = 83;
        final int STATE_START = 48;
        int state = STATE_START;

        Vector lines = new Vector();
        short line[] = null;
        
        for (int i = 0; i < cc.length; i++)
        {
            switch (cc[i])
            {
                case ' ':
                {
                    // A space ending a word records that word's last index and width minus the
                    // trailing spacing, so a later overflow can break the line at this word.
                    if (state == STATE_CHAR)
                    {
                        wordEnd = i - 1;
                        wordW = w -  charSpacing;
                    }
                    w += spaceWidth + charSpacing;
                    state = STATE_SPACE;
                    break;
                } // case
                
                // '&' and '\n' both force a break after the previous character; they are never
                // drawn as part of a line.
                case '&':
                case '\n':
                {
                    wordEnd = i - 1;
                    wordW = w - charSpacing;
                    state = STATE_END_LINE;
                    break;
                }
                
                default:
                {
                    if (lineEmpty)
                    {
                        lineStart = i;
                        lineEmpty = false;
                    }
                    
                    // The first char after a space or a break marks where the next line would
                    // start if the current line is cut at wordEnd.
                    if (state == STATE_SPACE)
                    {
                        lineEnd = i;
                    }
                    else if (state == STATE_END_LINE)
                    {
                     lineEnd = i;   
                    }
                    
                    w += charAdvance(cc[i]) + charSpacing;
                    state = STATE_CHAR;
                    break;
                }// default
            }// switch
                    
            // Verify end of the text
            if (i == cc.length - 1)
            {
                wordEnd = i;
                wordW = w - charSpacing;
                state = STATE_END_LINE;
            }
            // Text is not over. Verify if length is already bigger then needed
            else if (w >= width)
            {
                // Line must be insterted                   
                switch (cc[i + 1])
                {
                    case ' ':
                    case '\n':
                    case '&':
                        wordEnd = i;
                        wordW = w;
                        break;

                    default:
                        //! special case
                        // Word is to big. Split it
                        if (wordEnd <= lineStart)
                        {
                            wordW = w - charSpacing;
                            wordEnd = i;
                        }
                        break;
                }
                state = STATE_END_LINE;
            }
            if (state == STATE_END_LINE)
            {
                // Append the line (empty lines stay zeroed)
                line = new short[ 3 ];
                // A line closed before any visible char stays {0,0,0}, and drawLine skips it
                // because its width is zero.
                if ( !lineEmpty )
                {                    
                    line[0] = (short)lineStart;
                    line[1] = (short)wordEnd;
                    line[2] = (short)wordW;
                }
                lines.addElement( ((Object)line) );
                
                // If no char has started after the cut point, the next line begins afresh at the
                // next visible char; otherwise it begins at lineEnd, carrying the partly measured
                // word over.
                if ( lineEnd <= wordEnd )
                {
                    lineEmpty = true;
                }
                else
                {
                    lineStart = lineEnd;
                    w -= ( lineEnd - wordEnd) * spaceWidth - 2;
                }
                
                // Strip count of chars from previous word if necessary
                w -= wordW + charSpacing;
            } // if (STATE_END_LINE)
        } // for (chars)

        // The Vector is copied into a short[][] typed as Object[]; drawLinesRange and drawLines
        // cast it back depending on the mode.
        short [][] p = new short[ lines.size() ][];
        Enumeration en = lines.elements();
        for ( int i = 0; i < p.length; i++ )
        {
            p[ i ] = (short[])en.nextElement();
        }
        return p;
    }
    
    /**
     * Same with {@link #wrapText( char[], int ) wrapText } method
     * @param str String to wrap into lines
     * @param width Width of container to which text have to be wrapped
     * @return Array of lines
     */
    public final Object []  wrapString( String str, int width )
    {
        return wrapText(str.toCharArray(), width);
    }

	/**
	 * Font mode asks the Font; bitmap mode uses the width of the char's first glyph. A missing
	 * space yields spaceWidth, and any other missing char yields 0 after a console message.
	 */
	private int charAdvance( char c )
	{
        if(font != null)
        {
            return font.charWidth(c);
        }
        
		int g = this.indexOfChar( c, 0, this.glyphChars.length - 1 );

		short[] sa = g == -1 ? null : this.glyphRects[ this.charGlyphs[ g ][ 0 ] ];

		if ( sa == null )
		{
			if ( c == ' ' )
			{
				return this.spaceWidth;
			}
			else
			{
				System.out.println( "Character " + c + " not found" );
				return 0;
			}
		}

        return sa[ 2 ];
	}

	/**
	 * Binary search over glyphChars between inclusive bounds; it needs ascending order and returns
	 * -1 when the char is absent.
	 */
	private int indexOfChar( char c, int start, int end )
	{
		while ( end >= start )
		{
			int i = ( start + end ) / 2;
			if ( this.glyphChars[ i ] == c )
			{
				return i;
			}

			if ( c < this.glyphChars[ i ] )
			{
				end = i - 1;
			}
			else
			{
				start = i + 1;
			}
		}

		return -1;
	}

	/**
	 * Returns the horizontal advance. A space draws nothing and advances spaceWidth, and an
	 * unknown bitmap char draws nothing and advances 0. A multi-glyph char returns the widest of
	 * its glyphs. In font mode, anchor 0 places the char by its top-left corner.
	 */
	private int drawChar( Graphics g, char c, int x, int y )
	{
		if ( c == ' ' )
		{
			return this.spaceWidth;
		}

        if(font != null)
        {
            g.drawChar(c, x, y, 0);
            return font.charWidth(c);
        }

		int index = this.indexOfChar( c, 0, this.glyphChars.length - 1 );

		if ( index == -1 )
		{
			return 0;
		}
    
		short[] charGlyphs = this.charGlyphs[ index ];

		int res = drawGlyph( g, this.glyphRects[ charGlyphs[ 0 ] ], x, y );

		for ( int i = 1; i < charGlyphs.length; i++ )
		{
			res = Math.max( res, drawGlyph( g, this.glyphRects[ charGlyphs[ i ] ], x, y ) );
		}

		return res;
	}
    
	/**
	 * Bitmap mode sums advances through textWidth; font mode defers to Font.stringWidth, which may
	 * differ in how it handles spacing.
	 */
	public final int stringWidth( String s )
	{
        if(font == null)
        {
            return textWidth( s.toCharArray() );
        }
        return font.stringWidth(s);
	}
	
	/**
	 * n advances plus n-1 spacings, with no trailing spacing: three 5 px chars at spacing 1 give 5
	 * + 6 + 6 = 17.
	 */
	public final int textWidth( char [] cc )
	{
		if ( cc.length < 1 )
		{
			return 0;
		}
        
        int res = charAdvance( cc[ 0 ] );

        for ( int i = 1; i < cc.length; i++ )
		{
            res += charAdvance( cc[ i ] ) + this.charSpacing;
		}

		return res;
	}

    /**
     * Saves the caller's clip, narrows the clip to the glyph box at its shifted position, draws
     * the whole page moved back by the glyph's sheet x and y so the glyph lands on the box, then
     * restores the saved clip. Graphics.setClip replaces the clip rather than intersecting it.
     */
    @SuppressWarnings("unused")
    private int drawGlyph( Graphics g, short[] glyph, int x, int y )
    {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		x -= glyph[ 4 ];
		y -= glyph[ 5 ];

        // A glyph wholly outside the font clip is skipped but still reports its width, so layout
        // does not shift. Only the horizontal extent is trimmed: with clipX 10, a 8 px glyph at x
        // 6 gets rx 10 and rw 4.
        if ( this.clipEnabled )
		{
			if ( x + glyph[ 2 ] < this.clipX ) return glyph[2];
			if ( x > this.clipX + this.clipWidth ) return glyph[2];
			if ( y + glyph[ 3 ] < this.clipY ) return glyph[2];
			if ( y > this.clipY + this.clipHeight ) return glyph[2];

			int rx = x;
			int rw = glyph[ 2 ];
			int rh = glyph[ 3 ];

			if ( x < this.clipX )
			{
				rx = this.clipX;
				rw = ( x + glyph[ 2 ] ) - this.clipX;
			}
			else if ( x + glyph[ 2 ] > this.clipX + this.clipWidth )
			{
				rw = ( this.clipX + this.clipWidth ) - x;
			}

			g.setClip( rx, y, rw, rh );
		}
		else
		{
			g.setClip( x, y, glyph[ 2 ], glyph[ 3 ] );
		}

		// Drawing the full sheet at an offset makes only the glyph's region fall inside the clip
		// just set.
		g.drawImage( this.pages[ this.pageIndex ], x - glyph[ 0 ], y - glyph[ 1 ], Graphics.TOP | Graphics.LEFT );

        g.setClip( cx, cy, cw, ch );
		
        return glyph[2];
	}

    /**
     * Positions a block of h2 pixels inside a box of the given height for font-mode
     * drawLinesRange. Graphics text anchors cannot use VCENTER, so it is swapped for BASELINE or
     * BOTTOM. Example for VCENTER with height 100, h2 40, font height 12 and leading 0: y gains 30
     * + 12 = 42, and the anchor becomes BOTTOM.
     */
    private int alignVertical( int y, int align, int height, int h2 )
    {
        //bottom
        if ( ( align & Graphics.BOTTOM ) != 0 )
        {
            y = y + height - h2 - 1 + this.getLineHeight();

            if ( this.leading > 0 )
            {
            }
        }
        //vcenter
        else if ( ( align & Graphics.VCENTER ) != 0 )
        {
            y += ( height - h2 ) >> 1;
            y += this.height;

            align &= ~Graphics.VCENTER;
            align |= this.leading > 0 ? Graphics.BASELINE : Graphics.BOTTOM;

            if ( this.leading > 0 )
            {
                y += this.leading >> 1;
            }
        }
        //top
        else if( ( align & Graphics.TOP ) != 0  )
        {
        	y -= this.leading;
        }

        alignFlags = align;
        return y;
    }

	/**
	 * Single-line version used by drawString, drawChars and drawLines in font mode. VCENTER moves
	 * y down by half the font height and, like alignVertical, replaces VCENTER with BASELINE or
	 * BOTTOM.
	 */
	private int alignLine( int y, int align )
	{
		//vcenter
		if ( ( align & Graphics.VCENTER ) != 0 )
		{
            y += this.height >> 1;

            align &= ~Graphics.VCENTER;
            align |= this.leading > 0 ? Graphics.BASELINE : Graphics.BOTTOM;

            if ( this.leading > 0 )
            {
                y += this.leading >> 1;
            }
		}
        //bottom
		else if ( ( align & Graphics.BOTTOM ) != 0 )
		{
            if ( this.leading > 0 )
            {
            }
		}
		//top
        else if ( ( align & Graphics.TOP ) != 0 )
        {
            y -= this.leading;
        }

        alignFlags = align;
        return y;
    }

    /**
     * In font mode the clip is the stored rectangle, or a fixed 240 by 268 rectangle at the origin
     * when the font clip is off; the color comes from colors[pageIndex]. The return value is the
     * drawn width.
     */
    public final int drawString( Graphics g, String s, int x, int y, int align )
    {
        if( this.font != null )
        {
            y = alignLine( y, align );
            align = alignFlags;

            if( this.clipEnabled ){
                g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
            }else{
                g.setClip( 0, 0, 240, 268 );
            }

            g.setColor( this.colors[ this.pageIndex ] );
            g.setFont( this.font );
            g.drawString( s, x, y, align );

            return this.font.stringWidth( s );
        }

    	return drawChars( g, s.toCharArray(), x, y, align );
    }
    
    /**
     * In bitmap mode y is moved to the line's glyph origin: down by the font height for TOP, up by
     * leading for BOTTOM, and down by half the height for VCENTER. RIGHT and HCENTER measure the
     * text first and shift x.
     */
    public final int drawChars(Graphics g, char[] cc, int x, int y, int align )
    {
        if ( this.font != null )
        {
            y = alignLine( y, align );
            align = alignFlags;

            if ( this.clipEnabled ){
                g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
            }else{
                g.setClip( 0, 0, 240, 268 );
            }

            g.setColor( this.colors[ this.pageIndex ] );
            g.setFont( this.font );
            g.drawChars( cc, 0, cc.length, x, y, align );

            return this.font.charsWidth( cc, 0, cc.length );
        }

        if( ( align & Graphics.TOP  ) != 0  )
		{
        	y += this.height;
		}
        else if( ( align & Graphics.BOTTOM  ) != 0  )
		{
            y -= this.leading;
		}
        else if ( ( align & Graphics.VCENTER ) != 0 )
        {
            y += this.height / 2;
        }

        int res = 0;

        if ( ( align & Graphics.RIGHT ) != 0 )
        {
            res = textWidth( cc );
            x = x - res;
        }
        else if ( ( align & Graphics.HCENTER ) != 0 )
		{
            res =  textWidth( cc );
            x = x - (res/2);
		}

        // res doubles as a flag: zero means no horizontal alignment was measured, so the
        // left-aligned loop builds the width from advances, including a spacing after the last
        // char.
        if ( res == 0 )
        {
            for ( int i = 0; i < cc.length; i++ )
            {
                res += drawChar( g, cc[ i ], x + res, y );
                res += this.charSpacing;
            }
        }
        else
        {
        	for (int i = 0; i < cc.length; i++)
            {
                x += drawChar( g, cc[ i ], x, y );
                x += this.charSpacing;
            }
        }

    	return res;
	}

    ////////////////////////////////////////////////////////////////////////////
    // USERS RELATED METHODS                                                  //
    ////////////////////////////////////////////////////////////////////////////

	/**
	 * Простое использование. ShortHand для {@link #drawChars}. Отображает переданные символы
	 *
	 * @param g
	 * @param pageIndex Номер страницы устанавливаемый перед выводом, с последующей его
	 * 	заменой на текущий отображаемый.
	 * @param cc
	 * @param x
	 * @param y
	 * @param align
	 * @return см. {@link #drawChars}
	 */
	public final int drawCharsAtPage( Graphics g, int pageIndex, char[] cc, int x, int y, int align )
	{
		// pageIndex is restored directly rather than through setPage, so the earlier value returns
		// even when the requested page was rejected.
		this.savedPageIndex = this.pageIndex;
		this.setPage( pageIndex );
		int i = drawChars( g, cc, x, y, align );
		this.pageIndex = this.savedPageIndex;
		return i;
	}

    /**
     * Отображает строки заданного текста с учетом смещения и прокрутки
     * @param g
     * @param cc
     * @param x
     * @param y
	 * @param width Ширина контейнера в который укладывается текст
     * @param height Высота контейнера в который укладывается текст
     * @param borderW не используется
     * @param dragValue Текущее значение прокрутки
     * @param borderH не используется
     * @param borderColor Цвет рамки
     * @return Значение current для прокрутки
     */
	public final int drawScrollableText( Graphics g, char cc[], int x, int y, int width, int height, int borderW, int dragValue, int borderH, int borderColor )
    {
        // Text is wrapped to a fixed 203 px and drawn at x 8, whatever x and width were passed.
        // dragValue is capped so the last page is full: with 30 lines, height 100 and a 10 px line
        // height, 10 lines are visible and dragValue is at most 20.
        int textBoxWidth = 203;
        Object[] lines = wrapText( cc, textBoxWidth );
      
        int numLines = height / this.getLineHeight();        
		numLines = Math.min( numLines, lines.length );
		dragValue = Math.min( dragValue, lines.length - numLines );      

		// Bitmap lines start one font height below the top
		this.drawLines(g, cc, lines, 8, this.font != null ? y : y + this.height, 203, Graphics.TOP | Graphics.LEFT, dragValue, numLines);
		
		//Draw scroll bar
		if(lines.length > numLines)
        {
            // The scroll thumb is sized and placed in proportion to the visible lines: for the
            // example above the thumb is 33 px, and at dragValue 20 it sits 66 px down a track
            // drawn at fixed x positions 224 to 230.
            int dragablesize = (height * numLines) / lines.length;
            int dragablePos = (dragValue * height) / lines.length;
            
            g.setClip(221, y, 11, height);
            
            g.setColor(borderColor);
            g.setStrokeStyle(Graphics.SOLID);
            g.fillRect(226, y + 1 + dragablePos, 3, dragablesize - 2);           
            g.drawRect(224, y, 6, height - 1);            
        }
        return dragValue;
    }
	
    /**
     * Выводит передданный текст, разбивая его на строки, исходя 
	 * из размера контейнера и метода выравнивания
	 * 
     * @param g
     * @param str текст
     * @param x
     * @param y
     * @param align
     * @param width Ширина контейнера, в который текст будет укладываться
     * @param height Высота контейнера, в который текст будет укладываться
     */
    public final Object[] drawParagraph( Graphics g, String str, int x, int y,int width, int height,  int align )
	{
        // Wraps the string to the width, then draws as many lines as fit in the height; the
        // returned lines let the caller know the full line count.
        Object[] lines =  wrapString( str, width);

        drawLinesRange( g, str.toCharArray(), x, y, width, height, align, lines );

        return lines;
	}
    
    /**
     * Same with {@link #drawParagraph( Graphics g, String str, int x, int y,int width, int height,  int align ) drawParagrpah( str ) } method
     * 
     * @param g
     * @param cc 
     * @param x
     * @param y
     * @param align
     * @param width Ширина контейнера, в который текст будет укладываться
     * @param height Высота контейнера, в который текст будет укладываться
     */  
    public final Object[] drawParagraphChars( Graphics g, char[] cc, int x, int y, int width, int height, int align )
    {        
        Object[] lines = wrapText( cc, width );
        drawLinesRange( g, cc, x, y, width, height, align, lines );
        
        return lines;
    }


    /**
     * <p>
     * <i> Используется drawParagraphs </i>
     * </p>
     * @param g
     * @param cc
     * @param x
     * @param y
     * @param width
     * @param height
     * @param align
     * @param lines
     * @return
     */
    private Object[] drawLinesRange( Graphics g, char[] cc, int x, int y, int width, int height, int align, Object[] lines )
    {
    	// At least one line is drawn even when height is smaller than one line height, and never
    	// more lines than exist.
    	int numLines = height / getLineHeight();
        if ( numLines < 1 ) numLines = 1;
        if ( lines.length < numLines ) numLines = lines.length;
        
    	int h = 0;

		if ( font != null )
		{
            h = numLines * getLineHeight();

            if ( this.clipEnabled )
            {
                g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
            }
            else
            {
                g.setClip( 0, 0, 240, 268 );
            }

            g.setColor( this.colors[ this.pageIndex ] );
            g.setFont( this.font );

            // In font mode wrapText produced String[], so this cast matches only lines made while
            // font was set.
            String[] sl = (String[]) lines;

            //right
            if ( ( align & Graphics.RIGHT ) != 0 )
            {
                x = x + width;
            }
            //hcenter
            else if ( ( align & Graphics.HCENTER ) != 0 )
		    {
                x = x + (width >> 1);
		    }
            
            y = alignVertical( y, align, height, h );

            int yl = y;
            align = alignFlags;

            for ( int i = 0; i < numLines; i++ )
            {
                g.drawString( sl[ i ], x, yl, align );
                yl += this.height + this.leading;
            }
            
    		return sl;
		}
		
        // The block height counts leading only for two or more lines, so a single line centers on
        // the font height alone.
        if ( numLines == 1 )
        {
            h = numLines * this.height;
        }
        else
        {
            h = numLines * getLineHeight();
        }
        short[][] ll = (short[][]) lines;
        
        //bottom
        int yl = y;
        // Example with font height 10, leading 2, box height 60 and 3 lines: h is 36, so BOTTOM
        // starts at y + 24 and VCENTER at y + 10 + 12.
        if ( ( align & Graphics.BOTTOM ) != 0 )
        {
            yl += height - h;
        }
        //vcenter
        else if ( ( align & Graphics.VCENTER ) != 0 )
        {
            yl += this.height;
            yl += ( height - h ) >> 1;
        }
        //top
        else
        {
            // Rezerv for equal space btw row above cursor <-> row bellow cursor
        	yl += this.height;
        }

		// Calc one time
		if ( ( align & Graphics.RIGHT ) != 0 )
		{
			x  = x + width;
		}
		else if ( ( align & Graphics.HCENTER ) != 0 )
		{
			x = x + (width/2);
		}
        
        for ( int i = 0; i < numLines; i++ )
        {
            drawLine( g, cc, x, yl, align, ll[ i ] );
            yl += getLineHeight();
            
        }

        return ll;
    }
   

    /**
     * Draws lines startLine up to startLine + lineCount, with the end clamped to the array length,
     * one line height apart. Horizontal anchoring is worked out once from the container width, and
     * drawLine applies each line's own width.
     */
    public final void drawLines( Graphics g, char[] cc, Object[] lines, int x, int y, int width, int align, int startLine, int lineCount )
    {
        lineCount = startLine + lineCount;
        if( lineCount > lines.length ){
            lineCount = lines.length;
        }

        //right
        if ( ( align & Graphics.RIGHT ) != 0 )
        {
            x += width;
        }
        //hcenter
        else if ( ( align & Graphics.HCENTER ) != 0 )
        {
            x += width >> 1;
        }

		if( font != null )
		{
			y = alignLine( y, align );
			align = alignFlags;

            if ( this.clipEnabled )
            {
                g.setClip( this.clipX, this.clipY, this.clipWidth, this.clipHeight );
            }
            else
            {
                g.setClip( 0, 0, 240, 268 );
            }

            g.setColor( this.colors[ this.pageIndex ] );
            g.setFont( this.font );

            String[] sl = (String[])lines;
			for ( int i = startLine; i < lineCount; i++ )
			{
				g.drawString( sl[ i ], x, y, align );
				y += getLineHeight();
			}
		}
		else
		{
            short[][] ll = (short[][]) lines;

            for ( int i = startLine; i < lineCount; i++ )
            {
                drawLine( g, cc, x, y, align, ll[i] );
                y += getLineHeight();
            }
        }
    }

    /**
     * A zero-width record is empty and is skipped. x is shifted by the width stored in the record,
     * so the chars must be the same ones the record was wrapped from.
     */
    private void drawLine( Graphics g, char[] cc, int x, int y, int align, short[] line )
    {
        if ( line[ 2 ] == 0 ) return;

		if ( ( align & Graphics.RIGHT ) != 0 )
		{
			x -= line[ 2 ];
		}
		else if ( ( align & Graphics.HCENTER ) != 0 )
		{
			x -= line[ 2 ] / 2;
		}
        
		// With the font clip on, the whole line is dropped if any glyph of any of its chars
		// reaches above or below the clip. Vertical clipping thus happens per line, while
		// drawGlyph trims horizontally per glyph.
		if ( this.clipEnabled )
		{
			for(int i = line[ 0 ]; i < line[ 1 ] + 1; ++i )
			{
				if( cc[ i ] == ' ' ) continue;
				
				int g2 =  this.indexOfChar( cc[ i ], 0, this.glyphChars.length - 1 );
				if ( g2 == -1 ) continue;
		    
				short[] charGlyphs = this.charGlyphs[ g2 ];
		    
				for ( int j = 0; j < charGlyphs.length; j++ )
					{
					short[] g3 = this.glyphRects[ charGlyphs[ j ] ];
					if(  (y - g3[ 5 ]) < this.clipY ||  (y - g3[ 5 ]) + g3[3] > this.clipY + this.clipHeight)
					{
						return;
					}
					
	
				}
			}
	        }
		
        // The end index is inclusive, so the loop runs to line[1].
        for (int i = line[ 0 ]; i < line[ 1 ] + 1; ++i )
        {
        	int res = drawChar( g,  cc[ i ], x, y );
        	x += res;
            x += this.charSpacing;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Dynamic scrolling//////////////////////////
    public static void resetScroll()
    {
    	// Only the offsets return to zero; the flip toggles keep their values.
    	BitmapFont.scrollOffsets = null;
    	BitmapFont.scrollOffsets = new short[BitmapFont.scrollCacheSize];
    }
    
    /**
     * Text no wider than width is drawn normally, and false is returned. Wider text is clipped to
     * a band width wide and 200 px tall around y, then drawn twice with a gap equal to the font
     * height, so one copy trails the other. Returns true while scrolling.
     */
    public final boolean drawScrolling( int cacheIndex, Graphics g, String txt, int width, int x, int y, int align )
    {
    	if(cacheIndex >= 0 && cacheIndex < BitmapFont.scrollCacheSize)
		{
			char[] cc = txt.toCharArray();
			
			int txtWidth = 0;
			
			if((txtWidth = textWidth(cc)) > width)
			{
				//left edge of the clip region
				int clipX = x;
				
				//centered
                if ( ( align & Graphics.HCENTER ) != 0 )
                {
                	clipX -= width / 2;
                }
				//right
                else if ( ( align & Graphics.RIGHT ) != 0 )
                {
                    clipX -= width;
                }
				
				setClip( true, clipX, y - 100 , width, 200 );
				// Once the first copy has fully left on the left, the offset restarts at the gap
				// size, where the trailing copy began, so the loop looks continuous.
				if( BitmapFont.scrollOffsets[cacheIndex] < -txtWidth ){
					BitmapFont.scrollOffsets[cacheIndex] = (short)height;
            	}
				
				//Draw two copies of the string
				drawChars(g, cc, x + BitmapFont.scrollOffsets[cacheIndex], y, align);
				drawChars(g, cc, x + BitmapFont.scrollOffsets[cacheIndex] + txtWidth + height, y, align);
				
				if(BitmapFont.scrollFlipped[cacheIndex]){
					BitmapFont.scrollOffsets[cacheIndex] -= 1;
				}
				
				BitmapFont.scrollFlipped[cacheIndex] = !BitmapFont.scrollFlipped[cacheIndex];
				
				//Text is scrolling
				setClip( false, 0, 0, 0 , 0 );
				
				return true;
			}
			
			drawChars(g, cc, x, y, align);
			
			return false;
		}
		
		return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // GET
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Выситывает высоту строки. записанную в шрифте. Если было переданно leading,
     * то он тоже расчитывается
     *
     * @return Высота строки, соответствующая его шрифту
     */
    public final int getLineHeight()
    {
    	// Height of one line plus the space below it: font height 10 with leading 2 gives 12.
    	return this.height + this.leading;
    }
    
    public final int getHeight()
    {
    	return this.height;
    }
    
    public final int getCharSpacing()
    {
    	return this.charSpacing;
    }
    
    public final int getLeading()
    {
    	return this.leading;
    }

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	public BitmapFont( Font font, int colors[] )
	{
		// Font mode: leading is 0, so the line height equals the Font height. colors is indexed by
		// page, and no glyph tables or pages are built. The console output only prints metrics.
		super();
		this.font = font;
		this.colors = colors;

		this.height = this.font.getHeight();
		this.leading = 0;
		System.out.print("fonth: ");
		int fontH = this.font.getBaselinePosition() + 1;
		System.out.print("" + fontH);
		System.out.println("-->" + this.height);
		this.spaceWidth = this.font.charWidth( ' ' );
	}

	/**
	 * Breaks after a space or '.' when the running width reaches width. A word with no earlier
	 * break point in the line is cut before char i, and the line gets a trailing "-". Newlines end
	 * a line and are turned into spaces in the output.
	 */
	private static String[] wrapByFont( char[] chars, int width, Font font )
	{
		int l = chars.length;
		int lineStart = 0;
		int lastC = 0;
		int lastS = 0;
		boolean toLong = false;
		Vector vec = new Vector();
		for ( int i = 0; i < l; i++ )
		{
			boolean wrap = false;
			toLong = false;
			char ch = chars[ i ];

			// The last char always closes the line with itself included, without a width check.
			if ( i == l - 1 )
			{
				// The end.
				lastC = i + 1;
				wrap = true;
			}
			else
			{
				// lastS tracks the most recent break candidate, so an overflow can fall back to
				// it.
				if ( ch == ' ' || ch == '.' )
				{
					lastS = i;
				}
				// Measures from lineStart through i for each char, so the width always covers the
				// whole pending line.
				int w = font.charsWidth( chars, lineStart, i - lineStart + 1 );
				if ( w >= width )
				{
					if ( ch == ' ' || ch == '.' )
					{
						lastC = i + 1;
					}
					else if ( lastS <= lineStart )
					{
						lastC = i;
						toLong = true;
					}
					else
					{
						lastC = lastS + 1;
					}
					wrap = true;
				}
				if ( ch == '\n' )
				{
					lastC = i + 1;
					wrap = true;
				}
			}
			if ( wrap )
			{
				String s = new String( chars, lineStart, lastC - lineStart );
				s = s.replace( '\n', ' ' );
				if ( toLong )
				{
					s += "-";
				}

				vec.addElement( s );
				lineStart = lastC;
			}
		}

		String[] s = new String[ vec.size() ];
		vec.copyInto( s );

		return s;
	}

}
