/*
 * Tests the end-of-round score, slot and name-table rules with the MIDlet stopped. Counts are set
 * on the static Board, and the app enters state 17, or 40 for the name entry. clearTheRound runs
 * before every test and is also called between cases, so each case starts from zero counts, no
 * winner and the default table N0 to N4 at 10000 down to 6000.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

public class ScoreRulesTest {

    private static StarWars_BFTR app;
    private static Board board;

    /**
     * One skirmish is started so Board is set up for a level, then the MIDlet is destroyed. From
     * here the tests alone drive the state changes.
     */
    @BeforeClass
    public static void startARoundAndStop() {
        app = Phone.startSkirmish();
        app.destroyApp(true);
        board = StarWars_BFTR.progress;
    }

    @Before
    public void clearTheRound() {
        for (int i = 0; i < 2; i++) {
            board.points[i] = 0;
            board.captures[i] = 0;
            board.placed[i] = 0;
            board.tally[i] = 0;
        }
        board.winner = -1;
        for (int i = 0; i < 5; i++) {
            StarWars_BFTR.highScores[i] = 10000 - i * 1000;
            StarWars_BFTR.highNames[i] = "N" + i;
        }
    }

    @Test
    public void theRoundValueWeighsEachCountAndATieGoesToTheTallyHolder() {
        int side = app.player.side;
        board.points[side] = 3;
        board.captures[side] = 1;
        board.placed[side] = 2;
        board.winner = side;
        // Entering state 17 computes app.score, keeps a winner that is already set, and picks a
        // table slot.
        app.SetState(17);
        // 2400 is below the lowest entry, 6000, so no slot is given.
        assertEquals(2400, app.score);
        assertEquals(side, board.winner);
        assertEquals(-1, StarWars_BFTR.newScoreSlot);

        clearTheRound();
        board.points[side] = 20;
        board.points[1 - side] = 10;
        // The score here is still the human's count value, even though the other side is named
        // winner.
        board.winner = 1 - side;
        app.SetState(17);
        assertEquals(1 - side, board.winner);
        assertEquals(2000, app.score);

        clearTheRound();
        board.points[1 - side] = 5;
        board.captures[side] = 3;
        // With winner left at -1, entering state 17 chooses it. Here it picks the human side,
        // whose only count is 3 captures.
        app.SetState(17);
        assertEquals(side, board.winner);
        assertEquals(900, app.score);
    }

    @Test
    public void aScoreEqualToAnEntryGoesAboveItAndOnlyTheWinnerGetsASlot() {
        int side = app.player.side;
        board.points[side] = 70;
        board.winner = side;
        app.SetState(17);
        // 8000 ties the entry at index 2 and is placed above it, so the slot is 2.
        assertEquals(8000, app.score);
        assertEquals(2, StarWars_BFTR.newScoreSlot);

        clearTheRound();
        board.points[1 - side] = 200;
        // The human loses here, so no slot is given even though the other side scored.
        app.SetState(17);
        assertEquals(-1, StarWars_BFTR.newScoreSlot);
    }

    @Test
    public void theNameEntryShiftsTheLowerEntriesDown() {
        app.score = 8500;
        StarWars_BFTR.newScoreSlot = 2;
        app.enteredName = "ACE";
        // Key 16 and then 13 in state 40 commit the name. The entries from slot 2 down move one
        // place lower, and N4 drops off the end.
        app.SetState(40);
        app.handleKeyPressed(16);
        app.handleKeyPressed(13);
        int[] scores = {10000, 9000, 8500, 8000, 7000};
        String[] names = {"N0", "N1", "ACE", "N2", "N3"};
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], StarWars_BFTR.highScores[i]);
            assertEquals(names[i], StarWars_BFTR.highNames[i]);
        }
    }

    @Test
    public void theNameFieldTakesKeypadLettersDeletesAndSteps() {
        // The field holds at most 3 characters and takes keys only while expanded. Repeated
        // presses of one key cycle its letters until refresh(1000) or another key commits them.
        MenuItem field = new MenuItem(new Dialog());
        field.init(1, 3, true, app.font, AGE_App.canvas);
        field.handleKey(2);
        assertEquals("", field.getText());
        field.setExpanded(true);
        // Four presses of key 2 cycle its letters and land on the digit 2 itself.
        field.handleKey(2);
        field.handleKey(2);
        field.handleKey(2);
        field.handleKey(2);
        assertEquals("2", field.getText());
        field.refresh(1000);
        field.handleKey(2);
        field.handleKey(0);
        field.handleKey(9);
        // Key 2 adds A and key 0 adds a space. Key 9 is refused because the field is full at 3
        // characters.
        assertEquals("2A ", field.getText());
        // Key 14 deletes the space, and key 18 then turns the last character from A to B.
        field.handleKey(14);
        field.handleKey(18);
        assertEquals("2B", field.getText());
        field.handleKey(17);
        field.handleKey(17);
        assertEquals("2 ", field.getText());
        field.handleKey(17);
        assertEquals("29", field.getText());
        // After setSize, two presses of 7 add only one '7'. That press fills the field to 3
        // characters, so the second press neither cycles it nor adds another.
        field.setSize(1, 3);
        field.handleKey(7);
        field.handleKey(7);
        assertEquals("297", field.getText());
        // Four deletes on three characters leave the text empty, and the extra delete does
        // nothing.
        field.handleKey(14);
        field.handleKey(14);
        field.handleKey(14);
        field.handleKey(14);
        assertEquals("", field.getText());
    }

    @Test
    public void aKeyAFullFieldRefusedOrWithOneCharacterDoesNotCycleOnTheSecondPress() {
        MenuItem field = new MenuItem(new Dialog());
        field.init(1, 2, true, app.font, AGE_App.canvas);
        field.setExpanded(true);
        field.handleKey(2);
        field.refresh(1000);
        // Key 3 after a commit gives D.
        field.handleKey(3);
        field.refresh(1000);
        // With the 2-character field full, both presses of key 4 are refused.
        field.handleKey(4);
        field.handleKey(4);
        assertEquals("AD", field.getText());
        // Raising the limit to 4 lets each press of 7 add its own '7' rather than cycle the last
        // one.
        field.setSize(1, 4);
        field.handleKey(7);
        field.handleKey(7);
        assertEquals("AD77", field.getText());
    }
}
