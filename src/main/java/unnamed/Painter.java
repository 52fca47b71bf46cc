/*
 * Draws sprites, digit strings, filled rectangles, lines, bevelled boxes and scroll bars onto a
 * Graphics, but only inside a shared list of clip rectangles. addClipRect adds areas to that
 * static list, merging overlapping ones and cropping them to the screen minus its bottom 16 rows.
 * Each drawing call passes its area through collectClips, which cuts it against every listed
 * rectangle, and then repeats the Graphics operation once per piece. Because the lists are static,
 * every Painter shares them, and setGraphics(null) empties the list. A Graphics must be set before
 * any drawing call, since each one dereferences it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    public int width;
    public int bottom;
    private int[] viewRect = new int[4];
    /**
     * Screen area that clip rectangles are cropped to, and the single rectangle the list falls
     * back to when it is full; stored as x, y, width, height like every rectangle here.
     */
    private int[] fullRect = new int[4];
    /**
     * Shared output buffer for intersectRect, overwritten by both addClipRect and collectClips.
     */
    private int[] scratchRect = new int[4];
    private int color;
    public Graphics graphics;
    private GameEngine screen;
    /**
     * Areas that drawing may touch; only the first clipCount rows are live.
     */
    public static int[][] clipStack = new int[32][4];
    public static int clipCount = 0;
    /**
     * Pieces of the current draw call's area, one per clip rectangle it intersects, filled by
     * collectClips.
     */
    private static int[][] activeClips = new int[32][4];
    private static int activeCount = 0;

    public Painter(GameEngine gs) {
        this.screen = gs;
        this.width = gs.getWidth();
        // Leaves out the last 16 rows of the screen height, the same rows fullRect excludes.
        this.bottom = gs.screenHeight - 16;
        this.color = 0x000000;

        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = width;
        viewRect[3] = gs.screenHeight - 16;

        fullRect[0] = 0;
        fullRect[1] = 0;
        fullRect[2] = width;
        fullRect[3] = gs.screenHeight - 16;
    }

    public final void drawSpriteClipped(TileSheet spr,
            int x, int y,
            int w, int h,
            int offsetPx, int offsetPy) {

        if (collectClips(x, y, w, h)) {
            for (int i = activeCount - 1; i >= 0; i--) {
                // The clip is capped at what is left of the image past the source offset. The
                // image is placed at x - offsetPx, so source point (offsetPx, offsetPy) lands at
                // (x, y).
                int clipW = Math.min(spr.imageWidth - offsetPx, activeClips[i][2]);
                int clipH = Math.min(spr.imageHeight - offsetPy, activeClips[i][3]);
                if (clipW > 0 && clipH > 0) {
                    graphics.setClip(activeClips[i][0], activeClips[i][1], clipW, clipH);
                    graphics.drawImage(spr.image, x - offsetPx, y - offsetPy, Graphics.TOP | Graphics.LEFT);
                    // Restores a full-screen clip, including the bottom 16 rows, after each piece.
                    graphics.setClip(0, 0, width, screen.screenHeight);
                }
            }
        }
    }

    public final void drawSprite(TileSheet spr, int x, int y) {
        drawSpriteClipped(spr, x, y, spr.imageWidth, spr.imageHeight, 0, 0);
    }

    public final void drawSpriteCentered(TileSheet spr) {
        // width - imageWidth >> 1 halves the whole difference, since - binds tighter than >>.
        // Vertical centring uses the full screenHeight, not bottom.
        drawSpriteClipped(spr, width - spr.imageWidth >> 1, (screen.screenHeight - spr.imageHeight) >> 1,
                spr.imageWidth, spr.imageHeight, 0, 0);
    }

    public final void drawSpriteFrame(TileSheet spr, int x, int y, int fx, int fy) {
        // Picks frame (fx, fy) of a grid of equal tiles: frame (2, 1) with 16x16 tiles takes
        // source offset (32, 16).
        drawSpriteClipped(spr, x, y, spr.tileWidth,
                spr.tileHeight, spr.tileWidth * fx,
                spr.tileHeight * fy);
    }

    public final void drawNumber(TileSheet spr, int val, int minDigits,
            int x, int y, int align) {
        // Counts the decimal digits of val by comparison: 4711 gives 4, and 0 gives 1.
        int digits = (val < 10000 ? (val < 100 ? (val < 10 ? 1 : 2) : (val < 1000 ? 3 : 4)) : (val < 1000000 ? (val < 100000 ? 5 : 6) : (val < 100000000 ? (val < 10000000 ? 7 : 8) : (val < 1000000000 ? 9 : 10))));
        // Extra digits from minDigits come out as leading zeros, because val has reached 0 and
        // tile 0 is drawn for them.
        digits = Math.max(digits, minDigits);
        // Digits are drawn right to left, each tileWidth + 1 pixels apart. With align 0, x is the
        // leftmost digit: 3 digits of width 5 start at x + 12. With align 2 that start is halved
        // to x + 6, centring on x; any other align leaves x as the rightmost digit.
        if (align == 0) {
            x += (digits - 1) * (spr.tileWidth + 1);
        } else if (align == 2) {
            x += (digits - 1) * (spr.tileWidth + 1) >> 1;
        }
        for (int i = 0; i < digits; i++) {
            // Digit d is the d-th tile across the strip, drawn at full image height.
            drawSpriteClipped(spr, x, y, spr.tileWidth, spr.imageHeight,
                    spr.tileWidth * (val % 10), 0);
            x -= spr.tileWidth + 1;
            val /= 10;
        }
    }

    public final void fillClipRects(int x, int y, int w, int h) {
        if (collectClips(x, y, w, h)) {
            // The clip is reset once to the full screen; the pieces themselves bound the fill.
            graphics.setClip(0, 0, width, screen.screenHeight);
            for (int i = activeCount - 1; i >= 0; i--) {
                graphics.fillRect(activeClips[i][0], activeClips[i][1],
                        activeClips[i][2], activeClips[i][3]);
            }
        }
    }

    public static int packRgb(int r, int g, int b) {
        // Each channel is masked to 8 bits, so 256 wraps to 0: packRgb(256, 1, 2) gives 0x000102.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static int getRed(int c) {
        return (c >> 16) & 0xFF;
    }

    private static int getGreen(int c) {
        return (c >> 8) & 0xFF;
    }

    private static int getBlue(int c) {
        return c & 0xFF;
    }

    public final void setColor(int c) {
        // Keeps the colour in a field so drawBevelBox can save it.
        this.color = c;
        graphics.setColor(color);
    }

    public final void setRgb(int r, int g, int b) {
        color = packRgb(r, g, b);
        graphics.setColor(color);
    }

    public final void drawVerticalLine(int x, int y, int len) {
        if (collectClips(x, y, 1, len)) {
            graphics.setClip(0, 0, width, screen.screenHeight);
            for (int i = activeCount - 1; i >= 0; i--) {
                graphics.drawLine(activeClips[i][0], activeClips[i][1],
                        activeClips[i][0], activeClips[i][1] + activeClips[i][3] - 1);
            }
        }
    }

    /**
     * The argument order is y, x, len, unlike drawVerticalLine.
     */
    public final void drawHorizontalLine(int y, int x, int len) {
        if (collectClips(x, y, len, 1)) {
            graphics.setClip(0, 0, width, screen.screenHeight);
            for (int i = activeCount - 1; i >= 0; i--) {
                graphics.drawLine(activeClips[i][0], activeClips[i][1],
                        activeClips[i][0] + activeClips[i][2] - 1, activeClips[i][1]);
            }
        }
    }

    public final void drawRectOutline(int x, int y, int w, int h) {
        drawVerticalLine(x, y, h);
        drawVerticalLine(x + w - 1, y, h);
        drawHorizontalLine(y, x, w);
        drawHorizontalLine(y + h - 1, x, w);
    }

    /**
     * Edges use a lighter shade (each channel plus half, capped at 255) and a darker one (half):
     * 0x804020 gives 0xC06030 and 0x402010, and a channel of 200 caps at 255. raised puts the dark
     * shade on top and left and the light one on bottom and right; otherwise the reverse. The fill
     * is inset by one pixel.
     */
    public final void drawBevelBox(int x, int y, int w, int h, int colour, boolean raised) {
        int r = getRed(colour);
        int g = getGreen(colour);
        int b = getBlue(colour);
        int hr = Math.min(255, r + (r >> 1));
        int hg = Math.min(255, g + (g >> 1));
        int hb = Math.min(255, b + (b >> 1));
        int sr = r >> 1;
        int sg = g >> 1;
        int sb = b >> 1;
        int savedColor = color;
        setRgb(r, g, b);
        fillClipRects(x + 1, y + 1, w - 2, h - 2);
        if (raised) {
            setRgb(sr, sg, sb);
            drawHorizontalLine(y, x, w - 1);
            drawVerticalLine(x, y, h - 1);
            setRgb(hr, hg, hb);
        } else {
            setRgb(hr, hg, hb);
            drawHorizontalLine(y, x, w - 1);
            drawVerticalLine(x, y, h - 1);
            setRgb(sr, sg, sb);
        }
        drawHorizontalLine(y + h - 1, x, w - 1);
        drawVerticalLine(x + w - 1, y, h - 1);
        // Only the colour field is restored; the Graphics keeps the last edge colour until the
        // next setColor or setRgb.
        color = savedColor;
    }

    public final void setGraphics(Graphics g) {
        // Passing null also empties the shared clip list; a non-null Graphics leaves it as it is.
        if (g == null) {
            clipCount = 0;
        }
        this.graphics = g;
    }

    private static void removeClip(int idx) {
        // Shifts later rectangles down one slot, keeping list order.
        for (int i = idx; i < clipCount - 1; i++) {
            clipStack[i][0] = clipStack[i + 1][0];
            clipStack[i][1] = clipStack[i + 1][1];
            clipStack[i][2] = clipStack[i + 1][2];
            clipStack[i][3] = clipStack[i + 1][3];
        }
        clipCount--;
    }

    private void pushClip(int[] r) {
        // When all 32 slots are used, the list collapses to one rectangle covering fullRect, so
        // the whole drawable area is covered.
        if (clipCount < 32) {
            clipStack[clipCount][0] = r[0];
            clipStack[clipCount][1] = r[1];
            clipStack[clipCount][2] = r[2];
            clipStack[clipCount][3] = r[3];
            clipCount++;
        } else {
            clipStack[0][0] = fullRect[0];
            clipStack[0][1] = fullRect[1];
            clipStack[0][2] = fullRect[2];
            clipStack[0][3] = fullRect[3];
            clipCount = 1;
        }
    }

    public final void addClipRect(int x, int y, int w, int h) {
        // The rectangle is first cropped to fullRect; a result with no area is dropped.
        if (intersectRect(fullRect, x, y, w, h, scratchRect)) {
            for (int i = 0; i < clipCount; i++) {
                // Edges that only touch count as overlapping. The first overlapping rectangle is
                // removed and the bounding box of both is added again, which can merge further:
                // {0,0,10,10} plus {5,5,10,10} becomes {0,0,15,15}. Each merge removes one entry,
                // so the recursion ends.
                if (rectsOverlap(clipStack[i], scratchRect)) {
                    int nx = Math.min(clipStack[i][0], scratchRect[0]);
                    int ny = Math.min(clipStack[i][1], scratchRect[1]);
                    int nx2 = Math.max(clipStack[i][0] + clipStack[i][2], scratchRect[0] + scratchRect[2]);
                    int ny2 = Math.max(clipStack[i][1] + clipStack[i][3], scratchRect[1] + scratchRect[3]);
                    removeClip(i);
                    addClipRect(nx, ny, nx2 - nx, ny2 - ny);
                    return;
                }
            }
            pushClip(scratchRect);
        }
    }

    private static boolean overlaps(int[] r, int x, int y, int w, int h) {
        // Edges are inclusive, so rectangles sharing only a border pass; intersectRect then
        // rejects them.
        return x <= r[0] + r[2] && r[0] <= x + w && y <= r[1] + r[3] && r[1] <= y + h;
    }

    private static boolean rectsOverlap(int[] a, int[] b) {
        return b[0] <= a[0] + a[2] && a[0] <= b[0] + b[2] && b[1] <= a[1] + a[3] && a[1] <= b[1] + b[3];
    }

    private static boolean intersectRect(int[] clip, int x, int y, int w, int h, int[] out) {
        // Writes the intersection into out even when it is empty, and returns true only for
        // positive width and height: {0,0,10,10} with (5,5,10,10) gives {5,5,5,5}.
        out[0] = Math.max(clip[0], x);
        out[2] = Math.min(clip[0] + clip[2], x + w) - out[0];
        out[1] = Math.max(clip[1], y);
        out[3] = Math.min(clip[1] + clip[3], y + h) - out[1];
        return out[3] > 0 && out[2] > 0;
    }

    private boolean collectClips(int x, int y, int w, int h) {
        // Fills activeClips from the end of clipStack backwards, and every draw loop walks
        // activeClips backwards again, so pieces are drawn in list order. Returns false when the
        // area misses every rectangle, and callers then draw nothing.
        activeCount = 0;
        for (int i = clipCount - 1; i >= 0; i--) {
            if (overlaps(clipStack[i], x, y, w, h) && intersectRect(clipStack[i], x, y, w, h, scratchRect)) {
                activeClips[activeCount][0] = scratchRect[0];
                activeClips[activeCount][1] = scratchRect[1];
                activeClips[activeCount][2] = scratchRect[2];
                activeClips[activeCount][3] = scratchRect[3];
                activeCount++;
            }
        }
        return activeCount > 0;
    }

    /**
     * Thumb height is h*visible/total, at least 3 pixels. Its position steps in 10-bit fixed
     * point: with h 100, thumb 40 and 60 steps, dy = 60*1024/60 = 1024, one pixel per step. total
     * must exceed visible, or the division fails.
     */
    public final void drawScrollBar(int x, int y, int w, int h,
            int total, int visible, int firstVisible,
            int frameColor, int thumbColor) {
        int thumbH = h * visible / total;
        if (thumbH < 3) {
            thumbH = 3;
        }
        int travel = h - thumbH << 10;
        int dy = travel / (total - visible);
        int thumbY;
        // Pins the thumb to the bottom at the last step so rounding never leaves a gap.
        if (visible + firstVisible >= total) {
            thumbY = y + h - thumbH;
        } else {
            thumbY = y + (dy * firstVisible >> 10);
        }
        setColor(frameColor);
        // The frame spans x to x + w, and the thumb fills its inside columns x + 1 to x + w - 1,
        // one pixel short of the thumb's top and bottom.
        drawRectOutline(x, y, w + 1, h);
        setColor(thumbColor);
        fillClipRects(x + 1, thumbY + 1, w - 1, thumbH - 2);
    }
}
