/*
 * Checks the board's rules through the real game objects. A skirmish is started once and the app
 * destroyed; before each test level 101 is started again, the board reset for the human's side and
 * the view state cleared. Tests set cells directly, choose an action and source cell as the menu
 * would, press select on target cells and run one frame to carry the action out. Random draws come
 * from a scripted Random put into AGE_App by reflection, so combat and timer results are fixed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

public class BoardRulesTest {

    private static final int SELECT = 13;
    private static StarWars_BFTR app;
    private static Board board;
    private static BoardView human;
    private static int side;
    private static int enemy;

    @BeforeClass
    public static void startARoundAndStop() {
        app = Phone.startSkirmish();
        app.destroyApp(true);
        // From here on the tests call the board and views directly, not through the game loop.
        Phone.sleep(200);
        board = StarWars_BFTR.progress;
        human = app.player;
        side = human.side;
        enemy = app.otherPlayer.side;
    }

    @Before
    public void startSkirmishLevelOne() throws Exception {
        // With no values every draw returns 0, unless a test scripts its own.
        rolls();
        board.startLevel(101, enemy);
        board.resetGame(side);
        BoardView.resetState();
    }

    /** Makes the game's Rand(n) return the given values (modulo n) in turn, then 0. */
    private static void rolls(final int... values) throws Exception {
        Field field = AGE_App.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, new Random() {
            private int next;

            public int nextInt() {
                return next < values.length ? values[next++] : 0;
            }
        });
    }

    private static void clearBoard() {
        removePieces(0);
        removePieces(1);
    }

    private static void removePieces(int player) {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (Board.getOwner(row, col) == player) {
                    // Owner 2 with no count and no mark is what the tests check for an emptied
                    // cell.
                    board.setCell(row, col, 2, 0, 0, 0);
                }
            }
        }
        board.reserve[player] = 0;
    }

    private static void assertCell(int owner, int count, int mark, int row, int col) {
        assertEquals("owner/count/mark at " + row + "," + col, owner + "/" + count + "/" + mark,
                Board.getOwner(row, col) + "/" + Board.getCount(row, col) + "/" + Board.getMark(row, col));
    }

    /** Points the cursor at a cell and presses select while the human picks a target. */
    private static boolean pick(int row, int col) {
        // Cleared first, so the return value tells whether this pick was accepted.
        board.selectionMade[side] = false;
        BoardView.setCursor(row, col);
        human.handleCommand(SELECT, 1);
        return board.selectionMade[side];
    }

    /** Sets the pending action and source cell as the in-round action menu does. */
    private static void choose(int action, int row, int col) {
        board.pendingMoves[side] = (byte) action;
        board.fromRow[side] = row;
        board.fromCol[side] = col;
        human.updateSelectionState();
    }

    /** Lets the next frame carry out the human's chosen action. */
    private static void carryOut() {
        // A made selection and a zero cooldown let the next 40 ms frame carry the action out.
        board.selectionMade[side] = true;
        Board.cooldownTimer[side] = 0;
        human.updateFrame(40);
    }

    @Test
    public void aMoveGoesOnlyWithinReachAndCarriesTheStackThere() {
        clearBoard();
        board.setCell(4, 3, side, 5, 0, 0);
        board.setCell(3, 3, 2, 0, 0, 1);
        board.setCell(5, 4, side, 7, 0, 0);
        choose(1, 4, 3);
        assertFalse(pick(3, 3));
        assertFalse(pick(4, 5));
        assertTrue(pick(5, 4));
        carryOut();
        // Action 1 moves: 2 of the 5 at (4,3) join the 7 at (5,4) to make 9, leaving 3, and the
        // side's cooldown becomes 8000.
        assertCell(side, 3, 0, 4, 3);
        assertCell(side, 9, 0, 5, 4);
        assertEquals(8000, Board.getCooldown(side));
        assertFalse(board.selectionMade[side]);

        board.setCell(2, 1, side, 4, 4, 0);
        board.setCell(2, 2, enemy, 1, 0, 0);
        choose(1, 2, 1);
        assertFalse(pick(2, 3));
        assertFalse(pick(4, 2));
        assertTrue(pick(0, 3));
        carryOut();
        // A whole stack of 4 with mark 4 moves to the empty (0,3) and leaves the source empty.
        assertCell(2, 0, 0, 2, 1);
        assertCell(side, 4, 4, 0, 3);

        board.setCell(1, 3, side, 2, 7, 0);
        choose(1, 0, 3);
        assertTrue(pick(1, 3));
        carryOut();
        // Into an own stack the counts merge, 4 + 2 = 6, while each cell keeps its own mark: (0,3)
        // stays 4 and (1,3) stays 7.
        assertCell(side, 0, 4, 0, 3);
        assertCell(side, 6, 7, 1, 3);
        assertEquals(0, board.placed[side]);
    }

    @Test
    public void combatCountsCasualtiesAndTheCellFallsOnlyWhenItsDefendersAreGone() throws Exception {
        clearBoard();
        board.setCell(4, 4, side, 1, 4, 0);
        board.setCell(4, 5, enemy, 3, 0, 0);
        rolls(5, 8, 5, 8, 0, 10);
        // With these rolls each side loses one: the single attacker at (4,4) is gone and the
        // defenders drop from 3 to 2, giving the enemy one point and one capture.
        board.resolveCombat(1, true, 4, 4, 4, 5);
        assertEquals(1, Board.getCombatResult(0));
        assertEquals(1, Board.getCombatResult(1));
        board.attackCell(1, true, 4, 4, 4, 5);
        assertCell(2, 0, 0, 4, 4);
        assertCell(enemy, 2, 0, 4, 5);
        assertEquals(1, board.points[enemy]);
        assertEquals(1, board.captures[enemy]);

        board.setCell(2, 2, side, 4, 0, 0);
        board.setCell(2, 3, enemy, 2, 2, 0);
        board.reserve[enemy] = 4;
        board.captured[enemy][0] = 7;
        rolls(0, 10, 15, 0, 0, 10, 15, 0);
        board.resolveCombat(4, false, 2, 2, 2, 3);
        assertEquals(1, Board.getCombatResult(0));
        assertEquals(2, Board.getCombatResult(1));
        // Four attackers lose one and both defenders fall, so the cell passes to the side with 3;
        // the enemy's reserve of 4 is cleared and its captured 7 is added to the side's captures.
        board.attackCell(4, false, 2, 2, 2, 3);
        assertCell(2, 0, 0, 2, 2);
        assertCell(side, 3, 0, 2, 3);
        assertEquals(1 + 1, board.points[enemy]);
        assertEquals(1 + 2 + 4, board.points[side]);
        assertEquals(1 + 7, board.captures[side]);
        assertEquals(1, board.placed[side]);
        assertEquals(0, board.reserve[enemy]);
        assertEquals(0, board.captured[enemy][0]);

        // A cell with no pieces but a mark is a valid move target and is taken outright, adding
        // one capture.
        board.setCell(6, 6, side, 2, 0, 0);
        board.setCell(6, 7, enemy, 0, 5, 0);
        assertEquals(1, board.validateMove(6, 6, 6, 7));
        board.movePiece(2, false, 6, 6, 6, 7, false);
        assertCell(side, 2, 0, 6, 7);
        assertEquals(1 + 7 + 1, board.captures[side]);
        assertEquals(2, board.placed[side]);
    }

    @Test
    public void absorbPullsAdjacentUnmarkedStacksUpToNine() {
        clearBoard();
        board.setCell(4, 3, side, 6, 0, 0);
        board.setCell(3, 2, side, 2, 0, 0);
        board.setCell(3, 3, side, 3, 5, 0);
        board.setCell(3, 4, side, 4, 0, 0);
        board.setCell(5, 4, enemy, 4, 0, 0);
        board.setCell(4, 5, side, 3, 0, 0);
        // Action 4 absorbs: the 6 at (4,3) takes 2 from (3,2) and 1 from (3,4) to reach 9; the
        // marked (3,3), the enemy at (5,4) and (4,5), two columns away, are untouched.
        choose(4, 4, 3);
        carryOut();
        assertCell(side, 9, 0, 4, 3);
        assertCell(2, 0, 0, 3, 2);
        assertCell(side, 3, 5, 3, 3);
        assertCell(side, 3, 0, 3, 4);
        assertCell(enemy, 4, 0, 5, 4);
        assertCell(side, 3, 0, 4, 5);
        assertEquals(0, board.pendingMoves[side]);
    }

    @Test
    public void collectLoadsTheCellAndItsNeighboursIntoAReserveOfAtMostFifty() {
        clearBoard();
        board.reserve[side] = 40;
        board.setCell(4, 3, side, 3, 2, 0);
        board.setCell(3, 2, side, 4, 0, 0);
        board.setCell(3, 3, side, 2, 5, 0);
        board.setCell(5, 2, side, 2, 0, 0);
        board.setCell(5, 3, side, 5, 4, 0);
        board.setCell(5, 4, enemy, 3, 0, 0);
        // Action 5 collects: 40 + 3 + 4 + 2 + 1 reaches the cap of 50, taking all of (4,3), (3,2)
        // and (3,3) and one of the two at (5,2); (3,3)'s mark of 5 goes to captured, and (4,3)
        // keeps its mark 2.
        choose(5, 4, 3);
        carryOut();
        assertEquals(50, board.reserve[side]);
        assertCell(2, 0, 0, 3, 2);
        assertCell(2, 0, 0, 3, 3);
        assertEquals(5, board.captured[side][0]);
        assertCell(side, 0, 2, 4, 3);
        assertCell(side, 1, 0, 5, 2);
        assertCell(side, 5, 4, 5, 3);
        assertCell(enemy, 3, 0, 5, 4);
    }

    @Test
    public void deployFillsCellsTowardsTheEnemyAndJumpTakesTheCarrierToAFreeCell() {
        clearBoard();
        board.reserve[side] = 20;
        board.captured[side][0] = 7;
        board.setCell(4, 3, side, 0, 2, 0);
        board.setCell(4, 4, 2, 0, 0, 1);
        board.setCell(7, 7, enemy, 3, 0, 0);
        // Action 6 deploys the 20 as 9 at (5,4), 9 at (5,3) and 2 at (3,4), and the captured 7
        // becomes (5,4)'s mark; (4,4), set with a final argument of 1, and (5,2) get nothing.
        choose(6, 4, 3);
        carryOut();
        assertCell(side, 9, 7, 5, 4);
        assertCell(2, 0, 0, 4, 4);
        assertCell(side, 9, 0, 5, 3);
        assertCell(side, 2, 0, 3, 4);
        assertCell(2, 0, 0, 5, 2);
        assertCell(side, 0, 2, 4, 3);
        assertEquals(0, board.reserve[side]);
        assertEquals(0, board.captured[side][0]);

        board.reserve[side] = 5;
        // Action 7 jumps: the own stack at (5,4) and the cell (4,4) are refused, (1,1) is
        // accepted, and the carrier with mark 2 moves there without using the reserve;
        // pendingMoves is then 8.
        choose(7, 4, 3);
        assertFalse(pick(5, 4));
        assertFalse(pick(4, 4));
        assertTrue(pick(1, 1));
        carryOut();
        assertCell(side, 0, 2, 1, 1);
        assertCell(2, 0, 0, 4, 3);
        assertEquals(5, board.reserve[side]);
        assertEquals(8, board.pendingMoves[side]);

        choose(7, 1, 1);
        assertTrue(pick(4, 6));
        // The enemy takes the target after it was picked, so it keeps the cell and the carrier
        // lands on a cell next to it.
        board.setCell(4, 6, enemy, 1, 0, 0);
        carryOut();
        assertCell(enemy, 1, 0, 4, 6);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (Board.getOwner(row, col) == side && Board.getMark(row, col) == 2) {
                    assertEquals(1, Board.chebyshevDistance(row, col, 4, 6));
                }
            }
        }
    }

    @Test
    public void theRoundEndsOnAPowerTriggerOrWhenASideRunsOutUnlessTheLevelIsRestricted() {
        board.runTriggers();
        assertFalse(Board.isPaused());

        // Setting (1,1) to owner 0 ends the round with 0 as winner.
        Board.setOwner(1, 1, (byte) 0);
        board.runTriggers();
        assertTrue(Board.isPaused());
        assertEquals(0, board.winner);

        Board.setPaused(false);
        Board.setOwner(1, 1, (byte) 1);
        Board.setOwner(6, 6, (byte) 1);
        board.runTriggers();
        assertTrue(Board.isPaused());
        assertEquals(1, board.winner);

        Board.setPaused(false);
        board.winner = -1;
        Board.setOwner(6, 6, (byte) 0);
        // With no pieces left for player 0, the round ends with 1 as winner.
        removePieces(0);
        board.runTriggers();
        assertTrue(Board.isPaused());
        assertEquals(1, board.winner);

        Board.setPaused(false);
        board.winner = -1;
        // Level 10 is restricted: player 1 running out of pieces leaves the round going and winner
        // at -1.
        board.startLevel(10, 1);
        assertTrue(board.restricted);
        removePieces(1);
        assertEquals(0, board.getTotalPieces(1));
        board.runTriggers();
        assertFalse(Board.isPaused());
        assertEquals(-1, board.winner);
        board.startLevel(101, enemy);
        assertFalse(board.restricted);
    }

    @Test(timeout = 10000)
    public void aSpawnEventFillsOnlyTheNeutralEmptyCellsThatAreLeft() throws Exception {
        // All 81 cells belong to the side except (0,0), which is left with owner 2.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                board.setCell(row, col, side, 1, 0, 0);
            }
        }
        board.setCell(0, 0, 2, 0, 0, 0);
        // A spawn event of 5 for the enemy; processPendingEvent is private, so it is called by
        // reflection.
        BoardView.setPendingEvent((byte) 0, (byte) enemy, 1, 2, (byte) 5, false);
        Method event = BoardView.class.getDeclaredMethod("processPendingEvent");
        event.setAccessible(true);
        event.invoke(human);
        assertCell(enemy, 5, 0, 0, 0);
    }

    @Test
    public void aTurnStartsEnergyCooldownAndSpawnTimersAndTicksRunThemDown() throws Exception {
        // With range 3 to 6 and a roll of 3, the side's spawn timer starts at 6000.
        Board.randMin = 3;
        Board.randMax = 6;
        Board.spawnTimer[enemy] = 1234;
        int turns = Board.getTurnCounter();
        rolls(3);
        board.startPlayerTurn(side, false);
        assertEquals(turns + 1, Board.getTurnCounter());
        assertEquals(2000, Board.getEnergy(side));
        assertEquals(0, Board.getEnergy(enemy));
        assertTrue(board.countdownEnded[enemy]);
        assertEquals(8000, Board.getCooldown(side));
        assertEquals(0, Board.getCooldown(enemy));
        assertEquals(6000, Board.getSpawnTimer(side));
        assertEquals(1234, Board.getSpawnTimer(enemy));

        // After 1500 ms energy is 500 and cooldown 6500, while the side's spawn timer holds at
        // 6000; the enemy's 1234 stops at 0, not below.
        board.tickTimers(1500);
        assertEquals(500, Board.getEnergy(side));
        assertFalse(board.countdownEnded[side]);
        assertEquals(6500, Board.getCooldown(side));
        assertEquals(6000, Board.getSpawnTimer(side));
        assertEquals(0, Board.getSpawnTimer(enemy));

        board.tickTimers(500);
        assertEquals(0, Board.getEnergy(side));
        assertTrue(board.countdownEnded[side]);
        // A long tick takes both the cooldown and the spawn timer down to 0, not below.
        board.tickTimers(7000);
        assertEquals(0, Board.getCooldown(side));
        assertEquals(0, Board.getSpawnTimer(side));

        // With true the enemy gets the 8000 cooldown but no energy.
        board.startPlayerTurn(enemy, true);
        assertEquals(0, Board.getEnergy(enemy));
        assertEquals(8000, Board.getCooldown(enemy));
        assertEquals(0, Board.getCooldown(side));
    }

    @Test
    public void theComputerActsWhenItsSpawnTimerRunsOutAndCarriesTheActionOut() {
        assertEquals("the skirmish puts the computer on side 1", 1, enemy);
        int pieces = board.getTotalPieces(enemy);
        int ticks = 0;
        // Ticks in 100 ms steps, at most 300, until the computer's cooldown starts, which happens
        // once it has acted.
        while (Board.getCooldown(enemy) == 0 && ticks < 300) {
            ticks++;
            board.tickTimers(100);
            for (int i = 0; i < 2; i++) {
                StarWars_BFTR.players[i].updateFrame(100);
                if (StarWars_BFTR.players[i].mode == 1) {
                    StarWars_BFTR.players[i].playComputerTurn(i);
                }
            }
        }
        // 30 ticks is 3000 ms; the computer picks action 4, leaving (1,1) at 9 with mark 1 and
        // (0,0) at 3, and since pieces only move between its own cells its total is unchanged.
        assertEquals(30, ticks);
        assertEquals(4, BoardView.chosenAction);
        assertCell(enemy, 9, 1, 1, 1);
        assertCell(enemy, 3, 0, 0, 0);
        assertEquals(pieces, board.getTotalPieces(enemy));
        assertEquals(1, BoardView.recentX[0]);
        assertEquals(0, board.pendingMoves[enemy]);
        assertEquals(8000, Board.getCooldown(enemy));
    }
}
