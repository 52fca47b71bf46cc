package unnamed;

/**
 * A list of text entries, one of them selected, scrolled when more entries are added than the
 * rows that fit. handleKey returns the id of the entry chosen with select.
 */
public final class Menu {

    public int x;
    public int y;
    public int width;
    public int height;
    public int itemCount;
    public int selectedIndex;
    /**
     * Rows that fit in the height.
     */
    public int capacity;
    /**
     * Width the scroll bar takes at the right edge when not all entries fit.
     */
    public int extraHeight = 6;
    public int scrollPos;
    /**
     * Extra indent of the entry texts.
     */
    public int gap;
    public int dimColor;
    public int textColor;
    public int highlightColor;
    public int selectedTextColor;
    public int normalTextColor;
    private String[] texts;
    private int[] ids;
    private boolean fitWidth;
    private TextRenderer font;
    private Painter canvas;

    /**
     * A width of -1 fits the menu to its entries; count is a first guess and the list grows past
     * it.
     */
    public final void init(int count, TextRenderer font, int x, int y, int width, int height, Painter canvas) {
        this.font = font;
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.height = height;
        fitWidth = width < 0;
        this.width = fitWidth ? 0 : width;
        texts = new String[count];
        ids = new int[texts.length];
        itemCount = 0;
        selectedIndex = 0;
        scrollPos = 0;
        capacity = Math.max(1, height / rowHeight());
    }

    /**
     * The icon is not drawn; no entry has one.
     */
    public final void addItem(String text, int id, TileSheet icon) {
        if (itemCount == texts.length) {
            String[] moreTexts = new String[itemCount << 1];
            int[] moreIds = new int[itemCount << 1];
            System.arraycopy(texts, 0, moreTexts, 0, itemCount);
            System.arraycopy(ids, 0, moreIds, 0, itemCount);
            texts = moreTexts;
            ids = moreIds;
        }
        texts[itemCount] = text;
        ids[itemCount] = id;
        itemCount++;
        if (fitWidth) {
            width = Math.max(width + (itemCount == capacity + 1 ? extraHeight : 0),
                    font.textWidth(text) + 4 + (itemCount > capacity ? extraHeight : 0));
        }
    }

    /**
     * Centres the menu on the screen.
     */
    public final void layout() {
        x = (canvas.width - width) >> 1;
        y = (canvas.bottom - height) >> 1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Scrolls just enough to show the selected entry.
     */
    public final void setSelected(int index) {
        selectedIndex = Math.max(0, Math.min(index, itemCount - 1));
        if (selectedIndex < scrollPos) {
            scrollPos = selectedIndex;
        } else if (selectedIndex >= scrollPos + capacity) {
            scrollPos = selectedIndex - capacity + 1;
        }
        canvas.addClipRect(x, y, width, height);
    }

    /**
     * Keys 2/15 and 8/16 move the selection, wrapping at the ends; select (5 or 13) returns the
     * selected entry's id. Everything else returns -1.
     */
    public final int handleKey(int key) {
        switch (key) {
            case 2:
            case 15:
                setSelected((selectedIndex + itemCount - 1) % itemCount);
                break;
            case 8:
            case 16:
                setSelected((selectedIndex + 1) % itemCount);
                break;
            case 5:
            case 13:
                return ids[selectedIndex];
            default:
                break;
        }
        return -1;
    }

    public final void draw() {
        int row = rowHeight();
        int scrollBar = itemCount > capacity ? extraHeight : 0;
        int saved = font.color;
        for (int i = 0; i < capacity && scrollPos + i < itemCount; i++) {
            int rowY = y + i * row;
            if (scrollPos + i == selectedIndex) {
                canvas.setColor(highlightColor);
                canvas.fillClipRects(x, rowY, width - scrollBar, row);
                font.color = selectedTextColor;
            } else {
                font.color = normalTextColor;
            }
            font.draw(canvas, texts[scrollPos + i], x + 2 + gap, rowY + 1, 0);
        }
        font.color = saved;
        if (scrollBar > 0) {
            canvas.drawScrollBar(x + width - extraHeight + 1, y, extraHeight - 2, capacity * row,
                    itemCount, capacity, scrollPos, dimColor, textColor);
        }
    }

    private int rowHeight() {
        return font.lineAdvance() + 2;
    }
}
