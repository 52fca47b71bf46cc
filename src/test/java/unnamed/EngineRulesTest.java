/*
 * Tests the engine parts one at a time on an app that is booted once and then destroyed. The parts
 * are the state stack, the dialog, the menu layout, text wrapping, the dirty-rectangle list and
 * resource groups. Most checks work on the statics that AGE_App and StarWars_BFTR expose (canvas,
 * engine, strings), so each test depends on the boot in bootAndStop having run first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

public class EngineRulesTest {

    /**
     * Set once in bootAndStop and shared by every test for its font and state stack.
     */
    private static StarWars_BFTR app;

    @BeforeClass
    public static void bootAndStop() {
        app = Phone.toMainMenu();
        app.destroyApp(true);
    }

    /**
     * The stack keeps at most 32 entries and never drops its bottom one. The assertions below show
     * both rules.
     */
    @Test
    public void theStateStackPushesPopsAndKeepsItsBottom() {
        // PeekState(n) looks n entries below the top and returns -1 past the bottom, so depth ends
        // as the number of entries below the top.
        int depth = 0;
        while (app.PeekState(depth + 1) != -1) {
            depth++;
        }
        app.SetState(99);
        assertEquals(99, app.PeekState(0));
        // This pushes 40 - depth values, more than the stack can hold.
        for (int i = depth; i < 40; i++) {
            app.PushState(100 + i);
        }
        // The top is 130 and not 139. The push of 130 filled the stack to 32 entries (positions 0
        // to 31), and the pushes of 131 to 139 were dropped.
        assertEquals(130, app.PeekState(0));
        // 99 still sits at position depth, which is 31 - depth below the top at position 31.
        assertEquals(99, app.PeekState(31 - depth));
        app.PopState();
        assertEquals(129, app.PeekState(0));
        // Forty pops is more than the stack holds, yet one entry remains afterwards.
        for (int i = 0; i < 40; i++) {
            app.PopState();
        }
        assertEquals(-1, app.PeekState(1));
        app.PushState(99);
        app.PopState();
        // A push and pop on the single-entry stack leaves it at one entry again.
        assertEquals(-1, app.PeekState(1));
    }

    /**
     * Item 1 can be expanded and item 2 cannot. The return value of handleKey is -1, 0 or an item
     * id, as the assertions show case by case.
     */
    @Test
    public void theDialogMovesFocusExpandsTheFieldAndReportsItsButtons() {
        Dialog dialog = new Dialog();
        dialog.init(2, app.font, AGE_App.canvas, AGE_App.engine);
        dialog.addItem(1, 6, true);
        dialog.addItem(2, 3, false);
        dialog.setSelected(0);
        assertEquals(0, dialog.findFreeSlot());
        // With nothing expanded, key 14 is not handled and gives -1.
        assertEquals(-1, dialog.handleKey(14));
        // Key 5 on item 1 expands it and gives 0 instead of its id.
        assertEquals(0, dialog.handleKey(5));
        assertTrue(dialog.findItemById(1).expanded);
        assertEquals(0, dialog.handleKey(14));
        assertEquals(0, dialog.handleKey(13));
        assertFalse(dialog.findItemById(1).expanded);
        // Key 15 moves focus to item 2. Key 5 on that item then returns its id 2, because it has
        // no field to expand.
        assertEquals(0, dialog.handleKey(15));
        assertEquals(2, dialog.handleKey(5));
        assertEquals(0, dialog.handleKey(16));
        assertEquals(0, dialog.handleKey(16));
        // Two presses of key 16 leave the focus where key 13 still reports item 2.
        assertEquals(2, dialog.handleKey(13));
    }

    /**
     * The menu is two rows tall and holds three entries, so not all of them fit. The widest entry
     * comes first, and it plus a 2-pixel margin must stay inside width minus extraHeight.
     */
    @Test
    public void aFirstWidestEntryEndsLeftOfTheScrollBar() {
        Menu menu = new Menu();
        menu.init(1, app.font, 0, 0, -1, (app.font.lineAdvance() + 2) * 2, AGE_App.canvas);
        menu.addItem("How to Play", 0, null);
        menu.addItem("A", 1, null);
        menu.addItem("B", 2, null);
        assertTrue(2 + app.font.textWidth("How to Play") <= menu.width - menu.extraHeight);
    }

    @Test
    public void textWrapsAtBarsSpacesAndTheBoxWidth() throws Exception {
        TextLayout box = new TextLayout();
        box.setBounds(0, 0, 100, 60);
        box.layout("ab|cd|", app.font, AGE_App.canvas);
        assertEquals(2, box.lineCount);
        assertEquals(60 / app.font.lineAdvance(), box.linesPerPage);
        box.layout("word word word word word word word word", app.font, AGE_App.canvas);
        int width = app.font.textWidth("word word word word word word word word");
        // Wrapped lines must take between width/100 and width/50 + 1 rows. The upper bound leaves
        // room for the space lost at each break.
        assertTrue(box.lineCount >= width / 100);
        assertTrue(box.lineCount <= width / 50 + 1);
        // One word wider than the box is still split over several lines.
        String long_word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        box.layout(long_word, app.font, AGE_App.canvas);
        assertTrue(box.lineCount > 1);
        box.layout("mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm", app.font, AGE_App.canvas);
        // lines is private, so reflection is used to read each laid-out line.
        Field lines = TextLayout.class.getDeclaredField("lines");
        lines.setAccessible(true);
        for (int i = 0; i < box.lineCount; i++) {
            String line = (String) ((Vector) lines.get(box)).elementAt(i);
            // Each line must stay narrower than 100 - 4 - 1 = 95 pixels, the box width less a
            // margin.
            assertTrue(line, app.font.textWidth(line) < 100 - 4 - 1);
        }
    }

    @Test
    public void dirtyRectanglesMergeWhenTheyTouchAndAreCutToTheScreen() {
        Painter canvas = AGE_App.canvas;
        canvas.setGraphics(null);
        canvas.addClipRect(10, 10, 10, 10);
        canvas.addClipRect(50, 50, 10, 10);
        assertEquals(2, Painter.clipCount);
        // This rectangle, (15,15) to (55,55), overlaps both earlier ones, so all three merge. The
        // union of (10,10)-(20,20), (50,50)-(60,60) and it is (10,10)-(60,60), stored as 10, 10,
        // 50, 50.
        canvas.addClipRect(15, 15, 40, 40);
        assertEquals(1, Painter.clipCount);
        int[] merged = Painter.clipStack[0];
        assertEquals(10, merged[0]);
        assertEquals(10, merged[1]);
        assertEquals(50, merged[2]);
        assertEquals(50, merged[3]);
        // This rectangle lies wholly left of x = 0, so it is cut away and nothing is added.
        canvas.addClipRect(-20, canvas.bottom - 5, 10, 30);
        assertEquals(1, Painter.clipCount);
        // Only the 5×5 corner inside the screen is kept, as the second entry.
        canvas.addClipRect(canvas.width - 5, canvas.bottom - 5, 30, 30);
        assertEquals(5, Painter.clipStack[1][2]);
        assertEquals(5, Painter.clipStack[1][3]);
        canvas.setGraphics(null);
        // These 33 small rectangles don't touch each other. Even so, the list ends as one
        // rectangle as wide as the screen.
        for (int i = 0; i < 33; i++) {
            canvas.addClipRect(i * 5, (i % 2) * 100, 2, 2);
        }
        assertEquals(1, Painter.clipCount);
        assertEquals(canvas.width, Painter.clipStack[0][2]);
        canvas.setGraphics(null);
        assertEquals(0, Painter.clipCount);
    }

    @Test
    public void aGroupLoadsOneItemPerStepAndLoadsAgainAfterItsRelease() {
        StringResources strings = StarWars_BFTR.strings;
        strings.releaseGroup(1);
        assertEquals(null, strings.getSprite(0));
        assertEquals(0, strings.getProgress(1));
        assertEquals(0, strings.loadNext(1));
        assertEquals(25, strings.getProgress(1));
        assertTrue(strings.getSprite(0) != null);
        for (int i = 0; i < 3; i++) {
            strings.loadNext(1);
        }
        assertEquals(100, strings.getProgress(1));
        assertEquals(100, strings.getProgress(0));
    }
}
