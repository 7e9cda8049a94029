package unnamed;

import javax.microedition.lcdui.Font;

public final class GameBoard
extends GameCanvas {
    /**
     * The arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final String[] callMessages =  new String[] {"Вы прошли Вызов", "Настойчивей!"};
    public static final String[] winMessages =  new String[] {"Вы прошли все уровни!", "Карта"};
    public static final String[] levelNames;
    public static final String[] helpTexts;
    public static final String[] labels;
    /**
     * rowStarts are 1-based. Together with cellSizes they give the groups 0-8, 9-17, 18-33 and
     * 34-49, which are the 50 entries resetDefaults clears.
     */
    public static final int[] rowStarts = new int[]{1, 10, 19, 35};
    public static final int[] cellSizes = new int[]{9, 9, 16, 16};
    public static final int[] cellLeft;
    public static final int[] cellRight;
    public static final int[] cellBottom;
    public static final int[] cellPlus;
    public static final int[] cellMinus;
    public static final int[] cardSlotXs;
    public static final int[] cardSlotYs;
    public static final int[] rowDeltas;
    public static final int[] colDeltas;
    public static final int[] cellMask;
    public static int currentIndex;
    public static boolean[] bonusUnlocked;
    public static boolean[] cellFilled;
    public static boolean[] achieved;
    public static int counter;
    public static byte[][] initialBoard;
    /**
     * This grid is 10x10: rows and columns 0 and 9 form a ring around the 8x8 grid that the
     * per-cell arrays use, hence the +1 offsets. In each value, bits 0-3 hold a 1-based side or
     * mask index, bits 4-7 the piece type and bits 12-15 a target state.
     */
    public static int[][] board;
    public static int[][][] wallFlags;
    /**
     * Per inner cell, entries 0-3 are light entering through sides 0-3 and entries 4-7 are light
     * leaving through sides 0-3. Bits 8 and up hold the state (2 queued, 1 active), 16 + colour
     * marks a finished entry and 0 is dark. The low 3 bits are the colour, read by blendLight as 4
     * red, 2 green, 1 blue. Example: 519 is a queued entry of colour 7.
     */
    public static int[][][] animFrames;
    public static int[] pixelBuffer;
    public static int[] colOffsets;
    public static int[][] dirtyGrid;
    public static boolean[] animating;
    public static int[] frameCount;
    public static int[] particleFrame;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] levelScores;
    public static int[] lastMoves;
    public static int[] moveCosts;
    public static int[] particleDy;
    public static int[] particleAccelX;
    public static int[] particleAccelY;

    /**
     * Goals 2 to 5 test groups of the achieved and cellFilled flags; any other goal passes.
     */
    public final boolean checkGoal(int goal) {
        switch (goal) {
            case 2: {
                int i = 0;
                while (i < cellSizes[0]) {
                    // Goal 2 needs every entry of group 0 achieved and none of them still filled.
                    if (!achieved[rowStarts[0] - 1 + i] || cellFilled[rowStarts[0] - 1 + i]) {
                        return false;
                    }
                    ++i;
                }
                break;
            }
            case 3: {
                // Goal 3 needs index 17, the last entry of group 1.
                if (achieved[17]) break;
                return false;
            }
            case 4: {
                int i = 0;
                int reached = 0;
                while (i < cellSizes[2]) {
                    if (achieved[rowStarts[2] - 1 + i]) {
                        ++reached;
                    }
                    ++i;
                }
                // Goal 4 needs at least 10 of the 16 entries from 18 to 33.
                if (reached >= 10) break;
                return false;
            }
            case 5: {
                int i = 0;
                int reached = 0;
                while (i < cellSizes[3]) {
                    if (achieved[rowStarts[3] - 1 + i]) {
                        ++reached;
                    }
                    ++i;
                }
                // Goal 5 needs at least 8 of the 16 entries from 34 to 49.
                if (reached >= 8) break;
                return false;
            }
        }
        return true;
    }

    // Clears the beams, seeds them from the emitters and spreads them over the board until nothing changes.
    public final void updateCellStates() {
        int i;
        // Recomputing the board also frees all 96 particle slots.
        for (i = 0; i < 96; ++i) {
            GameBoard.animating[i] = false;
        }
        i = 0;
        while (i < 10) {
            int col = 0;
            while (col < 10) {
                if ((col == 0 || col == 9 || i == 0 || i == 9) && GameBoard.board[col][i] != 0) {
                    // border cells keep only their low 12 bits
                    GameBoard.board[col][i] = ((GameBoard.board[col][i] >> 8 & 15) << 8) + ((GameBoard.board[col][i] >> 4 & 15) << 4) + (GameBoard.board[col][i] & 15);
                }
                ++col;
            }
            ++i;
        }
        i = 0;
        while (i < 8) {
            int col = 0;
            while (col < 8) {
                int dir = 0;
                while (dir < 4) {
                    GameBoard.wallFlags[col][i][dir] = 0;
                    GameBoard.animFrames[col][i][dir] = 0;
                    GameBoard.animFrames[col][i][dir + 4] = 0;
                    ++dir;
                }
                ++col;
            }
            ++i;
        }
        i = 0;
        while (i < 8) {
            int col = 0;
            while (col < 8) {
                // Cells whose initialBoard value is -1 never emit light.
                if (GameBoard.initialBoard[col + 1][i + 1] != -1) {
                    int type = GameBoard.board[col + 1][i + 1] >> 4 & 15;
                    int dir = GameBoard.board[col + 1][i + 1] & 15;
                    switch (type) {
                        case 1: {
                            // An emitter (type 1) injects colour 7 into the neighbour across the
                            // side named by its low nibble, which is 1-based. Example: low nibble
                            // 1 faces side 0; oppositeDir(0) = 4 and rotateLeftDir(4) = 2, so the
                            // neighbour gets entry 2.
                            if (GameBoard.initialBoard[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] != -1) {
                                type = GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 4;
                                int side = GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] & 15;
                                switch (type) {
                                    case 0: 
                                    case 3: 
                                    case 5: {
                                        GameBoard.animFrames[col + rowDeltas[dir - 1]][i + colDeltas[dir - 1]][GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1))] = 519;
                                        break;
                                    }
                                    case 4: 
                                    case 6: {
                                        if (side == GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1)) + 1) {
                                            GameBoard.animFrames[col + rowDeltas[dir - 1]][i + colDeltas[dir - 1]][GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1))] = 519;
                                        }
                                    }
                                }
                                break;
                            }
                            // This is reached only when the neighbour's initialBoard value is -1.
                            // Such a cell can still be a target and be lit here. The seed colour
                            // is 7, so state 3 needs a mask of 7.
                            int bonus = GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 12 & 15;
                            type = GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 4;
                            int side = GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] & 15;
                            if (type != 2) break;
                            if (7 == GameBoard.cellMask[side - 1]) {
                                if (bonus != 1) {
                                    GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] = 12288 + (type << 4) + side;
                                }
                                break;
                            }
                            GameBoard.board[col + 1 + rowDeltas[dir - 1]][i + 1 + colDeltas[dir - 1]] = 8192 + (type << 4) + side;
                        }
                    }
                }
                ++col;
            }
            ++i;
        }
        boolean done;
        // Each pass first turns entries queued in the previous pass (state 2) into active ones
        // (state 1), then moves every active entry one step and queues whatever it lights. New
        // entries are written as state 2, not 1, so the sweep that writes them does not also
        // process them. The loop ends on the first pass that finds nothing active.
        do {
            done = true;
            i = 0;
            while (i < 8) {
                int col = 0;
                while (col < 8) {
                    for (int dir = 0; dir < 8; ++dir) {
                        if (GameBoard.animFrames[col][i][dir] >> 8 != 2) continue;
                        GameBoard.animFrames[col][i][dir] = 256 + (GameBoard.animFrames[col][i][dir] & 7);
                    }
                    ++col;
                }
                ++i;
            }
            i = 0;
            while (i < 8) {
                int col = 0;
                while (col < 8) {
                    for (int dir = 0; dir < 8; ++dir) {
                        if (GameBoard.animFrames[col][i][dir] >> 8 != 1) continue;
                        int color = GameBoard.animFrames[col][i][dir] & 7;
                        GameBoard.animFrames[col][i][dir] = 16 + color;
                        done = false;
                        switch (dir) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: {
                                int type = GameBoard.board[col + 1][i + 1] >> 4 & 15;
                                int fire = GameBoard.board[col + 1][i + 1] & 15;
                                // Piece types, as handled here: 0 passes light straight across; 3
                                // turns it to one side chosen by the parity of dir plus its low
                                // nibble; 4 sends it to both sides; 5 passes only the colour bits
                                // its mask allows; 6 splits it into 4 straight ahead, 6 to one
                                // side and 3 to the other.
                                switch (type) {
                                    case 0: {
                                        GameBoard.animFrames[col][i][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 3: {
                                        GameBoard.animFrames[col][i][GameBoard.pickDir(dir, fire)] = 512 + color;
                                        break;
                                    }
                                    case 4: {
                                        GameBoard.animFrames[col][i][GameBoard.getSideDir(dir)] = 512 + color;
                                        GameBoard.animFrames[col][i][GameBoard.getOtherDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 5: {
                                        // Example: colour 7 through mask 2 leaves 2. Colour 4
                                        // through mask 2 leaves 0, and the beam stops.
                                        int passed = color & GameBoard.cellMask[fire - 1];
                                        if (passed == 0) break;
                                        GameBoard.animFrames[col][i][GameBoard.rotateLeftDir(dir)] = 512 + passed;
                                        break;
                                    }
                                    case 6: {
                                        GameBoard.animFrames[col][i][GameBoard.rotateLeftDir(dir)] = 512 + 4;
                                        GameBoard.animFrames[col][i][GameBoard.getOtherDir(dir)] = 512 + 6;
                                        GameBoard.animFrames[col][i][GameBoard.getSideDir(dir)] = 512 + 3;
                                    }
                                }
                                break;
                            }
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: {
                                int bonus = GameBoard.board[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] >> 12 & 15;
                                int type = GameBoard.board[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] >> 4 & 15;
                                int fire = GameBoard.board[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] & 15;
                                // A target (type 2) gets state 3 in bits 12-15 when the beam
                                // colour equals its mask exactly, and state 2 otherwise. On an
                                // exact match, a target whose bits 12-15 are 1 keeps that value.
                                if (type == 2) {
                                    if (color == GameBoard.cellMask[fire - 1]) {
                                        if (bonus != 1) {
                                            GameBoard.board[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] = 12288 + (type << 4) + fire;
                                        }
                                        break;
                                    }
                                    GameBoard.board[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] = 8192 + (type << 4) + fire;
                                    break;
                                }
                                // The target test comes before this check, so targets in cells
                                // whose initialBoard value is -1 are still reached.
                                if (GameBoard.initialBoard[col + 1 + rowDeltas[dir - 4]][i + 1 + colDeltas[dir - 4]] == -1) break;
                                switch (type) {
                                    case 0: 
                                    case 3: 
                                    case 5: {
                                        GameBoard.animFrames[col + rowDeltas[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 4: {
                                        // Types 4 and 6 accept light only through the side their
                                        // low nibble names (side + 1). Type 6 also needs colour 7.
                                        if (fire != GameBoard.rotateLeftDir(dir) + 1) break;
                                        GameBoard.animFrames[col + rowDeltas[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 6: {
                                        if (fire != GameBoard.rotateLeftDir(dir) + 1 || color != 7) break;
                                        GameBoard.animFrames[col + rowDeltas[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    ++col;
                }
                ++i;
            }
        } while (!done);
        // Only finished entries (values 16 to 23) pass the >> 4 == 1 test. A side's wallFlags
        // value is the OR of its entry and exit colours; for example, 4 and 3 give 7.
        for (i = 0; i < 8; ++i) {
            for (int col = 0; col < 8; ++col) {
                for (int dir = 0; dir < 4; ++dir) {
                    if (GameBoard.animFrames[col][i][dir] >> 4 != 1 && GameBoard.animFrames[col][i][dir + 4] >> 4 != 1) continue;
                    GameBoard.wallFlags[col][i][dir] = GameBoard.animFrames[col][i][dir] & 7 | GameBoard.animFrames[col][i][dir + 4] & 7;
                }
            }
        }
    }

    // Builds the lit image: a quarter-bright copy of the pixels, then light spread around every lit wall.
    public final void renderLighting() {
        // 25600 is 160 x 160 pixels: 8 cells of 20 px on each side. Each channel is quartered and
        // alpha is kept, so red 200 becomes 50. blendLight never drops a pixel below this base.
        for (int i = 0; i < 25600; ++i) {
            int a = GameBoard.getAlpha(GameBoard.pixelBuffer[i]);
            int r = GameBoard.getRed(GameBoard.pixelBuffer[i]);
            int g = GameBoard.getGreen(GameBoard.pixelBuffer[i]);
            int b = GameBoard.getBlue(GameBoard.pixelBuffer[i]);
            r /= 4;
            g /= 4;
            b /= 4;
            GameBoard.colOffsets[i] = (a << 24) + (r << 16) + (g << 8) + b;
        }
        int x = 0;
        while (x < 8) {
            int y = 0;
            while (y < 8) {
                int wallDir = 0;
                while (wallDir < 4) {
                    int px;
                    int px2;
                    int px3;
                    int py;
                    int py2;
                    int py3;
                    if (GameBoard.wallFlags[x][y][wallDir] == 0) {
                        ++wallDir;
                        continue;
                    }
                    // Sides are 0 top, 1 right, 2 bottom, 3 left. A cell spans x*20 to x*20+19,
                    // and +10 is its centre line.
                    switch (wallDir) {
                        case 0: {
                            // The 30 px glow past this side is drawn only if the same edge, seen
                            // from the neighbour, is dark. The glow back from the centre is drawn
                            // only if this cell's opposite side is dark. The 10 px strip next to
                            // the side is always drawn. So light crossing a cell straight lights a
                            // band along its path, and the glow appears where the light stops. The
                            // y >= 1 test keeps the index in range.
                            if (y >= 1 && GameBoard.wallFlags[x][y - 1][2] == 0) {
                                py = 0;
                                while (py < 30) {
                                    px = 0;
                                    while (px < 30) {
                                        // The two calls mirror px about the centre line. px = 0
                                        // lands on the same pixel twice, which the max in
                                        // blendLight absorbs.
                                        GameBoard.blendLight(x, y, wallDir, px, py, x * 20 + 10 + px, y * 20 - py);
                                        GameBoard.blendLight(x, y, wallDir, px, py, x * 20 + 10 - px, y * 20 - py);
                                        ++px;
                                    }
                                    ++py;
                                }
                            }
                            if (GameBoard.wallFlags[x][y][2] == 0) {
                                py2 = 0;
                                while (py2 < 30) {
                                    px2 = 0;
                                    while (px2 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px2, py2, x * 20 + 10 + px2, y * 20 + 10 + py2);
                                        GameBoard.blendLight(x, y, wallDir, px2, py2, x * 20 + 10 - px2, y * 20 + 10 + py2);
                                        ++px2;
                                    }
                                    ++py2;
                                }
                            }
                            py3 = 0;
                            while (py3 < 10) {
                                px3 = 0;
                                while (px3 < 30) {
                                    GameBoard.blendLight(x, y, wallDir, px3, 0, x * 20 + 10 + px3, y * 20 + py3);
                                    GameBoard.blendLight(x, y, wallDir, px3, 0, x * 20 + 10 - px3, y * 20 + py3);
                                    ++px3;
                                }
                                ++py3;
                            }
                            break;
                        }
                        case 1: {
                            // This is the same pattern as side 0, turned. The x < 7 test keeps
                            // wallFlags[x + 1] in range.
                            if (x < 7 && GameBoard.wallFlags[x + 1][y][3] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 20 + px3, y * 20 + 10 + py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 20 + px3, y * 20 + 10 - py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            if (GameBoard.wallFlags[x][y][3] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 - px3, y * 20 + 10 + py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 - px3, y * 20 + 10 - py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            py3 = 0;
                            while (py3 < 30) {
                                px3 = 0;
                                while (px3 < 10) {
                                    GameBoard.blendLight(x, y, wallDir, 0, py3, x * 20 + 10 + px3, y * 20 + 10 + py3);
                                    GameBoard.blendLight(x, y, wallDir, 0, py3, x * 20 + 10 + px3, y * 20 + 10 - py3);
                                    ++px3;
                                }
                                ++py3;
                            }
                            break;
                        }
                        case 2: {
                            // This is the same pattern for the bottom side. The y < 7 test keeps
                            // wallFlags[x][y + 1] in range.
                            if (y < 7 && GameBoard.wallFlags[x][y + 1][0] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 + px3, y * 20 + 20 + py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 - px3, y * 20 + 20 + py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            if (GameBoard.wallFlags[x][y][0] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 + px3, y * 20 + 10 - py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 - px3, y * 20 + 10 - py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            py3 = 0;
                            while (py3 < 10) {
                                px3 = 0;
                                while (px3 < 30) {
                                    GameBoard.blendLight(x, y, wallDir, px3, 0, x * 20 + 10 + px3, y * 20 + 10 + py3);
                                    GameBoard.blendLight(x, y, wallDir, px3, 0, x * 20 + 10 - px3, y * 20 + 10 + py3);
                                    ++px3;
                                }
                                ++py3;
                            }
                            break;
                        }
                        case 3: {
                            // This is the same pattern for the left side. The x >= 1 test keeps
                            // wallFlags[x - 1] in range.
                            if (x >= 1 && GameBoard.wallFlags[x - 1][y][1] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 - px3, y * 20 + 10 + py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 - px3, y * 20 + 10 - py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            if (GameBoard.wallFlags[x][y][1] == 0) {
                                py3 = 0;
                                while (py3 < 30) {
                                    px3 = 0;
                                    while (px3 < 30) {
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 + px3, y * 20 + 10 + py3);
                                        GameBoard.blendLight(x, y, wallDir, px3, py3, x * 20 + 10 + px3, y * 20 + 10 - py3);
                                        ++px3;
                                    }
                                    ++py3;
                                }
                            }
                            py3 = 0;
                            while (py3 < 30) {
                                px3 = 0;
                                while (px3 < 10) {
                                    GameBoard.blendLight(x, y, wallDir, 0, py3, x * 20 + px3, y * 20 + 10 + py3);
                                    GameBoard.blendLight(x, y, wallDir, 0, py3, x * 20 + px3, y * 20 + 10 - py3);
                                    ++px3;
                                }
                                ++py3;
                            }
                        }
                    }
                    ++wallDir;
                }
                ++y;
            }
            ++x;
        }
    }

    // Brightens one pixel of the lit image with the falloff value, on the colour channels the wall carries.
    public static final void blendLight(int cellX, int cellY, int dir, int ix, int iy, int px, int py) {
        // Pixels outside the image are dropped, so spreads near the edges are clipped.
        if (px < 0 || px >= 160 || py < 0 || py >= 160) {
            return;
        }
        // The row stride is 160 pixels (20 * 8).
        int idx = py * 20 * 8 + px;
        int a = GameBoard.getAlpha(GameBoard.pixelBuffer[idx]);
        int r1 = GameBoard.getRed(GameBoard.pixelBuffer[idx]);
        int g1 = GameBoard.getGreen(GameBoard.pixelBuffer[idx]);
        int b1 = GameBoard.getBlue(GameBoard.pixelBuffer[idx]);
        // With a dirtyGrid value of 255, a channel the side carries returns to full: 200/4 +
        // 200*255*3/4/255 = 50 + 150 = 200. With 0 it stays at 50. Taking the max means
        // overlapping light keeps the brightest value and never adds up.
        int r2 = (GameBoard.wallFlags[cellX][cellY][dir] & 4) == 4 ? Math.max(GameBoard.getRed(GameBoard.colOffsets[idx]), r1 / 4 + r1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getRed(GameBoard.colOffsets[idx]), r1 / 4);
        int g2 = (GameBoard.wallFlags[cellX][cellY][dir] & 2) == 2 ? Math.max(GameBoard.getGreen(GameBoard.colOffsets[idx]), g1 / 4 + g1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getGreen(GameBoard.colOffsets[idx]), g1 / 4);
        int b2 = (GameBoard.wallFlags[cellX][cellY][dir] & 1) == 1 ? Math.max(GameBoard.getBlue(GameBoard.colOffsets[idx]), b1 / 4 + b1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getBlue(GameBoard.colOffsets[idx]), b1 / 4);
        GameBoard.colOffsets[idx] = (a << 24) + (r2 << 16) + (g2 << 8) + b2;
    }

    /**
     * For an entry side d from 0 to 3, returns the exit on side (d + 1) % 4. Example: 0 gives 5
     * and 3 gives 4.
     */
    public static final int getSideDir(int d) {
        return d < 3 ? d + 5 : 4;
    }

    /**
     * For an entry side d from 0 to 3, returns the exit on side (d + 3) % 4. Example: 0 gives 7
     * and 2 gives 5.
     */
    public static final int getOtherDir(int d) {
        return d > 0 ? d + 3 : 7;
    }

    /**
     * d and d + 4 name the same side, as an entry and as an exit.
     */
    public static final int oppositeDir(int d) {
        return d < 4 ? d + 4 : d - 4;
    }

    /**
     * An odd d + parity picks getSideDir and an even one picks getOtherDir. Example: d = 0 with
     * parity 1 gives 5.
     */
    public static final int pickDir(int d, int parity) {
        if ((d + parity) % 2 == 1) {
            return GameBoard.getSideDir(d);
        }
        return GameBoard.getOtherDir(d);
    }

    /**
     * Swaps between the entry and exit halves and moves to side (s + 2) % 4. Entry 0 becomes exit
     * 6 (straight across the cell). Exit 4 becomes entry 2, the facing side of the neighbour.
     */
    public static final int rotateLeftDir(int d) {
        if (d < 4) {
            if (d < 2) {
                return d + 6;
            }
            return d + 2;
        }
        if (d < 6) {
            return d - 2;
        }
        return d - 6;
    }

    /**
     * The hue wheel has six segments, each 255 wide, over 0-1529, and the alpha byte is left 0.
     * Example: 300 gives red 255 - 45 = 210 and green 255, so 0xD2FF00. The % keeps the sign, so
     * hue must not be negative.
     */
    public static final int hueToRgb(int hue) {
        int r = 0;
        int g = 0;
        int b = 0;
        hue %= 1530;
        if (hue < 255) {
            r = 255;
            g = hue % 255;
            b = 0;
        } else if (hue < 510) {
            r = 255 - hue % 255;
            g = 255;
            b = 0;
        } else if (hue < 765) {
            r = 0;
            g = 255;
            b = hue % 255;
        } else if (hue < 1020) {
            r = 0;
            g = 255 - hue % 255;
            b = 255;
        } else if (hue < 1275) {
            r = hue % 255;
            g = 0;
            b = 255;
        } else if (hue < 1530) {
            r = 255;
            g = 0;
            b = 255 - hue % 255;
        }
        return (r << 16) + (g << 8) + b;
    }

    public static final int getAlpha(int argb) {
        // The >> here is arithmetic, so the & 255 drops the copied sign bits when alpha is 128 or
        // more.
        return argb >> 24 & 255;
    }

    public static final int getRed(int argb) {
        return argb >> 16 & 255;
    }

    public static final int getGreen(int argb) {
        return argb >> 8 & 255;
    }

    public static final int getBlue(int argb) {
        return argb & 255;
    }

    // Takes the first free particle slot (slot 0 when all are busy).
    public static final void spawnSpark(int x, int y, int speedX, int angle1, int speedY, int angle2, int colorIdx) {
        int i;
        int slot = -1;
        for (i = 0; i < 96; ++i) {
            if (GameBoard.animating[i]) continue;
            slot = i;
            break;
        }
        if (slot == -1) {
            slot = 0;
        }
        GameBoard.animating[slot] = true;
        GameBoard.frameCount[slot] = 0;
        GameBoard.particleFrame[slot] = colorIdx;
        GameBoard.particleX[slot] = x;
        GameBoard.particleY[slot] = y;
        GameBoard.levelScores[slot] = 0;
        GameBoard.lastMoves[slot] = 0;
        // Each product is divided by 255, so a table value of 255 passes the magnitude through
        // unchanged. The first magnitude/angle pair sets moveCosts and particleDy; the second sets
        // particleAccelX and particleAccelY.
        GameBoard.moveCosts[slot] = speedX * GameBoard.cosDeg(angle1) / 255;
        GameBoard.particleDy[slot] = speedX * GameBoard.sinDeg(angle1) / 255;
        GameBoard.particleAccelX[slot] = speedY * GameBoard.cosDeg(angle2) / 255;
        GameBoard.particleAccelY[slot] = speedY * GameBoard.sinDeg(angle2) / 255;
    }

    // Sine from the quarter-wave table, by quadrant.
    public static final int sinDeg(int angle) {
        // Any angle, including a negative one, is brought into 0-359; for example, -30 becomes
        // 330. Table index 90 is read (sinDeg(90), cosDeg(0)), so the table needs 91 entries.
        if ((angle = (angle % 360 + 360) % 360) < 90) {
            return indexOffsets[angle];
        }
        if (angle < 180) {
            return indexOffsets[180 - angle];
        }
        if (angle < 270) {
            return -indexOffsets[angle - 180];
        }
        return -indexOffsets[360 - angle];
    }

    // Cosine from the quarter-wave table, by quadrant.
    public static final int cosDeg(int angle) {
        if ((angle = (angle % 360 + 360) % 360) < 90) {
            return indexOffsets[90 - angle];
        }
        if (angle < 180) {
            return -indexOffsets[angle - 90];
        }
        if (angle < 270) {
            return -indexOffsets[270 - angle];
        }
        return indexOffsets[angle - 270];
    }

    public static final void resetDefaults() {
        int i;
        for (i = 0; i < 5; ++i) {
            GameBoard.bonusUnlocked[i] = false;
        }
        // Only bonusUnlocked[0] starts true.
        GameBoard.bonusUnlocked[0] = true;
        i = 0;
        while (i < 50) {
            GameBoard.cellFilled[i] = false;
            GameBoard.achieved[i] = false;
            ++i;
        }
        // The preset filled entries are the tail of each group: 4-8, 17, 30-33 and 46-49. Goal 2
        // cannot pass until 4-8 are cleared.
        GameBoard.cellFilled[4] = true;
        GameBoard.cellFilled[5] = true;
        GameBoard.cellFilled[6] = true;
        GameBoard.cellFilled[7] = true;
        GameBoard.cellFilled[8] = true;
        GameBoard.cellFilled[17] = true;
        GameBoard.cellFilled[30] = true;
        GameBoard.cellFilled[31] = true;
        GameBoard.cellFilled[32] = true;
        GameBoard.cellFilled[33] = true;
        GameBoard.cellFilled[46] = true;
        GameBoard.cellFilled[47] = true;
        GameBoard.cellFilled[48] = true;
        GameBoard.cellFilled[49] = true;
        GameBoard.counter = 1;
    }
}
