package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Board state of the puzzle: item placement, signal propagation across the board,
 * random board generation, text wrapping and achievement checks.
 */
public final class GameBoard extends GameBase {

    /**
     * System face, plain style, small size; wrapText measures every line with this font.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int[] cellSizes = {9, 9, 16, 16};
    public static final String[] callMessages = {"Вы прошли Вызов", "Настойчивей!"};
    public static String[] labels;
    public static int boardOffsetY;

    /** Row and column steps per direction. */
    public static int[] rowDeltas;
    /**
     * Both arrays are indexed by a cell direction minus one, or by an outgoing slot minus four.
     */
    public static int[] colDeltas;

    /** Signal masks per filter direction. */
    public static int[] cellMask;

    public static boolean[] achieved;
    public static int counter;

    /** Cells marked -1 lie outside the playing field. */
    public static byte[][] initialBoard;

    /** Current board cell codes: (type << 4) + direction. 10×10 grid. */
    public static int[][] board;
    public static int[][][] wallFlags;

    /** Per cell signal slots: 0-3 incoming, 4-7 outgoing; state in bits 8+, signal in bits 0-2. */
    public static int[][][] animFrames;

    /** Target pattern compared against the board. */
    public static int[][] targetGrid;
    public static int highScore;
    /**
     * comboCount is the number of targets placed by the last updateBoard; highScore is the number
     * expected from the placed items.
     */
    public static int comboCount;

    /** Per-item active flags — true if item slot is in use. */
    public static boolean[] itemFlags;

    /** Per-item cell codes — raw encoding: (type*16)+direction. One per board element. */
    public static int[] cellCodes;
    /**
     * For each item slot, columnWidths holds the board x and itemKinds the board y; removeShip
     * finds a slot by them.
     */
    public static int[] columnWidths;
    public static int[] itemKinds;

    /** Cell states: 0 = unused, 1 = candidate, 2 = occupied. */
    public static int[][] distanceGrid;

    /** Snapshot of distanceGrid used to undo a placement. */
    public static int[][] colCosts;
    /**
     * The number of cells at 1 in distanceGrid, recounted at the end of updateBoard.
     */
    public static int freeCells;
    public static int menuSelection;
    public static int bestTime;
    public static int bestScore;
    public static int bestMoves;
    public static int count2Ship;
    public static int count1Ship;

