package unnamed;

/**
 * An item of a Dialog: an expandable text field, typed on the keypad while expanded, or a plain
 * button.
 */
public final class MenuItem {

    /**
     * Indexed by the keypad digit; repeated taps cycle through a key's string, e.g. key 2 gives A,
     * B, C, 2, then A again.
     */
    private static final String[] KEY_CHARS = {
        " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean expandable;
    public boolean expanded;
    public boolean enabled = true;
    public boolean visible = true;
    private Dialog owner;
    private TextRenderer font;
    private Painter drawer;
    private String text = "";
    private int maxChars;
    /**
     * Any value but 1 means letters and digits.
     */
    private int charset = 4;
    private int lastKey = -1;
    private int tapTimer;
    private int blinkTimer;

    public MenuItem(Dialog owner) {
        this.owner = owner;
    }

    public final void init(int id, int maxChars, boolean expandable, TextRenderer font, Painter drawer) {
        this.id = id;
        this.expandable = expandable;
        this.font = font;
        this.drawer = drawer;
        expanded = false;
        text = "";
        setSize(charset, maxChars);
    }

    /**
     * Charset 1 takes digits only; any other takes the letters of the keypad and digits.
     */
    public final void setSize(int charset, int maxChars) {
        this.charset = charset;
        this.maxChars = maxChars;
        // Room for maxChars of the widest character plus a 1-pixel margin on each side: a width of
        // 8 and 10 chars give 82.
        width = font.maxCharWidth() * maxChars + 2;
        height = font.lineAdvance() + 2;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setText(String text) {
        this.text = text;
        repaint();
    }

    public final String getText() {
        return text;
    }

    /**
     * Read by Dialog.findFreeSlot: a button always counts as used, a field only once it holds
     * text.
     */
    public final boolean isUsed() {
        return !expandable || text.length() > 0;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Forgetting the last key makes the next keypad press add a character rather than change
        // one.
        lastKey = -1;
        repaint();
    }

    /**
     * While expanded: a keypad key adds its first character, or, pressed again within a second,
     * turns the last character into the key's next one; 14 deletes; 17 and 18 step the last
     * character back and forth through the characters of all keys.
     */
    public final void handleKey(int key) {
        if (!expanded) {
            return;
        }
        int len = text.length();
        if (key >= 0 && key <= 9) {
            String chars = charset == 1 ? String.valueOf(key) : KEY_CHARS[key];
            // One-character strings, such as "1" or any digit under charset 1, always add rather
            // than cycle.
            if (key == lastKey && tapTimer > 0 && len > 0 && chars.length() > 1) {
                // Text ending in 'B' with key 2: index 1 becomes 2, giving 'C'. A last character
                // not on this key gives index -1, and so the key's first character.
                int next = (chars.indexOf(text.charAt(len - 1)) + 1) % chars.length();
                text = text.substring(0, len - 1) + chars.charAt(next);
            } else if (len < maxChars) {
                text = text + chars.charAt(0);
            } else {
                // A full field ignores the press and keeps its multi-tap state.
                return;
            }
            lastKey = key;
            tapTimer = 1000;
        } else if (key == 14) {
            if (len > 0) {
                text = text.substring(0, len - 1);
            }
            lastKey = -1;
        } else if ((key == 17 || key == 18) && len > 0) {
            String all = charset == 1 ? "0123456789" : " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            // Adding length - 1 steps back without a negative index: 'A' at 1 plus 36 is 37, which
            // wraps to 0, the space.
            int pos = all.indexOf(text.charAt(len - 1)) + (key == 18 ? 1 : all.length() - 1);
            text = text.substring(0, len - 1) + all.charAt(pos % all.length());
            lastKey = -1;
        }
        repaint();
    }

    /**
     * Ends a pending multi-tap after a second and blinks the cursor of an expanded field.
     */
    public final void refresh(int elapsed) {
        if (tapTimer > 0) {
            tapTimer -= elapsed;
        }
        if (expanded) {
            // Cycles through 0-999 ms; the cursor shows for the first 500.
            blinkTimer = (blinkTimer + elapsed) % 1000;
            repaint();
        }
    }

    public final void paint() {
        if (!visible) {
            return;
        }
        drawer.setColor(owner.highlightColor);
        drawer.fillClipRects(x, y, width, height);
        // The font is shared, so its colour is set for this draw and put back afterwards.
        int color = font.color;
        font.color = enabled ? owner.textColor : owner.dimColor;
        // Fields are drawn from their left edge plus 1, buttons from their middle.
        font.draw(drawer, text, expandable ? x + 1 : x + (width >> 1), y + 1, expandable ? 0 : 2);
        font.color = color;
        if (expanded && blinkTimer < 500) {
            drawer.setColor(owner.dimColor);
            drawer.drawVerticalLine(x + 1 + font.textWidth(text), y + 1, height - 2);
        }
    }

    private void repaint() {
        // Only the item's own rectangle; the selection outline around it is marked by
        // Dialog.setSelected.
        drawer.addClipRect(x, y, width, height);
    }
}
