/*
 * Entries 0 to 3 of the main menu open states 19, 26, 34 and 41, and BACK from each returns to 18.
 * Entry 4 opens confirmation state 37: BACK or its entry 1 keeps the MIDlet running, and its entry
 * 0 ends it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void everyEntryOpensItsScreenAndExitAsksFirst() {
        Phone.toMainMenu();
        int[] screens = {19, 26, 34, 41};
        for (int i = 0; i < screens.length; i++) {
            Phone.choose(i);
            Phone.waitFor(screens[i]);
            Phone.press(Phone.BACK);
            Phone.waitFor(18);
        }
        Phone.choose(4);
        Phone.waitFor(37);
        Phone.press(Phone.BACK);
        Phone.waitFor(18);
        Phone.choose(4);
        // choose counts DOWN presses from the current selection, so this relies on the
        // confirmation opening on entry 0.
        Phone.choose(1);
        Phone.waitFor(18);
        assertTrue(Phone.running());
        Phone.choose(4);
        Phone.choose(0);
        assertFalse(Phone.running());
    }
}
