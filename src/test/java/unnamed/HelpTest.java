/*
 * Walks the help screens from the main menu's entry 1 (state 26). Its first two entries (states 27
 * and 28) are paged text. Each SELECT turns one page, and the last page closes back to 26. Its
 * third entry (state 29) lists four unit screens, 30 to 33, and each of those closes with BACK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void rulesControlsAndUnitHelpPageAndClose() {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitFor(26);
        for (int text = 0; text < 2; text++) {
            Phone.choose(text);
            Phone.waitFor(27 + text);
            TextLayout box = StarWars_BFTR.popupBox;
            // Rounds up, so 12 lines at 5 per page make 3 pages.
            int pages = (box.lineCount + box.linesPerPage - 1) / box.linesPerPage;
            assertTrue(pages > 0);
            // The screen must close on exactly its last page. More presses than pages fail inside
            // the loop, and fewer fail at the equality below.
            while (Phone.app.PeekState(0) == 27 + text) {
                assertTrue(pages-- > 0);
                Phone.press(Phone.SELECT);
            }
            assertEquals(0, pages);
            Phone.waitFor(26);
        }
        Phone.choose(2);
        Phone.waitFor(29);
        for (int unit = 0; unit < 4; unit++) {
            Phone.choose(unit);
            Phone.waitFor(30 + unit);
            Phone.press(Phone.BACK);
            Phone.waitFor(29);
        }
        Phone.press(Phone.BACK);
        Phone.waitFor(26);
    }
}
