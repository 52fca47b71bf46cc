/*
 * Wraps an LCDUI Font with a color and line spacing, and uses it to measure and draw strings.
 * Drawing repeats the string once for each rectangle in Painter's static clip stack, using the
 * Graphics the painter holds at that moment.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private Font font;

    public int lineHeight;
    
    public int leading;
    
    public int color;

    public TextRenderer(Font font)
    {
        // The color is packed as 0xRRGGBB and defaults to white.
        this.color = 0xFFFFFF;
        this.font = font;
        this.leading = 0;
        this.lineHeight = this.font.getHeight();
    }
    
    public final int textWidth(String str)
    {
        return this.font.stringWidth(str);
    }
    
    public final void draw(Painter canvas, String str, int x, int y, int alignment)
    {
        if(str == null) return;
        
        Graphics g = canvas.graphics;
        // Drawing is skipped until the painter has a Graphics object.
        if(g == null) return;

        // draw once for each clip rectangle of the painter
        g.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        g.setFont(font);

        // When clipCount is 0, nothing is drawn. Each setClip replaces the previous clip rather
        // than intersecting with it.
        for(int i = 0; i < Painter.clipCount; i++)
        {
            g.setClip(Painter.clipStack[i][0],Painter.clipStack[i][1],Painter.clipStack[i][2],Painter.clipStack[i][3]);

            // Alignment 0 anchors at the left, 1 at the right and 2 at the center of x, with y as
            // the top. Any other value draws nothing.
            if(alignment == 2)
            {
                g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
            }
            else if (alignment == 0)
            {
                g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (alignment == 1)
            {
                g.drawString(str, x, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
    
    public final int lineAdvance()
    {
        return lineHeight + leading;
    }
    
    public final int maxCharWidth()
    {
        return font.stringWidth("W");
    }
}
