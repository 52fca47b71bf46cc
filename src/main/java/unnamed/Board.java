package unnamed;

import java.io.InputStream;

public final class Board {

	public int[] fromRow = new int[2];
	public int[] fromCol = new int[2];
	public int[] toRow = new int[2];
	public int[] toCol = new int[2];
	public boolean[] selectionMade = new boolean[2];
	public byte[] pendingMoves = new byte[2];
	public byte selectionRounds = 0;
	public boolean[] countdownEnded = new boolean[2];
	public boolean[] active = new boolean[2];
	public byte[] reserve = new byte[2]; // pieces held in each player's reserve, available for deployment
	public byte[][] captured = new byte[2][5]; // markers collected from the board, held for later deployment
	public int[] lastRow = new int[2];
	public int[] lastCol = new int[2];
	public int[] lastTargetRow = new int[2];
	public int[] lastTargetCol = new int[2];
	public int[] points = new int[2];
	public int[] captures = new int[2];
	public int[] placed = new int[2];
	public int[] tally = new int[2];
	public boolean restricted = false; // when true, running out of pieces does not end the game
	public int blinkTimer = 0;
	public int goalRow;
	public int goalCol;
	public int tooltipTimer = 0;
	public boolean tooltipShown = false;
	public int[] anchorRow = new int[2];
	public int[] anchorCol = new int[2];
	public int[] baseRow = new int[2];
	public int[] baseCol = new int[2];
	public int[] moveAmount = new int[2];

	// Real-time timer state (milliseconds)
	public static int[] cooldownTimer = new int[2]; // per-player cooldown countdown (ms); the spawn timer only runs while it is 0
	public static int[] energy = new int[2]; // per-player energy countdown (ms); sets countdownEnded when it runs out
	public static int[] spawnTimer = new int[2]; // per-player random countdown (ms)

	public static boolean paused = false; // true when a level end condition has been met

	public static byte[][] owner = new byte[9][9]; // which player (0 or 1) holds each cell; value 2 means uncontrolled
	public static byte[][] count = new byte[9][9]; // stack height at each cell (0-9 pieces, where 9 is maximum)
	public static byte[][] marks = new byte[9][9]; // marker type at each cell (0 = none)
	public static byte[][] powers = new byte[9][9]; // power type at each cell; 1 and 2 block deployment
	public static byte[][] aux = new byte[9][9]; // auxiliary byte per cell
	public static byte[] combatResult = new byte[9]; // casualty counts from the most recent combat

	public static int turnCounter; // number of turns started in the current match
	public int winner = -1; // winner of the round (-1 = none)
	public static StarWars_BFTR game; // the game instance
	public int levelId = -1; // current level being played (-1 = not started)
	public static int randMin = 1; // minimum value in the random timer range (seconds)
	public static int randMax = 1; // maximum value in the random timer range (seconds)

	// Per-player base positions
	public int base0Row = -1; // player 0's base row
	public int base0Col = -1; // player 0's base column
	public int base1Row = -1; // player 1's base row
	public int base1Col = -1; // player 1's base column

	// Trigger table: conditions that pause the game
	public static int scriptLength; // number of valid trigger entries in the script arrays
	public static byte[] scriptValue = new byte[10]; // marker or power type the trigger checks
	public static int[] scriptType = new int[10]; // trigger condition type (0=marker absent, 1=marker on cell, 2=power owned)
	public static byte[] scriptOwner = new byte[10]; // 0 selects the opponent of currentPlayer, otherwise currentPlayer
	public static byte[] scriptRow = new byte[10]; // row parameter for type-1 (specific cell) triggers
	public static byte[] scriptCol = new byte[10]; // column parameter for type-1 (specific cell) triggers

	public int currentPlayer = -1;

	public static boolean dirty = false;

	public Board(StarWars_BFTR newGame) {
		game = newGame;
	}

	public static byte getOwner(int row, int col) {
		return owner[row][col];
	}

	public static void setOwner(int row, int col, byte value) {
		owner[row][col] = value;
	}

	public static byte getCount(int row, int col) {
		return count[row][col];
	}

	public static void setCount(int row, int col, byte value) {
		count[row][col] = value;
	}

	public static byte getMark(int row, int col) {
		return marks[row][col];
	}

	private static void setMark(int row, int col, byte value) {
		marks[row][col] = value;
	}

	public static byte getPower(int row, int col) {
		return powers[row][col];
	}

	private static void setPower(int row, int col, byte value) {
		powers[row][col] = value;
	}

	private static byte getAux(int row, int col) {
		return aux[row][col];
	}

	private static void setAux(int row, int col, byte value) {
		aux[row][col] = value;
	}

	public static int getCooldown(int player) {
		return cooldownTimer[player];
	}

	private static void setCooldown(int player, int value) {
		cooldownTimer[player] = value;
	}

	public static int getEnergy(int player) {
		return energy[player];
	}

	public static void setEnergy(int player, int value) {
		energy[player] = value;
	}

	public static int getSpawnTimer(int player) {
		return spawnTimer[player];
	}

	private static void resetSpawnTimer(int player) {
		// Rand(n) is assumed to yield 0..n-1. With randMin 3 and randMax 6, the timer is 3000 to
		// 6000 ms.
		spawnTimer[player] = (randMin + game.Rand(randMax - randMin + 1)) * 1000;
	}

	private static void setRandRange(int min, int max) {
		randMin = min;
		randMax = max;
	}

	public static byte getCombatResult(int index) {
		return combatResult[index];
	}

	public static int getTurnCounter() {
		return turnCounter;
	}

	// --- Active flags ----------------------------------------------------

	public final boolean isActive(int player) {
		return active[player];
	}

	public final void setActive(int player, boolean value) {
		active[player] = value;
	}

	// --- Query methods ---------------------------------------------------

	public final boolean hasMovableMark(int row, int col) {
		return getMark(row, col) >= 2;
	}

