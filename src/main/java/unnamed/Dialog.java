/*
 * Keeps a fixed number of menu items, tracks which one is selected and turns key codes into item
 * actions. init sizes the array and resets state, addItem fills the slots in order, and paint,
 * refreshAll, handleKey and the size getters then walk all itemCount slots. Moving the selection
 * wraps around, collapses every item and queues each item's padded outline for repainting.
 * handleKey returns an item's id when it is activated, -1 on back, and 0 for anything else.
 */
package unnamed;

public final class Dialog {

    /**
     * Read by each MenuItem's paint: highlightColor fills the item, textColor draws enabled text,
     * and dimColor draws disabled text and the cursor.
     */
    public int dimColor = Painter.packRgb(110, 0, 0);
    public int textColor = Painter.packRgb(255, 255, 255);
    public int highlightColor = Painter.packRgb(255, 255, 255);
    public static Painter drawer;
    public static GameEngine gameScreen;
    private TextRenderer font = null;
    private int itemCount = 0;
    private int selectedIndex = -1;
    private MenuItem[] items;
    /**
     * The next slot addItem fills; a call after all itemCount slots are filled throws
     * ArrayIndexOutOfBoundsException.
     */
    private int addedCount = 0;

    /**
     * Painter and engine are static, so the last init is shared by every Dialog. Slots start null;
     * addItem must fill all itemCount of them before the other methods index items.
     */
    public final void init(int count, TextRenderer font, Painter painter,
            GameEngine engine) {
        itemCount = count;
        this.font = font;
        drawer = painter;
        gameScreen = engine;
        items = new MenuItem[itemCount];
        selectedIndex = 0;
        addedCount = 0;
    }

    public final void addItem(int id, int maxChars, boolean expandable) {
        items[addedCount] = new MenuItem(this);
        items[addedCount].init(id, maxChars, expandable, font, drawer);
        addedCount++;
    }

    public final void setSelected(int idx) {
        // An index at or past itemCount changes nothing. The clip areas use the same 4-pixel
        // margin as the outline paint draws, so the old outline gets repainted away.
        if (idx < itemCount) {
            for (int i = 0; i < itemCount; i++) {
                items[i].setExpanded(false);
                drawer.addClipRect(items[i].x - 4,
                        items[i].y - 4, items[i].width + 8,
                        items[i].height + 8);
            }
            selectedIndex = idx;
        }
    }

    public final MenuItem findItemById(int id) {
        for (int q = 0; q < itemCount; q++) {
            if (items[q].id == id) {
                return items[q];
            }
        }
        return null;
    }

    public final void refreshAll(int elapsed) {
        for (int q = 0; q < itemCount; q++) {
            items[q].refresh(elapsed);
        }
    }

    public final void paint() {
        for (int q = 0; q < itemCount; q++) {
            if (q == this.selectedIndex) {
                drawer.setRgb(200, 200, 200);
                drawer.drawRectOutline(items[q].x - 4,
                        items[q].y - 4, items[q].width + 8,
                        items[q].height + 8);
            }
            items[q].paint();
        }
    }

    /**
     * Buttons always count as used, so only an expandable item with empty text is free; returns
     * the first such index, or -1.
     */
    public final int findFreeSlot() {
        for (int q = 0; q < itemCount; q++) {
            if (!items[q].isUsed()) {
                return q;
            }
        }
        return -1;
    }

    public final int handleKey(int key) {
        // key codes: 5/13 activate, 14 cancel, 15/16 previous/next item
        switch (key) {
            // On an expandable item the first press expands it; later presses go on as keypad 5,
            // which types that key's letters.
            case 5:
                if (items[selectedIndex].expandable) {
                    if (items[selectedIndex].expanded) {
                        items[selectedIndex].handleKey(key);
                    } else {
                        items[selectedIndex].setExpanded(true);
                    }
                    break;
                }
                return items[selectedIndex].id;
            // Select toggles an expandable item open and shut, and activates any other item.
            case 13:
                if (items[selectedIndex].expandable) {
                    items[selectedIndex].
                            setExpanded(!items[selectedIndex].expanded);
                    break;
                }
                return items[selectedIndex].id;
            // Back deletes a character in an expanded item; otherwise the dialog returns -1.
            case 14:
                if (items[selectedIndex].expanded) {
                    items[selectedIndex].handleKey(key);
                    break;
                }
                return -1;
            case 15:
                // isLocked returns false, so an expanded item takes up and down as 17 and 18,
                // stepping its last character instead of moving the selection.
                if (!GameEngine.isLocked()
                        && items[selectedIndex].expanded) {
                    items[selectedIndex].handleKey(17);
                    break;
                }
                // Wraps around: with 3 items, index 0 becomes 3 - 1 = 2 and index 2 becomes 1;
                // down below wraps 2 back to 0.
                selectedIndex =
                        ((selectedIndex - 1 == -1)
                        ? itemCount : selectedIndex) - 1;
                setSelected(selectedIndex);
                break;
            case 16:
                if (!GameEngine.isLocked()
                        && items[selectedIndex].expanded) {
                    items[selectedIndex].handleKey(18);
                    break;
                }
                selectedIndex = (selectedIndex + 1) % itemCount;
                setSelected(selectedIndex);
                break;
            default:
                // Digits and any other code go to the selected item, which ignores them while
                // collapsed.
                items[selectedIndex].handleKey(key);
        }

        return 0;
    }

    public final int getMaxWidth() {
        int itemMax = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].width > itemMax) {
                itemMax = items[i].width;
            }
        }
        // Adds the 4 pixels of padding on each side that the outline uses.
        return itemMax + 8;
    }

    public final int getTotalHeight() {
        // Spans the padded outlines from the first item's top to the last item's bottom, so items
        // must be placed top to bottom: first y 10, last y 50 with height 12 gives 66 - 6 = 60.
        // Returns 0 until both slots are filled.
        if ((items[0] != null) && (items[itemCount - 1] != null)) {
            return (items[itemCount - 1].y + items[itemCount - 1].height + 4)
                    - (items[0].y - 4);
        }
        return 0;
    }

    public final int getLeft() {
        if (items[0] != null) {
            return items[0].x - 4;
        }
        return 0;
    }

    public final int getTop() {
        if (items[0] != null) {
            return items[0].y - 4;
        }
        return 0;
    }

    public final void shift(int x, int y) {
        for (int i = 0; i < itemCount; i++) {
            items[i].setPosition(items[i].x + x, items[i].y + y);
        }
    }

    public static int getPadding() {
        return 4;
    }
}
