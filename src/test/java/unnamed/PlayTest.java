/*
 * Plays a skirmish on the 9×9 board by moving the cursor and opening cell menus, as a player
 * would. PlayTest checks cursor keys, a spend from the base menu, a queued give, and a fight
 * through states 9 and 10. The helpers pick cells from the static Board state. The test also edits
 * counts and owners directly to set up the fight, then waits on pendingMoves for the game thread
 * to finish each order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import age.AGE_App;

public class PlayTest {

    /**
     * pendingMoves is drained by the game thread, so it is polled for up to 20 seconds.
     */
    private static void waitUntilDone(Board board, int side) {
        long end = System.currentTimeMillis() + 20000;
        while (board.pendingMoves[side] != 0 && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals(0, board.pendingMoves[side]);
    }

    /**
     * The column is reached first and then the row. Each key press moves the cursor one cell.
     */
    private static void moveTo(int x, int y) {
        while (BoardView.getCursorX() != x) {
            Phone.press(Phone.key(BoardView.getCursorX() < x ? Canvas.RIGHT : Canvas.LEFT));
        }
        while (BoardView.getCursorY() != y) {
            Phone.press(Phone.key(BoardView.getCursorY() < y ? Canvas.DOWN : Canvas.UP));
        }
    }

    /**
     * SELECT on a cell opens its orders menu, state 8.
     */
    private static void openOrders(int[] cell) {
        moveTo(cell[0], cell[1]);
        Phone.press(Phone.SELECT);
        Phone.waitFor(8);
    }

    /**
     * State 7 is where a target cell is picked. The cursor is moved there only after that state
     * appears.
     */
    private static void pickTarget(int[] cell) {
        Phone.waitFor(7);
        moveTo(cell[0], cell[1]);
        Phone.press(Phone.SELECT);
    }

    /**
     * Returns the first cell, scanning x and then y over the 9×9 board, with the given owner and
     * mark and zero power. Returns null if there is none.
     */
    private static int[] find(int owner, int mark) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (Board.getOwner(x, y) == owner && Board.getMark(x, y) == mark && Board.getPower(x, y) == 0) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * Returns an orthogonal neighbour with owner 2 and zero power. The distance check drops
     * diagonals and the cell itself, and isInBounds guards the edges. Returns null if there is
     * none.
     */
    private static int[] freeNeighbour(int[] cell) {
        for (int x = cell[0] - 1; x <= cell[0] + 1; x++) {
            for (int y = cell[1] - 1; y <= cell[1] + 1; y++) {
                if (Board.isInBounds(x, y) && Board.getOwner(x, y) == 2 && Board.getPower(x, y) == 0
                        && Math.abs(x - cell[0]) + Math.abs(y - cell[1]) == 1) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    @Test(timeout = 120000)
    public void theBaseMenuSpendsGivesAndAFightPlaysItsBattle() {
        StarWars_BFTR app = Phone.startSkirmish();
        Board board = StarWars_BFTR.progress;
        int side = app.player.side;
        int row = board.getBaseRow(side);
        int col = board.getBaseCol(side);
        // The cursor starts on the player's base, and getCursorX matches the base row.
        assertEquals(row, BoardView.getCursorX());
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(row + 1, BoardView.getCursorX());
        // Keypad 4 moves the cursor back one column, the same as LEFT.
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(row, BoardView.getCursorX());
        assertEquals(col, BoardView.getCursorY());

        int[] base = find(side, 2);
        int[] target = freeNeighbour(base);
        // The reserve is set to 10 so the base's entry 4 has something to spend.
        board.reserve[side] = 10;
        openOrders(base);
        assertEquals(7, app.menu.itemCount);
        Phone.choose(4);
        pickTarget(target);
        Phone.waitFor(5);
        waitUntilDone(board, side);
        assertEquals(side, Board.getOwner(target[0], target[1]));
        assertEquals(2, Board.getMark(target[0], target[1]));

        openOrders(target);
        Phone.choose(5);
        Phone.waitFor(5);
        // Entry 5 on the new cell queues six moves for this side, and they use up part of the
        // reserve.
        assertEquals(6, board.pendingMoves[side]);
        waitUntilDone(board, side);
        assertTrue(board.reserve[side] < 10);

        int[] own = find(side, 0);
        int[] enemy = freeNeighbour(own);
        // The player's cell gets 9 against a single enemy, so the fight's outcome can be checked
        // below.
        Board.setCount(own[0], own[1], (byte) 9);
        Board.setOwner(enemy[0], enemy[1], (byte) (1 - side));
        Board.setCount(enemy[0], enemy[1], (byte) 1);
        openOrders(own);
        assertEquals(4, app.menu.itemCount);
        Phone.choose(0);
        pickTarget(enemy);
        Phone.waitFor(9);
        Phone.waitFor(10);
        Phone.waitFor(5);
        // Either the attacker lost some of its 9 or the enemy cell changed hands.
        assertTrue(Board.getCount(own[0], own[1]) < 9 || Board.getOwner(enemy[0], enemy[1]) == side);
    }
}
