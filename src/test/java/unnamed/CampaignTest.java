/*
 * Plays the campaign through the Phone helper and checks level data on the shared Board. The first
 * test starts level 1, gives the human the opponent's base and expects the win to reach Board, the
 * static progress level and byte 10 of the saved record. It then expects SELECT to lead into level
 * 2's state 36. The second test stops the MIDlet and loads each of the 16 levels straight into the
 * static Board to check its bases and script owners.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import age.AGE_App;

public class CampaignTest {

    @Test
    public void aWonLevelUnlocksTheNextAndGoesOnToItsBriefing() {
        StarWars_BFTR app = Phone.toPlayMenu(0);
        // Two entries are expected here, at a point where no level has been won yet.
        assertEquals(2, app.menu.itemCount);
        Phone.startLevel(1);
        Board board = StarWars_BFTR.progress;
        assertEquals(1, board.levelId);
        int human = app.player.side;
        // The human takes the other side's base, for example side 0 takes base 1 at (base1Row,
        // base1Col).
        int row = human == 0 ? board.base1Row : board.base0Row;
        int col = human == 0 ? board.base1Col : board.base0Col;
        Board.setOwner(row, col, (byte) human);
        // State 17 is entered by the running game once it sees the change of owner, which is why
        // the test waits rather than calling anything itself.
        Phone.waitFor(17);
        assertEquals(human, board.winner);
        assertEquals(1, StarWars_BFTR.progressLevel);
        // Byte 10 of the saved record holds the reached level, the same byte OptionsTest later
        // sets to 7.
        assertEquals(1, AGE_App.LoadPrefs()[10]);
        Phone.press(Phone.SELECT);
        Phone.waitFor(36);
        assertEquals(2, StarWars_BFTR.selectedLevel);
    }

    /**
     * Loading 16 levels in a row is held to 20 seconds.
     */
    @Test(timeout = 20000)
    public void everyLevelHasBothBasesAndATriggerForEachSide() {
        // The MIDlet is destroyed after booting, so the test alone drives the static Board.
        Phone.toMainMenu().destroyApp(true);
        Board board = StarWars_BFTR.progress;
        for (int level = 1; level <= 16; level++) {
            // Levels 1 to 8 are started for side 0 and levels 9 to 16 for side 1.
            board.startLevel(level, level <= 8 ? 0 : 1);
            // A negative row means that base was not placed.
            assertTrue("level " + level, board.base0Row >= 0 && board.base1Row >= 0);
            assertTrue("level " + level, Board.getPower(board.base0Row, board.base0Col) > 0);
            assertTrue("level " + level, Board.getPower(board.base1Row, board.base1Col) > 0);
            boolean[] wins = new boolean[2];
            // Each trigger owner is used as an index into wins, so it must be 0 or 1. Any other
            // value would throw here.
            for (int i = 0; i < Board.scriptLength; i++) {
                wins[Board.scriptOwner[i]] = true;
            }
            assertTrue("level " + level, wins[0] && wins[1]);
        }
    }
}
