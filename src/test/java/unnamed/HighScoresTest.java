/*
 * Expects the default table to run 10000 down to 6000 in steps of 1000. On the high-score screen
 * (state 41), each of nine SELECT presses moves app.step on by exactly one. The tenth press
 * returns to state 18.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void theFiveBestAreRevealedOneByOneAndTheLastStepCloses() {
        StarWars_BFTR app = Phone.toMainMenu();
        for (int i = 0; i < 5; i++) {
            assertEquals(10000 - i * 1000, StarWars_BFTR.highScores[i]);
        }
        Phone.choose(3);
        Phone.waitFor(41);
        assertEquals(0, app.step);
        // step is changed by the game's own thread, so each new value is polled for up to 2
        // seconds before the assertion.
        for (int step = 1; step <= 9; step++) {
            Phone.press(Phone.SELECT);
            long end = System.currentTimeMillis() + 2000;
            while (app.step != step && System.currentTimeMillis() < end) {
                Phone.sleep(10);
            }
            assertEquals(step, app.step);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(18);
    }
}
