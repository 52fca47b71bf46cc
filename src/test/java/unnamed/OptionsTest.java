/*
 * Checks the options screen (state 34) and how settings are saved in the prefs record and read
 * again at boot. The "file" store keeps the record between boots, so later boots see what earlier
 * ones saved. The last two tests write records by hand: one with foreign leading bytes, which is
 * dropped for defaults, and an 11-byte one, from which only the present fields are taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import age.AGE_App;

public class OptionsTest {

    /**
     * Byte indices of the music and sound flags in the saved record.
     */
    private static final int MUSIC = 8;
    private static final int SOUND = 9;

    private static void openOptions() {
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitFor(34);
    }

    @Test
    public void aboutTogglesAndResetAfterConfirmation() {
        openOptions();
        Phone.choose(0);
        Phone.waitFor(35);
        Phone.press(Phone.SELECT);
        Phone.waitFor(34);

        Phone.choose(1);
        assertFalse(StarWars_BFTR.musicOn);
        assertEquals(0, AGE_App.LoadPrefs()[MUSIC]);
        // The toggle leaves the cursor on its entry, which is why the next SELECT toggles music
        // again.
        assertEquals(1, Phone.app.menu.selectedIndex);
        Phone.press(Phone.SELECT);
        assertTrue(StarWars_BFTR.musicOn);
        Phone.press(Phone.key(javax.microedition.lcdui.Canvas.DOWN));
        Phone.press(Phone.SELECT);
        assertFalse(Phone.app.sfxOn);
        assertEquals(0, AGE_App.LoadPrefs()[SOUND]);

        // choose moves relative to where the cursor was left, here on entry 2. Both this step and
        // choose(3) below reach confirmation state 37, where BACK leaves sound off and entry 0
        // turns it back on and saves 1.
        Phone.choose(1);
        Phone.waitFor(37);
        Phone.press(Phone.BACK);
        Phone.waitFor(34);
        assertFalse(Phone.app.sfxOn);
        Phone.choose(3);
        Phone.waitFor(37);
        Phone.choose(0);
        Phone.waitFor(34);
        assertTrue(Phone.app.sfxOn);
        assertEquals(1, AGE_App.LoadPrefs()[SOUND]);
    }

    @Test
    public void settingsAreReadAgainAtTheNextStart() {
        // A "file" boot stops at state 1 until the store is read. Here it goes through state 54
        // and SELECT to the menu.
        Phone.boot("file");
        Phone.waitFor(54);
        Phone.press(Phone.SELECT);
        Phone.waitFor(18);
        Phone.choose(2);
        Phone.waitFor(34);
        boolean before = StarWars_BFTR.musicOn;
        Phone.choose(1);
        assertEquals(!before, StarWars_BFTR.musicOn);

        // The static is put back by hand, so the assertion after the reboot can only pass if the
        // value was read from the saved record.
        StarWars_BFTR.musicOn = before;
        Phone.boot("file");
        Phone.waitFor(1);
        assertEquals(!before, StarWars_BFTR.musicOn);
    }

    @Test
    public void aForeignRecordFallsBackToTheDefaults() {
        Phone.boot("file");
        Phone.waitFor(1);
        // A 10-byte record with unknown leading bytes is not taken. The reached level falls back
        // to 0 and the table to its default top score of 10000.
        AGE_App.SavePrefs(new byte[] {1, 2, 3, 4, 0, 0, 0, 0, 0, 0});
        StarWars_BFTR.progressLevel = 5;
        Phone.boot("file");
        Phone.waitFor(1);
        assertEquals(0, StarWars_BFTR.progressLevel);
        assertEquals(10000, StarWars_BFTR.highScores[0]);
    }

    @Test
    public void everySettingComesBackAndAShortRecordKeepsTheRest() {
        StarWars_BFTR app = Phone.boot("file");
        Phone.waitFor(1);
        app.sfxOn = false;
        StarWars_BFTR.progressLevel = 3;
        StarWars_BFTR.highScores[2] = 12345;
        StarWars_BFTR.highNames[2] = "ACE";
        app.enteredName = "PILOT";
        app.sideIndex = 1;
        app.mapIndex = 2;
        app.speedIndex = 1;
        byte[] record = app.saveData();
        AGE_App.SavePrefs(record);
        app = Phone.boot("file");
        Phone.waitFor(1);
        assertFalse(app.sfxOn);
        assertEquals(3, StarWars_BFTR.progressLevel);
        assertEquals(12345, StarWars_BFTR.highScores[2]);
        assertEquals("ACE", StarWars_BFTR.highNames[2]);
        assertEquals("PILOT", app.enteredName);
        assertEquals(1, app.sideIndex);
        assertEquals(2, app.mapIndex);
        assertEquals(1, app.speedIndex);

        // The record is cut to 11 bytes with byte 10 set to 7. The level comes back as 7, but the
        // missing high scores don't overwrite the in-memory value of 1.
        record[10] = 7;
        byte[] shortRecord = new byte[11];
        System.arraycopy(record, 0, shortRecord, 0, 11);
        AGE_App.SavePrefs(shortRecord);
        StarWars_BFTR.highScores[2] = 1;
        Phone.boot("file");
        Phone.waitFor(1);
        assertEquals(7, StarWars_BFTR.progressLevel);
        assertEquals(1, StarWars_BFTR.highScores[2]);
    }
}
