package unnamed;

import java.util.Vector;

/**
 * The <code>TextLayout</code> class wraps a string into lines that fit the bounds set by
 * the <code>setBounds</code> method, which takes the top-left corner x- and y-coordinates
 * and width & height. A '|' forces a line break; whitespace and '@' mark possible wrap
 * positions. A scroll bar is drawn on the right hand side of the bounds when not all lines
 * fit; a padding below three pixels disables the scroll bar.
 * <p/>
 * This class works directly with the <code>TextRenderer</code> class, which is used to
 * measure and draw the text.
 */
public final class TextLayout {
    /**
     * Width of the scroll bar at the right edge of the bounds; kept even.
     */
    public int padding;
    /**
     * Scroll bar frame color.
     */
    public int scrollFrameColor;
    /**
     * Scroll bar thumb color.
     */
    public int scrollThumbColor;
    private TextRenderer font;
    /**
     * Horizontal offset added to the scroll bar position and to the repainted width.
     */
    public int scrollBarOffset;
    private Vector lines;
    /**
     * Number of lines that fit in the bounds; read-only.
     */
    public int linesPerPage;
    /**
     * Number of wrapped lines; read-only.
     */
    public int lineCount;
    /**
     * First visible line.
     */
    public int firstLine;

    /**
     * The bounds are updated when the <i>setBounds()</i> method is called.
     */
    public int x,y;
    /**
     * The bounds are updated when the <i>setBounds</i> method is called.
     */
    public int width,height;

    public int alignment;
    public Painter canvas;

    /**
     * Instantiates a new text layout; be sure to set the bounds.
     */
    public TextLayout() {
        lines = new Vector();
        this.font = null;
        linesPerPage = 0;
        lineCount = 0;
        firstLine = 0;
        x = 0;
        y = 0;
        this.width = 0;
        this.height = 0;
        alignment = 0;
        padding = 5;
        scrollThumbColor = 8421504;
        scrollFrameColor = 0;
        scrollBarOffset = 0;
    }

    /**
     * Wraps a String into lines that fit the current bounds.
     *
     * @param text String to measure and wrap.
     * @param font Renderer used to measure and draw the text.
     * @param canvas Graphics container.
     * @return always 0.
     */
    public final int layout(String text, TextRenderer font, Painter canvas)
    {
        // make sure padding is an even value
        if((padding % 2) != 0) padding--;

        // set the items data members, and reset the scroll position
        firstLine = 0;
        this.font = font;

        // average character width, measured over a 16-character sample
        int quickWidth4 = font.textWidth("ABCWMabcwm.'0123") >> 4;

        // this tracks line height, which is the pixel height + font.leading
        int w;
        int lineHeight = font.lineAdvance();

        // find the width of the bounds; if it's too small, then allow
        // for a width of two characters (so we know we can fit at least one
        // word on a line)

        int boundedWidth = width - padding - 1;

        // sets the minimum width of width2 characters, minCharWidth*2
        if(boundedWidth < (quickWidth4 * 2))
        {
            // Keeps at least two average characters per line so the loop always advances.
            boundedWidth = (quickWidth4 * 2);
        }

        // number of characters after which the line width is measured
        int quickWidth3 = ((boundedWidth / quickWidth4) * 3) >> 2;
        int t = -1;

        // calculates how many items fit on a single page, and get the 
        // length of the string
        linesPerPage = height / lineHeight;
        int len = text.length();

        // look for carriage returns next
        int i = 0;
        lineCount = 0;

        lines.removeAllElements();

        while(i < len)
        {
            // set counter to the beginning of the current item
            t = i;

            // item width
            w = 0;

            // last wrap position
            int start0 = -1;

            // look for a word wrap position and populate the wrap pointer
            while((t < len) && (w < boundedWidth))
            {
                // found a carriage return - this iteration will be
                // the last one.  all subsequent iterations will start a
                // new item
                if(text.charAt(t) == '|')
                {
                    start0 = t;
                    t++;
                    break;
                }
                // found whitespace - a possible wrap position
                else if(isSpace(text.charAt(t)))
                {
                    // skip any consecutive whitespace
                    while((t < len) && (isSpace(text.charAt(t))))
                    {
                        t++;
                    }
                    // set the pointer to the last space
                    start0 = t - 1;
                }
                else
                {
                    // '@' marks a position where a word may be split
                    if(text.charAt(t) == '@') start0 = t;
                    t++;

                    // measure the line only once it holds enough characters
                    // to possibly overflow
                    if(quickWidth3 < (t - i))
                    {
                        w = font.textWidth(text.substring(i, t));
                    }
                }
            }

            // on overflow, break at the last wrap position ('@' stays on this line),
            // or after the last character that fits if there is none; a '|' ends the line
            // and is skipped

            if((w >= boundedWidth))
            {
                if(start0 == -1)
                {
                    t--;
                    // the first measurement may already overflow by several wide characters
                    while((t > i + 1) && (font.textWidth(text.substring(i, t)) >= boundedWidth))
                    {
                        t--;
                    }
                }
                else if(text.charAt(start0) == '@')
                {
                    // The '@' stays at the end of this line and the next line begins after it.
                    t = start0 + 1;
                }
                else t = start0;
            }
            else if(start0 != -1)
            {
                // '|' excluded from the line; the increment below skips it.
                if(text.charAt(start0) == '|') t = start0;
            }

            lines.addElement(text.substring(i, t));

            i = t;

            lineCount++;

            // Those two breaks end exactly where the next line should begin, so this cancels the
            // skip that follows.
            if((w >= boundedWidth) && ((start0 == -1) || (text.charAt(start0) == '@')))
            {
                i--;
            }

            i++;
        }

        // Text ending in a '|' or a space run leaves an empty last line, which is not counted,
        // though it remains stored.
        if((lineCount > 0) && (((String)lines.elementAt(lineCount-1)).length() == 0)) lineCount--;

        this.canvas = canvas;

        return 0;
    }

