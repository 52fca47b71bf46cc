/*
 * Runs one player's side of a game played on a 9×9 board: it draws the board, minimap and status
 * bar, turns cursor keys into source and target picks, runs a scripted computer player and plays
 * the animated battle screen between the two fighting stacks. Per-tick control enters through
 * updateFrame, which moves 16.16 fixed-point sprite records, steps the activity's state numbers
 * (5, 7, 9, 10) and hands this side's pending action to executeAction. The computer path runs
 * playComputerTurn, planTurn, runScenario, chooseAction and then executeAction. Cell contents live
 * in Board, while most state here is static and so shared by every instance, including the sprite
 * arrays, scoring tables and cursor. executeAction either applies an action locally or, with a
 * MenuController attached, passes it to that controller and waits in state 16; drawing goes
 * through updateZoom and drawFrame, which rely on repaint rectangles queued with addClipRect.
 */
package unnamed;

import java.util.Random;

/**
 * Most fields below are static, so each new BoardView overwrites the shared engine, canvas, board
 * and controller references, and all instances read the same cursor, sprites and computer-player
 * tables.
 */
public final class BoardView {

    /**
     * Decides whether this side may move from the source to the target cell, by Manhattan
     * distance: 1 is any orthogonal neighbour, 2 a diagonal neighbour, and for a mark 4 source in
     * selection mode 1 also a straight two-cell jump; 4 is a diagonal two-cell jump for such a
     * source only. Jumps need the middle cell unblocked and not enemy-owned and the target not
     * enemy-owned. From (4,4) a mark 4 source may reach (4,6) through (4,5) and (6,6) through
     * (5,5); distances 0 and 3 give false.
     */
    private boolean isPathClear(int fromRow, int fromCol, int toRow, int toCol, int selectionMode) {
        // A blocked target rules out every case, including the reserve placement below.
        boolean clear = !board.isBlocked(toRow, toCol);
        int distance = Math.abs(toRow - fromRow) + Math.abs(toCol - fromCol);
        byte mark = Board.getMark(fromRow, fromCol);

        // a piece given from the reserve may only land on a free cell
        if (board.pendingMoves[side] == 7) {
            return clear && Board.getOwner(toRow, toCol) == 2;
        }

        // Only selection mode 1 unlocks the mark 4 jumps; updateSelectionState sets it for a
        // source with a movable mark, and the computer player's stepping code passes 1. Other
        // modes treat the source as unmarked.
        if (selectionMode != 1) {
            mark = 0;
        }

        int range = Board.chebyshevDistance(fromRow, fromCol, toRow, toCol);

        // A jump of Chebyshev range 2 onto a marked cell must land on an owner-2 cell; this runs
        // before the distance switch, so it also covers the diagonal two-cell jump.
        if (mark == 4 && range == 2 && Board.getMark(toRow, toCol) != 0) {
            clear = clear && Board.getOwner(toRow, toCol) == 2;
        }

        if (!clear) {
            return false;
        }

        switch (distance) {
            case 1:
                return clear;

            case 2:
                if (mark == 4) {
                    int deltaRow = toRow - fromRow;
                    int deltaCol = toCol - fromCol;
                    clear = false;

                    // Each delta is reduced to -1, 0 or 1 so that from plus delta addresses the
                    // cell passed over; a delta of (0,2) becomes (0,1).
                    if (deltaRow != 0) {
                        deltaRow /= Math.abs(deltaRow);
                    }

                    if (deltaCol != 0) {
                        deltaCol /= Math.abs(deltaCol);
                    }

                    // A diagonal neighbour has no middle cell, so it passes as soon as the target
                    // is clear.
                    if (fromRow != toRow && fromCol != toCol) {
                        return true;
                    }

                    if (!board.isBlocked(fromRow + deltaRow, fromCol + deltaCol) && Board.getOwner(fromRow + deltaRow, fromCol + deltaCol) != enemySide()) {
                        clear = Board.getOwner(toRow, toCol) != enemySide();
                    }
                    return clear;
                }
                // Without mark 4, distance 2 is accepted only as a diagonal neighbour, never as a
                // straight two-cell step.
                return fromRow != toRow && fromCol != toCol;

            case 4:
                if (mark == 4) {
                    int deltaRow = toRow - fromRow;
                    int deltaCol = toCol - fromCol;
                    clear = false;

                    if (deltaRow != 0) {
                        deltaRow /= Math.abs(deltaRow);
                    }

                    if (deltaCol != 0) {
                        deltaCol /= Math.abs(deltaCol);
                    }

                    // Manhattan 4 with a row change of 2 means a (±2,±2) diagonal jump; targets
                    // such as (4,0) or (3,1) away fail and return false.
                    if (!board.isBlocked(fromRow + deltaRow, fromCol + deltaCol) && Board.getOwner(fromRow + deltaRow, fromCol + deltaCol) != enemySide() && Math.abs(fromRow - toRow) == 2 && Board.getOwner(toRow, toCol) != enemySide()) {
                        clear = true;
                    }
                    return clear;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Ends the current action: the board starts this side's turn with the given activate flag, the
     * picks are cleared (clearPicks may also reset the selection and go to state 5), and then the
     * board's triggers run on the updated cells.
     */
    private void finishTurn(boolean activate) {
        board.startPlayerTurn(side, activate);
        clearPicks();
        board.runTriggers();
    }

    /**
     * Used when the controller refuses an action: returns to state 5 and drops this side's pending
     * action and countdown energy, so its move indicator and minimap blink stop being drawn.
     */
    private void cancelMove() {
        activity.SetState(5);
        board.pendingMoves[side] = 0;
        Board.setEnergy(side, 0);
    }

    /**
     * Runs the action numbered actionType for this side with the anchor and base cells already
     * stored on the board. With no controller the action is applied at once and the turn ends
     * through finishTurn; with one, the activity enters state 16, the action is handed over, and a
     * false reply cancels it. Returns the validateMove result for locally applied moves, 0 for
     * unknown types and actionType otherwise; updateFrame maps 1 to state 5 and 2 to state 9.
     */
    private int executeAction(int actionType, boolean activate, MenuController controller) {
        int state = actionType;

        switch (actionType) {
            case 1:
            case 2:
                if (controller == null) {
                    // A negative anchor row means no source was set, so nothing moves, but the
                    // turn still ends below.
                    if (board.anchorRow[side] >= 0) {
                        state = board.validateMove(board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side]);

                        // validateMove result 1 is a plain move and 2 a fight; any other result
                        // leaves the board unchanged.
                        switch (state) {
                            case 1:
                                board.movePiece(board.moveAmount[side], activate, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side], false);
                                break;
                            case 2:
                                // A fight first resolves combat and then applies the attack to the
                                // target cell, both with the same amount, flag and coordinates.
                                board.resolveCombat(board.moveAmount[side], activate, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side]);
                                board.attackCell(board.moveAmount[side], activate, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side]);

                                if (mode != 0) {
                                    // The message index is 43 plus side when this side owns the
                                    // target after the attack and 45 plus side otherwise; the cell
                                    // prints 1-based, so base cell (2,5) shows as (3,6).
                                    int textId = Board.getOwner(board.baseRow[side], board.baseCol[side]) == side ? 43 : 45;
                                    activity.setMessage(resources.getText(textId + side) + " (" + (board.baseRow[side] + 1) + "," + (board.baseCol[side] + 1) + ")", true, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Queues a repaint of the whole screen so the changed cells are redrawn, and
                    // clears the pending action so updateFrame's switch finds nothing more to run.
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    board.pendingMoves[side] = 0;
                    finishTurn(false);
                    break;
                }
                // State 16 holds the activity while the controller handles the action; the board
                // is not changed here.
                activity.SetState(16);

                // The controller receives code 1 for both moves and fights, with amount, flag,
                // source and target.
                if (!controller.logEvent(1, board.moveAmount[side], activate, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side])) {
                    cancelMove();
                }
                break;
            case 3:
                if (controller == null) {
                    board.pendingMoves[side] = 0;
                    // Action 3 changes no cell; it only clears the pending action and ends the
                    // turn with the activate flag set.
                    finishTurn(true);
                    break;
                }
                activity.SetState(16);
                if (!controller.checkPermission()) {
                    cancelMove();
                }
                break;
            case 4: // Absorb
                if (controller == null) {
                    // Applies to the source cell and its neighbours, then ends the same way as
                    // actions 5 and 6: pending action cleared, full repaint, turn ended with the
                    // flag set.
                    board.absorbNeighbors(side, board.anchorRow[side], board.anchorCol[side]);
                    board.pendingMoves[side] = 0;
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    finishTurn(true);
                    break;
                }
                activity.SetState(16);
                if (!controller.logPair(board.anchorRow[side], board.anchorCol[side])) {
                    cancelMove();
                }
                break;
            case 5: // Collect
                if (controller == null) {
                    board.collectNeighbors(side, board.anchorRow[side], board.anchorCol[side]);
                    board.pendingMoves[side] = 0;
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    finishTurn(true);
                    break;
                }
                activity.SetState(16);
                if (!controller.logTriple(board.anchorRow[side], board.anchorCol[side])) {
                    cancelMove();
                }
                break;
            case 6:
                if (controller == null) {
                    // Spends this side's reserve at the source cell.
                    board.spendReserve(side, board.anchorRow[side], board.anchorCol[side]);
                    board.pendingMoves[side] = 0;
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    finishTurn(true);
                    break;
                }
                activity.SetState(16);
                if (!controller.logQuad(board.anchorRow[side], board.anchorCol[side])) {
                    cancelMove();
                }
                break;
            case 7: // Give
                if (controller == null) {
                    // A give places pieces with amount 0 and a final true flag, then sets the
                    // pending action to 8 instead of 0, so the give carries on over later ticks as
                    // 8 and then 9.
                    board.movePiece(0, true, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side], true);
                    board.pendingMoves[side] = 8;
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    finishTurn(false);
                    break;
                }
                activity.SetState(16);

                // The controller sees code 8 for a give, the same value a local give moves on to.
                if (!controller.logEvent(8, 0, true, board.anchorRow[side], board.anchorCol[side], board.baseRow[side], board.baseCol[side])) {
                    cancelMove();
                }
                break;
            case 8:
                if (controller == null) {
                    // Step 8 advances to 9 without changing the board, and the turn ends with the
                    // flag clear.
                    board.pendingMoves[side] = 9;
                    finishTurn(false);
                    break;
                }
                activity.SetState(16);

                if (!controller.checkPermission()) {
                    cancelMove();
                }
                break;
            case 9:
                // Step 9 only waits: the pending action clears once this side's energy has counted
                // down to zero or below, and no turn end happens here.
                if (Board.getEnergy(side) <= 0) {
                    board.pendingMoves[side] = 0;
                }
                break;
            default:
                return 0;
        }
        return state;
    }

    // scheduled board event
    public static byte pendingEvent;
    /**
     * Owner written into cells the event creates; it also offsets the message index 41 shown when
     * the event fires.
     */
    public static byte pendingTile;
    /**
     * Period in turn pairs: the event fires while (turn counter >> 1) % pendingPeriod equals
     * pendingPeriod - 1, so period 3 fires at counter values 4–5, 10–11 and so on. pendingActive
     * is tested first, so the period is not used while nothing is scheduled.
     */
    public static int pendingPeriod;
    /**
     * Number of spawn attempts made each time the event fires.
     */
    public static int pendingCount;
    /**
     * Piece count written into each spawned cell.
     */
    public static byte pendingLevel;
    /**
     * When true the event stays scheduled after firing; otherwise it fires once.
     */
    public static boolean pendingRepeat;
    public static boolean pendingActive = false;

    // computer player
    public static byte chosenAction;
    /**
     * Links actions 7, 8 and 6 of the computer player: a successful action 7 sets 1, which lets
     * action 8 score 1000; action 8 then sets 2 (0 under plan 1), which lets action 6 score 1000;
     * action 6 resets it to 0.
     */
    public static int actionState;
    /**
     * Cost map for action 7, indexed by the board's first then second coordinate; 99 excludes a
     * cell and pickBestCell takes the lowest entry below 99.
     */
    public static int scores[][] = new int[9][9];
    /**
     * Strategy written while scoring action 7 (1 to 4); chooseAction reads it to build the cost
     * map and to set actionState after action 8.
     */
    public static int plan = 0;
    /**
     * Best score, and the cell that gave it, for each action; entries 1 to 8 are reset and filled
     * by chooseAction.
     */
    public static int bestScores[] = new int[9];
    public static int bestX[] = new int[9];
    public static int bestY[] = new int[9];
    /**
     * Last ten cells used for action 4, newest at index 0 and -1 when empty; action 4 scores these
     * cells 0, and other actions push -1 to age the list.
     */
    public static int recentX[] = new int[10];
    public static int recentY[] = new int[10];

    /**
     * Per-step displacement in 16.16 fixed point from computeStep; tryAdvance may replace one
     * component with 0 or ±0x10000 to sidestep.
     */
    public static int stepX = 0;
    public static int stepY = 0;
    /**
     * Cell reached by stepToward, or the attack target for action 2; chooseAction copies it into
     * the board's base cell.
     */
    public static int posX = 0;
    public static int posY = 0;
    /**
     * Enemy cell picked by the last scoreMove call that found one.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Destination written by the scoring helpers for action 1; helpers that find nothing leave the
     * previous value.
     */
    public static int moveX;
    public static int moveY;
    /**
     * Cell found by the last successful findNearest.
     */
    public static int foundX;
    public static int foundY;
    /**
     * Scenario progress for the current level: level 10 uses it as bit flags 2, 4 and 8, other
     * levels as a stage number set through runScenario.
     */
    public static int stage;
    /**
     * Board tile size in pixels chosen by layout mode; also the spacing of the backdrop grid and
     * the unit of the reserve gauge.
     */
    public static int baseTileSize;
    /**
     * Minimap cell size in pixels, without the 1-pixel gap between cells.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Target tile size of the current zoom; updateZoom interpolates from prevTileSize to it by the
     * viewport's progress.
     */
    public static int tileSize;
    public static int prevTileSize;
    /**
     * When true, updateSelection zooms to a tile as tall as the screen; updateFrame flips it as
     * the battle zoom finishes in and then out.
     */
    public static boolean zoomed = true;
    /**
     * Cursor cell, first and second board coordinate; moveCursor keeps it on the board.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Minimap size in pixels: (cell size + 1) × 9 + 1, e.g. 37 for cell size 3.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Player index of this view, 0 or 1.
     */
    public int side = 0;
    /**
     * View mode from the constructor's stage argument: 0 runs the full board view, 1 makes
     * updateFrame return at once, 2 only services redrawPending; clearPicks also branches on it.
     */
    public int mode;
    public static GameEngine engine;
    public static Painter canvas;
    public static StringResources resources;
    public static StarWars_BFTR activity;
    public static Board board;
    /**
     * Battle animation counters: pieces left to release per side, wave number and milliseconds to
     * the next wave. selectionMode is 0 before any pick, then 1 or 2 and decides whether mark
     * jumps apply; pendingSound -1 means no sound queued.
     */
    public static int unitSlotsA = 0, unitSlotsB = 0, frameCounter = 0, spawnTimer = 0, terrainValue = 0, selectionMode = 0, pendingSound = -1;
    /**
     * Snapshot of the last local fight taken before executeAction: counts, marks and cells of
     * source and target, used by drawBoard and the battle screen; bonusA and bonusB hold combat
     * results that spawnParticles spends.
     */
    public static byte countA = 0, countB = 0, fromType = 0, toType = 0, fromX = 0, fromY = 0, toX = 0, toY = 0, bonusA = 0, bonusB = 0;
    /**
     * 13-int sprite records for the backdrop scroll and the board offset; their 20000-pixel size
     * makes every repaint of them cover the screen.
     */
    public static int backdrop[] = null, viewport[] = null;
    /**
     * Battle sprite records, three per wave for up to three waves; the rows are allocated only in
     * mode 0.
     */
    public static int unitSpritesA[][] = new int[9][];
    public static int unitSpritesB[][] = new int[9][];
    public static int effectSpritesA[][] = new int[9][];
    public static int effectSpritesB[][] = new int[9][];
    public static int projectilesA[][] = new int[9][];
    public static int projectilesB[][] = new int[9][];
    /**
     * Two hero sprite records, or null rows when sprite sheet 12 is missing.
     */
    public static int[][] heroSprites = new int[2][];
    /**
     * Shared generator; drawBackdrop reseeds it on every call.
     */
    public static Random random = new Random();
    /**
     * Controller that takes this side's actions; null means actions are applied locally.
     */
    public static MenuController plugin;
    public static boolean redrawPending = false; //identifies when a redraw is necessary

    /**
     * These are the slots of the 13-int sprite arrays. Position and target are 16.16 fixed point,
     * DX/DY hold the step per time unit, STEPS the remaining time and DELAY the total.
     */
    private final static int SPRITE_X = 0;
    private final static int SPRITE_Y = 1;
    private final static int SPRITE_TARGET_X = 2;
    private final static int SPRITE_TARGET_Y = 3;
    private final static int SPRITE_DX = 4;
    private final static int SPRITE_DY = 5;
    private final static int SPRITE_STEPS = 6;
    private final static int SPRITE_DELAY = 7;
    /**
     * Set by initSprite so moveSprite repaints a finished sprite once before leaving it alone.
     */
    private final static int SPRITE_DIRTY = 8;
    /**
     * Width and height of the rectangle repainted around the sprite.
     */
    private final static int SPRITE_WIDTH = 9;
    private final static int SPRITE_HEIGHT = 10;
    /**
     * Unit sprite kind: 0 plain, 1 for bonus units, which changes what drawProgress shows.
     */
    private final static int SPRITE_TYPE = 11;
    private final static int SPRITE_ACTIVE = 12;


    /**
     * Stores the shared references and, in mode 0 only, allocates the sprite records and picks
     * sizes by layout mode. Layout 4 gives tile 66 with 3×3 minimap cells (panel 37×37); layout 0
     * gives tile 22 with 2×1 cells (panel 28×19). Other modes leave the static sprite arrays as an
     * earlier instance set them.
     */
    public BoardView(MenuController controller, int stage, int side, GameEngine engine, Painter g, StringResources text, Board board, StarWars_BFTR app) {
        this.side = side;
        this.mode = stage;
        this.engine = engine;
        this.canvas = g;
        this.resources = text;
        this.board = board;
        this.activity = app;
        this.plugin = controller;

        if (this.mode == 0) {
            this.backdrop = new int[13];
            // A 20000-pixel size makes invalidateSprite queue a rectangle larger than the screen,
            // so moving the backdrop or viewport repaints everything.
            this.backdrop[SPRITE_WIDTH] = 20000;
            this.backdrop[SPRITE_HEIGHT] = 20000;
            this.backdrop[SPRITE_ACTIVE] = 1;
            this.viewport = new int[13];
            this.viewport[SPRITE_WIDTH] = 20000;
            this.viewport[SPRITE_HEIGHT] = 20000;
            this.viewport[SPRITE_ACTIVE] = 1;

            for (int index1 = 0; index1 < 9; index1++) {
                this.unitSpritesA[index1] = new int[13];
                this.unitSpritesB[index1] = new int[13];
                this.effectSpritesA[index1] = new int[13];
                this.effectSpritesB[index1] = new int[13];
                this.projectilesA[index1] = new int[13];
                this.projectilesB[index1] = new int[13];
            }
            // Hero records exist only when sprite sheet 12 loads; drawFrame, prepareTurn and
            // updateFrame test them for null before use.
            if (text.getSprite(12) != null) {
                for (int index2 = 0; index2 < 2; index2++) {
                    this.heroSprites[index2] = new int[13];
                }
            } else {
                for (int index3 = 0; index3 < 2; index3++) {
                    this.heroSprites[index3] = null;
                }
            }

            if (app.layoutMode == 4) {
                this.baseTileSize = 66;
                this.cellWidth = 3;
                this.cellHeight = 3;
            } else if (app.layoutMode == 3) {
                this.baseTileSize = 45;
                this.cellWidth = 3;
                this.cellHeight = 3;
            } else if (app.layoutMode == 2) {
                this.baseTileSize = 34;
                this.cellWidth = 2;
                this.cellHeight = 2;
            } else if (app.layoutMode == 1) {
                this.baseTileSize = 26;
                this.cellWidth = 2;
                this.cellHeight = 2;
            } else {
                this.baseTileSize = 22;
                this.cellWidth = 2;
                this.cellHeight = 1;
            }

            this.panelWidth = (this.cellWidth + 1) * 9 + 1;
            this.panelHeight = (this.cellHeight + 1) * 9 + 1;
            // The zoom starts and ends at base size, so updateZoom draws at baseTileSize until a
            // zoom begins.
            this.prevTileSize = this.baseTileSize;
            this.tileSize = this.prevTileSize;
        }
    }

    /**
     * Rebinds this view to another side and controller without rebuilding sprites; the controller
     * field is static, so every instance sees the change.
     */
    public final void attach(MenuController controller, int side) {
        this.side = side;
        plugin = controller;
    }

    /**
     * (side + 1) & 1 maps 0 to 1 and 1 to 0.
     */
    public final int enemySide() {
        return (side + 1) & 1;
    }

    /**
     * Schedules a board event for processPendingEvent; flag sets whether it repeats after firing.
     */
    public static void setPendingEvent(byte event, byte tile, int period, int count, byte tileLevel, boolean flag) {
        pendingActive = true;
        pendingEvent = event;
        pendingTile = tile;
        pendingPeriod = period;
        pendingCount = count;
        pendingLevel = tileLevel;
        pendingRepeat = flag;
    }

    /**
     * Pushes a cell onto the recent list: entries move one place down, index 9 drops off and the
     * new cell goes to index 0.
     */
    private static void recordPosition(int x, int y) {
        for (int index = 8; index >= 0; index--) {
            recentX[index + 1] = recentX[index];
            recentY[index + 1] = recentY[index];
        }

        recentX[0] = x;
        recentY[0] = y;
    }

    /**
     * Sums piece counts of player's cells in the (2·radius + 1)-wide square around the origin,
     * adding player's reserve for each mark 2 cell inside. The one-cell ring just outside adds
     * only mark 4 cells, and only when diagonalPeripheral is set; with it clear, marked cells are
     * ignored everywhere. For radius 1 at (4,4) the square spans 3..5 on both axes and the ring
     * holds cells with a coordinate of 2 or 6.
     */
    private static int countNeighbors(int radius, int originX, int originY, int player, boolean includeCenter, boolean diagonalPeripheral) {
        int score = 0;

        for (int rawRow = originX - (radius + 1); rawRow <= originX + (radius + 1); ++rawRow) {
            if (rawRow >= 0 && rawRow < 9) {
                for (int rawCol = originY - (radius + 1); rawCol <= originY + (radius + 1); ++rawCol) {
                    // The origin counts only when includeCenter is set; off-board cells are
                    // skipped.
                    if ((includeCenter || rawRow != originX || rawCol != originY) && rawCol >= 0 && rawCol < 9 && Board.getOwner(rawRow, rawCol) == player && (diagonalPeripheral || Board.getMark(rawRow, rawCol) == 0)) {
                        if (rawRow != originX - (radius + 1) && rawRow != originX + (radius + 1) && rawCol != originY - (radius + 1) && rawCol != originY + (radius + 1)) {
                            score += Board.getCount(rawRow, rawCol);
                            if (Board.getMark(rawRow, rawCol) == 2) {
                                score += board.reserve[player];
                            }
                        } else if (diagonalPeripheral && Board.getMark(rawRow, rawCol) == 4) {
                            // pieces on the outer ring only count when they can reach the area
                            score += Board.getCount(rawRow, rawCol);
                        }
                    }
                }
            }
        }
        return score;
    }

    /**
     * Splits a move into Chebyshev-distance steps, each component being its difference divided by
     * the larger one in 16.16. From (1,1) to (4,2) there are 3 steps, stepX is 0x10000 and stepY
     * 65536 / 3 = 21845, so the second coordinate advances only once enough steps add up. Equal
     * cells give 0, 0.
     */
    private static void computeStep(int rawRow, int rawCol, int targetRow, int targetCol) {
        int rowDiff = targetRow - rawRow;
        int colDiff = targetCol - rawCol;
        int steps;

        // 16.16 fixed point step towards the target
        if ((steps = Math.max(Math.abs(rowDiff), Math.abs(colDiff))) > 0) {
            stepX = (rowDiff << 16) / steps;
            stepY = (colDiff << 16) / steps;
        } else {
            stepX = 0;
            stepY = 0;
        }
    }

    /**
     * Called when the direct step is refused; tries a one-axis variant and keeps it in stepX/stepY
     * on success. A diagonal step tries keeping only its second-coordinate part, then only its
     * first; a straight step tries adding +1 and then -1 cell on the other axis. Returns false
     * when none is open, leaving the steps unchanged.
     */
    private boolean tryAdvance(int rawX, int rawY) {
        if (stepX != 0 && stepY != 0) {
            if (isPathClear(rawX >> 16, rawY >> 16, rawX >> 16, (rawY + stepY) >> 16, 1)) {
                stepX = 0;
                return true;
            }
            if (isPathClear(rawX >> 16, rawY >> 16, (rawX + stepX) >> 16, rawY >> 16, 1)) {
                stepY = 0;
                return true;
            }
        } else {
            if (stepX == 0) {
                if (isPathClear(rawX >> 16, rawY >> 16, (rawX + 0x10000) >> 16, (rawY + stepY) >> 16, 1)) {
                    stepX = 0x10000;
                    return true;
                }
                if (isPathClear(rawX >> 16, rawY >> 16, (rawX + -0x10000) >> 16, (rawY + stepY) >> 16, 1)) {
                    stepX = -0x10000;
                    return true;
                }
            } else {
                if (isPathClear(rawX >> 16, rawY >> 16, (rawX + stepX) >> 16, (rawY + 0x10000) >> 16, 1)) {
                    stepY = 0x10000;
                    return true;
                }
                if (isPathClear(rawX >> 16, rawY >> 16, (rawX + stepX) >> 16, (rawY + -0x10000) >> 16, 1)) {
                    stepY = -0x10000;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves one computed step from the cell into posX/posY. A mark 4 piece (diagonalPeripheral)
     * first tries a double step when one step would not yet reach the target; otherwise it takes
     * the single step or a sidestep from tryAdvance. If all are refused posX/posY equal the start
     * cell, which chooseAction scores as 0.
     */
    private void stepToward(int rawRow, int rawCol, int targetRow, int targetCol, boolean diagonalPeripheral) {
        int row = rawRow << 16;
        int col = rawCol << 16;
        // Compared in whole cells: when the target is one step away the double step is skipped, so
        // the piece does not overshoot it.
        boolean doubleStepPossible = diagonalPeripheral && ((row + stepX) >> 16 != targetRow || (col + stepY) >> 16 != targetCol);

        if (doubleStepPossible && isPathClear(row >> 16, col >> 16, (row + (stepX << 1)) >> 16, (col + (stepY << 1)) >> 16, 1)) {
            row += stepX << 1;
            col += stepY << 1;
        } else if (isPathClear(row >> 16, col >> 16, (row + stepX) >> 16, (col + stepY) >> 16, 1) || tryAdvance(row, col)) {
            row += stepX;
            col += stepY;
        }

        posX = row >> 16;
        posY = col >> 16;
    }

    /**
     * Searches the square of the given radius, without its centre, for the faction's closest cell
     * by Chebyshev distance and stores it in foundX/foundY. This side's cells count only when
     * unmarked, enemy cells with any mark. The strict comparison keeps the first hit in scan order
     * on ties, lowest first coordinate first; with no hit it returns false and leaves
     * foundX/foundY.
     */
    private boolean findNearest(int radius, int originX, int originY, int faction) {
        int bestRow = -1;
        int bestCol = -1;
        int bestDist = 99;

        for (int rawRow = originX - radius; rawRow <= originX + radius; ++rawRow) {
            if (rawRow >= 0 && rawRow < 9) {
                for (int rawCol = originY - radius; rawCol <= originY + radius; ++rawCol) {
                    int rawRowDist;
                    if ((rawRow != originX || rawCol != originY) && rawCol >= 0 && rawCol < 9 && Board.getOwner(rawRow, rawCol) == faction && (Board.getMark(rawRow, rawCol) == 0 || faction == enemySide()) && (rawRowDist = Board.chebyshevDistance(rawRow, rawCol, originX, originY)) < bestDist) {
                        bestDist = rawRowDist;
                        bestRow = rawRow;
                        bestCol = rawCol;
                    }
                }
            }
        }

        if (bestRow != -1) {
            foundX = bestRow;
            foundY = bestCol;
            return true;
        }
        return false;
    }

    /**
     * Maps the board's direction code to a corner: 1 to (8,0), 2 to (0,0), 3 to (0,8), 4 to (8,8).
     * Any other code leaves moveX/moveY as they were; the score is 10 in every case.
     */
    private int aimAtCorner(int rawRow, int rawCol) {
        // head for the corner picked by the board
        switch (board.chooseDirection(side, rawRow, rawCol, false)) {
            case 1:
                moveX = 8;
                moveY = 0;
                break;
            case 2:
                moveX = 0;
                moveY = 0;
                break;
            case 3:
                moveX = 0;
                moveY = 8;
                break;
            case 4:
                moveX = 8;
                moveY = 8;
                break;
            default:
                return 10;
        }
        return 10;
    }

    /**
     * Finds the first cell, second coordinate in the outer loop, whose mark equals type whatever
     * its owner, and puts it in moveX/moveY.
     */
    private static boolean findCellOfType(byte type) {
        for (int rawCol = 0; rawCol < 9; ++rawCol) {
            for (int rawRow = 0; rawRow < 9; ++rawRow) {
                if (Board.getMark(rawRow, rawCol) == type) {
                    moveX = rawRow;
                    moveY = rawCol;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks an action 1 destination. A mark 4 piece on this side's base heads for the nearest
     * enemy within 2 (score 10); one elsewhere with fewer than 6 pieces heads for the nearest
     * unmarked own cell within 3 (score 20). Otherwise the target is the enemy base when this
     * side's strength around its own base (countNeighbors, radius 2) exceeds the enemy's there,
     * else its own base, with score 0.
     */
    private int scoreTarget(int rawRow, int rawCol, boolean hasAuto) {
        if (hasAuto) {
            // Absolute differences below 1 mean the cell is exactly the base.
            if (Math.abs(rawRow - board.getBaseRow(side)) < 1 && Math.abs(rawCol - board.getBaseCol(side)) < 1) {
                if (findNearest(2, rawRow, rawCol, enemySide())) {
                    moveX = foundX;
                    moveY = foundY;
                    return 10;
                }
            } else if (Board.getCount(rawRow, rawCol) < 6 && findNearest(3, rawRow, rawCol, side)) {
                moveX = foundX;
                moveY = foundY;
                return 20;
            }
        }

        // attack the enemy base when ours is safe, otherwise defend it
        if (countNeighbors(2, board.getBaseRow(side), board.getBaseCol(side), side, true, true) - countNeighbors(2, board.getBaseRow(side), board.getBaseCol(side), enemySide(), true, true) > 0) {
            moveX = board.getBaseRow(enemySide());
            moveY = board.getBaseCol(enemySide());
        } else {
            moveX = board.getBaseRow(side);
            moveY = board.getBaseCol(side);
        }
        return 0;
    }

    /**
     * Precedence makes the whole && the condition: a mark 4 piece with under 6 pieces looks for an
     * own unmarked cell within 3, anything else for an enemy cell within 5. With nothing found
     * moveX/moveY keep older values, and the score depends only on hasAuto, 10 or 0.
     */
    private int scoreAlternate(int rawRow, int rawCol, boolean hasAuto) {
        if (hasAuto && Board.getCount(rawRow, rawCol) < 6 ? findNearest(3, rawRow, rawCol, side) : findNearest(5, rawRow, rawCol, enemySide())) {
            moveX = foundX;
            moveY = foundY;
        }
        return hasAuto ? 10 : 0;
    }

    /**
     * Sets moveX/moveY and returns the action 1 base score for a cell, using level rules in game
     * mode 2 and scoreTarget elsewhere. Levels 5 and 7 (the latter when no mark 7 cell exists)
     * fall through to the mark 33 check, which aims at a corner for 20 in total, or else to
     * scoreAlternate.
     */
    private int scoreCell(int rawRow, int rawCol) {
        boolean hasAuto = Board.getMark(rawRow, rawCol) == 4;

        if (activity.gameMode == 2) {
            switch (board.levelId) {
                case 4:
                    return scoreAlternate(rawRow, rawCol, hasAuto);
                case 5:
                    break;
                case 6:
                    // From stage 1 the piece heads for the first mark 12 cell, else the first mark
                    // 2 cell, for 20; otherwise scoreTarget decides.
                    if (stage >= 1) {
                        if (findCellOfType((byte) 12)) {
                            return 20;
                        }
                        if (findCellOfType((byte) 2)) {
                            return 20;
                        }
                        return scoreTarget(rawRow, rawCol, hasAuto);
                    }
                    return scoreTarget(rawRow, rawCol, hasAuto);
                case 7:
                    if (findCellOfType((byte) 7)) {
                        return 20;
                    }
                    break;
                case 9:
                    // Level 9: a mark 12 piece with at most 5 pieces is scored as if it had mark
                    // 4, a larger one heads for a corner.
                    if (Board.getMark(rawRow, rawCol) == 12) {
                        if (Board.getCount(rawRow, rawCol) <= 5) {
                            return scoreTarget(rawRow, rawCol, true);
                        }
                        return aimAtCorner(rawRow, rawCol);
                    }
                    return scoreAlternate(rawRow, rawCol, hasAuto);
                case 14:
                    if (Board.getMark(rawRow, rawCol) == 1) {
                        return scoreTarget(rawRow, rawCol, hasAuto);
                    }
                    return scoreAlternate(rawRow, rawCol, hasAuto);
                case 16:
                    // Level 16 treats mark 13 like mark 4.
                    return scoreAlternate(rawRow, rawCol, hasAuto || Board.getMark(rawRow, rawCol) == 13);
                default:
                    return scoreTarget(rawRow, rawCol, hasAuto);
            }
            if (Board.getMark(rawRow, rawCol) == 33) {
                return aimAtCorner(rawRow, rawCol) + 10;
            }
            return scoreAlternate(rawRow, rawCol, hasAuto);
        }
        return scoreTarget(rawRow, rawCol, hasAuto);
    }

    /**
     * Values where stepToward put the piece (posX/posY). An owner-2 cell is worth twice the
     * distance to the destination, counting 3 more before doubling for mark 4: distance 5 with
     * mark 4 gives 16. An own cell is worth twice the merged count when the source has pieces, the
     * sum stays at most 9 and at most one of the two is marked: 4 + 3 gives 14. Any other cell
     * gives 0.
     */
    private int scoreFromCell(int currentRow, int currentCol, int distance, boolean hasAuto) {
        int rawRowDist = 0;
        int value;

        if (Board.getOwner(posX, posY) == 2) {
            value = distance + (hasAuto ? 3 : 0);
        } else {
            // merging into an own cell
            if (Board.getOwner(posX, posY) != side || Board.getCount(currentRow, currentCol) <= 0 || Board.getCount(currentRow, currentCol) + Board.getCount(posX, posY) > 9 || Board.getMark(currentRow, currentCol) != 0 && Board.getMark(posX, posY) != 0) {
                return rawRowDist;
            }
            value = Board.getCount(currentRow, currentCol) + Board.getCount(posX, posY);
        }
        rawRowDist = value << 1;
        return rawRowDist;
    }

    /**
     * Scores an attack on the best adjacent enemy cell and puts that cell in targetX/targetY. The
     * score is the difference in attack plus defence of the marks, plus the difference in counts.
     * Hitting the enemy base or a mark 2 cell multiplies it by 16 for each, and level 7 fixes it
     * at 100. Negative scores become 1, and the result is quadrupled. The own base never attacks,
     * and a cell with no enemy neighbour gives 0.
     */
    private int scoreMove(int row, int col) {
        int bestScore = -99;
        int bestTargetX = -1;
        int bestTargetY = -1;

        // A piece on this side's base is not used to attack and scores 0.
        if (row != board.getBaseRow(side) || col != board.getBaseCol(side)) {
            for (int moveRow = row - 1; moveRow <= row + 1; ++moveRow) {
                if (moveRow >= 0 && moveRow < 9) {
                    for (int moveCol = col - 1; moveCol <= col + 1; ++moveCol) {
                        if (moveCol >= 0 && moveCol < 9 && (moveRow != row || moveCol != col) && Board.getOwner(moveRow, moveCol) == enemySide()) {
                            int enemyStrength = Board.getAttackPower(Board.getMark(moveRow, moveCol)) + Board.getDefensePower(Board.getMark(moveRow, moveCol));
                            int ownStrength = Board.getAttackPower(Board.getMark(row, col)) + Board.getDefensePower(Board.getMark(row, col));
                            // Example: equal mark strengths with 7 own pieces against 3 gives 4;
                            // against the enemy base it becomes 64, and the returned value is 256.
                            int score = ownStrength - enemyStrength + (Board.getCount(row, col) - Board.getCount(moveRow, moveCol));
                            if (moveRow == board.getBaseRow(enemySide()) && moveCol == board.getBaseCol(enemySide())) {
                                score <<= 4;
                            }
                            if (Board.getMark(moveRow, moveCol) == 2) {
                                score <<= 4;
                            }
                            // On level 7 every enemy neighbour scores 100, so the first in scan
                            // order is kept.
                            switch (board.levelId) {
                                case 7:
                                    score = 100;
                                    break;
                                default:
                                    break;
                            }
                            // Negative differences become 1, so a weaker attack still beats the
                            // -99 start and is picked when it is the only target.
                            if (score < 0) {
                                score = 1;
                            }
                            if (score > bestScore) {
                                bestScore = score;
                                bestTargetX = moveRow;
                                bestTargetY = moveCol;
                            }
                        }
                    }
                }
            }
            if (bestTargetX != -1) {
                targetX = bestTargetX;
                targetY = bestTargetY;
                // A best score of 0 still sets targetX/targetY, though the caller sees 0.
                return bestScore << 2;
            }
        }
        return 0;
    }

    /**
     * Adds each cell's Chebyshev distance to the given cell onto the cost map, so nearer cells
     * cost less; excluded cells start at 99 and stay at 99 or above, which pickBestCell rejects.
     */
    private static void addScoresFrom(int rawRow, int rawCol) {
        for (int moveCol = 0; moveCol < 9; ++moveCol) {
            for (int moveRow = 0; moveRow < 9; ++moveRow) {
                scores[moveRow][moveCol] += Board.chebyshevDistance(moveRow, moveCol, rawRow, rawCol);
            }
        }
    }

    /**
     * Takes the unblocked cost-map cell with the lowest value below 99 and stores it as this
     * side's last target. The outer loop runs over the second index, so among equal costs the
     * first in that order wins; returns false when every cell is excluded.
     */
    private boolean pickBestCell() {
        int bestRow = -1;
        int bestCol = -1;
        int bestDist = 99;

        for (int moveRow = 0; moveRow < 9; ++moveRow) {
            for (int moveCol = 0; moveCol < 9; ++moveCol) {
                if (scores[moveCol][moveRow] < bestDist && !board.isBlocked(moveCol, moveRow)) {
                    bestDist = scores[moveCol][moveRow];
                    bestRow = moveCol;
                    bestCol = moveRow;
                }
            }
        }

        if (bestRow != -1) {
            board.lastTargetRow[side] = bestRow;
            board.lastTargetCol[side] = bestCol;
            return true;
        }
        return false;
    }

    /**
     * Starts the action 7 cost map: owner-2 cells with no enemy strength within radius 2 get 0, or
     * with allowed set minus the own strength within radius 1, so the best-backed cell ranks
     * lowest; all others get 99.
     */
    private void fillScores(boolean allowed) {
        for (int moveRow = 0; moveRow < 9; ++moveRow) {
            for (int moveCol = 0; moveCol < 9; ++moveCol) {
                if (Board.getOwner(moveCol, moveRow) == 2 && countNeighbors(2, moveCol, moveRow, enemySide(), false, true) == 0) {
                    scores[moveCol][moveRow] = allowed ? -countNeighbors(1, moveCol, moveRow, side, false, true) : 0;
                    continue;
                }
                scores[moveCol][moveRow] = 99;
            }
        }
    }

    /**
     * Picks the computer player's next action and writes its cells to the board. Each owned cell
     * is scored for actions 1 to 8 (3 and 5 score -1 there), keeping the first best cell per
     * action; the best action wins, ties going to the lower number, and a best score of 0 becomes
     * action 3. The winner's destination is recomputed afterwards because scoring later cells
     * overwrote moveX, targetX and posX. A scenario result of 1, or having no owned cell, leaves
     * the board untouched.
     */
    private void chooseAction(byte scenarioResult) {
        int best = -1;

        if (scenarioResult == 1) {
            chosenAction = 3;
            return;
        }
        chosenAction = 0;

        // reset the score list
        for (int action = 1; action <= 8; action++) {
            bestScores[action] = -1;
            bestX[action] = -1;
            bestY[action] = -1;
        }

        // x is the first board coordinate; with y in the outer loop, ties go to the cell met first
        // in that order.
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (Board.getOwner(x, y) == side) {
                    for (int action = 1; action <= 8; action++) {
                        int score = 0;

                        evaluate:
                        switch (action) {
                            case 1: {
                                boolean hasAuto = Board.getMark(x, y) == 4;
                                int distance = Board.chebyshevDistance(x, y, moveX, moveY);
                                score = scoreCell(x, y);
                                // Simulates the first step toward the destination to see where the
                                // piece would land.
                                computeStep(x, y, moveX, moveY);
                                stepToward(x, y, moveX, moveY, hasAuto);

                                // A piece that cannot move scores 0 for action 1.
                                if (x == posX && y == posY) {
                                    score = 0;
                                    break;
                                }
                                // The base piece keeps only the scoreCell value, without the
                                // landing bonus.
                                if (x == board.getBaseRow(side) && y == board.getBaseCol(side)) {
                                    break;
                                }

                                if (activity.gameMode == 2) {
                                    switch (board.levelId) {
                                        case 6:
                                        case 7:
                                            // On levels 6 and 7 only a step onto an owner-2 cell
                                            // adds a bonus, (9 - distance) × 4, e.g. 24 for
                                            // distance 3; other steps keep the scoreCell value.
                                            if (Board.getOwner(posX, posY) != 2) {
                                                break evaluate;
                                            }
                                            score += (9 - distance) << 2;
                                            break;
                                        default:
                                            score += scoreFromCell(x, y, distance, hasAuto);
                                            break;
                                    }
                                } else {
                                    score += scoreFromCell(x, y, distance, hasAuto);
                                }
                                break;
                            }
                            case 2:
                                score = scoreMove(x, y);
                                break;
                            case 4: {
                                boolean isRecent = false;

                                // Cells among the last ten action 4 choices score 0 for action 4.
                                for (int index = 0; index < 10; index++) {
                                    if (x == recentX[index] && y == recentY[index]) {
                                        isRecent = true;
                                    }
                                }

                                if (!isRecent) {
                                    int room = 9 - Board.getCount(x, y);
                                    int neighbors = countNeighbors(1, x, y, side, false, false);
                                    int value;

                                    if (room >= 1 && neighbors >= 1) {
                                        // Parsed as (26 - |room - neighbors|) >> 1: a cell with 4
                                        // pieces (room 5) and 3 neighbouring own unmarked pieces
                                        // scores 12, plus 20 when its power is at least 6 and 5
                                        // when it is marked.
                                        value = 26 - Math.abs(room - neighbors) >> 1;
                                        if (Board.getPower(x, y) >= 6) {
                                            value += 20;
                                        }
                                        if (Board.getMark(x, y) > 0) {
                                            value += 5;
                                        }
                                    } else {
                                        value = 0;
                                    }
                                    score = value;
                                }
                                break;
                            }
                            case 6:
                                if (Board.getMark(x, y) == 2 && actionState == 2) {
                                    score = 1000;
                                }
                                break;
                            case 7:
                                // Action 7 applies only to a mark 2 cell while this side has
                                // reserve: plan 1 (500) with an enemy next to it, plan 2 (250)
                                // when the enemy reserve is empty, else the larger of plan 3,
                                // twice the enemy's surplus around this side's base, and plan 4,
                                // twice (15 minus enemy strength around the enemy base); a tie
                                // picks plan 4.
                                if (Board.getMark(x, y) == 2 && board.reserve[side] > 0) {
                                    if (countNeighbors(1, x, y, enemySide(), false, true) > 0) {
                                        plan = 1;
                                        score = 500;
                                        break;
                                    }
                                    if (board.reserve[enemySide()] == 0) {
                                        plan = 2;
                                        score = 250;
                                        break;
                                    }

                                    // Shift binds looser than minus, so the whole difference is
                                    // doubled.
                                    int defendScore = countNeighbors(1, board.getBaseRow(side), board.getBaseCol(side), enemySide(), true, true) - countNeighbors(1, board.getBaseRow(side), board.getBaseCol(side), side, true, true) << 1;
                                    int attackScore = 15 - countNeighbors(1, board.getBaseRow(enemySide()), board.getBaseCol(enemySide()), enemySide(), true, true) << 1;

                                    if (defendScore > attackScore) {
                                        plan = 3;
                                        score = defendScore;
                                    } else {
                                        plan = 4;
                                        score = attackScore;
                                    }
                                }
                                break;
                            case 8:
                                if (Board.getMark(x, y) == 2 && actionState == 1) {
                                    score = 1000;
                                }
                                break;
                            default:
                                score = -1;
                                break;
                        }

                        if (score > bestScores[action]) {
                            bestScores[action] = score;
                            bestX[action] = x;
                            bestY[action] = y;
                        }
                    }
                }
            }
        }

        // Strict > means a later action must beat, not match, an earlier one.
        for (int action = 1; action <= 8; action++) {
            if (bestScores[action] > best) {
                best = bestScores[action];
                chosenAction = (byte) action;
            }
        }

        if (best == 0) {
            chosenAction = 3;
        }

        // bestX stays -1 when no cell scored above -1 for that action.
        if (chosenAction > 0 && bestX[chosenAction] > -1) {
            int destX = -1;
            int destY = -1;

            switch (chosenAction) {
                case 1:
                    scoreCell(bestX[chosenAction], bestY[chosenAction]);
                    destX = moveX;
                    destY = moveY;
                    break;
                case 2:
                    scoreMove(bestX[chosenAction], bestY[chosenAction]);
                    destX = targetX;
                    destY = targetY;
                    break;
                case 4:
                    recordPosition(bestX[chosenAction], bestY[chosenAction]);
                    break;
                case 6:
                    actionState = 0;
                    break;
                case 7: {
                    boolean hasTarget = true;
                    // Builds the cost map for the chosen plan; pickBestCell then picks where the
                    // reserve goes.
                    switch (plan) {
                        case 1:
                            fillScores(true);
                            break;
                        case 2: {
                            int enemyX = -1;
                            int enemyY = -1;

                            for (int cellY = 0; cellY < 9; cellY++) {
                                for (int cellX = 0; cellX < 9; cellX++) {
                                    if (Board.getOwner(cellX, cellY) == enemySide() && Board.getMark(cellX, cellY) == 2) {
                                        enemyX = cellX;
                                        enemyY = cellY;
                                        break;
                                    }
                                }
                            }

                            // With no enemy mark 2 cell the plan has no target and action 3 is
                            // used instead.
                            if (enemyX != -1) {
                                fillScores(false);
                                addScoresFrom(enemyX, enemyY);
                                break;
                            }
                            hasTarget = false;
                            break;
                        }
                        case 3:
                            fillScores(false);
                            addScoresFrom(board.getBaseRow(side), board.getBaseCol(side));
                            break;
                        case 4:
                            fillScores(false);
                            addScoresFrom(board.getBaseRow(enemySide()), board.getBaseCol(enemySide()));
                            break;
                        default:
                            break;
                    }

                    // pickBestCell runs first and stores its cell even when hasTarget is false.
                    if (pickBestCell() && hasTarget) {
                        actionState = 1;
                        break;
                    }
                    chosenAction = 3;
                    break;
                }
                case 8:
                    // Under plan 1 the chain ends here; otherwise action 6 is unlocked next.
                    actionState = plan == 1 ? 0 : 2;
                    break;
                default:
                    break;
            }

            // Pushing -1 ages the action 4 history by one entry for every other action.
            if (chosenAction != 4) {
                recordPosition(-1, -1);
            }

            // updateFrame and the drawing code read pendingMoves; playComputerTurn passes
            // chosenAction itself to executeAction.
            board.pendingMoves[side] = chosenAction;

            switch (chosenAction) {
                case 1:
                case 2:
                    // Action 1 steps again from the winning cell toward its recomputed
                    // destination; action 2 targets the enemy cell directly.
                    if (chosenAction == 1) {
                        boolean hasAutoRemote = Board.getMark(bestX[chosenAction], bestY[chosenAction]) == 4;
                        computeStep(bestX[chosenAction], bestY[chosenAction], destX, destY);
                        stepToward(bestX[chosenAction], bestY[chosenAction], destX, destY, hasAutoRemote);
                    } else {
                        posX = destX;
                        posY = destY;
                    }

                    // A negative destination leaves the move fields as they were, so executeAction
                    // uses whatever anchor and base are already stored.
                    if (posX < 0 || posY < 0) {
                        return;
                    }

                    // moveAmount is the number of pieces moved, and the active flag says whether
                    // the source is stacked. executeAction and playComputerTurn read both.
                    board.moveAmount[side] = Board.getCount(bestX[chosenAction], bestY[chosenAction]);
                    board.setActive(side, board.hasMovableMark(bestX[chosenAction], bestY[chosenAction]));
                    board.anchorRow[side] = bestX[chosenAction];
                    board.anchorCol[side] = bestY[chosenAction];
                    board.baseRow[side] = posX;
                    board.baseCol[side] = posY;
                    break;
                case 4:
                case 5:
                case 6:
                    board.anchorRow[side] = bestX[chosenAction];
                    board.anchorCol[side] = bestY[chosenAction];
                    break;
                case 7:
                    // A give records the source both as the last cell and as the anchor, and the
                    // cost-map pick as the target.
                    board.lastRow[side] = bestX[chosenAction];
                    board.lastCol[side] = bestY[chosenAction];
                    board.anchorRow[side] = bestX[chosenAction];
                    board.anchorCol[side] = bestY[chosenAction];
                    board.baseRow[side] = board.lastTargetRow[side];
                    board.baseCol[side] = board.lastTargetCol[side];
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Keeps drawing random cells until one is neutral and empty; with no such cell left it returns
     * at once.
     */
    private void spawnPendingTile() {
        // Checks first that an empty owner-2 cell exists, so the random search below runs only
        // when there is a cell for it to find.
        boolean free = false;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                free |= Board.getOwner(x, y) == 2 && Board.getCount(x, y) == 0;
            }
        }
        while (free) {
            int x = activity.Rand(9);
            int y = activity.Rand(9);
            if (Board.getOwner(x, y) == 2 && Board.getCount(x, y) == 0) {
                // The cell takes the event's owner and level and is queued for repaint.
                Board.setOwner(x, y, pendingTile);
                Board.setCount(x, y, pendingLevel);
                invalidateTile(x, y);
                return;
            }
        }
    }

    /**
     * Fires the scheduled event on qualifying turn counts: event 0 makes pendingCount spawn
     * attempts, other codes change no cell. The event then stays scheduled only if it repeats, and
     * a message indexed by 41 + pendingTile is shown.
     */
    private void processPendingEvent() {
        if (pendingActive && (Board.getTurnCounter() >> 1) % pendingPeriod == pendingPeriod - 1) {
            switch (pendingEvent) {
                case 0:
                    for (int index = 0; index < pendingCount; index++) {
                        spawnPendingTile();
                    }
                    break;
                default:
                    break;
            }
            pendingActive = !pendingRepeat;
            activity.setMessage(resources.getText(41 + pendingTile), true, false);
        }
    }

    /**
     * Looks for a cell with the given power; mark -1 requires it to be enemy-owned, any other mark
     * requires that mark whatever the owner.
     */
    private boolean hasCellWithPower(int power, int mark) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (Board.getPower(x, y) == power) {
                    if (mark == -1) {
                        if (Board.getOwner(x, y) == enemySide()) {
                            return true;
                        }
                    } else if (Board.getMark(x, y) == mark) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the cell through the board and queues its repaint.
     */
    private void placeCell(int x, int y, int owner, int count, int mark, int power) {
        board.setCell(x, y, owner, count, mark, power);
        invalidateTile(x, y);
    }

    // scripted events of the campaign levels
    private byte runScenario() {
        // Scripted level events in game mode 2, keyed on levelId and stage; cases that break store
        // nextStage in stage. Only level 0 returns 1, which makes chooseAction take action 3
        // without scoring; every other path returns 0.
        if (activity.gameMode == 2) {
            int nextStage;
            switch (board.levelId) {
                case 0:
                    if (hasCellWithPower(3, -1)) {
                        activity.advanceHint(4);
                    } else if (hasCellWithPower(4, -1)) {
                        activity.advanceHint(7);
                    }
                    return 1;
                case 3:
                    // Level 3: once this side is down to 20 pieces in stage 0, a message shows,
                    // cell (0,0) gets an owner-0 stack of 9 with mark 2 and this side's reserve
                    // becomes 9.
                    if (board.getTotalPieces(side) <= 20 && stage == 0) {
                        activity.setMessage(resources.getText(175), true, true);
                        placeCell(0, 0, 0, 9, 2, 0);
                        board.reserve[side] = 9;
                        board.captured[side][0] = 17;
                        nextStage = 1;
                        break;
                    }
                    return 0;
                case 6:
                    // Level 6 refills (0,0) with a mark 4 stack while in stage 1 with 3 pieces or
                    // fewer; the checks below can still advance the stage in the same call.
                    if (stage == 1 && board.getTotalPieces(side) <= 3) {
                        placeCell(0, 0, 0, 9, 4, 0);
                    }
                    if (Board.getTurnCounter() >= 34 && stage == 0) {
                        activity.setMessage(resources.getText(176), true, true);
                        placeCell(1, 7, 1, 9, 12, 15);
                        Board.addScriptEntry(12, 0, 1, -1, -1);
                        nextStage = 1;
                        break;
                    }
                    if (hasCellWithPower(3, 12) && stage == 1) {
                        placeCell(7, 5, 1, 7, 2, 0);
                        board.goalRow = 8;
                        board.goalCol = 8;
                        nextStage = 2;
                        break;
                    }
                    // Stage 2 of level 6 ends the level: the board pauses and the enemy is set as
                    // winner once a mark 2 cell has power 4.
                    if (hasCellWithPower(4, 2) && stage == 2) {
                        Board.setPaused(true);
                        board.winner = enemySide();
                    }
                    return 0;
                case 7:
                    if (hasCellWithPower(3, -1) && stage == 0) {
                        Board.setPaused(true);
                        board.winner = enemySide();
                    }
                    return 0;
                case 10: {
                    // Level 10: stage holds bit flags. forced is true before stage 7 when the
                    // enemy's pending action is 8 or its reserve is empty, and then all three
                    // placements run again without their flag checks; otherwise each runs once, on
                    // the first enemy cell of power 3, 4 or 5 respectively.
                    boolean forced = stage < 7 && (board.pendingMoves[enemySide()] == 8 || board.reserve[enemySide()] == 0);
                    if (forced || hasCellWithPower(3, -1) && (stage & 2) == 0) {
                        placeCell(3, 4, 1, 9, 2, 0);
                        board.reserve[side] = 50;
                        stage |= 2;
                        board.restricted = false;
                    }
                    if (forced || hasCellWithPower(4, -1) && (stage & 4) == 0) {
                        placeCell(6, 4, 1, 6, 4, 0);
                        stage |= 4;
                        board.restricted = false;
                    }
                    if (!forced && (!hasCellWithPower(5, -1) || (stage & 8) != 0)) {
                        return 0;
                    }
                    placeCell(6, 6, 1, 9, 0, 0);
                    stage |= 8;
                    board.restricted = false;
                    return 0;
                }
                case 11:
                    // Level 11: from turn 20 in stage 0 four owner-0 cells appear and the stage
                    // becomes 1.
                    if (Board.getTurnCounter() >= 20 && stage == 0) {
                        activity.setMessage(resources.getText(177), true, true);
                        placeCell(0, 3, 0, 8, 4, 0);
                        placeCell(1, 4, 0, 9, 0, 0);
                        placeCell(3, 0, 0, 8, 0, 0);
                        placeCell(5, 0, 0, 5, 0, 0);
                        nextStage = 1;
                        break;
                    }
                    return 0;
                case 14:
                    // Level 14: when hasPowerOwnedBy holds for the enemy and 9 in stage 0, six
                    // cells are placed for both owners, restrictions lift and the stage becomes 1.
                    if (board.hasPowerOwnedBy(enemySide(), 9) && stage == 0) {
                        placeCell(0, 0, 1, 9, 0, 0);
                        placeCell(0, 1, 1, 9, 0, 0);
                        placeCell(7, 0, 1, 6, 4, 0);
                        placeCell(8, 1, 1, 8, 0, 0);
                        placeCell(3, 1, 0, 9, 8, 0);
                        placeCell(5, 1, 0, 9, 23, 0);
                        board.restricted = false;
                        nextStage = 1;
                        break;
                    }
                    return 0;
                default:
                    return 0;
            }
            stage = nextStage;
        }
        return 0;
    }

    /**
     * Plans only when the board's spawn timer for the player is 0, and returns whether
     * chooseAction ran.
     */
    private boolean planTurn(int player) {
        if (Board.getSpawnTimer(player) == 0) {
            chooseAction(runScenario());
            return true;
        }
        return false;
    }

    /**
     * One computer move: nothing happens while the player's cooldown runs or the board is paused.
     * Pause is tested again after planning because runScenario can pause the board on levels 6 and
     * 7. The action runs for this view's side with the active flag read from the board, which
     * chooseAction sets for actions 1 and 2, and the scheduled event is checked afterwards.
     */
    public final void playComputerTurn(int player) {
        if (Board.getCooldown(player) == 0 && !Board.isPaused() && planTurn(player) && !Board.isPaused()) {
            executeAction(chosenAction, board.isActive(side), null);
            processPendingEvent();
        }
    }

    /**
     * Clears the scheduled event, the action chain, the scenario stage and the recent list for a
     * new game; period and count become -1.
     */
    public static void resetState() {
        pendingActive = false;
        pendingEvent = 0;
        pendingTile = 0;
        pendingPeriod = -1;
        pendingCount = -1;
        pendingLevel = 0;
        actionState = 0;
        stage = 0;
        for (int rawCol = 0; rawCol < 10; ++rawCol) {
            recentX[rawCol] = -1;
            recentY[rawCol] = -1;
        }
    }

    /**
     * Drops the controller so later actions are applied locally.
     */
    public static void clearOpponent() {
        plugin = null;
    }

    public static int getCursorX() {
        return cursorX;
    }

    public static int getCursorY() {
        return cursorY;
    }

    public static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Moves the cursor one cell for codes 1 to 9 around a 3×3 grid as the comments mark them (5
     * does nothing) and for codes 15 to 18; moves off the board are ignored. In every case the
     * view recentres on the cursor, the screen repaints, and the tooltip timer restarts at 1000 ms
     * on a marked cell or 0 elsewhere, hiding any tooltip shown.
     */
    private void moveCursor(int key) {
        switch (key) {
            case 1:
                // top - left
                if (Board.isInBounds(cursorX - 1, cursorY - 1)) {
                    --cursorX;
                    --cursorY;
                }
                break;
            case 2:
            case 15:
                // Up: the second coordinate decreases.
                if (Board.isInBounds(cursorX, cursorY - 1)) {
                    --cursorY;
                }
                break;
            case 3:
                // top - right
                if (Board.isInBounds(cursorX + 1, cursorY - 1)) {
                    ++cursorX;
                    --cursorY;
                }
                break;
            case 4:
            case 17:
                // left
                if (Board.isInBounds(cursorX - 1, cursorY)) {
                    --cursorX;
                }
                break;
            case 6:
            case 18:
                // right
                if (Board.isInBounds(cursorX + 1, cursorY)) {
                    ++cursorX;
                }
                break;
            case 7:
                // bottom - left
                if (Board.isInBounds(cursorX - 1, cursorY + 1)) {
                    --cursorX;
                    ++cursorY;
                }
                break;
            case 8:
            case 16:
                // Down: the second coordinate increases.
                if (Board.isInBounds(cursorX, cursorY + 1)) {
                    ++cursorY;
                }
                break;
            case 9:
                // bottom - right
                if (Board.isInBounds(cursorX + 1, cursorY + 1)) {
                    ++cursorX;
                    ++cursorY;
                }
                break;
            default:
                break;
        }
        this.centerView(false);
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        board.tooltipTimer = Board.getMark(getCursorX(), getCursorY()) >= 1 ? 1000 : 0;
        board.tooltipShown = false;
    }

    /**
     * Animates the viewport so the focus cell sits mid-screen: with sameSize true the focus is
     * this side's destination over 1000 ms; otherwise the cursor over 250 ms, with the backdrop
     * following. Offsets are clamped between 0 and screen size minus board size, minus the minimap
     * too vertically. With width 240 and tile 34 the board is 306 wide: column 4 gives 120 − 153 =
     * −33 unchanged, column 8 gives −169, clamped to −66.
     */
    public final void centerView(boolean sameSize) {
        int viewX = getSpriteX(viewport);
        int viewY = getSpriteY(viewport);
        int duration = sameSize ? 1000 : 250;
        int col;
        int row;
        if (sameSize) {
            col = getDestX(this.side);
            row = getDestY(this.side);
        } else {
            col = cursorX;
            row = cursorY;
        }

        int offsetX = -(col * tileSize + (tileSize >> 1)) + (canvas.width >> 1);
        int offsetY = -(row * tileSize + (tileSize >> 1)) + (canvas.bottom >> 1);

        if (offsetX > 0) {
            offsetX = 0;
        } else if (offsetX < canvas.width - 9 * tileSize) {
            offsetX = canvas.width - 9 * tileSize;
        }

        if (offsetY > 0) {
            offsetY = 0;
        } else if (offsetY < canvas.bottom - 9 * tileSize - panelHeight) {
            offsetY = canvas.bottom - 9 * tileSize - panelHeight;
        }

        if (!sameSize) {
            initSprite(backdrop, viewX, viewY, offsetX, offsetY, duration);
        }
        initSprite(viewport, viewX, viewY, offsetX, offsetY, duration);
    }

    private static int randomBelow(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Draws the board at a tile size interpolated by viewport progress: from 26 to 120 at 50%
     * gives 26 + 94 × 50 / 100 = 73.
     */
    public final void updateZoom() {
        drawBackdrop();
        drawBoard(prevTileSize + (tileSize - prevTileSize) * getProgress(viewport) / 100);
    }

    /**
     * Without sprite sheet 5 the screen is filled black. Otherwise a 9 × 10 grid at base tile
     * spacing is drawn at the backdrop offset, each piece a half-width strip of the sheet starting
     * at a random x below half its width.
     */
    private static void drawBackdrop() {
        if (resources.getSprite(5) == null) {
            canvas.setRgb(0, 0, 0);
            canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
            return;
        }
        int backdropX = getSpriteX(backdrop);
        int backdropY = getSpriteY(backdrop);
        int count = resources.getSprite(5).tileWidth >> 1;

        // fixed seed so the backdrop looks the same on every redraw
        random.setSeed(69L);

        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 10; ++row) {
                canvas.drawSpriteClipped(resources.getSprite(5), col * baseTileSize + backdropX, row * baseTileSize + backdropY, count, resources.getSprite(5).tileHeight, randomBelow(count), 0);
            }
        }
    }

    /**
     * Type 0 draws a count box whose bottom-right corner is at (x, y), type 1 one whose top-left
     * is one pixel inside (x, y); the number is drawn over it.
     */
    private static void drawCountBox(int type, int value, int x, int y) {
        switch (type) {
            case 0:
                canvas.drawSpriteFrame(resources.getSprite(9), x - resources.getSprite(9).tileWidth, y - resources.getSprite(9).imageHeight, 0, 0);
                canvas.drawNumber(resources.getSprite(4), value, 1, x - 6, y - 9, 0);
                break;
            case 1:
                canvas.drawSpriteFrame(resources.getSprite(9), x + 1, y + 1, 1, 0);
                canvas.drawNumber(resources.getSprite(4), value, 1, x + 5, y + 3, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Powers 0 and 3 draw nothing and 1 and 2 use frames of sheet 7. Other values index sheet 18
     * row-major from power − 6: with 4 columns, power 11 is column 1 of row 1.
     */
    private static void drawIcon(int x, int y, int type) {
        switch (type) {
            case 0:
                return;
            case 1:
                canvas.drawSpriteFrame(resources.getSprite(7), x, y, 0, 0);
                break;
            case 2:
                canvas.drawSpriteFrame(resources.getSprite(7), x, y, 1, 0);
                break;
            case 3:
                return;
            default:
                canvas.drawSpriteFrame(resources.getSprite(18), x, y, (type - 6) % resources.getSprite(18).columns, (type - 6) / resources.getSprite(18).columns);
                break;
        }
    }

    /**
     * Draws a cell's mark; value is the owner on the board and the player on the battle screen.
     * Mark 1 uses sheet 10, marks 2 and 4 a frame of sheet 13 per owner, and others sheet 16 at
     * ((mark − 5) % 8, (mark − 5) / 8), with columns 4 to 7 taken from sheet 17 when it exists; a
     * missing sheet 16 draws nothing.
     */
    private void drawCellContent(int x, int y, int type, int value, byte active) {
        switch (type) {
            case 0:
                return;
            case 1:
                canvas.drawSprite(resources.getSprite(10), x, y);
                return;
            case 2:
                canvas.drawSpriteFrame(resources.getSprite(13), x, y, value, 0);
                if (active == 0 && value == this.side) {
                    // reserve gauge above the base
                    canvas.setColor(Board.pickColor(value, false, true));
                    // Gauge width is half a tile scaled by reserve out of 50: tile 26 with reserve
                    // 25 gives 13 × 25 / 50 = 6 pixels inside a 13-pixel outline.
                    canvas.fillClipRects(x, y - 6, (baseTileSize >> 1) * board.reserve[value] / 50, 5);
                    canvas.setColor(16777215);
                    canvas.drawRectOutline(x, y - 6, baseTileSize >> 1, 5);
                }
                return;
            case 4:
                canvas.drawSpriteFrame(resources.getSprite(13), x, y, value, 1);
                return;
            default:
                if (resources.getSprite(16) != null) {
                    int indexX = (type - 5) % 8;
                    int indexY = (type - 5) / 8;
                    if (resources.getSprite(17) != null && indexX >= 4) {
                        indexX -= 4;
                        canvas.drawSpriteFrame(resources.getSprite(17), x, y, indexX, indexY);
                    } else {
                        canvas.drawSpriteFrame(resources.getSprite(16), x, y, indexX, indexY);
                    }
                }
                return;
        }
    }

    /**
     * Queues the repaint of one board cell at the current tile size and viewport offset.
     */
    private static void invalidateTile(int x, int y) {
        canvas.addClipRect(tileSize * x + getSpriteX(viewport), tileSize * y + getSpriteY(viewport), tileSize, tileSize);
    }

    /**
     * Height of the sprite drawn for a mark, 0 when none is drawn; drawBoard uses it to
     * bottom-align content.
     */
    private static int getContentHeight(byte type) {
        switch (type) {
            case 0:
                return 0;
            case 1:
                return resources.getSprite(10).tileHeight;
            case 2:
            case 4:
                return resources.getSprite(13).tileHeight;
            default:
                if (resources.getSprite(16) != null) {
                    return resources.getSprite(16).tileHeight;
                }
                return 0;
        }
    }

    /**
     * Width counterpart, used to place a fighter on the battle screen.
     */
    private static int getContentWidth(byte type) {
        switch (type) {
            case 0:
                return 0;
            case 1:
                return resources.getSprite(10).tileWidth;
            case 2:
            case 4:
                return resources.getSprite(13).tileWidth;
            default:
                if (resources.getSprite(16) != null) {
                    return resources.getSprite(16).tileWidth;
                }
                return 0;
        }
    }

    /**
     * Destination of a player's move for indicators: this view's own picked target while its
     * selection stands, else the last give target in the give phases (pending action 7 or more),
     * else the stored base cell.
     */
    private int getDestX(int player) {
        boolean selected = side == player && board.selectionMade[player];
        if (board.pendingMoves[player] >= 7) {
            return (selected ? board.toRow : board.lastTargetRow)[player];
        }
        return (selected ? board.toRow : board.baseRow)[player];
    }

    private int getDestY(int player) {
        boolean selected = side == player && board.selectionMade[player];
        if (board.pendingMoves[player] >= 7) {
            return (selected ? board.toCol : board.lastTargetCol)[player];
        }
        return (selected ? board.toCol : board.baseCol)[player];
    }

    /**
     * Origin counterpart: the picked source, the last give source, or the anchor.
     */
    private int getOriginX(int player) {
        boolean selected = side == player && board.selectionMade[player];
        if (board.pendingMoves[player] >= 7) {
            return (selected ? board.fromRow : board.lastRow)[player];
        }
        return (selected ? board.fromRow : board.anchorRow)[player];
    }

    private int getOriginY(int player) {
        boolean selected = side == player && board.selectionMade[player];
        if (board.pendingMoves[player] >= 7) {
            return (selected ? board.fromCol : board.lastCol)[player];
        }
        return (selected ? board.fromCol : board.anchorCol)[player];
    }

    // owner used to color the border between two cells; 2 means neutral
    private static int borderOwner(int ownerHint, int x, int y, int neighborX, int neighborY) {
        byte owner;
        // Differing owners summing below 2 are 0 and 1, and two owner-2 cells also share a neutral
        // border; otherwise a non-neutral neighbour colours the line, else the cell's own owner.
        if (Board.getOwner(neighborX, neighborY) != Board.getOwner(x, y) && Board.getOwner(neighborX, neighborY) + Board.getOwner(x, y) < 2 || Board.getOwner(neighborX, neighborY) == 2 && Board.getOwner(x, y) == 2) {
            owner = 2;
        } else if (Board.getOwner(neighborX, neighborY) != 2) {
            owner = Board.getOwner(neighborX, neighborY);
        } else {
            owner = Board.getOwner(x, y);
        }
        byte result = owner;
        return owner;
    }

    /**
     * Draws the visible board cells at the given tile size, then move indicators, minimap, status
     * bar, mark values, timer and tooltip. Cells off screen are skipped: viewport −66 with tile 33
     * starts at column 2, and a 240-wide screen allows 240 / 33 + 2 = 9 columns, capped at the
     * board edge.
     */
    private void drawBoard(int tile) {
        int viewX = getSpriteX(viewport);
        int viewY = getSpriteY(viewport);
        int visibleCols = canvas.width / tile + 2;
        int visibleRows = canvas.bottom / tile + 2;
        int startX = Math.max(-(viewX / tile), 0);
        int startY = Math.max(-(viewY / tile), 0);
        int endX = Math.min(visibleCols + startX, 9);
        int endY = Math.min(visibleRows + startY, 9);

        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int leftOwner = Board.getOwner(x, y);
                // Both border owners start as the cell's own, which is what colours the top and
                // left lines of row and column 0.
                int topOwner = Board.getOwner(x, y);
                if (x > 0) {
                    leftOwner = borderOwner(leftOwner, x, y, x - 1, y);
                }
                if (y > 0) {
                    topOwner = borderOwner(topOwner, x, y, x, y - 1);
                }
                // In state 7 every cell the picked source can reach is shaded grey.
                if (activity.PeekState(0) == 7 && isPathClear(board.fromRow[this.side], board.fromCol[this.side], x, y, selectionMode)) {
                    canvas.setColor(Painter.packRgb(80, 80, 80));
                    canvas.fillClipRects(x * tile + 1 + viewX, y * tile + 1 + viewY, tile - 1, tile - 1);
                }
                if (x == getCursorX() && y == getCursorY()) {
                    canvas.setColor(16776960);
                    canvas.drawRectOutline(getCursorX() * tile + 1 + viewX, getCursorY() * tile + 1 + viewY, tile - 1, tile - 1);
                }
                canvas.setColor(Board.pickColor(topOwner, false, false));
                canvas.drawHorizontalLine(y * tile + viewY, x * tile + viewX, tile + 1);
                // The last row also gets its bottom line, in the owner-2 colour.
                if (y == 8) {
                    canvas.setColor(Board.pickColor(2, false, false));
                    canvas.drawHorizontalLine((y + 1) * tile + viewY, x * tile + viewX, tile + 1);
                }
                canvas.setColor(Board.pickColor(leftOwner, false, false));
                canvas.drawVerticalLine(x * tile + viewX, y * tile + viewY, tile + 1);
                // Icons of power 6 or more are shifted left so they end at (x + 1)·tile + 1
                // instead of starting at the cell's left edge.
                drawIcon(x * tile - (Board.getPower(x, y) >= 6 ? resources.getSprite(18).tileWidth - 1 - tile : 0) + viewX, y * tile + 2 + viewY, Board.getPower(x, y));

                int owner = Board.getOwner(x, y);
                byte mark = Board.getMark(x, y);
                byte count = Board.getCount(x, y);

                // while the battle is replayed show the pieces as they were before it
                if (activity.PeekState(0) == 9 && zoomed) {
                    if (x == toX && y == toY) {
                        owner = enemySide();
                        mark = toType;
                        count = countB;
                    } else if (x == fromX && y == fromY) {
                        owner = this.side;
                        mark = fromType;
                        count = countA;
                    }
                }
                // Content is bottom-aligned: drawn its height plus one pixel above the cell's
                // bottom edge.
                drawCellContent(x * tile + 2 + viewX, (y + 1) * tile - getContentHeight(mark) - 1 + viewY, mark, owner, (byte) 0);
                // Owner 0 counts sit at the lower right corner, owner 1 counts at the upper left;
                // owner 2 shows none.
                if (owner == 0) {
                    drawCountBox(0, count, (x + 1) * tile + viewX, (y + 1) * tile + viewY);
                } else if (owner == 1) {
                    drawCountBox(1, count, x * tile + viewX, y * tile + viewY);
                }
            }
        }

        // A pulsing magenta double square marks the goal cell; the inner outline is inset 3
        // pixels.
        if (board.goalRow != -1) {
            int centerX = tile * board.goalRow + viewX + (tile >> 1);
            int centerY = tile * board.goalCol + viewY + (tile >> 1);
            int maxSize = tile - 5;
            canvas.setColor(16711935);
            int speed = maxSize * 1000 * 4 / 2000;
            // The elapsed time is 2000 - blinkTimer, at two maxSizes per 1000 ms, taken modulo
            // maxSize. So the square shrinks from maxSize to near 0 every 500 ms. With maxSize 29
            // the speed is 58, and at 250 ms elapsed the shrink is 14, giving size 15.
            int size = maxSize - (2000 - board.blinkTimer) * speed / 1000 % maxSize;
            canvas.drawRectOutline(centerX - (size >> 1), centerY - (size >> 1), size, size);
            canvas.drawRectOutline(centerX - (size >> 1) + 3, centerY - (size >> 1) + 3, size - 6, size - 6);
        }

        // In state 5 each player with countdown energy shows its pending move: give phases pulse a
        // square on the target (green for step 9, red otherwise), other moves slide an arrow from
        // the origin toward the destination.
        if (activity.PeekState(0) == 5) {
            for (int player = 0; player < 2; player++) {
                if (Board.getEnergy(player) > 0) {
                    int destX = getDestX(player);
                    int destY = getDestY(player);
                    int originX = getOriginX(player);
                    int originY = getOriginY(player);
                    if (board.pendingMoves[player] >= 7) {
                        int centerX = tile * destX + viewX + (tile >> 1);
                        int centerY = tile * destY + viewY + (tile >> 1);
                        int maxSize = tile - 5;
                        int color = board.pendingMoves[player] == 9 ? 65280 : 16711680;
                        canvas.setColor(color);
                        int speed = maxSize * 1000 * 4 / 2000;
                        int size = maxSize - (2000 - Board.getEnergy(player)) * speed / 1000 % maxSize;
                        canvas.drawRectOutline(centerX - (size >> 1), centerY - (size >> 1), size, size);
                    } else {
                        int cellX = tile * originX + viewX;
                        int cellY = tile * originY + viewY;
                        int deltaX = destX - originX;
                        int deltaY = destY - originY;
                        // Both branches yield the player's own index, which picks that player's
                        // pair of frame rows below.
                        int arrowRow = this.side == player ? this.side : enemySide();
                        // Direction codes run clockwise from 0 for a move toward lower second
                        // coordinates: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
                        // down-left, 6 left, 7 up-left; a delta of (1, −1) gives 1.
                        int direction = deltaX == 0 ? deltaY > 0 ? 4 : 0
                                : deltaX > 0 ? deltaY == 0 ? 2 : deltaY > 0 ? 3 : 1 : deltaY == 0 ? 6 : deltaY > 0 ? 5 : 7;
                        int arrowX = cellX + (tile - resources.getSprite(8).tileWidth >> 1);
                        int arrowY = cellY + (tile - resources.getSprite(8).tileHeight >> 1);
                        int speed = tile * 1000 * 4 / 2000;
                        // The arrow slides two tiles per second and wraps every tile: with tile 30
                        // and energy 1750, 250 ms elapsed gives 250 × 60 / 1000 = 15 pixels,
                        // multiplied by the delta on each axis.
                        int offset = (2000 - Board.getEnergy(player)) * speed / 1000 % tile;
                        int frameX = direction % resources.getSprite(8).columns;
                        int frameY = direction / resources.getSprite(8).columns + (arrowRow << 1);
                        canvas.drawSpriteFrame(resources.getSprite(8), arrowX + offset * deltaX, arrowY + offset * deltaY, frameX, frameY);
                    }
                }
            }
        }

        // minimap
        canvas.setRgb(168, 168, 168);
        canvas.fillClipRects(0, canvas.bottom - panelHeight, panelWidth, panelHeight);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // A cursor or power 6+ cell gets a one-pixel yellow or green frame, drawn as a
                // larger block under the cell.
                int frameColor = -1;
                if (x == getCursorX() && y == getCursorY()) {
                    frameColor = 16776960;
                } else if (Board.getPower(x, y) >= 6) {
                    frameColor = 65280;
                }
                if (frameColor != -1) {
                    canvas.setColor(frameColor);
                    canvas.fillClipRects(x * (cellWidth + 1), y * (cellHeight + 1) + canvas.bottom - panelHeight, cellWidth + 2, cellHeight + 2);
                }
                // Blocked cells show black; others take the owner's minimap colour, with the last
                // argument saying whether the cell holds pieces.
                int color = board.isBlocked(x, y) ? Painter.packRgb(0, 0, 0) : Board.pickColor(Board.getOwner(x, y), true, Board.getCount(x, y) > 0);
                canvas.setColor(color);
                canvas.fillClipRects(x * (cellWidth + 1) + 1, y * (cellHeight + 1) + canvas.bottom - (panelHeight - 1), cellWidth, cellHeight);
            }
        }

        for (int player = 0; player < 2; player++) {
            if (Board.getEnergy(player) > 0) {
                int destX = getDestX(player);
                int destY = getDestY(player);
                int originX = getOriginX(player);
                int originY = getOriginY(player);
                // Switches every 250 ms: elapsed time doubled modulo 1000 exceeds 500 for half of
                // each 500 ms, e.g. 300 ms gives 600; origin and destination swap neutral and
                // player colours.
                boolean blink = (2000 - Board.getEnergy(player)) * 2000 / 1000 % 1000 > 500;
                int originColor = Board.pickColor(blink ? player : 2, true, false);
                canvas.setColor(originColor);
                canvas.fillClipRects(originX * (cellWidth + 1) + 1, originY * (cellHeight + 1) + canvas.bottom - (panelHeight - 1), cellWidth, cellHeight);
                int destColor = Board.pickColor(blink ? 2 : player, true, false);
                canvas.setColor(destColor);
                canvas.fillClipRects(destX * (cellWidth + 1) + 1, destY * (cellHeight + 1) + canvas.bottom - (panelHeight - 1), cellWidth, cellHeight);
            }
        }

        if (board.goalRow != -1) {
            // The goal cell blinks at the same rate between magenta and its owner's colour.
            int blinkPhase = (2000 - board.blinkTimer) * 2000 / 1000 % 1000;
            canvas.setColor(blinkPhase > 500 ? 16711935 : Board.pickColor(Board.getOwner(board.goalRow, board.goalCol), true, false));
            canvas.fillClipRects(board.goalRow * (cellWidth + 1) + 1, board.goalCol * (cellHeight + 1) + canvas.bottom - (panelHeight - 1), cellWidth, cellHeight);
        }

        // status bar next to the minimap
        TileSheet bar;
        // Without sheet 20, sheet 19 is drawn over a fill in this side's colour; with it, each
        // side has its own bar image plus a yellow separator at the minimap edge.
        if (resources.getSprite(20) == null) {
            bar = resources.getSprite(19);
            if (this.side == 1) {
                canvas.setRgb(151, 33, 24);
            } else {
                canvas.setRgb(60, 99, 167);
            }
            canvas.fillClipRects(panelWidth, canvas.bottom - bar.tileHeight, canvas.width - panelWidth, bar.tileHeight);
        } else {
            bar = resources.getSprite(this.side == 0 ? 19 : 20);
        }
        // Shows the right end of the bar image: the source x is tileWidth minus the visible
        // width.
        canvas.drawSpriteClipped(bar, panelWidth, canvas.bottom - bar.tileHeight, canvas.width - panelWidth, bar.tileHeight, bar.tileWidth - canvas.width + panelWidth, 0);
        canvas.setRgb(255, 209, 17);
        if (resources.getSprite(20) != null) {
            canvas.drawVerticalLine(panelWidth, canvas.bottom - bar.tileHeight, bar.tileHeight);
        }

        byte cursorMark;
        // For a marked cursor cell, the mark's attack and defence values appear in the corner,
        // each after a small cross made of two 5-pixel lines; layout 0 uses a narrower box.
        if ((cursorMark = Board.getMark(getCursorX(), getCursorY())) != 0) {
            int boxWidth;
            int gap;
            int boxHeight;
            if (activity.layoutMode == 0) {
                boxWidth = 55;
                gap = 23;
                boxHeight = 10;
            } else {
                boxWidth = 70;
                gap = 30;
                boxHeight = 13;
            }
            canvas.setRgb(255, 255, 255);
            canvas.drawVerticalLine(canvas.width - boxWidth + 2, canvas.bottom - boxHeight + 1, 5);
            canvas.drawHorizontalLine(canvas.bottom - boxHeight + 2 + 1, canvas.width - boxWidth, 5);
            canvas.drawNumber(resources.getSprite(4), Board.getAttackPower(cursorMark), 1, canvas.width - boxWidth + 5 + 2, canvas.bottom - boxHeight, 2);
            canvas.drawVerticalLine(canvas.width - boxWidth + 2 + gap, canvas.bottom - boxHeight + 1, 5);
            canvas.drawHorizontalLine(canvas.bottom - boxHeight + 2 + 1, canvas.width - boxWidth + gap, 5);
            canvas.drawNumber(resources.getSprite(4), Board.getDefensePower(cursorMark), 1, canvas.width - boxWidth + 5 + 2 + gap, canvas.bottom - boxHeight, 2);
        }

        // turn timer
        int red;
        int green;
        // Green while this side's cooldown is 0, red with the seconds left otherwise, rounded to
        // nearest: 1499 ms shows 1, 1500 ms shows 2.
        if (Board.getCooldown(this.side) == 0) {
            red = 41;
            green = 155;
        } else {
            red = 155;
            green = 22;
        }
        canvas.setColor(Painter.packRgb(red, green, 22));
        if (activity.layoutMode == 0) {
            canvas.fillClipRects(canvas.width - 18, canvas.bottom - 12, 16, 10);
            if (Board.getCooldown(this.side) > 0) {
                canvas.drawNumber(resources.getSprite(4), (Board.getCooldown(this.side) + 500) / 1000, 1, canvas.width - 12, canvas.bottom - 10, 2);
            }
        } else {
            canvas.fillClipRects(canvas.width - 23, canvas.bottom - 16, 18, 13);
            if (Board.getCooldown(this.side) > 0) {
                canvas.drawNumber(resources.getSprite(4), (Board.getCooldown(this.side) + 500) / 1000, 1, canvas.width - 16, canvas.bottom - 13, 2);
            }
        }

        // The tooltip shows in states 5 and 7 below the cursor cell; on the last row in larger
        // layouts it moves above the cell, and layout 0 draws small text. Marks 1, 2 and 4 have
        // fixed texts, others use 143 + mark − 5, so mark 7 uses 145.
        if (board.tooltipShown && cursorMark >= 1 && (activity.PeekState(0) == 5 || activity.PeekState(0) == 7)) {
            int tipX = getCursorX() * tile + viewX + (tile >> 1);
            int tipY = (getCursorY() + 1) * tile + viewY + StarWars_BFTR.pad * 3;
            boolean small = false;
            if (activity.layoutMode == 0) {
                small = true;
            } else if (getCursorY() >= 8) {
                tipY -= tile + activity.font.lineHeight + StarWars_BFTR.pad * 5;
            }
            int textId = -1;
            switch (cursorMark) {
                case 0:
                    break;
                case 1:
                    textId = 104;
                    break;
                case 2:
                    textId = 105;
                    break;
                case 4:
                    textId = 106;
                    break;
                default:
                    textId = 143 + cursorMark - 5;
                    break;
            }
            if (textId != -1) {
                activity.drawCenteredText(textId, tipX, tipY, false, small);
            }
        }
    }

    /**
     * Turns a key into a pick for state 0 (choosing a source) or 1 (choosing a target); other keys
     * move the cursor. In state 0 select returns 1 on an own cell unless it is an empty mark 1
     * cell or this side's pending action is 8; every other path returns 0.
     */
    public final int handleCommand(int command, int state) {
        switch (state) {
            case 0:
                if (StarWars_BFTR.isSelectKey(command)) {
                    if (Board.getOwner(getCursorX(), getCursorY()) == this.side && (Board.getMark(getCursorX(), getCursorY()) != 1 || Board.getCount(getCursorX(), getCursorY()) > 0) && board.pendingMoves[this.side] != 8) {
                        return 1;
                    }
                    return 0;
                }
                moveCursor(command);
                return 0;
            case 1:
                if (StarWars_BFTR.isSelectKey(command)) {
                    // A target is accepted only when isPathClear allows it from the stored source;
                    // it is then stored, the selection flagged and state 5 entered, while a
                    // refused target changes nothing.
                    if (isPathClear(board.fromRow[this.side], board.fromCol[this.side], getCursorX(), getCursorY(), selectionMode)) {
                        activity.advanceHint(3);
                        activity.advanceHint(13);
                        board.toRow[this.side] = getCursorX();
                        board.toCol[this.side] = getCursorY();
                        board.selectionMade[this.side] = true;
                        activity.SetState(5);
                    }
                    return 0;
                }
                moveCursor(command);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Places a fighter on the battle screen: player 1 at the top left, right of its count box, the
     * other player at the bottom right, left of its count box. Active flag 1 keeps the reserve
     * gauge off.
     */
    private void drawCombatant(int type, int player) {
        int x;
        int y;
        if (player == 1) {
            x = resources.getSprite(9).tileWidth;
            y = 0;
        } else {
            x = canvas.width - resources.getSprite(9).tileWidth - getContentWidth((byte) type);
            y = canvas.bottom - getContentHeight((byte) type);
        }
        drawCellContent(x, y, type, player, (byte) 1);
    }

    /**
     * Draws a unit sprite in flight. Type 0 units show a pie for the whole flight, bonus units
     * only up to 40%, and enemy units run it backward; the pie is full from 80%, and progress 40
     * gives 50. Bonus units also play five frames of sheet 6 from 35% to 55%: 47% gives frame 2.
     */
    private static void drawProgress(int[] data, boolean asEnemy) {
        int initial;
        int progress = initial = getProgress(data);

        if (getProgress(data) < 100) {
            if (data[SPRITE_TYPE] == 0 || progress <= 40) {
                if (asEnemy) {
                    progress = 100 - progress;
                }
                int pie = progress > 80 ? 100 : progress * 100 / 80;
                drawPie(pie, data, asEnemy ? resources.getSprite(14) : resources.getSprite(15), asEnemy);
            }

            if (data[SPRITE_TYPE] == 1 && initial >= 35 && initial <= 55) {
                int frame = (initial - 35) / 5;
                canvas.addClipRect(getSpriteX(data), getSpriteY(data), resources.getSprite(6).tileWidth, resources.getSprite(6).tileHeight);
                canvas.drawSpriteFrame(resources.getSprite(6), getSpriteX(data), getSpriteY(data), frame, 0);
            }
        }
    }

    /**
     * Draws the battle screen: black outline, backdrop, this side's base power icon in the centre,
     * both fighters (the attacker only in selection mode 1), hero sprites, effect, projectile and
     * unit sprites, and the two counts. Hero record 0 and the bottom-right count follow player 0,
     * record 1 and the top-left count player 1, whichever side this view plays.
     */
    public final void drawFrame() {
        canvas.setRgb(0, 0, 0);
        canvas.drawRectOutline(0, 0, canvas.width, canvas.bottom);
        drawBackdrop();
        drawIcon(canvas.width - resources.getSprite(18).tileWidth >> 1, engine.screenHeight - resources.getSprite(18).tileHeight >> 1, Board.getPower(board.baseRow[this.side], board.baseCol[this.side]));
        if (selectionMode == 1) {
            drawCombatant(fromType, this.side);
        }
        drawCombatant(toType, (this.side + 1) & 1);

        byte fromHero = 0;
        byte toHero = 0;

        if (this.side == 0) {
            if (selectionMode == 1) {
                fromHero = fromType;
            }
            toHero = toType;
        } else {
            if (selectionMode == 1) {
                toHero = fromType;
            }
            fromHero = toType;
        }

        if (heroSprites[0] != null) {
            if (heroSprites[0][SPRITE_ACTIVE] == 1) {
                // Row 0 of sheet 12 is used for a mark 2 fighter, row 1 otherwise.
                canvas.drawSpriteFrame(resources.getSprite(12), getSpriteX(heroSprites[0]), getSpriteY(heroSprites[0]), 0, fromHero == 2 ? 0 : 1);
            }

            if (heroSprites[1][SPRITE_ACTIVE] == 1) {
                canvas.drawSpriteFrame(resources.getSprite(12), getSpriteX(heroSprites[1]), getSpriteY(heroSprites[1]), 1, toHero == 2 ? 0 : 1);
            }
        }

        if (resources.getSprite(11) != null) {
            for (int index = 0; index < 9; ++index) {
                if (effectSpritesA[index][SPRITE_ACTIVE] == 1) {
                    canvas.drawSpriteFrame(resources.getSprite(11), getSpriteX(effectSpritesA[index]), getSpriteY(effectSpritesA[index]), 0, 0);
                }
                if (effectSpritesB[index][SPRITE_ACTIVE] == 1) {
                    canvas.drawSpriteFrame(resources.getSprite(11), getSpriteX(effectSpritesB[index]), getSpriteY(effectSpritesB[index]), 1, 0);
                }
                if (projectilesA[index][SPRITE_ACTIVE] == 1) {
                    canvas.drawSpriteFrame(resources.getSprite(11), getSpriteX(projectilesA[index]), getSpriteY(projectilesA[index]), 0, 0);
                }
                if (projectilesB[index][SPRITE_ACTIVE] == 1) {
                    canvas.drawSpriteFrame(resources.getSprite(11), getSpriteX(projectilesB[index]), getSpriteY(projectilesB[index]), 1, 0);
                }
                if (unitSpritesA[index][SPRITE_ACTIVE] == 1) {
                    drawProgress(unitSpritesA[index], true);
                }
                if (unitSpritesB[index][SPRITE_ACTIVE] == 1) {
                    drawProgress(unitSpritesB[index], false);
                }
            }
        }
        drawCountBox(1, this.side == 1 ? countA : countB, 0, 0);
        drawCountBox(0, this.side == 0 ? countA : countB, canvas.width, canvas.bottom);
    }

    /**
     * Draws a quartered pie: the top-left and bottom-right quarters are scaled to other percent
     * and the other two to value percent, each cut from the matching region of the sheet around
     * its centre. other is 100 − (100 − value) / 2, so value 50 gives 75, and red swaps the two.
     * With width 40 and value 50 the outer pair is 30 wide, split 15 and 15, and the inner pair 20
     * wide, split 10 and 10.
     */
    private static void drawPie(int value, int[] data, TileSheet sprite, boolean red) {
        int other = 100 - (100 - value >> 1);
        if (red) {
            int swap = value;
            value = other;
            other = swap;
        }
        int half = sprite.imageWidth >> 1;

        int outer = sprite.imageWidth * other / 100;
        int outerA = outer >> 1;
        int outerB = outer - outerA;
        int outerSrcA = half - outerA >> 1;
        int outerSrcB = half - outerB >> 1;
        canvas.drawSpriteClipped(sprite, getSpriteX(data) + half - outerA, getSpriteY(data) + half - outerA, outerA, outerA, outerSrcA, outerSrcA);
        canvas.drawSpriteClipped(sprite, getSpriteX(data) + half, getSpriteY(data) + half, outerB, outerB, half + outerSrcB, half + outerSrcB);

        int inner = sprite.imageWidth * value / 100;
        int innerA = inner >> 1;
        int innerB = inner - innerA;
        int innerSrcA = half - innerA >> 1;
        int innerSrcB = half - innerB >> 1;
        canvas.drawSpriteClipped(sprite, getSpriteX(data) + half, getSpriteY(data) + half - innerA, innerB, innerA, half + innerSrcB, innerSrcA);
        canvas.drawSpriteClipped(sprite, getSpriteX(data) + half - innerA, getSpriteY(data) + half, innerA, innerB, innerSrcA, half + innerSrcB);
    }

    /**
     * Starts particle index 0 to 2 of the current wave in slot frameCounter × 3 + index, so waves
     * 0, 1 and 2 fill slots 0 to 8. Enemy particles cross from (−w, W) to (W + w/2, −w − w/2), own
     * ones the reverse, with w the width argument and W the screen width; odd waves shift one end
     * by w/4, projectiles by w/2 more. Indices 1 and 2 shift one end by w on one axis.
     */
    private static void initParticle(int index, int[][] particles, int delay,
                                     int width, int height, boolean isEnemy, boolean isProjectile) {
        int slot = frameCounter * 3 + index;
        int driftX = width;
        int driftY = width >> 1;
        int inX = 0;
        int inY = 0;
        int startX;
        int startY;
        int endX;
        int endY;

        if (isEnemy) {
            startX = -width;
            startY = canvas.width;
            endX = canvas.width + driftY;
            endY = -width - driftY;
            inX = driftX;
            if ((frameCounter & 1) == 1) {
                startX += driftY >> 1;
                startY += driftY >> 1;
            }
            if (isProjectile) {
                startX += width >> 1;
                startY += width >> 1;
            }
        } else {
            startX = canvas.width + driftY;
            startY = -width - driftY;
            endX = -width;
            endY = canvas.width;
            inY = driftX;
            if ((frameCounter & 1) == 1) {
                endX += driftY >> 1;
                endY += driftY >> 1;
            }
            if (isProjectile) {
                endX += width >> 1;
                endY += width >> 1;
            }
        }
        particles[slot][SPRITE_WIDTH] = height;
        particles[slot][SPRITE_HEIGHT] = height;
        particles[slot][SPRITE_TYPE] = 0;
        particles[slot][SPRITE_ACTIVE] = 1;
        switch (index) {
            case 0:
                initSprite(particles[slot], startX, startY, endX, endY, delay);
                break;
            case 1:
                initSprite(particles[slot], startX + inX, startY, endX, endY + inY, delay);
                break;
            case 2:
                initSprite(particles[slot], startX, startY - inX, endX - inY, endY, delay);
                break;
            default:
                return;
        }
    }

    /**
     * Starts a zoom from the current tile size: to full screen height when zoomed is set, else
     * back to base size, centred on this side's destination over 1000 ms.
     */
    public final void updateSelection() {
        prevTileSize = tileSize;
        tileSize = zoomed ? canvas.bottom : baseTileSize;
        this.centerView(true);
    }

    /**
     * Starts one wave of battle particles, up to three per side, each with a unit, effect and
     * projectile sprite. The A arrays start countForA particles, cut to unitSlotsB when that is
     * below 3, and the B arrays countForB, cut to unitSlotsA. Example: unitSlotsA 7 and unitSlotsB
     * 2 start 2 in A and 3 in B, leaving 4 and 0.
     */
    private void spawnParticles() {
        int groupsA = unitSlotsA / 3;
        int groupsB = unitSlotsB / 3;
        int countForA = 3;
        int countForB = 3;
        int sx = resources.getSprite(14).imageWidth;
        int hx = resources.getSprite(11).tileWidth;

        if (groupsB < 1) {
            countForA = unitSlotsB;
        }

        if (groupsA < 1) {
            countForB = unitSlotsA;
        }

        for (int index = 0; index < countForA; ++index) {
            initParticle(index, unitSpritesA, 3000, sx, sx, true, false);
            initParticle(index, effectSpritesA, 1500, sx, hx, true, false);
            initParticle(index, projectilesA, 1500, sx, hx, true, true);
        }

        for (int index = 0; index < countForB; ++index) {
            initParticle(index, unitSpritesB, 3000, sx, sx, false, false);
            initParticle(index, effectSpritesB, 1500, sx, hx, false, false);
            initParticle(index, projectilesB, 1500, sx, hx, false, true);
        }

        // Active sprites of this wave get the bonus type 1 while bonus points remain.
        for (int index = frameCounter * 3; index < frameCounter * 3 + 3; index++) {
            if (ownUnitSprites()[index][SPRITE_ACTIVE] == 1 && bonusA > 0) {
                ownUnitSprites()[index][SPRITE_TYPE] = 1;
                --bonusA;
            }
            if (enemyUnitSprites()[index][SPRITE_ACTIVE] == 1 && bonusB > 0) {
                enemyUnitSprites()[index][SPRITE_TYPE] = 1;
                --bonusB;
            }
        }

        // Each remaining count falls by the number of particles it limited.
        unitSlotsA -= countForB;
        unitSlotsB -= countForA;
        frameCounter++;
    }

    private int[][] ownUnitSprites() {
        return (this.side == 1 ? unitSpritesB : unitSpritesA);
    }

    private int[][] enemyUnitSprites() {
        return (this.side == 1 ? unitSpritesA : unitSpritesB);
    }

    /**
     * Resets the battle animation: clears all sprites, puts player 0's fighter count in unitSlotsB
     * and player 1's in unitSlotsA, loads the bonus counts, launches the first wave at once and
     * the next after 500 ms. Heroes move over 2000 ms for fighters with mark 2 or 4, record 0
     * along the lower right and record 1 along the upper left.
     */
    public final void prepareTurn() {
        byte fromHero = 0;
        byte toHero = 0;

        for (int index = 0; index < 9; index++) {
            unitSpritesB[index][SPRITE_ACTIVE] = 0;
            unitSpritesA[index][SPRITE_ACTIVE] = 0;
            effectSpritesB[index][SPRITE_ACTIVE] = 0;
            effectSpritesA[index][SPRITE_ACTIVE] = 0;
            projectilesB[index][SPRITE_ACTIVE] = 0;
            projectilesA[index][SPRITE_ACTIVE] = 0;
        }

        unitSlotsB = (this.side == 0 ? countA : countB);
        unitSlotsA = (this.side == 1 ? countA : countB);

        bonusA = Board.getCombatResult(0);
        bonusB = Board.getCombatResult(1);

        frameCounter = 0;
        spawnTimer = 500;
        spawnParticles();

        if (this.side == 0) {
            if (selectionMode == 1) {
                fromHero = fromType;
            }
            toHero = toType;
        } else {
            if (selectionMode == 1) {
                toHero = fromType;
            }
            fromHero = toType;
        }
        if (heroSprites[0] != null && (fromHero == 2 || fromHero == 4)) {
            heroSprites[0][SPRITE_ACTIVE] = 1;
            heroSprites[0][SPRITE_WIDTH] = resources.getSprite(12).tileWidth;
            heroSprites[0][SPRITE_HEIGHT] = resources.getSprite(12).tileHeight;
            initSprite(heroSprites[0], canvas.width - (resources.getSprite(12).tileWidth << 1), canvas.bottom, canvas.width, canvas.bottom - (resources.getSprite(12).tileHeight << 1), 2000);
        }
        if (heroSprites[1] != null && (toHero == 2 || toHero == 4)) {
            heroSprites[1][SPRITE_ACTIVE] = 1;
            heroSprites[1][SPRITE_WIDTH] = resources.getSprite(12).tileWidth;
            heroSprites[1][SPRITE_HEIGHT] = resources.getSprite(12).tileHeight;
            initSprite(heroSprites[1], resources.getSprite(12).tileWidth, -resources.getSprite(12).tileHeight, -resources.getSprite(12).tileWidth, resources.getSprite(12).tileHeight, 2000);
        }
    }

    /**
     * Prepares the move of a picked source: its count becomes the move amount and terrainValue.
     * selectionMode becomes 1 when the source has a movable mark and can reach at least one cell
     * under mark rules, and 2 otherwise, which turns the jumps off.
     */
    public final void updateSelectionState() {
        this.board.moveAmount[this.side] = this.terrainValue = Board.getCount(board.fromRow[this.side], board.fromCol[this.side]);
        this.selectionMode = this.board.hasMovableMark(board.fromRow[this.side], board.fromCol[this.side]) ? 1 : 0;

        if (this.selectionMode == 1) {
            int found = 0;
            for (int moveRow = 0; moveRow < 9; ++moveRow) {
                for (int moveCol = 0; moveCol < 9; ++moveCol) {
                    // selectionMode is already 1 here, so the test includes the mark jumps.
                    if (isPathClear(board.fromRow[this.side], board.fromCol[this.side], moveRow, moveCol, this.selectionMode)) {
                        found = 1;
                        break;
                    }
                }
            }

            if (found == 0) {
                this.selectionMode = 2;
            }
            return;
        }
        this.selectionMode = 2;
    }

    /**
     * Whole-pixel x of a 16.16 position.
     */
    private static int getSpriteX(int[] data) {
        return (data[SPRITE_X] >> 16);
    }

    private static int getSpriteY(int[] data) {
        return (data[SPRITE_Y] >> 16);
    }

    /**
     * Starts a straight move from (x, y) to the target over frames time units in 16.16: 0 to 100
     * over 250 gives DX = 6553600 / 250 = 26214. With frames 0 nothing moves and the sprite counts
     * as finished.
     */
    private static void initSprite(int[] data, int x, int y, int targetX, int targetY, int frames) {
        data[SPRITE_DELAY] = frames;
        data[SPRITE_X] = (x << 16);
        data[SPRITE_Y] = (y << 16);
        data[SPRITE_TARGET_X] = (targetX << 16);
        data[SPRITE_TARGET_Y] = (targetY << 16);

        if (data[SPRITE_DELAY] != 0) {
            data[SPRITE_DX] = ((data[SPRITE_TARGET_X] - data[SPRITE_X]) /
                    data[SPRITE_DELAY]);
            data[SPRITE_DY] = ((data[SPRITE_TARGET_Y] - data[SPRITE_Y]) /
                    data[SPRITE_DELAY]);
        } else {
            data[SPRITE_DX] = 0;
            data[SPRITE_DY] = 0;
        }

        data[SPRITE_STEPS] = data[SPRITE_DELAY];
        data[SPRITE_DIRTY] = 1;
    }

    /**
     * Queues the sprite's rectangle, shifted by dx and dy, for repaint.
     */
    private static void invalidateSprite(int[] data, int dx, int dy) {
        canvas.addClipRect(getSpriteX(data) + dx, getSpriteY(data) + dy,
                data[SPRITE_WIDTH], data[SPRITE_HEIGHT]);
    }

    /**
     * Advances a sprite by delta time units. A finished sprite only repaints once if initSprite
     * marked it. Otherwise the old and new rectangles are both repainted, and the last step snaps
     * to the target: for 100 pixels over 250 units, 250 × 26214 falls 100 short of 100 << 16, so
     * without the snap it would stop a fraction of a pixel early.
     */
    private static void moveSprite(int[] data, int delta, int dx, int dy) {
        if (data[SPRITE_STEPS] == 0) {
            if (data[SPRITE_DIRTY] != 0) {
                invalidateSprite(data, dx, dy);
                data[SPRITE_DIRTY] = 0;
            }
            return;
        }
        invalidateSprite(data, dx, dy);
        if (delta >= data[SPRITE_STEPS]) {
            data[SPRITE_X] = data[SPRITE_TARGET_X];
            data[SPRITE_Y] = data[SPRITE_TARGET_Y];
            data[SPRITE_STEPS] = 0;
        } else {
            data[SPRITE_X] += data[SPRITE_DX] * delta;
            data[SPRITE_Y] += data[SPRITE_DY] * delta;
            data[SPRITE_STEPS] -= delta;
        }
        invalidateSprite(data, dx, dy);
        data[SPRITE_DIRTY] = 0;
    }

    /**
     * Percent of the move done: 100 steps left of 250 gives 100 − 40 = 60.
     */
    private static int getProgress(int[] data) {
        return (100 - data[SPRITE_STEPS] * 100 / data[SPRITE_DELAY]);
    }

    /**
     * Per-tick update for delta elapsed milliseconds; only mode 0 does real work. It animates the
     * battle in state 10 or the viewport otherwise, runs this side's pending action once its
     * cooldown is 0, advances the tooltip, move countdowns and goal blink, queues repaints for
     * what changed, and plays a queued sound.
     */
    public final void updateFrame(int delta) {
        switch (this.mode) {
            case 0:
                // Battle animation: all active sprites move, a new wave starts every 500 ms while
                // pieces remain, and state 9 follows once every active unit sprite has reached
                // 100%; effects and projectiles are not waited for.
                if (activity.PeekState(0) == 10) {
                    int done = 1;

                    for (int item = 0; item < 2; ++item) {
                        if (heroSprites[item] != null && heroSprites[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(heroSprites[item], delta, 0, 0);
                        }
                    }

                    for (int item = 0; item < 9; ++item) {
                        if (unitSpritesB[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(unitSpritesB[item], delta, 0, 0);
                        }
                        if (unitSpritesA[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(unitSpritesA[item], delta, 0, 0);
                        }
                        if (effectSpritesB[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(effectSpritesB[item], delta, 0, 0);
                        }
                        if (effectSpritesA[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(effectSpritesA[item], delta, 0, 0);
                        }
                        if (projectilesB[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(projectilesB[item], delta, 0, 0);
                        }
                        if (projectilesA[item][SPRITE_ACTIVE] == 1) {
                            moveSprite(projectilesA[item], delta, 0, 0);
                        }
                    }

                    spawnTimer -= delta;
                    if (spawnTimer <= 0 && unitSlotsA + unitSlotsB > 0) {
                        spawnTimer = 500;
                        this.spawnParticles();
                    }

                    for (int item = 0; item < 9; ++item) {
                        if (unitSpritesB[item][SPRITE_ACTIVE] == 1 && getProgress(unitSpritesB[item]) < 100) {
                            done = 0;
                            break;
                        }
                        if (unitSpritesA[item][SPRITE_ACTIVE] == 1 && getProgress(unitSpritesA[item]) < 100) {
                            done = 0;
                            break;
                        }
                    }

                    if (done != 0) {
                        activity.SetState(9);
                    }
                } else {
                    if (activity.PeekState(0) == 9) {
                        // zoom in to the battle, then back out to the board
                        if (zoomed && getProgress(viewport) == 100) {
                            activity.SetState(10);
                            zoomed = false;
                        } else if (!zoomed && getProgress(viewport) == 100) {
                            activity.SetState(5);
                            zoomed = true;
                            prevTileSize = baseTileSize;
                            this.centerView(false);
                            activity.advanceHint(9);
                        }
                    }

                    moveSprite(backdrop, delta, 0, 0);
                    moveSprite(viewport, delta, 0, 0);
                }

                if (Board.getCooldown(this.side) == 0) {
                    switch (board.pendingMoves[this.side]) {
                        // Move a Piece
                        case 1:
                            // A picked move runs only if isPathClear still allows it; otherwise
                            // the selection is reset and the move dropped.
                            if (board.selectionMade[this.side]) {
                                if (isPathClear(board.fromRow[this.side], board.fromCol[this.side], board.toRow[this.side], board.toCol[this.side], selectionMode)) {
                                    board.anchorRow[this.side] = board.fromRow[this.side];
                                    board.anchorCol[this.side] = board.fromCol[this.side];
                                    board.baseRow[this.side] = board.toRow[this.side];
                                    board.baseCol[this.side] = board.toCol[this.side];

                                    // Snapshot for the battle screen and for drawBoard's
                                    // pre-battle view, taken before executeAction changes the
                                    // cells.
                                    countA = (byte) board.moveAmount[this.side];
                                    countB = Board.getCount(board.toRow[this.side], board.toCol[this.side]);
                                    fromType = Board.getMark(board.fromRow[this.side], board.fromCol[this.side]);
                                    toType = Board.getMark(board.toRow[this.side], board.toCol[this.side]);
                                    fromX = (byte) board.fromRow[this.side];
                                    fromY = (byte) board.fromCol[this.side];
                                    toX = (byte) board.toRow[this.side];
                                    toY = (byte) board.toCol[this.side];

                                    activity.advanceHint(8);

                                    int modeChosen = this.executeAction(board.pendingMoves[this.side], selectionMode == 1, plugin);

                                    // In game mode 1 the state is left as executeAction or the
                                    // controller set it.
                                    if (activity.gameMode != 1) {
                                        if (modeChosen == 1) {
                                            activity.SetState(5);
                                        } else if (modeChosen == 2) {
                                            activity.SetState(9);
                                        }
                                    }
                                    break;
                                }
                                board.resetSelection();
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Actions 3 to 6 need only a source, which becomes the anchor.
                            if (board.selectionMade[this.side]) {
                                board.anchorRow[this.side] = board.fromRow[this.side];
                                board.anchorCol[this.side] = board.fromCol[this.side];
                                this.executeAction(board.pendingMoves[this.side], false, plugin);
                            }
                            break;
                        case 7:
                            if (board.selectionMade[this.side]) {
                                // get the 2 picked cells
                                board.lastRow[this.side] = board.fromRow[this.side];
                                board.lastCol[this.side] = board.fromCol[this.side];
                                board.lastTargetRow[this.side] = board.toRow[this.side];
                                board.lastTargetCol[this.side] = board.toCol[this.side];

                                int baseRow1 = board.lastRow[this.side];
                                int baseCol1 = board.lastCol[this.side];
                                int baseRow2 = board.lastTargetRow[this.side];
                                int baseCol2 = board.lastTargetCol[this.side];

                                // When the give target is enemy-owned it moves to the first
                                // neighbouring cell, first coordinate in the outer loop, that is
                                // not blocked and not enemy-owned; with none found the enemy cell
                                // stays.
                                if (Board.getOwner(baseRow2, baseCol2) == enemySide()) {
                                    search:
                                    for (int x = baseRow2 - 1; x <= baseRow2 + 1; x++) {
                                        for (int y = baseCol2 - 1; y <= baseCol2 + 1; y++) {
                                            if (!board.isBlocked(x, y) && Board.getOwner(x, y) != enemySide()) {
                                                baseRow2 = x;
                                                baseCol2 = y;
                                                break search;
                                            }
                                        }
                                    }
                                }

                                board.anchorRow[this.side] = baseRow1;
                                board.anchorCol[this.side] = baseCol1;
                                board.baseRow[this.side] = baseRow2;
                                board.baseCol[this.side] = baseCol2;

                                this.executeAction(board.pendingMoves[this.side], false, plugin);
                            }
                            break;
                        case 8:
                        case 9:
                            // Give steps 8 and 9 run on every tick without a pick until they
                            // clear.
                            this.executeAction(board.pendingMoves[this.side], false, plugin);
                            break;
                        default:
                            break;
                    }
                }

                if ((activity.PeekState(0) == 5
                        || activity.PeekState(0) == 7)
                        && board.tooltipTimer > 0) {

                    // The tooltip appears 1000 ms after the cursor rests on a marked cell, stays
                    // 3000 ms and then hides; it stays hidden until moveCursor restarts the timer.
                    board.tooltipTimer -= delta;

                    if (board.tooltipTimer <= 0) {
                        if (board.tooltipShown) {
                            board.tooltipShown = false;
                        } else {
                            board.tooltipShown = true;
                            board.tooltipTimer = 3000;
                        }

                        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    }
                }

                for (int id = 0; id < 2; id++) {
                    boolean ownSelection = this.side == id && board.toRow[this.side] != -1;

                    // When our picked move's 2000 ms countdown ends, it restarts and selectionRounds
                    // counts the rounds. handleSelection drops the energy once more than one round
                    // has passed.
                    if (ownSelection && Board.getEnergy(id) <= 0) {
                        Board.setEnergy(id, 2000);
                        board.selectionRounds++;
                    }

                    // Repaints the rectangle from origin to destination, or only the target in the
                    // give phases, plus the minimap. The countdownEnded flag asks for one more repaint
                    // after the energy is gone.
                    if (Board.getEnergy(id) > 0 || board.countdownEnded[id] || board.goalRow != -1) {
                        int destX = getDestX(id);
                        int destY = getDestY(id);
                        int originX = getOriginX(id);
                        int originY = getOriginY(id);

                        if (board.pendingMoves[id] >= 7) {
                            invalidateTile(destX, destY);
                        } else {
                            // Repaints the whole rectangle between origin and destination: origin
                            // (2,3) and destination (4,2) cover first coordinates 2 to 4 and
                            // second coordinates 2 to 3.
                            int minX = Math.min(originX, destX);
                            int maxX = Math.max(originX, destX);
                            int minY = Math.min(originY, destY);
                            int maxY = Math.max(originY, destY);

                            for (int x = minX; x <= maxX; ++x) {
                                for (int y = minY; y <= maxY; ++y) {
                                    invalidateTile(x, y);
                                }
                            }
                        }

                        canvas.addClipRect(0, canvas.bottom - panelHeight, panelWidth, panelHeight);
                        board.countdownEnded[id] = false;
                    }
                }

                // The status strip right of the minimap, 19 pixels tall, is repainted on every
                // tick so the timer stays current.
                canvas.addClipRect(panelWidth + 1, canvas.bottom - 19, canvas.width
                        - (panelWidth + 1), 19);

                if (board.goalRow != -1) {
                    // blinkTimer counts down from 2000 and wraps by adding 2000, which keeps the
                    // goal pulse within one cycle.
                    board.blinkTimer -= delta;

                    if (board.blinkTimer <= 0) {
                        board.blinkTimer += 2000;
                    }

                    invalidateTile(board.goalRow, board.goalCol);
                }

                // A queued sound plays once, only when sound effects are on, and the queue is
                // cleared either way.
                if (pendingSound != -1) {
                    if (activity.sfxOn) {
                        engine.playSound(resources.getResult(1));
                    }
                    pendingSound = -1;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                // Mode 2 only turns a redraw request into a full-screen repaint.
                if (redrawPending) {
                    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
                    redrawPending = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In mode 0, drops the countdown after more than one round, flagging one last indicator
     * repaint, and clears both players' source and target picks. In mode 1 the selection is reset
     * and state 5 entered when this side's base is set and equals the enemy's picked source, or
     * else in state 8 when the base equals the cursor; mode 2 does so when the base equals the
     * enemy's source. Other cases return without change.
     */
    private void clearPicks() {
        switch (mode) {
            case 0:
                if (board.selectionRounds > 1) {
                    Board.setEnergy(side, 0);
                    board.countdownEnded[side] = true;
                    board.selectionRounds = 0;
                }

                for (int item = 0; item < 2; ++item) {
                    board.fromRow[item] = -1;
                    board.fromCol[item] = -1;
                    board.toRow[item] = -1;
                    board.toCol[item] = -1;
                    board.selectionMade[item] = false;
                }
                return;
            case 1: {
                boolean samePosition = board.baseRow[this.side] == board.fromRow[enemySide()] && board.baseCol[this.side] == board.fromCol[enemySide()];
                if (samePosition ? board.baseRow[this.side] != -1
                        : activity.PeekState(0) == 8 && board.baseRow[this.side] == getCursorX() && board.baseCol[this.side] == getCursorY()) {
                    break;
                }
                return;
            }
            case 2:
                if (board.baseRow[this.side] == board.fromRow[enemySide()] && board.baseCol[this.side] == board.fromCol[enemySide()]) {
                    break;
                }
                return;
            default:
                return;
        }
        board.resetSelection();
        activity.SetState(5);
    }
}