    /**
     * Places a random item on a random candidate cell and marks the line it covers.
     * The item is taken back if the recomputed target count falls below the expected one.
     */
    public static final void planAiShot() {
        int cachedCol = 0;
        int cachedRow = 0;

        int bestX = 0;
        int bestY = 0;

        // freeCells is the count of cells at 1 from the last updateBoard. The random index picks
        // one of them in scan order, y outer and x inner.
        int shipIndex = Gfx.nextRandom(freeCells);
        int emptyCount = 0;

        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 10; ++x) {
                if (distanceGrid[x][y] == 1) {
                    if (emptyCount == shipIndex) {
                        bestX = x;
                        bestY = y;
                    }
                    ++emptyCount;
                }
            }
        }
        // Saved to tell afterwards whether any item was placed.
        int cachedComboCount = menuSelection;
        int cachedHighScore = highScore;
        directions:
        for (int offset = 0; offset < 4; offset++) {
            // animFrames covers only the 8×8 inner field, so board cell (bestX, bestY) maps to
            // index (bestX - 1, bestY - 1). A nonzero incoming slot means a signal reached the
            // cell from that side.
            if (animFrames[bestX - 1][bestY - 1][offset] != 0) {
                int direction;
                if ((direction = animFrames[bestX - 1][bestY - 1][offset] & 7) == 7) {
                    bestTime = 4;
                    bestScore = 4;
                    bestMoves = 3;
                    count2Ship = 3;
                    count1Ship = 1;
                    int randomPick;
                    // Weighted pick over 15 for signal 7: 0-3 places type 3, 4-7 type 4, 8-10 type
                    // 5, 11-13 type 6, and 14 places nothing and only marks the line. Each branch
                    // below leaves only through continue directions, so the ifs work as an else-if
                    // chain on cumulative thresholds.
                    if ((randomPick = Gfx.nextRandom(bestTime + bestScore + bestMoves + count2Ship + count1Ship)) < bestTime) {
                        placeShip(3, Gfx.nextRandom(2) + 1, bestX, bestY);
                        menuSelection++;
                        int n = bestX;
                        int n2 = bestY;
                        // Marks cells along the slot's direction as occupied. The walk stops only
                        // on reaching a cell already at 2.
                        while (true) {
                            n += rowDeltas[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                int back = bestX;
                                int back2 = bestY;
                                while (true) {
                                    back -= rowDeltas[offset];
                                    back2 -= colDeltas[offset];
                                    // Walks backwards from the chosen cell and clears cells to 0
                                    // until it meets an occupied cell or reaches row or column 0
                                    // or 9. The stopping cell itself is left unchanged.
                                    if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                        continue directions;
                                    }
                                    distanceGrid[back][back2] = 0;
                                }
                            }
                            distanceGrid[n][n2] = 2;
                        }
                    }
                    if (randomPick < bestTime + bestScore) {
                        placeShip(4, offset + 1, bestX, bestY);
                        menuSelection += 2;
                        highScore++;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += rowDeltas[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                int back = bestX;
                                int back2 = bestY;
                                while (true) {
                                    back -= rowDeltas[offset];
                                    back2 -= colDeltas[offset];
                                    if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                        continue directions;
                                    }
                                    distanceGrid[back][back2] = 0;
                                }
                            }
                            distanceGrid[n][n2] = 2;
                        }
                    }
                    if (randomPick < bestTime + bestScore + bestMoves) {
                        placeShip(5, Gfx.nextRandom(3) + 1, bestX, bestY);
                        menuSelection++;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += rowDeltas[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                continue directions;
                            }
                            distanceGrid[n][n2] = 2;
                        }
                    }
                    if (randomPick < bestTime + bestScore + bestMoves + count2Ship) {
                        placeShip(6, offset + 1, bestX, bestY);
                        menuSelection += 3;
                        highScore += 2;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += rowDeltas[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                continue directions;
                            }
                            distanceGrid[n][n2] = 2;
                        }
                    }
                    int n = bestX;
                    int n2 = bestY;
                    while (true) {
                        n += rowDeltas[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= rowDeltas[offset];
                                back2 -= colDeltas[offset];
                                if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                    continue directions;
                                }
                                // Unlike the branches that place an item, the no-item case marks
                                // the backward line as occupied.
                                distanceGrid[back][back2] = 2;
                            }
                        }
                        distanceGrid[n][n2] = 2;
                    }
                }
                bestTime = 3;
                bestScore = 3;
                count1Ship = 1;
                int randomPick;
                // Without signal 7 the pick is over 7: 0-2 places type 3, 3-5 type 4, and 6 places
                // nothing.
                if ((randomPick = Gfx.nextRandom(bestTime + bestScore + count1Ship)) < bestTime) {
                    placeShip(3, Gfx.nextRandom(2) + 1, bestX, bestY);
                    menuSelection++;
                    int n = bestX;
                    int n2 = bestY;
                    while (true) {
                        n += rowDeltas[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= rowDeltas[offset];
                                back2 -= colDeltas[offset];
                                if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                    continue directions;
                                }
                                distanceGrid[back][back2] = 0;
                            }
                        }
                        distanceGrid[n][n2] = 2;
                    }
                }
                if (randomPick < bestTime + bestScore) {
                    placeShip(4, offset + 1, bestX, bestY);
                    menuSelection += 2;
                    highScore++;
                    int n = bestX;
                    int n2 = bestY;
                    while (true) {
                        n += rowDeltas[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= rowDeltas[offset];
                                back2 -= colDeltas[offset];
                                if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                    continue directions;
                                }
                                distanceGrid[back][back2] = 0;
                            }
                        }
                        distanceGrid[n][n2] = 2;
                    }
                }
                int n = bestX;
                int n2 = bestY;
                while (true) {
                    n += rowDeltas[offset];
                    n2 += colDeltas[offset];
                    if (distanceGrid[n][n2] == 2) {
                        int back = bestX;
                        int back2 = bestY;
                        while (true) {
                            back -= rowDeltas[offset];
                            back2 -= colDeltas[offset];
                            if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                break;
                            }
                            distanceGrid[back][back2] = 2;
                        }
                        break;
                    }
                    distanceGrid[n][n2] = 2;
                }
            }
        }
        // Every placement raises menuSelection, so an unchanged value means no item was placed;
        // the cell is then marked occupied so it cannot be drawn again.
        if (menuSelection == cachedComboCount) {
            distanceGrid[bestX][bestY] = 2;
        }
        // The snapshot is taken after the line marks and after the item's cell was set to 2, but
        // before updateBoard. A rollback therefore keeps those marks and the occupied cell, and
        // undoes only the candidates that updateBoard adds.
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                colCosts[x][y] = distanceGrid[x][y];
            }
        }
        updateBoard();
        // highScore is the expected number of targets (type 4 adds 1, type 6 adds 2). If fewer
        // targets are produced, the item is taken back.
        if (comboCount < highScore) {
            removeShip(bestX, bestY);
            highScore = cachedHighScore;
            for (int x = 0; x < 10; ++x) {
                for (int y = 0; y < 10; ++y) {
                    distanceGrid[x][y] = colCosts[x][y];
                }
            }
            updateBoard();
        }
    }

    /**
     * Places a type 1 item on a random free inner cell; it is taken back if
     * the recomputed target count falls below the expected one.
     */
    public static final void placeRandomShip() {
        int x;
        int cachedHighScore = 0;
        int cachedHealth = 0;
        int y;
        do {
            // Picks only inner cells 1-8 and retries until one is not at 2, so at least one inner
            // cell must be unoccupied.
            x = 1 + Gfx.nextRandom(8);
            y = 1 + Gfx.nextRandom(8);
        } while (distanceGrid[x][y] == 2);
        placeShip(1, Gfx.nextRandom(4) + 1, x, y);
        // A type 1 item adds 2 to menuSelection and one expected target.
        menuSelection += 2;
        ++highScore;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                colCosts[i][j] = distanceGrid[i][j];
            }
        }
        updateBoard();
        if (comboCount < highScore) {
            removeShip(x, y);
            --highScore;
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 10; ++j) {
                    distanceGrid[i][j] = colCosts[i][j];
                }
            }
            updateBoard();
        }
    }

    /**
     * Recomputes signal propagation from the type 1 items, places targets where
     * signals leave the field and recounts the candidate cells.
     */
    public static final void updateBoard() {
        comboCount = 0;
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                // Only the border ring is cleared, because the targets there are rebuilt below;
                // items on inner cells stay.
                if (x != 0 && x != 9 && y != 0 && y != 9) continue;
                board[x][y] = 0;
            }
        }
        // All signal slots and wall flags are reset, so propagation starts from scratch on every
        // call.
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                for (int d = 0; d < 4; ++d) {
                    wallFlags[x][y][d] = 0;
                    animFrames[x][y][d] = 0;
                    animFrames[x][y][d + 4] = 0;
                }
            }
        }
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                int type = board[x + 1][y + 1] >> 4 & 0xF;
                int cellDirection = board[x + 1][y + 1] & 0xF;
                if (type != 1) continue;
                // Cell directions are 1-4, hence the -1 when indexing rowDeltas and colDeltas. An
                // initialBoard value of -1 means the neighbour is off the field.
                if (initialBoard[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] != -1) {
                    int t2 = board[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] >> 4;
                    int d2 = board[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] & 0xF;
                    switch (t2) {
                        case 0: {
                            // Only an unused cell (0) becomes a candidate (1); occupied cells keep
                            // 2.
                            if (distanceGrid[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] != 0) break;
                            distanceGrid[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] = 1;
                            break;
                        }
                        case 3: 
                        case 5: {
                            break;
                        }
                        case 4: 
                        case 6: {
                            if (d2 != rotateLeftDir(oppositeDir(cellDirection - 1)) + 1) continue; 
                            // 519 is state 2 with signal 7: (2 << 8) + 7. Types 4 and 6 take the
                            // signal only on the slot that matches their own direction, that is
                            // when direction equals slot + 1.
                            animFrames[x + rowDeltas[cellDirection - 1]][y + colDeltas[cellDirection - 1]][rotateLeftDir(oppositeDir(cellDirection - 1))] = 519;
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    // Reached for empty cells and for types 3 and 5, which accept the signal on
                    // any side. animFrames is indexed by inner position, so the neighbour is x +
                    // rowDeltas, not x + 1 + rowDeltas.
                    animFrames[x + rowDeltas[cellDirection - 1]][y + colDeltas[cellDirection - 1]][rotateLeftDir(oppositeDir(cellDirection - 1))] = 519;
                    continue;
                }
                // A type 1 item facing off the field puts target 36 (type 2, direction 4) straight
                // onto that border cell and counts it.
                board[x + 1 + rowDeltas[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] = 36;
                ++comboCount;
            }
        }
        boolean active;
        // Each pass has two phases. Slots written during a pass get state 2 and are promoted to
        // state 1 only at the start of the next pass, so a signal advances one cell per pass. The
        // loop ends after a pass that processes no slot.
        do {
            active = true;
            for (int x = 0; x < 8; ++x) {
                for (int y = 0; y < 8; ++y) {
                    for (int d = 0; d < 8; ++d) {
                        if (animFrames[x][y][d] >> 8 != 2) continue;
                        int frame = animFrames[x][y][d] & 7;
                        // 256 + signal means state 1, ready for this pass; e.g. 519 (state 2,
                        // signal 7) becomes 263.
                        animFrames[x][y][d] = 256 + frame;
                    }
                }
            }
            for (int y = 0; y < 8; ++y) {
                for (int x = 0; x < 8; ++x) {
                    for (int d = 0; d < 8; ++d) {
                        if (animFrames[x][y][d] >> 8 != 1) continue;
                        int frame = animFrames[x][y][d] & 7;
                        // 16 + signal leaves bits 8 and up at zero, so the slot is not processed
                        // again unless a later write sets it back to 512 + signal.
                        animFrames[x][y][d] = 16 + frame;
                        active = false;
                        switch (d) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                int t3 = board[x + 1][y + 1] >> 4 & 0xF;
                                int d3 = board[x + 1][y + 1] & 0xF;
                                switch (t3) {
                                    case 0: {
                                        animFrames[x][y][rotateLeftDir(d)] = 512 + frame;
                                        break;
                                    }
                                    case 3: {
                                        animFrames[x][y][pickDir(d, d3)] = 512 + frame;
                                        break;
                                    }
                                    case 4: {
                                        animFrames[x][y][getSideDir(d)] = 512 + frame;
                                        animFrames[x][y][getOtherDir(d)] = 512 + frame;
                                        break;
                                    }
                                    case 5: {
                                        // Type 5 masks the signal bits with its direction's mask;
                                        // a zero result stops the signal at this cell.
                                        int newFrame = frame & cellMask[d3 - 1];
                                        if (newFrame == 0) break;
                                        animFrames[x][y][rotateLeftDir(d)] = 512 + newFrame;
                                        break;
                                    }
                                    case 6: {
                                        // Type 6 ignores the incoming signal and emits fixed ones:
                                        // 516, 518 and 515 are state 2 with signals 4, 6 and 3.
                                        animFrames[x][y][rotateLeftDir(d)] = 516;
                                        animFrames[x][y][getOtherDir(d)] = 518;
                                        animFrames[x][y][getSideDir(d)] = 515;
                                    }
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                // Outgoing slots 4-7 lead to the neighbour in direction d - 4.
                                int t4 = board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] >> 4 & 0xF;
                                int d4 = board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] & 0xF;
                                if (initialBoard[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] != -1) {
                                    switch (t4) {
                                        case 0: {
                                            if (distanceGrid[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] != 0) break;
                                            distanceGrid[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] = 1;
                                            break;
                                        }
                                        case 3: 
                                        case 5: {
                                            break;
                                        }
                                        case 4: {
                                            if (d4 != rotateLeftDir(d) + 1) continue;
                                            animFrames[x + rowDeltas[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                            continue;
                                        }
                                        case 6: {
                                            // Type 6 accepts only the full signal 7, and only on
                                            // the slot matching its direction.
                                            if (d4 != rotateLeftDir(d) + 1 || frame != 7) continue;
                                            animFrames[x + rowDeltas[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                            continue;
                                        }
                                        default: {
                                            continue;
                                        }
                                    }
                                    animFrames[x + rowDeltas[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                    continue;
                                }
                                // A signal that leaves the field becomes a type 2 target with code
                                // (2 << 4) + n: signal 4 gives 33, 6 gives 34, 3 gives 35 and 7
                                // gives 36. Signals 1, 2 and 5 leave no target and are not
                                // counted.
                                switch (frame) {
                                    case 6: {
                                        board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] = 34;
                                        ++comboCount;
                                        break;
                                    }
                                    case 3: {
                                        board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] = 35;
                                        ++comboCount;
                                        break;
                                    }
                                    case 4: {
                                        board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] = 33;
                                        ++comboCount;
                                        break;
                                    }
                                    case 7: {
                                        board[x + 1 + rowDeltas[d - 4]][y + 1 + colDeltas[d - 4]] = 36;
                                        ++comboCount;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while (!active);
        // Recounts the candidates for the random index in planAiShot.
        freeCells = 0;
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                if (distanceGrid[x][y] != 1) continue;
                ++freeCells;
            }
        }
    }

    /**
     * Puts an item of the given type and direction on the board in the first free slot
     * (slot 0 when all are taken).
     */
    public static final void placeShip(int type, int dir, int x, int y) {
        // When all 64 slots are in use, slot 0 is overwritten. Example cell code: type 4 with
        // direction 2 gives (4 << 4) + 2 = 66.
        int cachedShip = -1;
        for (int i = 0; i < 64; ++i) {
            if (itemFlags[i]) continue;
            cachedShip = i;
            break;
        }
        if (cachedShip == -1) {
            cachedShip = 0;
        }
        itemFlags[cachedShip] = true;
        cellCodes[cachedShip] = (type << 4) + dir;
        columnWidths[cachedShip] = x;
        itemKinds[cachedShip] = y;
        board[x][y] = cellCodes[cachedShip];
        // Marks the cell occupied so it stops being a candidate and stops the line walks in
        // planAiShot.
        distanceGrid[x][y] = 2;
    }

    /**
     * Frees the item slot at the given cell and clears the cell on the board.
     */
    public static final void removeShip(int x, int y) {
        // Frees only the first slot at that cell and leaves distanceGrid unchanged, so the cell
        // stays occupied. With no matching slot nothing changes.
        for (int i = 0; i < 64; ++i) {
            if (itemFlags[i] && columnWidths[i] == x && itemKinds[i] == y) {
                itemFlags[i] = false;
                board[x][y] = 0;
                return;
            }
        }
    }

    /**
     * Returns true when a set target cell differs from the board.
     */
    public static final boolean hasMismatch() {
        // Only inner cells are compared, and target values of 0 or below are skipped.
        for (int x = 1; x < 9; ++x) {
            for (int y = 1; y < 9; ++y) {
                if (targetGrid[x][y] <= 0 || targetGrid[x][y] == board[x][y]) continue;

                return true;
            }
        }
        return false;
    }

    /**
     * Word-wrap string array to fit the given width (returns wrapped lines array).
     */
    public static final String[] wrapText(String[] text, int width) {
        int lineCount = 0;
        int start = 0;
        int end = 0;
        Object token = null;
        int total = 0;
        int index = 0;
        // The first pass only counts lines so the result can be sized. The second pass repeats the
        // same steps and must stay identical, or k will run past the array or leave nulls.
        while (index < text.length) {
            int lineStart = 0;
            while (true) {
                // Starts from a guess of width / 18 characters (width 180 gives 10). It then grows
                // until the text reaches width and steps back one, or shrinks until it fits. Lines
                // break at any character, not only at spaces.
                int min = Math.min(text[index].length(), lineStart + width / 18);
                String s = text[index].substring(lineStart, min);
                if (smallFont.stringWidth(s) < width) {
                    if (min < text[index].length()) {
                        for (; smallFont.stringWidth(s) < width; s = text[index].substring(lineStart, min)) {
                            min++;
                            if (min > text[index].length()) {
                                break;
                            }
                        }
                        // Steps back to the last length narrower than width; if the loop ran past
                        // the end, this lands on the string's length. If a single character is
                        // already as wide as width, min returns to lineStart and the line never
                        // advances, so width must exceed every single character.
                        min--;
                    }
                } else if (smallFont.stringWidth(s) > width) {
                    for (; smallFont.stringWidth(s) > width; s = text[index].substring(lineStart, min)) {
                        min--;
                    }
                }
                // keep trailing punctuation on the same line
                if (min + 1 <= text[index].length() && (text[index].substring(min, min + 1).equals(",")
                        || text[index].substring(min, min + 1).equals(".") || text[index].substring(min, min + 1).equals("?")
                        || text[index].substring(min, min + 1).equals(":"))) {
                    // The kept punctuation can push the line one character past width.
                    min++;
                }
                // Each input string yields at least one line; an empty string gives one empty
                // line.
                lineCount++;
                if (min == text[index].length()) {
                    total = lineCount;
                    index++;
                    break;
                }
                lineStart = min;
            }
        }
        String[] result = new String[total];
        int k = 0;
        int i3 = 0;
        while (i3 < text.length) {
            int i4 = 0;
            while (true) {
                int min = Math.min(text[i3].length(), i4 + width / 18);
                String s = text[i3].substring(i4, min);
                if (smallFont.stringWidth(s) < width) {
                    if (min < text[i3].length()) {
                        for (; smallFont.stringWidth(s) < width; s = text[i3].substring(i4, min)) {
                            min++;
                            if (min > text[i3].length()) {
                                break;
                            }
                        }
                        min--;
                    }
                } else if (smallFont.stringWidth(s) > width) {
                    for (; smallFont.stringWidth(s) > width; s = text[i3].substring(i4, min)) {
                        min--;
                    }
                }
                if (min + 1 <= text[i3].length() && (text[i3].substring(min, min + 1).equals(",")
                        || text[i3].substring(min, min + 1).equals(".") || text[i3].substring(min, min + 1).equals("?")
                        || text[i3].substring(min, min + 1).equals(":"))) {
                    min++;
                }
                result[k] = text[i3].substring(i4, min);
                k++;
                if (min == text[i3].length()) {
                    i3++;
                    break;
                }
                i4 = min;
            }
        }
        return result;
    }

    /**
     * Returns true when the achieved flags required by the given id are set; ids not listed return
     * false.
     */
    public final boolean isAchievementUnlocked(int achievementId) {
        switch (achievementId) {
            case 5: if (achieved[2]) return true; break;
            case 6: if (achieved[0]) return true; break;
            case 7: if (achieved[1] && achieved[2]) return true; break;
            case 8: if (achieved[6]) return true; break;
            case 9: if (achieved[4]) return true; break;
            // at least 6 of flags 9-16
            case 18: {
                int cnt = 0;
                for (int i = 10; i < 18; i++) { if (achieved[i - 1]) cnt++; }
                if (cnt >= 6) return true;
                break;
            }
            // Ids 31-34 each need three flags four apart, e.g. 31 needs 18, 22 and 26.
            case 31: if (achieved[18] && achieved[22] && achieved[26]) return true; break;
            case 32: if (achieved[19] && achieved[23] && achieved[27]) return true; break;
            case 33: if (achieved[20] && achieved[24] && achieved[28]) return true; break;
            case 34: if (achieved[21] && achieved[25] && achieved[29]) return true; break;
            // 47-50: at least 3, 6, 9 or 12 of flags 34-48
            case 47: {
                int cnt = 0;
                for (int i = 35; i < 50; i++) { if (achieved[i - 1]) cnt++; }
                if (cnt >= 3) return true;
                break;
            }
            case 48: {
                int cnt = 0;
                for (int i = 35; i < 50; i++) { if (achieved[i - 1]) cnt++; }
                if (cnt >= 6) return true;
                break;
            }
            case 49: {
                int cnt = 0;
                for (int i = 35; i < 50; i++) { if (achieved[i - 1]) cnt++; }
                if (cnt >= 9) return true;
                break;
            }
            case 50: {
                int cnt = 0;
                for (int i = 35; i < 50; i++) { if (achieved[i - 1]) cnt++; }
                if (cnt >= 12) return true;
                break;
            }
            default: break;
        }
        return false;
    }
}