    /**
     * Releases all data for completion, or for loading in another copy.
     */
    public final void clear()
    {
        // free up memory used by the items
        lines.removeAllElements();

        // garbage collect
        System.gc();
    }

    /**
     * Paints the text to the boundaries specified by <i>setBounds</i>.
     */
    public final void paint()
    {
        if(font == null) return;
        
        int v;
        int offsetX;

        v = this.y;

        // make sure padding is an even value
        if((padding % 2) != 0) padding--;

        // left edge by default
        offsetX = x;

        // get the alignment for the text call
        if(alignment != 0)
        {
            if(alignment == 2)
            {
                // Centre anchor moves left by the padding, keeping text off the scroll bar.
                offsetX = (x + (width >> 1)) - padding;
            }
            else if(alignment == 1)
            {
                // Right anchor sits just left of the scroll bar and its one-pixel gap.
                offsetX = (x + width) - padding - 1;
            }
        }

        int lineAdvance = font.lineAdvance();

        // iterate through each of the visible bucket items and
        // align the items
        for(int i = 0; i < linesPerPage; i++)
        {
            // make sure this item exists before drawing it
            if((i + firstLine) < lines.size())
            {
                // this draws the item with the correct alignment
                font.draw(canvas, (String)lines.elementAt(firstLine + i), offsetX, v, alignment);
                // increase next drawing position for the next item
                v += lineAdvance;
            }
        }

        // skip the scroll bar when it is too narrow, no line fits,
        // or all lines are visible
        if(padding < 3 || linesPerPage <= 0 || lineCount <= linesPerPage)
        {
            return;
        }

        // draw the scroll bar; 'scrollBarOffset' shifts it horizontally so it can be
        // placed outside of the boundary coordinates
        canvas.drawScrollBar(this.x + width - padding + scrollBarOffset, this.y, padding, height, lineCount, linesPerPage, firstLine, scrollFrameColor, scrollThumbColor);
    }

    /**
     * Scrolls down one line; this returns true if the last line is already
     * visible.
     */
    public final boolean scrollForward()
    {
        // Moves only while lines remain below the visible page.
        if((lineCount - firstLine) > linesPerPage)
        {
            // there are more items to scroll down to
            firstLine++;
            return false;
        }

        // otherwise, just return true
        return true;
    }

    /**
     * Scrolls one line up (keys 2 and 15) or down (keys 8 and 16) and repaints
     * the bounds; returns true if the key is one of these.
     */
    public final boolean handleKey(int key)
    {
        switch(key)
        {
            case 2:
            case 15:
                {
                    if(firstLine > 0)
                    {
                        firstLine--;
                        // Only the text area plus the scroll bar column is marked for repainting.
                        canvas.addClipRect(x, y, width + scrollBarOffset + 1, height);
                    }
                    // Scroll keys count as handled even at an end of the text.
                    return true;
                }
            case 8:
            case 16:
                {
                    if((lineCount - firstLine) > linesPerPage)
                    {
                        // there are more items to scroll down to
                        firstLine++;
                        canvas.addClipRect(x, y, width + scrollBarOffset + 1, height);
                    }
                    return true;
                }
        }

        return false;
    }

    /**
     * Resets the scroll position to zero.
     */
    public final void resetScroll()
    {
        firstLine = 0;
    }

    private static boolean isSpace(char c)
    {
        return ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'));
    }

    /**
     * Specifies an x and y offset for the drawing position and also a width and
     * height for the bounds. The <code>TextLayout</code> object uses this boundary to lay out
     * the string.
     */
    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
