/*
 * Sets up a skirmish, wins it, and enters the name into the high-score table. The three setup
 * choices are saved as big-endian ints at the end of the record. An empty name shows text 49
 * before going back to the entry, and keys 2, 2, 3 give the name BD at the top of the saved table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import age.AGE_App;

public class SkirmishTest {

    /**
     * Reads four bytes starting fromEnd bytes before the record's end as a big-endian int. The &
     * 255 masks stop sign extension in the lower bytes.
     */
    private static int savedInt(int fromEnd) {
        byte[] record = AGE_App.LoadPrefs();
        int at = record.length - fromEnd;
        return (record[at] << 24) | ((record[at + 1] & 255) << 16) | ((record[at + 2] & 255) << 8) | (record[at + 3] & 255);
    }

    /**
     * SELECT opens the field and ten BACKs clear it. Digits are then typed as keypad keys, and
     * SELECT, DOWN, SELECT confirm.
     */
    private static void typeName(String keys) {
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK, 10);
        for (int i = 0; i < keys.length(); i++) {
            Phone.press(Canvas.KEY_NUM0 + keys.charAt(i) - '0');
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SELECT);
    }

    @Test(timeout = 120000)
    public void aWonSkirmishCountsUpAndEntersTheNameInTheTable() {
        StarWars_BFTR app = Phone.toPlayMenu(1);
        assertEquals(5, app.menu.itemCount);
        int[] screens = {22, 23, 24};
        int[] entries = {1, 2, 3};
        int[] picks = {1, 3, 1};
        for (int i = 0; i < 3; i++) {
            Phone.choose(entries[i]);
            Phone.waitFor(screens[i]);
            Phone.choose(picks[i]);
            Phone.waitFor(21);
        }
        // The last three ints of the record hold the picks for entries 1, 2 and 3, in that order.
        assertEquals(1, savedInt(12));
        assertEquals(3, savedInt(8));
        assertEquals(1, savedInt(4));
        Phone.choose(0);
        Phone.waitFor(5);
        Board board = StarWars_BFTR.progress;
        assertEquals(104, board.levelId);
        int human = app.player.side;
        // Pick 1 on the first setup screen makes the human side 1.
        assertEquals(1, human);
        board.points[human] = 200;
        // The human side 1 takes base 0, the other side's base.
        Board.setOwner(board.base0Row, board.base0Col, (byte) human);
        Phone.waitFor(17);
        assertEquals(human, board.winner);
        // 200 points beat the table's top of 10000, so the score takes slot 0.
        assertEquals(0, StarWars_BFTR.newScoreSlot);
        int steps = 0;
        // Each SELECT moves app.step on by one, and reaching step 8 takes eight presses.
        while (app.step < 8) {
            int before = app.step;
            Phone.press(Phone.SELECT);
            while (app.step == before) {
                Phone.sleep(10);
            }
            steps++;
        }
        assertEquals(8, steps);
        Phone.press(Phone.SELECT);
        Phone.waitFor(40);
        typeName("");
        // An empty name is refused with state 43, which shows text 49.
        Phone.waitFor(43);
        assertEquals(app.strings.getText(49), app.pendingText);
        Phone.press(Phone.SELECT);
        Phone.waitFor(40);
        typeName("223");
        Phone.waitFor(41);
        // Multi-tap turns 2, 2 into B and 3 into D. The old top score of 10000 moves down to index
        // 1.
        assertEquals("BD", StarWars_BFTR.highNames[0]);
        assertEquals(app.score, StarWars_BFTR.highScores[0]);
        assertEquals(10000, StarWars_BFTR.highScores[1]);
        assertTrue(new String(AGE_App.LoadPrefs()).indexOf("BD") > 0);
    }
}
