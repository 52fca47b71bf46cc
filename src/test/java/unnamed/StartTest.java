/*
 * Boots from an empty in-memory store and checks the start-up sequence. It goes through states 1,
 * 2 and 54, and SELECT on 54 leads to the five-entry main menu at full load progress. BACK during
 * state 1 quits at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import age.AGE_App;

public class StartTest {

    @Test
    public void loadsShowsSplashesAndIntroThenTheMainMenu() {
        StarWars_BFTR app = Phone.boot("memory");
        Phone.waitFor(1);
        // The media API is found, so state 1 asks for the music.
        assertTrue(GameEngine.hasAudio());
        Phone.waitFor(2);
        Phone.waitFor(54);
        assertTrue(StarWars_BFTR.messageBox.lineCount > 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor(18);
        // By the time the main menu shows, every resource has been loaded.
        assertEquals(100, AGE_App.engine.getLoadProgress());
        assertEquals(5, app.menu.itemCount);
        assertTrue(Phone.running());
    }

    @Test
    public void backOnASplashScreenQuits() {
        Phone.boot("memory");
        Phone.waitFor(1);
        // BACK on the first screen ends the MIDlet instead of moving to the next screen.
        Phone.press(Phone.BACK);
        assertFalse(Phone.running());
    }
}
