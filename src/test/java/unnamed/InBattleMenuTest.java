/*
 * In a level, BACK opens state 6, a four-entry menu. Entry 1 shows state 36 over it and BACK
 * returns. Entry 2 turns sound off and saves 0 at byte 9. Entry 0 resumes play in state 5, and
 * hideNotify also brings up state 6. Entry 3 leaves to state 18.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import age.AGE_App;

public class InBattleMenuTest {

    @Test
    public void backOrHidingOpensTheMenuWhoseEntriesDoWhatTheySay() {
        StarWars_BFTR app = Phone.toPlayMenu(0);
        Phone.startLevel(1);
        Phone.press(Phone.BACK);
        Phone.waitFor(6);
        assertEquals(4, app.menu.itemCount);
        Phone.choose(1);
        Phone.waitFor(36);
        // State 6 stays directly beneath 36, which is why BACK can return to it.
        assertEquals(6, app.PeekState(1));
        Phone.press(Phone.BACK);
        Phone.waitFor(6);
        Phone.choose(2);
        assertEquals(false, app.sfxOn);
        assertEquals(0, AGE_App.LoadPrefs()[9]);
        // The cursor is still on entry 2 after the toggle, so two UP presses reach entry 0.
        Phone.press(Phone.key(javax.microedition.lcdui.Canvas.UP), 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor(5);
        AGE_App.engine.hideNotify();
        Phone.waitFor(6);
        Phone.choose(3);
        Phone.waitFor(18);
    }
}