	/**
	 * Returns true if the given marker is present anywhere on the board or in any player's collected markers.
	 * Used to evaluate condition type 0: the trigger fires when the watched marker type is NOT present anywhere.
	 */
	private boolean containsMarker(byte marker) {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (getMark(row, col) == marker) {
					return true;
				}
			}
		}
		for (int player = 0; player < 2; player++) {
			for (int slot = 0; slot < 5; slot++) {
				if (captured[player][slot] == marker) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the given player owns a cell of the given power type.
	 */
	public final boolean hasPowerOwnedBy(int player, int power) {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (getPower(row, col) == power && getOwner(row, col) == player) {
					return true;
				}
			}
		}
		return false;
	}

	// Timer - decrement cooldown, energy, and spawn countdowns by elapsed milliseconds
	public final void tickTimers(int elapsed) {
		for (int player = 0; player < 2; player++) {
			if (getCooldown(player) > 0) {
				setCooldown(player, getCooldown(player) - elapsed);
				if (getCooldown(player) <= 0) {
					setCooldown(player, 0);
				}
			}
			if (getEnergy(player) > 0) {
				setEnergy(player, getEnergy(player) - elapsed);
				if (getEnergy(player) <= 0) {
					// Energy that reaches 0 during a tick sets countdownEnded. A timer that
					// was already 0 is skipped and does not set the flag again.
					setEnergy(player, 0);
					countdownEnded[player] = true;
				}
			}
		}

		for (int player = 0; player < 2; player++) {
			// A spawn timer only counts down once that player's cooldown has reached 0, so the
			// cooldown delays the spawn.
			if (getCooldown(player) == 0 && spawnTimer[player] > 0) {
				spawnTimer[player] -= elapsed;
				if (spawnTimer[player] <= 0) {
					spawnTimer[player] = 0;
				}
			}
		}
	}

	// --- Movement and combat ---------------------------------------------

	/**
	 * Moves pieces from one cell to another.
	 * Unless free is set, the amount (capped so the target holds at most 9) is taken from the source.
	 * Also handles leader-piece transfer and source cell cleanup.
	 */
	public final synchronized void movePiece(int amount, boolean moveMark, int fromRow, int fromCol, int toRow, int toCol, boolean free) {
		byte fromOwner = getOwner(fromRow, fromCol);
		byte toOwner = getOwner(toRow, toCol);
		byte fromMark = getMark(fromRow, fromCol);
		byte toMark = getMark(toRow, toCol);

		if (getOwner(toRow, toCol) != 2 && getOwner(toRow, toCol) != getOwner(fromRow, fromCol)) {
			claimCell(fromRow, fromCol, toRow, toCol);
		}

		// Compares the owners read before claimCell and before the ownership transfer. A move onto
		// an empty or friendly cell does not count toward placed.
		if (toOwner != fromOwner && toOwner != 2) {
			placed[fromOwner]++;
		}

		// Transfer ownership
		setOwner(toRow, toCol, getOwner(fromRow, fromCol));

		// When free is set, only ownership and the marker move. Counts stay unchanged, so the
		// caller is responsible for the pieces.
		if (!free) {
			// Cap amount to not exceed max stack (9)
			if (getCount(toRow, toCol) + amount > 9) {
				amount -= getCount(toRow, toCol) + amount - 9;
			}

			// Add pieces to target
			setCount(toRow, toCol, (byte) (getCount(toRow, toCol) + amount));
			// Remove pieces from source
			setCount(fromRow, fromCol, (byte) (getCount(fromRow, fromCol) - amount));
		}

		// Move leader piece if requested
		if (moveMark && (fromOwner != toOwner || fromMark <= 0 || toMark <= 0)) {
			setMark(toRow, toCol, getMark(fromRow, fromCol));
			setMark(fromRow, fromCol, (byte) 0);
		}

		// If source is now empty, clear ownership
		if (getCount(fromRow, fromCol) == 0 && getMark(fromRow, fromCol) == 0) {
			setOwner(fromRow, fromCol, (byte) 2);
		}
	}

	/**
	 * Rolls combat dice for an attack between a stack of attackers and defenders.
	 * Results are tallied in the combatResult array.
	 */
	public final synchronized void resolveCombat(int attackers, boolean hasAttackBonus, int fromRow, int fromCol, int toRow, int toCol) {
		byte defenders = getCount(toRow, toCol);
		byte attackMark = getMark(fromRow, fromCol);
		byte defenseMark = getMark(toRow, toCol);
		int attackBonus = 0;
		int attackersLeft = attackers;
		int defendersLeft = defenders;
		// Rounds run up to the larger side. A side can only lose a piece in a round below the
		// other side's starting count, so a lone attacker can kill at most one defender.
		int rounds = Math.max(attackers, defenders);

		// Only the two casualty slots are cleared. Index 0 counts attacker losses and index 1
		// counts defender losses.
		for (int slot = 0; slot < 2; slot++) {
			combatResult[slot] = 0;
		}

		if (hasAttackBonus) {
			attackBonus = getAttackPower(attackMark);
		}

		int defenseBonus = getDefensePower(defenseMark);

		for (int round = 0; round < rounds; round++) {
			int attackRoll = game.Rand(20) + attackBonus;
			int defenseRoll = game.Rand(20) + defenseBonus;

			// Equal rolls cost neither side a piece.
			if (attackRoll > defenseRoll) {
				if (defendersLeft > 0 && round < attackers) {
					combatResult[1]++;
					defendersLeft--;
				}
			} else if (attackRoll < defenseRoll) {
				if (attackersLeft > 0 && round < defenders) {
					combatResult[0]++;
					attackersLeft--;
				}
			}

			// Game mode 2 on level 0: the casualty counts are fixed instead of rolled
			if (game.gameMode == 2 && levelId == 0) {
				if (game.hintIndex == 9) {
					combatResult[0] = 0;
					combatResult[1] = 1;
				} else if (game.player.side == getOwner(fromRow, fromCol)) {
					combatResult[0] = 0;
				} else {
					combatResult[1] = 0;
				}
			}

			// Early exit: if all defenders destroyed, stop
			if (defendersLeft < 1) {
				break;
			}
			// Stop if all attackers destroyed
			if (attackersLeft < 1) {
				return;
			}
		}
	}

	/**
	 * Handles taking over a cell that holds a marker.
	 * A marker of type 2 also hands over the opponent's reserve and collected markers.
	 */
	private void claimCell(int fromRow, int fromCol, int toRow, int toCol) {
		if (getMark(toRow, toCol) > 0) {
			// The capture is credited to the owner of the moving cell. Only a marker of type 2
			// also hands over the victim's reserve into points and adds the victim's collected
			// marker values to captures.
			captures[getOwner(fromRow, fromCol)]++;

			if (getMark(toRow, toCol) == 2) {
				points[getOwner(fromRow, fromCol)] += reserve[getOwner(toRow, toCol)];
				reserve[getOwner(toRow, toCol)] = 0;

				// Transfer collected markers
				for (int slot = 0; slot < 5; slot++) {
					// This adds the marker type values themselves, not a count of markers. For
					// example, slots {7,0,0,0,0} add 7.
					captures[getOwner(fromRow, fromCol)] += captured[getOwner(toRow, toCol)][slot];
					captured[getOwner(toRow, toCol)][slot] = 0;
				}
			}

			// Remove leader piece from captured cell
			setMark(toRow, toCol, (byte) 0);
		}
	}

	/**
	 * Resolves an attack on an enemy cell.
	 * Applies casualties, ownership change, and optional leader move.
	 */
	public final synchronized void attackCell(int attackers, boolean moveMark, int fromRow, int fromCol, int toRow, int toCol) {
		byte defenders = getCount(toRow, toCol);

		// Attacker casualties
		int attackerSurvivors = attackers - combatResult[0];
		points[getOwner(toRow, toCol)] += combatResult[0];

		// Defender casualties
		int defenderSurvivors = defenders - combatResult[1];
		points[getOwner(fromRow, fromCol)] += combatResult[1];

		// If defenders fully destroyed and attackers survive, capture
		if (defenderSurvivors == 0 && attackerSurvivors > 0) {
			claimCell(fromRow, fromCol, toRow, toCol);
			// All committed attackers leave the source, and only the survivors are placed on the
			// captured cell. Casualties are therefore not subtracted twice.
			setCount(fromRow, fromCol, (byte) (getCount(fromRow, fromCol) - attackers));
			setOwner(toRow, toCol, getOwner(fromRow, fromCol));
			setCount(toRow, toCol, (byte) attackerSurvivors);

			// Move the leader into the captured cell
			if (moveMark) {
				setMark(toRow, toCol, getMark(fromRow, fromCol));
				setMark(fromRow, fromCol, (byte) 0);
			}

			// Move the auxiliary byte to the new cell
			if (getAux(fromRow, fromCol) > 0) {
				setAux(toRow, toCol, getAux(fromRow, fromCol));
				setAux(fromRow, fromCol, (byte) 0);
			}

			// If source empty, clear ownership
			if (getCount(fromRow, fromCol) == 0) {
				setOwner(fromRow, fromCol, (byte) 2);
			}

			placed[getOwner(toRow, toCol)]++;
		} else {
			// Both sides keep pieces - update counts
			setCount(fromRow, fromCol, (byte) (getCount(fromRow, fromCol) - attackers + attackerSurvivors));
			setCount(toRow, toCol, (byte) defenderSurvivors);

			// If source destroyed but defenders survive - attacker loses
			if (getCount(fromRow, fromCol) == 0) {
				claimCell(toRow, toCol, fromRow, fromCol);
				setOwner(fromRow, fromCol, (byte) 2);
			}
		}
	}

	/**
	 * Classifies a move from (fromRow,fromCol) to (toRow,toCol).
	 * Returns: 0 = invalid, 1 = plain move, 2 = attack on an enemy cell.
	 */
	public final int validateMove(int fromRow, int fromCol, int toRow, int toCol) {
		// Only negative coordinates are rejected. Coordinates above 8 are not checked here and
		// would index past the 9x9 arrays.
		if (fromRow < 0 || fromCol < 0 || toRow < 0 || toCol < 0) {
			return 0; // Negative coordinate
		}

		// An attack requires an enemy cell that still has pieces. An enemy cell with only a marker
		// and zero pieces counts as a plain move.
		if (getOwner(toRow, toCol) != 2 && getOwner(toRow, toCol) != getOwner(fromRow, fromCol) && getCount(toRow, toCol) != 0) {
			return 2; // Enemy cell - attack
		}

		return 1; // Plain move
	}

	// --- Boundary and blocking checks ------------------------------------

	/** Returns true if the given row/col is within the 9x9 board. */
	public static boolean isInBounds(int row, int col) {
		return row >= 0 && row < 9 && col >= 0 && col < 9;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void setPaused(boolean value) {
		paused = value;
	}

	/** Returns true if the cell is off the board or its power type is 1 or 2. */
	public final boolean isBlocked(int row, int col) {
		// Cells off the board count as blocked, so deployReserve can be given coordinates out of
		// range without an index error.
		if (row >= 0 && col >= 0 && row < 9 && col < 9) {
			return getPower(row, col) == 1 || getPower(row, col) == 2;
		}
		return true;
	}

	// --- Piece and action accounting -------------------------------------

	/** Returns the total number of pieces (board + reserve) for a given player. */
	public final int getTotalPieces(int player) {
		int total = reserve[player];
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 9; row++) {
				if (getOwner(row, col) == player) {
					total += getCount(row, col);
				}
			}
		}
		return total;
	}

	/**
	 * Unless the level is restricted, returns the other player's index when a player has no pieces left, or -1 if the game continues.
	 */
	private int findWinnerByElimination() {
		if (!restricted) {
			for (int player = 0; player < 2; player++) {
				// Player 0 is checked first. If both players have no pieces, player 1 is reported.
				if (getTotalPieces(player) == 0) {
					return (player + 1) % 2;
				}
			}
		}
		return -1;
	}

	// --- Turn management -------------------------------------------------

	/** Begins a new player's turn. Sets energy, cooldown and spawn timers, increments turn counter. */
	public final void startPlayerTurn(int player, boolean pending) {
		turnCounter++;
		// Starting a turn always zeroes the opponent's energy and sets its
		// countdownEnded. The current player gets 2000 ms unless pending is set.
		setEnergy(player, pending ? 0 : 2000);
		setEnergy((player + 1) % 2, 0);
		countdownEnded[(player + 1) % 2] = true;
		setCooldown(player, 8000);
		setCooldown((player + 1) % 2, 0);
		// Only the starting player's spawn timer is re-rolled. The opponent's keeps its remaining
		// value.
		resetSpawnTimer(player);
	}

	// --- Board state management ------------------------------------------

	/** Sets owner, count, marker, and power type for a single cell. */
	public final void setCell(int row, int col, int newOwner, int newCount, int newMark, int newPower) {
		setOwner(row, col, (byte) newOwner);
		setCount(row, col, (byte) newCount);
		setMark(row, col, (byte) newMark);
		setPower(row, col, (byte) newPower);
	}

	/** Resets the match state and timers; the given player starts with the cooldown. */
	public final void resetGame(int player) {
		paused = false;
		turnCounter = 0;

		for (int i = 0; i < 2; i++) {
			energy[i] = 0;
			countdownEnded[i] = false;
			anchorRow[i] = -1;
			anchorCol[i] = -1;
			baseRow[i] = -1;
			baseCol[i] = -1;
			fromRow[i] = -1;
			fromCol[i] = -1;
			toRow[i] = -1;
			toCol[i] = -1;
			lastRow[i] = -1;
			lastCol[i] = -1;
			lastTargetRow[i] = -1;
			lastTargetCol[i] = -1;
		}

		setCooldown(player, 8000);
		setCooldown((player + 1) % 2, 0);
		resetSpawnTimer(0);
		resetSpawnTimer(1);
		resetSelection();
		pendingMoves[0] = 0;
		pendingMoves[1] = 0;
		winner = -1;
	}

	/** Clears the current selection state and the count of selection rounds. */
	public final void resetSelection() {
		for (int i = 0; i < 2; i++) {
			fromRow[i] = -1;
			fromCol[i] = -1;
			toRow[i] = -1;
			toCol[i] = -1;
			selectionMade[i] = false;
		}
		selectionRounds = 0;
	}

	/** Clears all score counters for both players. */
	private void clearCounters() {
		for (int i = 0; i < 2; i++) {
			points[i] = 0;
			captures[i] = 0;
			placed[i] = 0;
			tally[i] = 0;
		}
	}

	/** Clears the entire board to empty state. */
	private void clearBoard() {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				setOwner(row, col, (byte) 2);
				setCount(row, col, (byte) 0);
				setMark(row, col, (byte) 0);
				setPower(row, col, (byte) 0);
				setAux(row, col, (byte) 0);
			}
		}
	}

	// --- AI helpers ------------------------------------------------------

	/** Absorbs adjacent unmarked ally stacks into the cell at (row, col). */
	public final void absorbNeighbors(int player, int row, int col) {
		// A full stack takes nothing. Neighbours that hold a marker are never absorbed, so marked
		// stacks stay where they are.
		if (getCount(row, col) >= 9) {
			return;
		}

		for (int nRow = row - 1; nRow <= row + 1; nRow++) {
			if (nRow >= 0 && nRow < 9) {
				for (int nCol = col - 1; nCol <= col + 1; nCol++) {
					if (nCol >= 0 && nCol < 9 && (nRow != row || nCol != col)) {
						if (getOwner(nRow, nCol) == player && getMark(nRow, nCol) == 0) {
							int moved;
							// The amount is capped so the centre never exceeds 9. Example: the
							// centre has 7 and a neighbour has 5, so 2 move and 3 stay on the
							// neighbour.
							if ((moved = getCount(nRow, nCol)) + getCount(row, col) > 9) {
								moved = 9 - getCount(row, col);
							}

							setCount(row, col, (byte) (getCount(row, col) + moved));
							setCount(nRow, nCol, (byte) (getCount(nRow, nCol) - moved));

							if (getCount(nRow, nCol) == 0) {
								setOwner(nRow, nCol, (byte) 2);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects pieces from the cell and its adjacent ally cells into the player's reserve.
	 * Markers above 4 on emptied neighbours are collected as well.
	 */
	public final void collectNeighbors(int player, int row, int col) {
		for (int nRow = row - 1; nRow <= row + 1; nRow++) {
			if (nRow >= 0 && nRow < 9) {
				for (int nCol = col - 1; nCol <= col + 1; nCol++) {
					if (nCol >= 0 && nCol < 9) {
						byte mark;
						// The centre cell is always collected, whatever its marker. Neighbours are
						// collected only when unmarked or when their marker type is above 4.
						if (getOwner(nRow, nCol) == player && ((mark = getMark(nRow, nCol)) == 0 || mark > 4 || nRow == row && nCol == col)) {
							int moved;
							// The reserve is capped at 50. Example: the reserve is 47 and the cell
							// has 6, so 3 move.
							if ((moved = getCount(nRow, nCol)) + reserve[player] > 50) {
								moved = 50 - reserve[player];
							}

							reserve[player] += moved;
							setCount(nRow, nCol, (byte) (getCount(nRow, nCol) - moved));

							// Capture mark if present
							if (moved > 0 && (nRow != row || nCol != col)) {
								if (getCount(nRow, nCol) == 0) {
									setOwner(nRow, nCol, (byte) 2);
								}

								if (mark > 4 && getCount(nRow, nCol) == 0) {

									for (int slot = 0; slot < 5; slot++) {
										if (captured[player][slot] == 0) {
											captured[player][slot] = mark;
											setMark(nRow, nCol, (byte) 0);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scores the four quadrants around the given position by distance-weighted enemy pieces. When maximize is true, returns the densest quadrant; when false, the lightest.
	 * Returns 0 if no quadrant beats the start value, otherwise the quadrant number 1-4.
	 */
	public final int chooseDirection(int player, int row, int col, boolean maximize) {
		int bestDir = 0;
		// When minimizing, the start value is 1000, so any quadrant scoring under 1000 wins. When
		// maximizing, a quadrant must score above 0.
		int bestScore = maximize ? 0 : 1000;
		int score = 0;
		int opponent = (player + 1) % 2;

		// Quadrant 1 - higher rows, lower columns
		for (int scanRow = row; scanRow < 9; scanRow++) {
			// The quadrants overlap on the centre row and column, so those cells count toward more
			// than one quadrant.
			for (int scanCol = col; scanCol >= 0; scanCol--) {
				if (getOwner(scanRow, scanCol) == opponent) {
					// The weight is 9 minus the distance. Example: 4 enemy pieces at distance 2
					// add 7 * 4 = 28.
					score += (9 - chebyshevDistance(scanRow, scanCol, row, col)) * getCount(scanRow, scanCol);
					if (getMark(scanRow, scanCol) == 2) {
						score += reserve[opponent];
					}
				}
			}
		}
		if (maximize ? score > bestScore : score < bestScore) {
			bestScore = score;
			bestDir = 1;
		}

		// Quadrant 2 - lower rows, lower columns
		score = 0;
		for (int scanRow = row; scanRow >= 0; scanRow--) {
			for (int scanCol = col; scanCol >= 0; scanCol--) {
				if (getOwner(scanRow, scanCol) == opponent) {
					score += (9 - chebyshevDistance(scanRow, scanCol, row, col)) * getCount(scanRow, scanCol);
					if (getMark(scanRow, scanCol) == 2) {
						score += reserve[opponent];
					}
				}
			}
		}
		if (maximize ? score > bestScore : score < bestScore) {
			bestScore = score;
			bestDir = 2;
		}

		// Quadrant 3 - lower rows, higher columns
		score = 0;
		for (int scanRow = row; scanRow >= 0; scanRow--) {
			for (int scanCol = col; scanCol < 9; scanCol++) {
				if (getOwner(scanRow, scanCol) == opponent) {
					score += (9 - chebyshevDistance(scanRow, scanCol, row, col)) * getCount(scanRow, scanCol);
					if (getMark(scanRow, scanCol) == 2) {
						score += reserve[opponent];
					}
				}
			}
		}
		if (maximize ? score > bestScore : score < bestScore) {
			bestScore = score;
			bestDir = 3;
		}

		// Quadrant 4 - higher rows, higher columns
		score = 0;
		for (int scanRow = row; scanRow < 9; scanRow++) {
			for (int scanCol = col; scanCol < 9; scanCol++) {
				if (getOwner(scanRow, scanCol) == opponent) {
					score += (9 - chebyshevDistance(scanRow, scanCol, row, col)) * getCount(scanRow, scanCol);
					if (getMark(scanRow, scanCol) == 2) {
						score += reserve[opponent];
					}
				}
			}
		}
		if (maximize ? score > bestScore : score < bestScore) {
			bestDir = 4;
		}

		return bestDir;
	}

	/**
	 * Deploys reserve pieces and a collected marker to a cell.
	 * Fills the cell up to 9 pieces using available reserve.
	 */
	private void deployReserve(int player, int row, int col) {
		// A cell is filled only if it is unblocked and not owned by the opponent. Deploying onto a
		// neutral cell claims it.
		if (!isBlocked(row, col) && getOwner(row, col) != (player + 1) % 2) {
			int amount;
			// Fills up to 9 without spending more than the reserve. Example: the cell has 3 and
			// the reserve is 4, so 4 are placed.
			if ((amount = 9 - getCount(row, col)) > reserve[player]) {
				amount = reserve[player];
			}

			if (amount > 0) {
				setCount(row, col, (byte) (amount + getCount(row, col)));
				setOwner(row, col, (byte) player);
				reserve[player] -= amount;

				// Also deploy a collected marker if available
				for (int slot = 0; slot < 5; slot++) {
					// At most one collected marker is deployed, and only onto a cell that has no
					// marker.
					if (captured[player][slot] != 0 && getMark(row, col) == 0) {
						setMark(row, col, captured[player][slot]);
						captured[player][slot] = 0;
						return;
					}
				}
			}
		}
	}

	/** Deploys reserves in a cone pattern from position (row, col) extending step tiles outward. */
	private void expandFront(int player, int row, int col, int step) {
		// With no favoured quadrant (result 0), only the centre cell receives reserve on each
		// step.
		switch (chooseDirection(player, row, col, true)) {
			case 1:
				deployReserve(player, row + step, col - step);
				deployReserve(player, row, col - step);
				deployReserve(player, row + step, col);
				deployReserve(player, row - step, col - step);
				deployReserve(player, row + step, col + step);
				break;

			case 2:
				deployReserve(player, row - step, col - step);
				deployReserve(player, row, col - step);
				deployReserve(player, row - step, col);
				deployReserve(player, row + step, col - step);
				deployReserve(player, row - step, col + step);
				break;

			case 3:
				deployReserve(player, row - step, col + step);
				deployReserve(player, row, col + step);
				deployReserve(player, row - step, col);
				deployReserve(player, row + step, col + step);
				deployReserve(player, row - step, col - step);
				break;

			case 4:
				deployReserve(player, row + step, col + step);
				deployReserve(player, row, col + step);
				deployReserve(player, row + step, col);
				deployReserve(player, row - step, col + step);
				deployReserve(player, row + step, col - step);
				break;

			default:
				break;
		}

		deployReserve(player, row, col);
	}

	/** Spends all reserve pieces in a cone pattern expanding from the given position. */
	public final void spendReserve(int player, int row, int col) {
		int step = 0;
		// Stops after step 9 even if reserve remains, which happens when every target cell is
		// blocked, enemy-owned or full.
		while (reserve[player] > 0 && step < 9) {
			step++;
			expandFront(player, row, col, step);
		}
	}

	// --- Pure static utilities -------------------------------------------

	/** Returns the Chebyshev distance between two cells (max of row/col delta). */
	public static int chebyshevDistance(int row1, int col1, int row2, int col2) {
		return Math.max(Math.abs(row1 - row2), Math.abs(col1 - col2));
	}

	/**
	 * Returns the packed RGB color for a cell.
	 * Red for player 1, blue for player 0; unowned cells are green when valid, gray otherwise. Highlighted cells use brighter shades.
	 */
	public static int pickColor(int player, boolean highlighted, boolean valid) {
		int red;
		int green;
		int blue;

		if (highlighted) {
			if (player == 1) {
				// Player 1 - bright red
				red = 255;
				green = 0;
				blue = 0;
			} else if (player == 0) {
				// Player 0 - blue
				red = 0;
				green = 0;
				blue = 255;
			} else {
				// Unclaimed - green for valid move target, gray for invalid
				if (valid) {
					red = 0;
					green = 255;
					blue = 0;
				} else {
					red = 127;
					green = 127;
					blue = 127;
				}
			}
		} else {
			// Not highlighted - darker shades
			if (player == 1) {
				// Player 1 - dark red
				red = 180;
				green = 0;
				blue = 0;
			} else if (player == 0) {
				// Player 0 - light blue
				red = 0;
				green = 128;
				blue = 255;
			} else if (valid) {
				// Unclaimed, valid target - medium green
				red = 48;
				green = 169;
				blue = 0;
			} else {
				// Unclaimed, invalid - medium gray
				red = 127;
				green = 127;
				blue = 127;
			}
		}

		return Painter.packRgb(red, green, blue);
	}

	// --- Scripting and level loading -------------------------------------

	/**
	 * Evaluates the end conditions after each move.
	 * If a player has run out of pieces or any trigger condition is met, pauses the game and
	 * stores the chosen player in winner. Condition types:
	 * - Type 0: a specific marker no longer exists anywhere
	 * - Type 1: a specific marker of the other player's side is on a specific cell (always met without another player)
	 * - Type 2: a specific player owns a cell of a specific power type
	 */
	public final void runTriggers() {
		boolean triggered = false;
		int survivor;
		// The piece-out check comes before the trigger table, and the first trigger that fires
		// wins.
		if ((survivor = findWinnerByElimination()) != -1) {
			setPaused(true);
			winner = survivor;
			return;
		}

		// All ten slots are scanned. Unused slots hold type -1, which startLevel sets and which
		// matches no case.
		for (int i = 0; i < 10; i++) {
			switch (scriptType[i]) {
				case 0:
					triggered = !containsMarker(scriptValue[i]);
					break;
				case 1:
					if (game.otherPlayer == null) {
						triggered = true;
						break;
					}
					triggered = false;
					for (int col = 0; col < 9; col++) {
						for (int row = 0; row < 9; row++) {
							// Only the last matching marker found in column-major order decides
							// the result. A copy of that marker elsewhere can mask one on the goal
							// cell.
							if (getOwner(row, col) == game.otherPlayer.side && getMark(row, col) == scriptValue[i]) {
								triggered = row == scriptRow[i] && col == scriptCol[i];
							}
						}
					}
					break;
				case 2:
					// For type 2, an owner of 1 checks currentPlayer and any other value checks
					// the opponent. This is not the same mapping as winner below, where only 0
					// selects the opponent.
					triggered = hasPowerOwnedBy(scriptOwner[i] == 1 ? currentPlayer : (currentPlayer + 1) % 2, scriptValue[i]);
					break;
				default:
					break;
			}

			if (triggered) {
				setPaused(true);
				winner = scriptOwner[i] == 0 ? (currentPlayer + 1) % 2 : currentPlayer;
				return;
			}
		}
	}

	/** Adds an entry to the trigger table. */
	public static void addScriptEntry(int value, int type, int owner, int row, int col) {
		// There is no bounds check. More than ten entries per level would overflow the arrays.
		scriptValue[scriptLength] = (byte) value;
		scriptType[scriptLength] = (byte) type;
		scriptOwner[scriptLength] = (byte) owner;
		scriptRow[scriptLength] = (byte) row;
		scriptCol[scriptLength] = (byte) col;
		scriptLength++;
	}

	/** Reads one short value from the stream, or returns 0 on error. */
	private static short readShort(InputStream in) {
		try {
			// in.read() returns -1 at end of stream, so past the end this yields (short) -1 rather
			// than the 0 from the catch.
			return (short) (in.read() << 8 | in.read());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Loads a level's bases, cells and triggers from the binary data file.
	 * Each level consists of opcode-tagged records; loading stops at opcode 0 or when the value after a record is not -999.
	 */
	private void loadLevel(int levelNumber) {
		InputStream input = getClass().getResourceAsStream("/leveldata.dat");
		try {
			readShort(input); // reserved field
			readShort(input); // reserved field

			// The third header short must be 0, otherwise the level is left as cleared.
			if (readShort(input) != 0) {
				return;
			}

			// Find the matching level record
			search: while (true) {
				short value = readShort(input);
				// The inner loop never re-reads value, so if a level number does not match, it
				// keeps consuming pairs until a -999, 0 pair restarts the outer search.
				while (value != levelNumber) {
					if (readShort(input) == -999 && readShort(input) == 0) {
						continue search;
					}
				}

				readShort(input);
				int done = 0;
				// Each record is an opcode followed by its arguments. Another record is read only
				// when the short after it is -999.
				for (short separator = -999; done == 0 && separator == -999; separator = readShort(input)) {
					switch (readShort(input)) {
						case 0: // end sentinel
							done = 1;
							break;
						case 1: // set a player's base position
							setBase(readShort(input), readShort(input), readShort(input));
							break;
						case 2: // place one cell
							setCell(readShort(input), readShort(input), readShort(input), readShort(input), readShort(input), readShort(input));
							break;
						case 3: // add one trigger script
							addScriptEntry(readShort(input), readShort(input), readShort(input), readShort(input), readShort(input));
							break;
						case 4: // set the cursor cell
							BoardView.setCursor(readShort(input), readShort(input));
							break;
					}
				}
				input.close();
				return;
			}
		} catch (Exception e) {
			return;
		}
	}

	/** Loads a level from the data file and applies its extra reserve and rule settings. */
	private void applyLevelRules(int level) {
		loadLevel(level);
		// Every data-file level uses a 3 to 6 second spawn range. This is set after loading, so
		// the file cannot override it.
		setRandRange(3, 6);
		switch (level) {
			case 3:
				reserve[1] = 18;
				return;
			case 5:
				reserve[1] = 36;
				captured[1][0] = 7;
				return;
			case 7:
				goalRow = 8;
				goalCol = 0;
				return;
			// Level 10 falls through into 14 and is restricted as well.
			case 10:
				reserve[0] = 45;
			case 14:
				restricted = true;
				break;
			case 12:
				reserve[1] = 25;
				reserve[0] = 25;
				return;
			case 13:
				reserve[0] = 50;
				captured[0][0] = 14;
				// The meaning of the arguments is defined in BoardView.
				BoardView.setPendingEvent((byte) 0, (byte) 1, 10, 2, (byte) 5, false);
				return;
		}
	}

	/** Loads a complete level layout and initial state. Levels 1-16 load from the data file; levels 0 and 101-104 use hardcoded layouts. */
	public final void startLevel(int levelId, int currentPlayer) {
		this.currentPlayer = currentPlayer;
		restricted = false;
		scriptLength = 0;
		for (int i = 0; i < 10; i++) {
			// Marks every trigger slot as unused, so leftovers from an earlier level cannot fire.
			scriptType[i] = -1;
		}

		this.levelId = levelId;
		clearBoard();
		for (int index = 0; index < 2; index++) {
			reserve[index] = 0;
			// Bases are reset to -1 before a level sets them. Levels that never call setBase keep
			// -1.
			setBase(index, -1, -1);
			for (int slot = 0; slot < 5; slot++) {
				captured[index][slot] = 0;
			}
		}

		if (levelId >= 1 && levelId <= 16) {
			applyLevelRules(levelId);
		} else {
			switch (levelId) {
				case 0:
					game.hintIndex = 0;
					setBase(0, 5, 5);
					setBase(1, 5, 5);
					setCell(4, 3, 1, 1, 0, 0);
					setCell(8, 8, 1, 6, 0, 7);
					setCell(8, 7, 1, 3, 0, 0);
					setCell(7, 8, 1, 4, 0, 0);
					setCell(1, 0, 0, 2, 0, 0);
					setCell(0, 3, 0, 3, 0, 0);
					setCell(2, 3, 0, 4, 0, 0);
					setCell(0, 7, 0, 7, 0, 0);
					setCell(0, 8, 0, 8, 0, 0);
					setCell(1, 8, 0, 9, 0, 0);
					setCell(1, 7, 0, 5, 2, 0);
					setCell(1, 3, 2, 0, 0, 3);
					for (int index = 0; index < 3; index++) {
						setCell(3, 2 + index, 2, 0, 0, 4);
						setCell(5, 2 + index, 2, 0, 0, 4);
					}
					setCell(4, 2, 2, 0, 0, 4);
					setCell(4, 4, 2, 0, 0, 4);
					BoardView.setCursor(1, 0);
					setRandRange(1, 1);
					game.advanceHint(0);
					break;
				case 101:
					buildLevelOne(this.currentPlayer == 1);
					// speedIndex 0 gives a 3 to 6 second spawn range, and any other value gives a
					// fixed 1 second.
					setRandRange(game.speedIndex == 0 ? 3 : 1, game.speedIndex == 0 ? 6 : 1);
					break;
				case 102:
					buildLevelTwo(this.currentPlayer == 1);
					setRandRange(game.speedIndex == 0 ? 3 : 1, game.speedIndex == 0 ? 6 : 1);
					break;
				case 103:
					buildLevelThree(this.currentPlayer == 1);
					setRandRange(game.speedIndex == 0 ? 3 : 1, game.speedIndex == 0 ? 6 : 1);
					break;
				case 104:
					buildLevelFour(this.currentPlayer == 1);
					setRandRange(game.speedIndex == 0 ? 3 : 1, game.speedIndex == 0 ? 6 : 1);
					break;
			}
		}
		// Counters are cleared after loading, so a level's setup never leaves a score behind.
		clearCounters();
	}

	// --- Hardcoded level layouts -----------------------------------------

	/** Sets the base position for a player. */
	private void setBase(int player, int row, int col) {
		if (player == 0) {
			base0Row = row;
			base0Col = col;
		} else {
			base1Row = row;
			base1Col = col;
		}
	}

	/** Returns the base row for the given player. */
	public final int getBaseRow(int player) {
		if (player == 0) {
			return base0Row;
		}
		return base1Row;
	}

	/** Returns the base column for the given player. */
	public final int getBaseCol(int player) {
		if (player == 0) {
			return base0Col;
		}
		return base1Col;
	}

	/** Hardcoded layout for level 101. */
	private void buildLevelOne(boolean playerOne) {
		setBase(0, 6, 6);
		setBase(1, 1, 1);
		setCell(0, 0, 1, 8, 0, 0);
		setCell(0, 1, 1, 3, 4, 0);
		setCell(0, 2, 1, 3, 2, 0);
		setCell(1, 2, 1, 9, 0, 0);
		setCell(2, 1, 1, 4, 0, 0);
		setCell(3, 1, 1, 6, 0, 0);
		setCell(6, 0, 1, 7, 0, 0);
		setCell(1, 1, 1, 4, 1, 12);
		reserve[1] = 24;
		setCell(2, 7, 0, 6, 0, 0);
		setCell(4, 6, 0, 6, 0, 0);
		setCell(5, 6, 0, 5, 0, 0);
		setCell(6, 5, 0, 7, 0, 0);
		setCell(7, 6, 0, 3, 4, 0);
		setCell(8, 6, 0, 3, 2, 0);
		setCell(7, 7, 0, 9, 0, 0);
		setCell(6, 6, 0, 3, 1, 13);
		reserve[0] = 24;
		// The cursor starts on the opponent's base when playerOne is true, and on the player 1
		// base otherwise.
		BoardView.setCursor(getBaseRow(playerOne ? 0 : 1), getBaseCol(playerOne ? 0 : 1));
		if (playerOne) {
			// Each side's trigger watches ownership of the opposing marker's power type. Which
			// entry is scored for currentPlayer flips with playerOne.
			addScriptEntry(13, 2, 1, -1, -1);
			addScriptEntry(12, 2, 0, -1, -1);
		} else {
			addScriptEntry(13, 2, 0, -1, -1);
			addScriptEntry(12, 2, 1, -1, -1);
		}
	}

	/** Hardcoded layout for level 102. */
	private void buildLevelTwo(boolean playerOne) {
		setBase(0, 1, 6);
		setBase(1, 7, 2);
		setCell(5, 0, 1, 5, 0, 0);
		setCell(8, 1, 1, 9, 0, 0);
		setCell(5, 2, 1, 6, 0, 0);
		setCell(6, 2, 1, 3, 0, 0);
		setCell(7, 3, 1, 4, 0, 0);
		setCell(6, 0, 1, 3, 2, 0);
		setCell(5, 3, 1, 5, 4, 0);
		setCell(7, 2, 1, 5, 1, 8);
		reserve[1] = 45;
		setCell(1, 4, 0, 9, 0, 0);
		setCell(0, 5, 0, 5, 0, 0);
		setCell(1, 5, 0, 2, 0, 0);
		setCell(3, 5, 0, 7, 0, 0);
		setCell(1, 8, 0, 4, 0, 0);
		setCell(2, 6, 0, 5, 4, 0);
		setCell(0, 8, 0, 3, 2, 0);
		setCell(1, 6, 0, 5, 1, 13);
		reserve[0] = 45;
		setCell(5, 1, 2, 0, 0, 1);
		setCell(8, 2, 2, 0, 0, 2);
		setCell(1, 3, 2, 0, 0, 1);
		setCell(2, 3, 2, 0, 0, 2);
		setCell(0, 6, 2, 0, 0, 1);
		setCell(5, 6, 2, 0, 0, 2);
		setCell(6, 6, 2, 0, 0, 1);
		setCell(8, 6, 2, 0, 0, 2);
		setCell(6, 8, 2, 0, 0, 1);
		BoardView.setCursor(getBaseRow(playerOne ? 0 : 1), getBaseCol(playerOne ? 0 : 1));
		if (playerOne) {
			addScriptEntry(13, 2, 1, -1, -1);
			addScriptEntry(8, 2, 0, -1, -1);
		} else {
			addScriptEntry(13, 2, 0, -1, -1);
			addScriptEntry(8, 2, 1, -1, -1);
		}
	}

	/** Hardcoded layout for level 103. */
	private void buildLevelThree(boolean playerOne) {
		setBase(0, 1, 2);
		setBase(1, 7, 6);
		setCell(7, 4, 1, 8, 4, 0);
		setCell(6, 5, 1, 7, 0, 0);
		setCell(3, 6, 1, 9, 0, 0);
		setCell(4, 6, 1, 6, 0, 0);
		setCell(4, 7, 1, 3, 0, 0);
		setCell(7, 7, 1, 2, 0, 0);
		setCell(7, 6, 1, 9, 1, 16);
		setCell(8, 7, 1, 6, 2, 0);
		reserve[1] = 45;
		setCell(1, 0, 0, 2, 2, 0);
		setCell(2, 1, 0, 6, 0, 0);
		setCell(4, 1, 0, 6, 0, 0);
		setCell(5, 1, 0, 3, 0, 0);
		setCell(4, 2, 0, 9, 0, 0);
		setCell(2, 3, 0, 7, 0, 0);
		setCell(1, 2, 0, 9, 1, 7);
		setCell(2, 4, 0, 8, 4, 0);
		reserve[0] = 45;
		setCell(0, 0, 2, 0, 0, 1);
		setCell(7, 1, 2, 0, 0, 2);
		setCell(6, 2, 2, 0, 0, 1);
		setCell(3, 3, 2, 0, 0, 2);
		setCell(4, 4, 2, 0, 0, 1);
		setCell(4, 5, 2, 0, 0, 2);
		setCell(2, 6, 2, 0, 0, 1);
		setCell(5, 6, 2, 0, 0, 1);
		setCell(1, 7, 2, 0, 0, 1);
		setCell(8, 8, 2, 0, 0, 1);
		BoardView.setCursor(getBaseRow(playerOne ? 0 : 1), getBaseCol(playerOne ? 0 : 1));
		if (playerOne) {
			addScriptEntry(7, 2, 1, -1, -1);
			addScriptEntry(16, 2, 0, -1, -1);
		} else {
			addScriptEntry(7, 2, 0, -1, -1);
			addScriptEntry(16, 2, 1, -1, -1);
		}
	}

	/** Hardcoded layout for level 104. */
	private void buildLevelFour(boolean playerOne) {
		setBase(0, 1, 1);
		setBase(1, 7, 1);
		setCell(7, 0, 1, 9, 0, 0);
		setCell(6, 1, 1, 8, 0, 0);
		setCell(7, 1, 1, 6, 1, 11);
		setCell(8, 1, 1, 4, 2, 0);
		setCell(6, 4, 1, 6, 0, 0);
		setCell(7, 4, 1, 7, 0, 0);
		setCell(8, 4, 1, 9, 0, 0);
		setCell(7, 5, 1, 2, 0, 0);
		setCell(7, 6, 1, 3, 4, 0);
		reserve[1] = 45;
		setCell(1, 0, 0, 9, 2, 0);
		setCell(0, 1, 0, 6, 0, 0);
		setCell(1, 1, 0, 4, 1, 14);
		setCell(2, 1, 0, 8, 0, 0);
		setCell(1, 4, 0, 9, 0, 0);
		setCell(2, 4, 0, 7, 0, 0);
		setCell(1, 5, 0, 6, 0, 0);
		setCell(0, 6, 0, 3, 0, 0);
		setCell(2, 7, 0, 2, 4, 0);
		reserve[0] = 45;
		setCell(0, 0, 2, 0, 0, 1);
		setCell(3, 0, 2, 0, 0, 2);
		setCell(5, 0, 2, 0, 0, 1);
		setCell(8, 0, 2, 0, 0, 2);
		setCell(4, 1, 2, 0, 0, 2);
		setCell(4, 2, 2, 0, 0, 1);
		setCell(2, 3, 2, 0, 0, 2);
		setCell(3, 3, 2, 0, 0, 1);
		setCell(5, 3, 2, 0, 0, 2);
		setCell(6, 3, 2, 0, 0, 1);
		BoardView.setCursor(getBaseRow(playerOne ? 0 : 1), getBaseCol(playerOne ? 0 : 1));
		if (playerOne) {
			addScriptEntry(14, 2, 1, -1, -1);
			addScriptEntry(11, 2, 0, -1, -1);
		} else {
			addScriptEntry(14, 2, 0, -1, -1);
			addScriptEntry(11, 2, 1, -1, -1);
		}
	}

	// --- Stat lookup tables ----------------------------------------------

	/** Returns the attack power bonus for a given leader piece type. */
	public static int getAttackPower(int mark) {
		switch (mark) {
			case 4:
			case 6:
			case 12:
			case 13:
				return 4;
			case 5:
			case 10:
			case 15:
			case 16:
			case 25:
			case 26:
			case 28:
			case 31:
			case 35:
				return 2;
			case 7:
			case 14:
			case 17:
			case 24:
			case 27:
			case 30:
			case 33:
				return 3;
			case 8:
			case 9:
			case 11:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 32:
			case 34:
			case 36:
				return 1;
			case 29:
				return 5;
			default:
				return 0;
		}
	}

	/** Returns the defense power bonus for a given leader piece type. */
	public static int getDefensePower(int mark) {
		switch (mark) {
			case 1:
				return 5;
			case 4:
			case 6:
			case 7:
			case 12:
			case 14:
			case 26:
				return 3;
			case 5:
			case 8:
			case 15:
			case 16:
			case 24:
			case 25:
			case 27:
			case 28:
			case 31:
			case 33:
			case 35:
				return 2;
			case 10:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 36:
				return 1;
			case 13:
			case 17:
			case 29:
			case 30:
				return 4;
			default:
				return 0;
		}
	}
}
