package unnamed;

import javax.microedition.lcdui.Font;

/**
 * This class holds the scene state machine for the puzzle. All state is static. Scenes are
 * selected by setScene(scene, action), and actions within a scene by setNextArg.
 */
public final class GameBoard extends GameCanvas {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * These are the levels per chapter. Chapter c (counter, 1..4) covers levels rowStarts[c - 1]
     * .. rowStarts[c - 1] + cellSizes[c - 1] - 1, which is 1-9, 10-18, 19-34 and 35-50. Sizes 9
     * and 16 give the 3x3 and 4x4 level grids.
     */
    public static final int[] cellSizes = new int[]{9, 9, 16, 16};
    /**
     * These are 1-based first level numbers. The arrays achieved and cellFilled are indexed by
     * level number - 1.
     */
    public static final int[] rowStarts = new int[]{1, 10, 19, 35};
    public static final String[] winMessages = new String[]{"\u0412\u044b \u043f\u0440\u043e\u0448\u043b\u0438 \u0432\u0441\u0435 \u0443\u0440\u043e\u0432\u043d\u0438!",
            "\u041a\u0430\u0440\u0442\u0430"};
    public static final String[] callMessages = new String[]{"\u0412\u044b \u043f\u0440\u043e\u0448\u043b\u0438 \u0412\u044b\u0437\u043e\u0432",
            "\u041d\u0430\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u0435\u0439!"};
    public static final String[] levelNames;
    public static final String[] helpTexts;
    public static final String[] labels;
    public static final String[] buttonLabels;
    public static int boardOffsetY;
    public static final String[] creditsLines;
    public static final String[] creditPages;
    public static final int[] rowDeltas;
    public static final int[] colDeltas;
    public static final int[] menuOrder;
    /**
     * cellMask is indexed by a piece's or target's param - 1 and compared bitwise with the 3-bit
     * signal.
     */
    public static final int[] cellMask;
    public static boolean autoRedraw;
    /**
     * Entries 0..3 open chapters 2..5 in the chapter screen checks. Entry 2 also opens main menu
     * entry 1 (scene 5), and entry 4 is the final unlock shown at activeSlot 5.
     */
    public static boolean[] bonusUnlocked;
    /**
     * true blocks entering the level. The dialog branch clears it for one level per solve.
     */
    public static boolean[] cellFilled;
    public static boolean[] achieved;
    /**
     * This is the current chapter, 1..4, used as counter - 1 into cellSizes and rowStarts.
     */
    public static int counter;
    /**
     * cursorX2 is the 1-based level number and cursorY2 the 1-based position inside the chapter.
     * cursorX2 - cursorY2 always equals rowStarts[counter - 1] - 1.
     */
    public static int cursorX2;
    public static int cursorY2;
    public static byte[][] initialBoard;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * board[x][y] spans 0..9. Ring cells (x or y is 0 or 9) hold targets, and inner cells 1..8
     * hold pieces. Ring values pack state << 12 | phase << 8 | type << 4 | param; piece values use
     * type << 4 | param.
     */
    public static int[][] board;
    /**
     * wallFlags and animFrames are indexed by inner coordinates 0..7, i.e. board index - 1.
     * animFrames has 8 slots per cell, and wallFlags has 4 sides.
     */
    public static int[][][] wallFlags;
    public static int[][][] animFrames;
    public static int dragCode;
    public static boolean[] animating;
    public static int[] frameCount;
    public static int[] levelScores;
    public static int[] lastMoves;
    public static int[] moveCosts;
    public static int[] particleDy;
    public static int[] particleAccelX;
    public static int[] particleAccelY;
    public static int delayFrames;
    public static int lastPicked;
    public static int activeSlot;
    public static boolean busy;
    public static boolean allFilled;
    public static boolean introPhase;
    public static boolean dialogOpen;
    public static boolean finished;
    public static int cursorIndex;
    public static int frameCounter;
    public static int flashFrames;
    public static int elapsed;
    public static boolean changed;
    public static int lastKey;
    public static int creditsScroll;
    public static int baseY2;
    /**
     * This indexes menuOrder, and menuOrder[levelSelection] goes to setVolume. Index 0 never plays
     * a preview sound.
     */
    public static int levelSelection;
    public static String[] creditLines;
    public static int attemptNo;
    public static int elapsedMs;
    public static int[] pickedItems;
    public static int score;
    public static int difficulty;
    public static int bonusX;
    public static int bonusY;
    public static int[][] cardXs;
    public static int[][] cardYs;
    public static Sprite componentAnimAlt;
    public static Sprite characterSprite;
    public static Sprite digitSprite;

    /**
     * This runs one frame of the current scene. scene chooses the screen, and action is the step
     * within it. Pause and delayFrames are checked first and skip all scene logic.
     */
    public final void updateScene(int scene, int action) {
        // While paused, only key 64 is acted on; it resumes.
        if (GameCanvas.isPaused()) {
            if (this.isKeyPressed(64)) {
                this.resume();
            }
            return;
        }
        // A non-zero delayFrames blocks all scene logic. This method never counts it down: only
        // key 32784 clears it here, and frameCounter keeps running meanwhile. The distinct values
        // set elsewhere in this method (1..5, 11..15) are not compared here.
        if (delayFrames > 0) {
            if (this.isKeyPressed(32784)) {
                delayFrames = 0;
            }
            ++frameCounter;
            return;
        }
        switch (scene) {
            // This start state stops all sounds and enters the title sequence at scene 1, action
            // 1.
            case -255: {
                this.stopAllSounds();
                this.setScene(1, 1);
                break;
            }
            case 1: {
                switch (action) {
                    case 1: {
                        if (this.isKeyPressed(32)) {
                            // Key 32 turns a stored selection of 0 into 2. Key 64 forces 0, the
                            // entry that plays no preview.
                            if (levelSelection == 0) {
                                levelSelection = 2;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            // frameCounter must be 0 on entry to action 3, which starts its music
                            // and positions on that frame.
                            frameCounter = 0;
                            this.setNextArg(3);
                            break;
                        }
                        if (!this.isKeyPressed(64)) break;
                        levelSelection = 0;
                        this.setVolume(menuOrder[levelSelection]);
                        frameCounter = 0;
                        this.setNextArg(3);
                        break;
                    }
                    case 2: {
                        if (this.isKeyPressed(64)) {
                            this.setNextArg(4);
                        }
                        // Once action 2 has run for a frame, it moves on to action 3.
                        if (frameCounter != 0) {
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 3: {
                        if (this.isKeyPressed(64)) {
                            this.setNextArg(4);
                        }
                        // The bonus image path starts at (30, 0) and waits until frame 24. It then
                        // moves in five stretches: +0/+4, +2/+2, +8/+4, +16/+6 (8 frames each) and
                        // +24/+10 (4 frames). By frame 60 it reaches (334, 168).
                        if (frameCounter == 0) {
                            bonusX = 30;
                            bonusY = 0;
                            this.playSound(0, -1);
                        } else if (frameCounter >= 24) {
                            if (frameCounter < 32) {
                                bonusY += 4;
                            } else if (frameCounter < 40) {
                                bonusX += 2;
                                bonusY += 2;
                            } else if (frameCounter < 48) {
                                bonusX += 8;
                                bonusY += 4;
                            } else if (frameCounter < 56) {
                                bonusX += 16;
                                bonusY += 6;
                            } else if (frameCounter < 60) {
                                bonusX += 24;
                                bonusY += 10;
                            } else if (frameCounter < 104) {
                                // card outlines are laid out for 176x220 and scaled to 240x320
                                if (frameCounter == 60) {
                                    cardXs[0][0] = 77;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 99;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 110;
                                    cardYs[0][2] = 220;
                                    cardXs[0][3] = 66;
                                    cardYs[0][3] = 220;
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            // Integer division truncates toward zero. For example,
                                            // x 77 -> 105, 66 -> 90, 110 -> 150, y 220 -> 320, and
                                            // x -27 -> -36.
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 64) {
                                    cardXs[0][0] = 77;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 99;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 110;
                                    cardYs[0][2] = 220;
                                    cardXs[0][3] = 66;
                                    cardYs[0][3] = 220;
                                    cardXs[1][0] = 103;
                                    cardYs[1][0] = 0;
                                    cardXs[1][1] = 114;
                                    cardYs[1][1] = 0;
                                    cardXs[1][2] = 141;
                                    cardYs[1][2] = 220;
                                    cardXs[1][3] = 118;
                                    cardYs[1][3] = 220;
                                    cardXs[2][0] = 62;
                                    cardYs[2][0] = 0;
                                    cardXs[2][1] = 73;
                                    cardYs[2][1] = 0;
                                    cardXs[2][2] = 58;
                                    cardYs[2][2] = 220;
                                    cardXs[2][3] = 35;
                                    cardYs[2][3] = 220;
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 68) {
                                    cardXs[0][0] = 103;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 114;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 141;
                                    cardYs[0][2] = 220;
                                    cardXs[0][3] = 118;
                                    cardYs[0][3] = 220;
                                    cardXs[1][0] = 117;
                                    cardYs[1][0] = 0;
                                    cardXs[1][1] = 128;
                                    cardYs[1][1] = 0;
                                    cardXs[1][2] = 171;
                                    cardYs[1][2] = 220;
                                    cardXs[1][3] = 148;
                                    cardYs[1][3] = 220;
                                    cardXs[2][0] = 62;
                                    cardYs[2][0] = 0;
                                    cardXs[2][1] = 73;
                                    cardYs[2][1] = 0;
                                    cardXs[2][2] = 58;
                                    cardYs[2][2] = 220;
                                    cardXs[2][3] = 35;
                                    cardYs[2][3] = 220;
                                    cardXs[3][0] = 48;
                                    cardYs[3][0] = 0;
                                    cardXs[3][1] = 59;
                                    cardYs[3][1] = 0;
                                    cardXs[3][2] = 28;
                                    cardYs[3][2] = 220;
                                    cardXs[3][3] = 5;
                                    cardYs[3][3] = 220;
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 72) {
                                    cardXs[0][0] = 117;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 128;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 171;
                                    cardYs[0][2] = 220;
                                    cardXs[0][3] = 148;
                                    cardYs[0][3] = 220;
                                    cardXs[1][0] = 132;
                                    cardYs[1][0] = 0;
                                    cardXs[1][1] = 144;
                                    cardYs[1][1] = 0;
                                    cardXs[1][2] = 203;
                                    cardYs[1][2] = 220;
                                    cardXs[1][3] = 179;
                                    cardYs[1][3] = 220;
                                    cardXs[2][0] = 48;
                                    cardYs[2][0] = 0;
                                    cardXs[2][1] = 59;
                                    cardYs[2][1] = 0;
                                    cardXs[2][2] = 28;
                                    cardYs[2][2] = 220;
                                    cardXs[2][3] = 5;
                                    cardYs[2][3] = 220;
                                    cardXs[3][0] = 32;
                                    cardYs[3][0] = 0;
                                    cardXs[3][1] = 44;
                                    cardYs[3][1] = 0;
                                    cardXs[3][2] = -3;
                                    cardYs[3][2] = 220;
                                    cardXs[3][3] = -27;
                                    cardYs[3][3] = 220;
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 76) {
                                    cardXs[0][0] = 132;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 144;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 176;
                                    cardYs[0][2] = 120;
                                    cardXs[0][3] = 176;
                                    cardYs[0][3] = 206;
                                    cardXs[1][0] = 148;
                                    cardYs[1][0] = 0;
                                    cardXs[1][1] = 160;
                                    cardYs[1][1] = 0;
                                    cardXs[1][2] = 176;
                                    cardYs[1][2] = 48;
                                    cardXs[1][3] = 176;
                                    cardYs[1][3] = 99;
                                    cardXs[2][0] = 32;
                                    cardYs[2][0] = 0;
                                    cardXs[2][1] = 44;
                                    cardYs[2][1] = 0;
                                    cardXs[2][2] = 0;
                                    cardYs[2][2] = 206;
                                    cardXs[2][3] = 0;
                                    cardYs[2][3] = 120;
                                    cardXs[3][0] = 16;
                                    cardYs[3][0] = 0;
                                    cardXs[3][1] = 28;
                                    cardYs[3][1] = 0;
                                    cardXs[3][2] = 0;
                                    cardYs[3][2] = 99;
                                    cardXs[3][3] = 0;
                                    cardYs[3][3] = 44;
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 80) {
                                    // At frame 80 all four outlines are zeroed. Frames 81..103
                                    // hold with nothing drawn from them, and frame 104 moves to
                                    // action 4.
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = 0;
                                            cardYs[card][corner] = 0;
                                        }
                                    }
                                }
                            } else {
                                this.setNextArg(4);
                            }
                        }
                        ++frameCounter;
                        break;
                    }
                    case 4: {
                        if (this.isKeyPressed(32)) {
                            lastKey = 0;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 5: {
                        if (frameCounter == 0) {
                            this.playSound(0, -1);
                        }
                        // The main menu has five entries, 0..4, and the cursor wraps at both ends.
                        if (this.isKeyPressed(4097)) {
                            --lastKey;
                            if (lastKey < 0) {
                                lastKey = 4;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++lastKey;
                            if (lastKey > 4) {
                                lastKey = 0;
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                            switch (lastKey) {
                                case 0: {
                                    this.setScene(2, 1);
                                    break;
                                }
                                case 1: {
                                    // Entry 1 (scene 5) needs bonusUnlocked[2]. Otherwise
                                    // delayFrames = 4 gates the screen until 32784.
                                    if (bonusUnlocked[2]) {
                                        this.stopAllSounds();
                                        this.setScene(5, 1);
                                        break;
                                    }
                                    delayFrames = 4;
                                    break;
                                }
                                case 2: {
                                    this.setNextArg(6);
                                    break;
                                }
                                case 3: {
                                    // Text is rewrapped to width 174 each time the credits are
                                    // opened. The scroll position restarts at 0.
                                    creditLines = wrapText(creditsLines, 174);
                                    creditsScroll = 0;
                                    this.setNextArg(7);
                                    break;
                                }
                                case 4: {
                                    this.stopAllSounds();
                                    this.stopLoop();
                                    break;
                                }
                            }
                        }
                        ++frameCounter;
                        break;
                    }
                    case 6: {
                        if (this.isKeyPressed(4097)) {
                            --levelSelection;
                            if (levelSelection < 0) {
                                levelSelection = menuOrder.length - 1;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            // Selection 0 stays silent. Any other selection plays its preview with
                            // the new volume.
                            if (levelSelection != 0) {
                                this.playSound(0, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++levelSelection;
                            if (levelSelection > menuOrder.length - 1) {
                                levelSelection = 0;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            if (levelSelection != 0) {
                                this.playSound(0, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Any confirm or back key saves the setting and returns to the main
                            // menu with the cursor on entry 2.
                            GameBoard.save();
                            lastKey = 2;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 7: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (creditsScroll > 0) {
                                --creditsScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            // 12 lines are visible, so scrolling stops when the last line reaches
                            // the bottom. For example, 20 lines allow creditsScroll 0..8. Held
                            // keys scroll one line per call.
                            if (creditsScroll + 12 < creditLines.length) {
                                ++creditsScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            lastKey = 3;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (action) {
                    case 1: {
                        // activeSlot becomes 1..5 for the first chapter whose goal is met but not
                        // yet unlocked. Otherwise it keeps its value, which action 2 always leaves
                        // at 0 after handling an unlock.
                        for (int chapter = 0; chapter < 5; chapter++) {
                            if (this.checkGoal(chapter + 1) && !bonusUnlocked[chapter]) {
                                activeSlot = chapter + 1;
                                break;
                            }
                        }
                        this.playSound(0, -1);
                        frameCounter = 0;
                        elapsed = 0;
                        this.setNextArg(2);
                        break;
                    }
                    case 2: {
                        // The final unlock waits at least 80 frames and a key in mask 1048575
                        // before it sets bonusUnlocked[4] and saves.
                        if (activeSlot == 5) {
                            if (frameCounter >= 80 && this.isKeyPressed(1048575)) {
                                bonusUnlocked[4] = true;
                                GameBoard.save();
                                activeSlot = 0;
                            }
                        } else if (activeSlot > 0) {
                            // Chapter unlocks 1..4 apply automatically after 32 frames and select
                            // the newly unlocked chapter.
                            if (frameCounter >= 32) {
                                bonusUnlocked[activeSlot - 1] = true;
                                counter = activeSlot;
                                GameBoard.save();
                                activeSlot = 0;
                            }
                        } else {
                            // elapsed counts idle calls on this screen, and any key in mask
                            // 1048575 restarts it.
                            if (this.isKeyPressed(1048575)) {
                                elapsed = 0;
                            }
                            // Each of the four keys selects one chapter (4, 1, 3, 2) and only if
                            // that chapter's bonusUnlocked entry is set.
                            if (this.isKeyPressed(4097)) {
                                if (bonusUnlocked[3]) {
                                    counter = 4;
                                }
                            } else if (this.isKeyPressed(262146)) {
                                if (bonusUnlocked[0]) {
                                    counter = 1;
                                }
                            } else if (this.isKeyPressed(16388)) {
                                if (bonusUnlocked[2]) {
                                    counter = 3;
                                }
                            } else if (this.isKeyPressed(65544)) {
                                if (bonusUnlocked[1]) {
                                    counter = 2;
                                }
                            } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                                this.setScene(3, 1);
                            } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                                frameCounter = 0;
                                lastKey = 0;
                                this.setScene(1, 5);
                            }
                            ++elapsed;
                        }
                        ++frameCounter;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (action) {
                    case 1: {
                        // start on the first level of the chapter that is neither solved nor locked
                        cursorY2 = 1;
                        // The first level of the chapter that is neither achieved nor blocked is
                        // chosen. If none qualifies, the cursor stays on the chapter's first
                        // level.
                        cursorX2 = rowStarts[counter - 1];
                        for (int level = 0; level < cellSizes[counter - 1]; level++) {
                            if (!achieved[rowStarts[counter - 1] - 1 + level] && !cellFilled[rowStarts[counter - 1] - 1 + level]) {
                                cursorX2 += level;
                                cursorY2 += level;
                                break;
                            }
                        }
                        // counter < 4 limits this to chapters 2..4. Chapter 5 is checked
                        // separately, and its gate value 5 overrides 2.
                        if (counter < 4 && this.checkGoal(counter + 1) && !bonusUnlocked[counter]) {
                            delayFrames = 2;
                        }
                        if (this.checkGoal(5) && !bonusUnlocked[4]) {
                            delayFrames = 5;
                        }
                        this.playSound(0, -1);
                        frameCounter = 0;
                        this.setNextArg(2);
                        break;
                    }
                    case 2: {
                        // levels are shown as a 3x3 or 4x4 grid; the cursor wraps around its edges
                        if (this.isKeyPressed(4097)) {
                            // Moving up from the top row wraps to the bottom row of the same
                            // column. Both cursors move together, keeping their difference. For
                            // example, in 3x3, position 2 -> 8 with cursorX2 + 6.
                            switch (cellSizes[counter - 1]) {
                                case 9:
                                    cursorY2 -= 3;
                                    if (cursorY2 < 1) {
                                        cursorY2 += 9;
                                        cursorX2 += 6;
                                        break;
                                    }
                                    cursorX2 -= 3;
                                    break;
                                case 16:
                                    cursorY2 -= 4;
                                    if (cursorY2 < 1) {
                                        cursorY2 += 16;
                                        cursorX2 += 12;
                                        break;
                                    }
                                    cursorX2 -= 4;
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            switch (cellSizes[counter - 1]) {
                                case 9:
                                    cursorY2 += 3;
                                    if (cursorY2 > 9) {
                                        cursorY2 -= 9;
                                        cursorX2 -= 6;
                                        break;
                                    }
                                    cursorX2 += 3;
                                    break;
                                case 16:
                                    cursorY2 += 4;
                                    if (cursorY2 > 16) {
                                        cursorY2 -= 16;
                                        cursorX2 -= 12;
                                        break;
                                    }
                                    cursorX2 += 4;
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.isKeyPressed(16388)) {
                            // Moving left from the first column wraps to the last column of the
                            // row. For example, in 3x3, position 4 -> 6 and cursorX2 + 2.
                            switch (cellSizes[counter - 1]) {
                                case 9:
                                    cursorY2--;
                                    if (cursorY2 % 3 == 0) {
                                        cursorY2 += 3;
                                        cursorX2 += 2;
                                        break;
                                    }
                                    cursorX2--;
                                    break;
                                case 16:
                                    cursorY2--;
                                    if (cursorY2 % 4 == 0) {
                                        cursorY2 += 4;
                                        cursorX2 += 3;
                                        break;
                                    }
                                    cursorX2--;
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.isKeyPressed(65544)) {
                            switch (cellSizes[counter - 1]) {
                                case 9:
                                    cursorY2++;
                                    if (cursorY2 % 3 == 1) {
                                        cursorY2 -= 3;
                                        cursorX2 -= 2;
                                        break;
                                    }
                                    cursorX2++;
                                    break;
                                case 16:
                                    cursorY2++;
                                    if (cursorY2 % 4 == 1) {
                                        cursorY2 -= 4;
                                        cursorX2 -= 3;
                                        break;
                                    }
                                    cursorX2++;
                                    break;
                                default:
                                    break;
                            }
                        } else if (!this.isKeyPressed(32) && !this.isKeyPressed(32784)) {
                            if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                                this.setScene(2, 1);
                            }
                        } else if (cellFilled[cursorX2 - 1]) {
                            delayFrames = 1;
                        } else {
                            this.stopAllSounds();
                            this.setScene(4, 1);
                        }
                        ++frameCounter;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (action) {
                    case 1: {
                        this.playSound(baseY2, -1);
                        // Only the inner cells 1..8 are reloaded. The ring at 0 and 9, where
                        // targets sit, is not touched here.
                        for (int y = 1; y < 9; y++) {
                            for (int x = 1; x < 9; x++) {
                                board[x][y] = 0;
                                // -1 in initialBoard marks a cell that is not playable. Such a
                                // cell stays 0 in board.
                                if (initialBoard[x][y] != -1) {
                                    board[x][y] = initialBoard[x][y];
                                }
                            }
                        }
                        this.updateCellStates();
                        if (autoRedraw) {
                            this.renderLighting();
                        }
                        // The cursor is in inner coordinates 0..7, and its board index is cursor +
                        // 1. Both levels and challenge boards start it at 3,3.
                        cursorCol = 3;
                        cursorRow = 3;
                        dragCode = 0;
                        allFilled = false;
                        introPhase = true;
                        dialogOpen = false;
                        finished = false;
                        // Animation 21 is the cursor's empty-cell look, matching the choice made
                        // in action 2.
                        componentAnimAlt.setAnimation(21);
                        componentAnimAlt.looping = true;
                        cursorIndex = 0;
                        frameCounter = 0;
                        flashFrames = 0;
                        lastKey = 0;
                        this.setNextArg(2);
                        break;
                    }
                    case 2: {
                        // This updates the 96 particle slots. moveCosts and particleDy gain the
                        // accelerations and are then added into levelScores and lastMoves. Every
                        // 16 frames the accelerations flip sign and levelScores/lastMoves return
                        // to 0, but the velocities are not reset. For example, with acceleration 3
                        // the velocity climbs to 48 by frame 16 and falls back to 0 by frame 32.
                        for (int i = 0; i < 96; i++) {
                            if (animating[i]) {
                                moveCosts[i] += particleAccelX[i];
                                particleDy[i] += particleAccelY[i];
                                levelScores[i] += moveCosts[i];
                                lastMoves[i] += particleDy[i];
                                ++frameCount[i];
                                if (frameCount[i] % 16 == 0) {
                                    particleAccelX[i] = -particleAccelX[i];
                                    particleAccelY[i] = -particleAccelY[i];
                                    levelScores[i] = 0;
                                    lastMoves[i] = 0;
                                }
                            }
                        }
                        // The intro runs for 24 calls on cursorIndex. Call 0 starts animation 0
                        // and hides digitSprite. Calls 1..15 update it, showing digitSprite at 6.
                        // Call 16 starts animation 1. Calls 17..22 update it, hiding digitSprite
                        // at 20. Call 23 ends the intro.
                        if (introPhase) {
                            if (cursorIndex == 0) {
                                digitSprite.visible = false;
                                characterSprite.setAnimation(0);
                                ++cursorIndex;
                            } else if (cursorIndex < 16) {
                                if (cursorIndex == 6) {
                                    digitSprite.visible = true;
                                }
                                characterSprite.update();
                                ++cursorIndex;
                            } else if (cursorIndex == 16) {
                                characterSprite.setAnimation(1);
                                ++cursorIndex;
                            } else if (cursorIndex < 23) {
                                if (cursorIndex == 20) {
                                    digitSprite.visible = false;
                                }
                                characterSprite.update();
                                ++cursorIndex;
                            } else {
                                // Only levels 1..5 raise a delayFrames gate after the intro, with
                                // values 11..15 by level number. Every other level starts play
                                // directly.
                                switch (cursorX2) {
                                    case 1: {
                                        delayFrames = 11;
                                        break;
                                    }
                                    case 2: {
                                        delayFrames = 12;
                                        break;
                                    }
                                    case 3: {
                                        delayFrames = 13;
                                        break;
                                    }
                                    case 4: {
                                        delayFrames = 14;
                                        break;
                                    }
                                    case 5: {
                                        delayFrames = 15;
                                        break;
                                    }
                                }
                                cursorIndex = 0;
                                introPhase = false;
                            }
                        } else if (finished) {
                            if (flashFrames == 0) {
                                // changed starts true, and every entry that moves clears it. If it
                                // is still true after the sweep, nothing moved, and the run ends
                                // below.
                                changed = true;
                                // Last step's writes are promoted from stage 2 to stage 1 before
                                // the sweep. That makes them move on this call and not earlier.
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int slot = 0; slot < 8; slot++) {
                                            if (animFrames[x][y][slot] >> 8 == 2) {
                                                int signal = animFrames[x][y][slot] & 7;
                                                animFrames[x][y][slot] = 256 + signal;
                                            }
                                        }
                                    }
                                }
                                // move every pending signal one step through the board
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int slot = 0; slot < 8; slot++) {
                                            if (animFrames[x][y][slot] >> 8 == 1) {
                                                // The signal is the low three bits, 0..7. Emitters
                                                // always start with 7.
                                                int signal = animFrames[x][y][slot] & 7;
                                                // The entry is marked as passed (16 + signal, so
                                                // value >> 4 == 1). The wallFlags loop below picks
                                                // up exactly this range.
                                                animFrames[x][y][slot] = 16 + signal;
                                                changed = false;
                                                // Signals advance one hop per call. In animFrames,
                                                // value >> 8 is a stage: 2 (512 + signal) means
                                                // written during this step, 1 (256 + signal) means
                                                // ready to move, and 16 + signal means already
                                                // passed. Only stage 1 entries move, so a signal
                                                // written in the sweep below cannot move again in
                                                // the same sweep, whatever the scan order.
                                                switch (slot) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3: {
                                                        // board carries the border ring, so this cell's
                                                        // piece is at x + 1, y + 1, while animFrames uses
                                                        // the inner 0..7 index.
                                                        int type = board[x + 1][y + 1] >> 4 & 0xF;
                                                        int param = board[x + 1][y + 1] & 0xF;
                                                        // Type 0 turns the signal into rotateLeftDir(slot).
                                                        // Type 3 turns it by pickDir with the piece's param.
                                                        // Type 4 splits it into two slots. Type 5 passes
                                                        // only the bits in cellMask[param - 1] and drops the
                                                        // signal if none remain. Type 6 ignores the incoming
                                                        // value and sends 4, 6 and 3 out on three slots. Any
                                                        // other type stops the signal. Each case ends in
                                                        // continue, not break: a break would only leave this
                                                        // inner switch and fall through into the neighbour
                                                        // handoff of case 4..7 below.
                                                        switch (type) {
                                                            case 0:
                                                                animFrames[x][y][rotateLeftDir(slot)] = 512 + signal;
                                                                continue;
                                                            case 3:
                                                                animFrames[x][y][pickDir(slot, param)] = 512 + signal;
                                                                continue;
                                                            case 4:
                                                                animFrames[x][y][getSideDir(slot)] = 512 + signal;
                                                                animFrames[x][y][getOtherDir(slot)] = 512 + signal;
                                                                continue;
                                                            case 5: {
                                                                int masked;
                                                                // cellMask is indexed 1-based by param, so a type 5
                                                                // piece needs param of at least 1.
                                                                if ((masked = signal & cellMask[param - 1]) != 0) {
                                                                    animFrames[x][y][rotateLeftDir(slot)] = 512 + masked;
                                                                }
                                                                continue;
                                                            }
                                                            case 6:
                                                                // These are stage 2 writes, 512 + 4, 512 + 6 and 512
                                                                // + 3.
                                                                animFrames[x][y][rotateLeftDir(slot)] = 516;
                                                                animFrames[x][y][getOtherDir(slot)] = 518;
                                                                animFrames[x][y][getSideDir(slot)] = 515;
                                                                continue;
                                                            default:
                                                                continue;
                                                        }
                                                    }
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7: {
                                                        // This is the neighbour on the side given by slot -
                                                        // 4, in board coordinates (inner index + 1 + delta).
                                                        // At the inner edge this reaches the border ring at
                                                        // 0 or 9.
                                                        int type = board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] >> 4 & 0xF;
                                                        int param = board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] & 0xF;
                                                        // Type 2 cells are targets. They are tested before
                                                        // the initialBoard check, so a target on a cell
                                                        // marked -1 still receives the signal. A signal
                                                        // equal to cellMask[param - 1] sets state 3 (12288 =
                                                        // 3 << 12). Any other signal sets state 2 (8192 = 2
                                                        // << 12). Both writes clear the phase bits.
                                                        if (type == 2) {
                                                            if (signal == cellMask[param - 1]) {
                                                                board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] = 12288 + (type << 4) + param;
                                                                break;
                                                            }
                                                            board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] = 8192 + (type << 4) + param;
                                                            break;
                                                        }
                                                        // Non-target neighbours only take the signal when
                                                        // their cell is playable, i.e. initialBoard is not
                                                        // -1.
                                                        if (initialBoard[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] != -1) {
                                                            // Types 0, 3 and 5 accept from any side. Type 4
                                                            // accepts only through the side where param ==
                                                            // rotateLeftDir(slot) + 1. Type 6 needs the same
                                                            // side and also the full signal 7. Other types
                                                            // absorb the signal.
                                                            switch (type) {
                                                                case 0:
                                                                case 3:
                                                                case 5:
                                                                    // The entry slot in the neighbour is
                                                                    // rotateLeftDir(slot). It is written at stage 2, so
                                                                    // it moves on the next call.
                                                                    animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    break;
                                                                case 4:
                                                                    if (param == rotateLeftDir(slot) + 1) {
                                                                        animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                case 6:
                                                                    if (param == rotateLeftDir(slot) + 1 && signal == 7) {
                                                                        animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // For each of a cell's four sides, the signal bits of slot side
                                // and slot side + 4 are ORed into wallFlags once either of them
                                // has passed.
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int side = 0; side < 4; side++) {
                                            // value >> 4 == 1 holds only for 16..31, the passed
                                            // entries. Stage 1 and 2 entries (256 and up) give 16
                                            // or more and are left out.
                                            if (animFrames[x][y][side] >> 4 == 1 || animFrames[x][y][side + 4] >> 4 == 1) {
                                                wallFlags[x][y][side] = animFrames[x][y][side] & 7 | animFrames[x][y][side + 4] & 7;
                                            }
                                        }
                                    }
                                }
                                // border cells: state << 12 | phase << 8 | type << 4 | param
                                for (int y = 0; y < 10; y++) {
                                    for (int x = 0; x < 10; x++) {
                                        // Only the ring where x or y is 0 or 9 holds targets.
                                        // Empty ring cells are 0 and are skipped.
                                        if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                            int state = board[x][y] >> 12 & 0xF;
                                            int phase = board[x][y] >> 8 & 0xF;
                                            int type = board[x][y] >> 4 & 0xF;
                                            int param = board[x][y] & 0xF;
                                            // State 3 means lit on this frame. It fires six sparks
                                            // once and drops to state 1 (4096), so the sparks do
                                            // not repeat on later frames.
                                            if (state == 3) {
                                                for (int spark = 0; spark < 6; spark++) {
                                                    if (y == 0) {
                                                        // The cell's top-left pixel is (x * 20 + 20, y * 20
                                                        // + 52 + boardOffsetY - 2), and each spark starts at
                                                        // the middle of the edge that faces the board. For
                                                        // example, x = 3 on the top row gives (90, 50 +
                                                        // boardOffsetY). Spark i passes 60 * i, so the six
                                                        // sparks use 0, 60, ..., 300.
                                                        GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (x == 9) {
                                                        GameBoard.spawnSpark(x * 20 + 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (y == 9) {
                                                        GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + 20 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (x == 0) {
                                                        GameBoard.spawnSpark(x * 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    }
                                                }
                                                board[x][y] = 4096 + (type << 4) + param;
                                            } else if (state == 0) {
                                                if (phase == 0) {
                                                    if (Gfx.nextRandom(50) == 0) {
                                                        board[x][y] = 256 + (type << 4) + param;
                                                    }
                                                } else if (phase == 2) {
                                                    board[x][y] = (type << 4) + param;
                                                } else {
                                                    board[x][y] = (phase + 1 << 8) + (type << 4) + param;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Nothing moved in this sweep. The lighting is redrawn once, and
                                // finished is cleared, which hands control to the allFilled
                                // branch.
                                if (changed) {
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                    cursorIndex = 0;
                                    finished = false;
                                }
                            }
                        } else if (dialogOpen) {
                            // The dialog runs the same 24-call character sequence as the intro,
                            // using animations 2 and 3, but only after flashFrames reaches 0.
                            if (flashFrames == 0) {
                                if (cursorIndex == 0) {
                                    digitSprite.visible = false;
                                    characterSprite.setAnimation(2);
                                    ++cursorIndex;
                                } else if (cursorIndex < 16) {
                                    if (cursorIndex == 6) {
                                        digitSprite.visible = true;
                                    }
                                    characterSprite.update();
                                    ++cursorIndex;
                                } else if (cursorIndex == 16) {
                                    characterSprite.setAnimation(3);
                                    ++cursorIndex;
                                } else if (cursorIndex >= 23) {
                                    // At most one level is unlocked per solve. It is the first
                                    // level of the current chapter that is still blocked
                                    // (cellFilled true) and whose isAchievementUnlocked check
                                    // passes. lastPicked is its 1-based position in the chapter,
                                    // and delayFrames = 3 gates play until 32784 is pressed.
                                    int level = 0;
                                    while (level < cellSizes[counter - 1]) {
                                        if (!cellFilled[rowStarts[counter - 1] - 1 + level] || !this.isAchievementUnlocked(rowStarts[counter - 1] + level)) {
                                            ++level;
                                            continue;
                                        }
                                        cellFilled[rowStarts[counter - 1] - 1 + level] = false;
                                        lastPicked = level + 1;
                                        delayFrames = 3;
                                        GameBoard.save();
                                        break;
                                    }
                                    // This reset prepares the propagation run that shows the
                                    // solved circuit. It clears particles, target states,
                                    // wallFlags and every animFrames slot, then re-seeds the
                                    // emitters.
                                    changed = false;
                                    for (int i = 0; i < 96; i++) {
                                        animating[i] = false;
                                    }
                                    // The state nibble is dropped from every target, keeping
                                    // phase, type and param, so every target starts the run unlit.
                                    for (int y = 0; y < 10; y++) {
                                        for (int x = 0; x < 10; x++) {
                                            if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                                int phase = board[x][y] >> 8 & 0xF;
                                                int type = board[x][y] >> 4 & 0xF;
                                                int param = board[x][y] & 0xF;
                                                board[x][y] = (phase << 8) + (type << 4) + param;
                                            }
                                        }
                                    }
                                    for (int y = 0; y < 8; y++) {
                                        for (int x = 0; x < 8; x++) {
                                            for (int side = 0; side < 4; side++) {
                                                wallFlags[x][y][side] = 0;
                                                animFrames[x][y][side] = 0;
                                                animFrames[x][y][side + 4] = 0;
                                            }
                                        }
                                    }
                                    // emitters send a fresh signal into the neighbouring cell
                                    for (int y = 0; y < 8; y++) {
                                        for (int x = 0; x < 8; x++) {
                                            // Type 1 pieces are emitters. Their param is the
                                            // output direction, 1..4, and it indexes
                                            // rowDeltas/colDeltas 1-based.
                                            if (initialBoard[x + 1][y + 1] != -1) {
                                                int type = board[x + 1][y + 1] >> 4 & 0xF;
                                                int dir = board[x + 1][y + 1] & 0xF;
                                                if (type == 1) {
                                                    // A playable neighbour gets 519 (stage 2, signal 7)
                                                    // in its entry slot. Types 4 and 6 take it only
                                                    // through the side that matches their param. The
                                                    // sweep in the finished branch starts moving it on
                                                    // the next call.
                                                    if (initialBoard[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] != -1) {
                                                        int targetType = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        switch (targetType) {
                                                            case 0:
                                                            case 3:
                                                            case 5:
                                                                animFrames[x + rowDeltas[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(emitterSlot(dir - 1))] = 519;
                                                                break;
                                                            case 4:
                                                            case 6:
                                                                if (targetParam == rotateLeftDir(emitterSlot(dir - 1)) + 1) {
                                                                    animFrames[x + rowDeltas[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(emitterSlot(dir - 1))] = 519;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        // A non-playable neighbour can only matter as a
                                                        // target. It is lit at once when
                                                        // cellMask[targetParam - 1] equals the emitter's 7;
                                                        // otherwise it is set to state 2.
                                                        int targetType = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        if (targetType == 2) {
                                                            if (7 == cellMask[targetParam - 1]) {
                                                                board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] = 12288 + (targetType << 4) + targetParam;
                                                            } else {
                                                                board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] = 8192 + (targetType << 4) + targetParam;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                    // From here on, the finished branch runs one propagation step
                                    // per call until changed stays true.
                                    dialogOpen = false;
                                    finished = true;
                                } else {
                                    if (cursorIndex == 20) {
                                        digitSprite.visible = false;
                                    }
                                    characterSprite.update();
                                    ++cursorIndex;
                                }
                            }
                        } else if (allFilled) {
                            // This branch is reached once the propagation run has ended. lastKey
                            // preselects entry 2 of action 6 when every level of the chapter is
                            // achieved, because entry 0 looks only for levels that are not
                            // achieved.
                            if (this.isKeyPressed(32784)) {
                                lastKey = 2;
                                for (int level = 0; level < cellSizes[counter - 1]; level++) {
                                    if (!achieved[rowStarts[counter - 1] - 1 + level]) {
                                        lastKey = 0;
                                        break;
                                    }
                                }
                                this.setNextArg(6);
                            }
                            ++cursorIndex;
                        } else {
                            if (this.isKeyPressed(1048575)) {
                                elapsed = 0;
                                busy = false;
                            }
                            if (this.isKeyPressed(32784)) {
                                // dragCode is the piece in hand, with 0 meaning none. Picking up
                                // needs a non-empty cell. Cells with initialBoard -1 are left 0
                                // when the level loads and can never receive a piece, so nothing
                                // is ever picked up from them.
                                if (dragCode == 0) {
                                    if (board[cursorCol + 1][cursorRow + 1] != 0) {
                                        dragCode = board[cursorCol + 1][cursorRow + 1];
                                        board[cursorCol + 1][cursorRow + 1] = 0;
                                        componentAnimAlt.setAnimation(23);
                                        // updateCellStates runs after every board change, before
                                        // the optional redraw.
                                        this.updateCellStates();
                                        if (autoRedraw) {
                                            this.renderLighting();
                                        }
                                    }
                                } else if (initialBoard[cursorCol + 1][cursorRow + 1] != -1) {
                                    if (board[cursorCol + 1][cursorRow + 1] == 0) {
                                        board[cursorCol + 1][cursorRow + 1] = dragCode;
                                        dragCode = 0;
                                    } else {
                                        int swapped = board[cursorCol + 1][cursorRow + 1];
                                        board[cursorCol + 1][cursorRow + 1] = dragCode;
                                        dragCode = swapped;
                                    }
                                    this.updateCellStates();
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                }
                            } else if (this.isKeyPressed(4097) || this.isKeyHeldFor(4097, 4)) {
                                if (cursorRow > 0) {
                                    --cursorRow;
                                }
                            } else if (this.isKeyPressed(262146) || this.isKeyHeldFor(262146, 4)) {
                                if (cursorRow < 7) {
                                    ++cursorRow;
                                }
                            } else if (this.isKeyPressed(16388) || this.isKeyHeldFor(16388, 4)) {
                                if (cursorCol > 0) {
                                    --cursorCol;
                                }
                            } else if (this.isKeyPressed(65544) || this.isKeyHeldFor(65544, 4)) {
                                if (cursorCol < 7) {
                                    ++cursorCol;
                                }
                            } else if (this.isKeyPressed(32)) {
                                lastKey = 0;
                                this.setNextArg(3);
                            }
                            // busy is true only while key 64 has been held for 3 calls. Any key in
                            // mask 1048575 also clears it above.
                            if (this.isKeyHeldFor(64, 3)) {
                                busy = true;
                            } else {
                                busy = false;
                            }
                            // The cursor animation is 23 while carrying (set at pickup and left
                            // alone here), 21 over an empty or unplayable cell, and 22 over a
                            // piece. setAnimation is called only when the value differs from
                            // currentAnimation.
                            if (dragCode == 0) {
                                if (board[cursorCol + 1][cursorRow + 1] == 0 || initialBoard[cursorCol + 1][cursorRow + 1] == -1) {
                                    if (componentAnimAlt.currentAnimation != 21) {
                                        componentAnimAlt.setAnimation(21);
                                    }
                                } else if (componentAnimAlt.currentAnimation != 22) {
                                    componentAnimAlt.setAnimation(22);
                                }
                            }
                            // allFilled stays true only if every non-empty target is in state 1.
                            // state is read before the 3 -> 1 rewrite, so a target lit on this
                            // frame still counts as unlit. A solve is therefore seen one frame
                            // after the last target lights, at the earliest.
                            allFilled = true;
                            for (int y = 0; y < 10; y++) {
                                for (int x = 0; x < 10; x++) {
                                    if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                        int state = board[x][y] >> 12 & 0xF;
                                        int phase = board[x][y] >> 8 & 0xF;
                                        int type = board[x][y] >> 4 & 0xF;
                                        int param = board[x][y] & 0xF;
                                        if (state == 3) {
                                            for (int spark = 0; spark < 6; spark++) {
                                                if (y == 0) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (x == 9) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (y == 9) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + 20 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (x == 0) {
                                                    GameBoard.spawnSpark(x * 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                }
                                            }
                                            board[x][y] = 4096 + (type << 4) + param;
                                        } else if (state == 0) {
                                            if (phase == 0) {
                                                if (Gfx.nextRandom(50) == 0) {
                                                    board[x][y] = 256 + (type << 4) + param;
                                                }
                                            } else if (phase == 2) {
                                                board[x][y] = (type << 4) + param;
                                            } else {
                                                board[x][y] = (phase + 1 << 8) + (type << 4) + param;
                                            }
                                        }
                                        if (state != 1) {
                                            allFilled = false;
                                        }
                                    }
                                }
                            }
                            // Once solved, the level is marked achieved and saved at once.
                            // flashFrames then holds the dialog branch back for 24 calls.
                            if (allFilled) {
                                flashFrames = 24;
                                dialogOpen = true;
                                achieved[cursorX2 - 1] = true;
                                GameBoard.save();
                            }
                            ++elapsed;
                        }
                        componentAnimAlt.update();
                        ++frameCounter;
                        // flashFrames counts down here on every call of action 2, including calls
                        // where the finished and dialog branches are waiting on it.
                        if (flashFrames > 0) {
                            --flashFrames;
                        }
                        break;
                    }
                    case 3: {
                        if (this.isKeyPressed(4097)) {
                            --lastKey;
                            if (lastKey < 0) {
                                lastKey = 5;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++lastKey;
                            if (lastKey > 5) {
                                lastKey = 0;
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                            // The in-level menu has six entries: 0 resumes play, 1 reloads the
                            // level (action 1), 2 opens settings, 3 shows credits, 4 returns to
                            // level select and 5 returns to the main menu. The back keys resume.
                            switch (lastKey) {
                                case 0: {
                                    this.setNextArg(2);
                                    break;
                                }
                                case 1: {
                                    this.setNextArg(1);
                                    break;
                                }
                                case 2: {
                                    this.setNextArg(4);
                                    break;
                                }
                                case 3: {
                                    creditLines = wrapText(creditsLines, 174);
                                    creditsScroll = 0;
                                    this.setNextArg(5);
                                    break;
                                }
                                case 4: {
                                    this.stopAllSounds();
                                    this.setScene(3, 1);
                                    break;
                                }
                                case 5: {
                                    this.stopAllSounds();
                                    frameCounter = 0;
                                    lastKey = 0;
                                    this.setScene(1, 5);
                                    break;
                                }
                            }
                        } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            this.setNextArg(2);
                        }
                        break;
                    }
                    case 4: {
                        if (this.isKeyPressed(4097)) {
                            --levelSelection;
                            if (levelSelection < 0) {
                                levelSelection = menuOrder.length - 1;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            if (levelSelection != 0) {
                                // The preview here plays sound baseY2, the level's music, not
                                // sound 0.
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++levelSelection;
                            if (levelSelection > menuOrder.length - 1) {
                                levelSelection = 0;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            if (levelSelection != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Leaving settings saves and returns to the in-level menu with the
                            // cursor on entry 2.
                            GameBoard.save();
                            lastKey = 2;
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 5: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (creditsScroll > 0) {
                                --creditsScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (creditsScroll + 12 < creditLines.length) {
                                ++creditsScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Leaving the credits returns to the in-level menu with the cursor on
                            // entry 3.
                            lastKey = 3;
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 6: {
                        if (this.isKeyPressed(4097)) {
                            --lastKey;
                            if (lastKey < 0) {
                                lastKey = 2;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++lastKey;
                            if (lastKey > 2) {
                                lastKey = 0;
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                            switch (lastKey) {
                                case 0: {
                                    // advance to the next level that is neither solved nor locked
                                    for (int step = 0; step < cellSizes[counter - 1] + 1; step++) {
                                        ++cursorY2;
                                        if (cursorY2 > cellSizes[counter - 1]) {
                                            cursorY2 = 1;
                                            cursorX2 -= cellSizes[counter - 1] - 1;
                                        } else {
                                            ++cursorX2;
                                        }
                                        if (!achieved[cursorX2 - 1] && !cellFilled[cursorX2 - 1]) {
                                            break;
                                        }
                                    }
                                    // The new cursor is saved before the level loads.
                                    GameBoard.save();
                                    this.stopAllSounds();
                                    this.setScene(4, 1);
                                    break;
                                }
                                case 1: {
                                    this.setNextArg(1);
                                    break;
                                }
                                case 2: {
                                    this.stopAllSounds();
                                    this.setScene(3, 1);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (action) {
                    case 1: {
                        this.playSound(baseY2, -1);
                        // A challenge run has 8 attempts. difficulty starts at 5 and stays within
                        // 5..30. pickedItems holds each attempt's score.
                        attemptNo = 1;
                        elapsedMs = 0;
                        difficulty = 5;
                        for (int i = 0; i < 8; i++) {
                            pickedItems[i] = 0;
                        }
                        score = 0;
                        // The challenge intro shows creditPages, wrapped the same way as the
                        // credits.
                        creditLines = wrapText(creditPages, 174);
                        creditsScroll = 0;
                        this.setNextArg(2);
                        break;
                    }
                    case 2: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (creditsScroll > 0) {
                                --creditsScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (creditsScroll + 12 < creditLines.length) {
                                ++creditsScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32)) {
                            this.setNextArg(3);
                        } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            this.stopAllSounds();
                            frameCounter = 0;
                            lastKey = 1;
                            // Returning to the main menu puts the cursor on entry 1, the challenge
                            // entry.
                            this.setScene(1, 5);
                        }
                        break;
                    }
                    case 3: {
                        elapsedMs = 0;
                        // Each challenge attempt gets a freshly generated board for the current
                        // difficulty. elapsedMs restarts for it.
                        GameBoard.generateBoard(difficulty);
                        this.updateCellStates();
                        if (autoRedraw) {
                            this.renderLighting();
                        }
                        cursorCol = 3;
                        cursorRow = 3;
                        dragCode = 0;
                        allFilled = false;
                        introPhase = true;
                        dialogOpen = false;
                        finished = false;
                        componentAnimAlt.setAnimation(21);
                        componentAnimAlt.looping = true;
                        cursorIndex = 0;
                        frameCounter = 0;
                        flashFrames = 0;
                        lastKey = 0;
                        this.setNextArg(4);
                        break;
                    }
                    case 4: {
                        for (int i = 0; i < 96; i++) {
                            if (animating[i]) {
                                moveCosts[i] += particleAccelX[i];
                                particleDy[i] += particleAccelY[i];
                                levelScores[i] += moveCosts[i];
                                lastMoves[i] += particleDy[i];
                                ++frameCount[i];
                                if (frameCount[i] % 16 == 0) {
                                    particleAccelX[i] = -particleAccelX[i];
                                    particleAccelY[i] = -particleAccelY[i];
                                    levelScores[i] = 0;
                                    lastMoves[i] = 0;
                                }
                            }
                        }
                        // Unlike the levels, digitSprite is shown for the whole challenge intro,
                        // and no delayFrames gate follows.
                        if (introPhase) {
                            if (cursorIndex == 0) {
                                digitSprite.visible = true;
                                characterSprite.setAnimation(0);
                                ++cursorIndex;
                            } else if (cursorIndex < 16) {
                                characterSprite.update();
                                ++cursorIndex;
                            } else if (cursorIndex == 16) {
                                characterSprite.setAnimation(1);
                                ++cursorIndex;
                            } else if (cursorIndex < 23) {
                                characterSprite.update();
                                ++cursorIndex;
                            } else {
                                cursorIndex = 0;
                                introPhase = false;
                            }
                        } else if (finished) {
                            if (flashFrames == 0) {
                                changed = true;
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int slot = 0; slot < 8; slot++) {
                                            if (animFrames[x][y][slot] >> 8 == 2) {
                                                int signal = animFrames[x][y][slot] & 7;
                                                animFrames[x][y][slot] = 256 + signal;
                                            }
                                        }
                                    }
                                }
                                // move every pending signal one step through the board
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int slot = 0; slot < 8; slot++) {
                                            if (animFrames[x][y][slot] >> 8 == 1) {
                                                int signal = animFrames[x][y][slot] & 7;
                                                animFrames[x][y][slot] = 16 + signal;
                                                changed = false;
                                                switch (slot) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3: {
                                                        int type = board[x + 1][y + 1] >> 4 & 0xF;
                                                        int param = board[x + 1][y + 1] & 0xF;
                                                        switch (type) {
                                                            case 0:
                                                                animFrames[x][y][rotateLeftDir(slot)] = 512 + signal;
                                                                continue;
                                                            case 3:
                                                                animFrames[x][y][pickDir(slot, param)] = 512 + signal;
                                                                continue;
                                                            case 4:
                                                                animFrames[x][y][getSideDir(slot)] = 512 + signal;
                                                                animFrames[x][y][getOtherDir(slot)] = 512 + signal;
                                                                continue;
                                                            case 5: {
                                                                int masked;
                                                                if ((masked = signal & cellMask[param - 1]) != 0) {
                                                                    animFrames[x][y][rotateLeftDir(slot)] = 512 + masked;
                                                                }
                                                                continue;
                                                            }
                                                            case 6:
                                                                animFrames[x][y][rotateLeftDir(slot)] = 516;
                                                                animFrames[x][y][getOtherDir(slot)] = 518;
                                                                animFrames[x][y][getSideDir(slot)] = 515;
                                                                continue;
                                                            default:
                                                                continue;
                                                        }
                                                    }
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7: {
                                                        int type = board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] >> 4 & 0xF;
                                                        int param = board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] & 0xF;
                                                        if (type == 2) {
                                                            if (signal == cellMask[param - 1]) {
                                                                board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] = 12288 + (type << 4) + param;
                                                                break;
                                                            }
                                                            board[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] = 8192 + (type << 4) + param;
                                                            break;
                                                        }
                                                        if (initialBoard[x + 1 + rowDeltas[slot - 4]][y + 1 + colDeltas[slot - 4]] != -1) {
                                                            switch (type) {
                                                                case 0:
                                                                case 3:
                                                                case 5:
                                                                    animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    break;
                                                                case 4:
                                                                    if (param == rotateLeftDir(slot) + 1) {
                                                                        animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                case 6:
                                                                    if (param == rotateLeftDir(slot) + 1 && signal == 7) {
                                                                        animFrames[x + rowDeltas[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                                for (int y = 0; y < 8; y++) {
                                    for (int x = 0; x < 8; x++) {
                                        for (int side = 0; side < 4; side++) {
                                            if (animFrames[x][y][side] >> 4 == 1 || animFrames[x][y][side + 4] >> 4 == 1) {
                                                wallFlags[x][y][side] = animFrames[x][y][side] & 7 | animFrames[x][y][side + 4] & 7;
                                            }
                                        }
                                    }
                                }
                                // border cells: state << 12 | phase << 8 | type << 4 | param
                                for (int y = 0; y < 10; y++) {
                                    for (int x = 0; x < 10; x++) {
                                        if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                            int state = board[x][y] >> 12 & 0xF;
                                            int phase = board[x][y] >> 8 & 0xF;
                                            int type = board[x][y] >> 4 & 0xF;
                                            int param = board[x][y] & 0xF;
                                            if (state == 3) {
                                                for (int spark = 0; spark < 6; spark++) {
                                                    if (y == 0) {
                                                        GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (x == 9) {
                                                        GameBoard.spawnSpark(x * 20 + 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (y == 9) {
                                                        GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + 20 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    } else if (x == 0) {
                                                        GameBoard.spawnSpark(x * 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                    }
                                                }
                                                board[x][y] = 4096 + (type << 4) + param;
                                            } else if (state == 0) {
                                                if (phase == 0) {
                                                    if (Gfx.nextRandom(50) == 0) {
                                                        board[x][y] = 256 + (type << 4) + param;
                                                    }
                                                } else if (phase == 2) {
                                                    board[x][y] = (type << 4) + param;
                                                } else {
                                                    board[x][y] = (phase + 1 << 8) + (type << 4) + param;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (changed) {
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                    cursorIndex = 0;
                                    finished = false;
                                }
                            }
                        } else if (dialogOpen) {
                            // In challenge mode the dialog only replays the character sequence
                            // before the propagation run. It unlocks nothing and saves nothing.
                            if (flashFrames == 0) {
                                if (cursorIndex == 0) {
                                    characterSprite.setAnimation(2);
                                    ++cursorIndex;
                                } else if (cursorIndex < 16) {
                                    characterSprite.update();
                                    ++cursorIndex;
                                } else if (cursorIndex == 16) {
                                    characterSprite.setAnimation(3);
                                    ++cursorIndex;
                                } else if (cursorIndex < 23) {
                                    characterSprite.update();
                                    ++cursorIndex;
                                } else {
                                    changed = false;
                                    for (int i = 0; i < 96; i++) {
                                        animating[i] = false;
                                    }
                                    for (int y = 0; y < 10; y++) {
                                        for (int x = 0; x < 10; x++) {
                                            if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                                int phase = board[x][y] >> 8 & 0xF;
                                                int type = board[x][y] >> 4 & 0xF;
                                                int param = board[x][y] & 0xF;
                                                board[x][y] = (phase << 8) + (type << 4) + param;
                                            }
                                        }
                                    }
                                    for (int y = 0; y < 8; y++) {
                                        for (int x = 0; x < 8; x++) {
                                            for (int side = 0; side < 4; side++) {
                                                wallFlags[x][y][side] = 0;
                                                animFrames[x][y][side] = 0;
                                                animFrames[x][y][side + 4] = 0;
                                            }
                                        }
                                    }
                                    // emitters send a fresh signal into the neighbouring cell
                                    for (int y = 0; y < 8; y++) {
                                        for (int x = 0; x < 8; x++) {
                                            if (initialBoard[x + 1][y + 1] != -1) {
                                                int type = board[x + 1][y + 1] >> 4 & 0xF;
                                                int dir = board[x + 1][y + 1] & 0xF;
                                                if (type == 1) {
                                                    if (initialBoard[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] != -1) {
                                                        int targetType = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        switch (targetType) {
                                                            case 0:
                                                            case 3:
                                                            case 5:
                                                                animFrames[x + rowDeltas[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(emitterSlot(dir - 1))] = 519;
                                                                break;
                                                            case 4:
                                                            case 6:
                                                                if (targetParam == rotateLeftDir(emitterSlot(dir - 1)) + 1) {
                                                                    animFrames[x + rowDeltas[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(emitterSlot(dir - 1))] = 519;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        int targetType = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        if (targetType == 2) {
                                                            if (7 == cellMask[targetParam - 1]) {
                                                                board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] = 12288 + (targetType << 4) + targetParam;
                                                            } else {
                                                                board[x + 1 + rowDeltas[dir - 1]][y + 1 + colDeltas[dir - 1]] = 8192 + (targetType << 4) + targetParam;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                    dialogOpen = false;
                                    finished = true;
                                }
                            }
                        } else if (allFilled) {
                            if (this.isKeyPressed(32784)) {
                                // The attempt score is difficulty * 100 minus (elapsedMs * 2) /
                                // difficulty, never below 0. For example, difficulty 5 and
                                // elapsedMs 200 give 500 - 80 = 420.
                                pickedItems[attemptNo - 1] = Math.max(difficulty * 100 - elapsedMs * 2 / difficulty, 0);
                                ++attemptNo;
                                if (attemptNo <= 8) {
                                    // the faster the solve, the bigger the next board
                                    int grade = 0;
                                    for (int step = 0; step < 9; step++) {
                                        // The threshold is (150 + d² - 10d) * (10 + 2s² - s) / 10,
                                        // and grade is the first step s whose threshold elapsedMs
                                        // does not exceed. For d = 5 the base is 125 and the
                                        // thresholds for s = 0..8 are 125, 137, 200, 312, 475,
                                        // 687, 950, 1262 and 1625. The largest base, at d = 30, is
                                        // 750, so the product stays far below int range.
                                        if (elapsedMs <= (150 + difficulty * difficulty - 10 * difficulty) * (10 + 2 * step * step - step) / 10) {
                                            grade = step;
                                            break;
                                        }
                                    }
                                    // Grades 0..2 raise difficulty by 3, grade 3 by 2 and grade 4
                                    // by 1. Grade 5 leaves it unchanged. Grades 6..8 lower it by
                                    // 1..3. The result is kept within 5..30. For example, d = 5
                                    // solved in 300 calls is grade 3, giving d = 7.
                                    switch (grade) {
                                        case 0:
                                        case 1:
                                        case 2: {
                                            difficulty += 3;
                                            if (difficulty > 30) {
                                                difficulty = 30;
                                            }
                                            break;
                                        }
                                        case 3:
                                        case 4: {
                                            difficulty += 5 - grade;
                                            if (difficulty > 30) {
                                                difficulty = 30;
                                            }
                                            break;
                                        }
                                        case 6:
                                        case 7:
                                        case 8: {
                                            difficulty -= grade - 5;
                                            if (difficulty < 5) {
                                                difficulty = 5;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    this.setNextArg(3);
                                } else {
                                    // final score: average of attempts 4..8 without the best and the worst
                                    int best = pickedItems[3];
                                    int worst = pickedItems[3];
                                    int total = 0;
                                    int unusedCount = 0;
                                    for (int attempt = 3; attempt < 8; attempt++) {
                                        if (pickedItems[attempt] > best) {
                                            best = pickedItems[attempt];
                                        }
                                        if (pickedItems[attempt] < worst) {
                                            worst = pickedItems[attempt];
                                        }
                                        total += pickedItems[attempt];
                                    }
                                    // The best and worst are each removed once, even when several
                                    // attempts tie, so exactly three values are averaged. Scores
                                    // are never negative, so average + 200 is at least 200.
                                    int average = (total - best - worst) / 3;
                                    // For example, average 800 gives 135 + 10 - 20 = 125, and
                                    // average 0 gives 135 + 0 - 100 = 35. Attempts 1..3 never
                                    // count.
                                    score = 135 + average / 80 - 20000 / (average + 200);
                                    this.setNextArg(9);
                                }
                            }
                        } else {
                            if (this.isKeyPressed(32784)) {
                                if (dragCode == 0) {
                                    if (board[cursorCol + 1][cursorRow + 1] != 0) {
                                        dragCode = board[cursorCol + 1][cursorRow + 1];
                                        board[cursorCol + 1][cursorRow + 1] = 0;
                                        componentAnimAlt.setAnimation(23);
                                        this.updateCellStates();
                                        if (autoRedraw) {
                                            this.renderLighting();
                                        }
                                    }
                                } else if (initialBoard[cursorCol + 1][cursorRow + 1] != -1) {
                                    if (board[cursorCol + 1][cursorRow + 1] == 0) {
                                        board[cursorCol + 1][cursorRow + 1] = dragCode;
                                        dragCode = 0;
                                    } else {
                                        int swapped = board[cursorCol + 1][cursorRow + 1];
                                        board[cursorCol + 1][cursorRow + 1] = dragCode;
                                        dragCode = swapped;
                                    }
                                    this.updateCellStates();
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                }
                            } else if (this.isKeyPressed(4097) || this.isKeyHeldFor(4097, 4)) {
                                if (cursorRow > 0) {
                                    --cursorRow;
                                }
                            } else if (this.isKeyPressed(262146) || this.isKeyHeldFor(262146, 4)) {
                                if (cursorRow < 7) {
                                    ++cursorRow;
                                }
                            } else if (this.isKeyPressed(16388) || this.isKeyHeldFor(16388, 4)) {
                                if (cursorCol > 0) {
                                    --cursorCol;
                                }
                            } else if (this.isKeyPressed(65544) || this.isKeyHeldFor(65544, 4)) {
                                if (cursorCol < 7) {
                                    ++cursorCol;
                                }
                            } else if (this.isKeyPressed(32)) {
                                lastKey = 0;
                                this.setNextArg(5);
                            } else if (this.isKeyPressed(64)) {
                                lastKey = 0;
                                this.setNextArg(8);
                            }
                            if (dragCode == 0) {
                                if (board[cursorCol + 1][cursorRow + 1] == 0 || initialBoard[cursorCol + 1][cursorRow + 1] == -1) {
                                    if (componentAnimAlt.currentAnimation != 21) {
                                        componentAnimAlt.setAnimation(21);
                                    }
                                } else if (componentAnimAlt.currentAnimation != 22) {
                                    componentAnimAlt.setAnimation(22);
                                }
                            }
                            allFilled = true;
                            for (int y = 0; y < 10; y++) {
                                for (int x = 0; x < 10; x++) {
                                    if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
                                        int state = board[x][y] >> 12 & 0xF;
                                        int phase = board[x][y] >> 8 & 0xF;
                                        int type = board[x][y] >> 4 & 0xF;
                                        int param = board[x][y] & 0xF;
                                        if (state == 3) {
                                            for (int spark = 0; spark < 6; spark++) {
                                                if (y == 0) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (x == 9) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (y == 9) {
                                                    GameBoard.spawnSpark(x * 20 + 20 + 10, y * 20 + 52 + 20 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                } else if (x == 0) {
                                                    GameBoard.spawnSpark(x * 20 + 20, y * 20 + 52 + 10 + boardOffsetY - 2, 1200, 60 * spark, -150, 60 * spark, param);
                                                }
                                            }
                                            board[x][y] = 4096 + (type << 4) + param;
                                        } else if (state == 0) {
                                            if (phase == 0) {
                                                if (Gfx.nextRandom(50) == 0) {
                                                    board[x][y] = 256 + (type << 4) + param;
                                                }
                                            } else if (phase == 2) {
                                                board[x][y] = (type << 4) + param;
                                            } else {
                                                board[x][y] = (phase + 1 << 8) + (type << 4) + param;
                                            }
                                        }
                                        if (state != 1) {
                                            allFilled = false;
                                        }
                                    }
                                }
                            }
                            if (allFilled) {
                                flashFrames = 24;
                                dialogOpen = true;
                            }
                            // elapsedMs counts update calls spent solving and is what the attempt
                            // score and grading use.
                            ++elapsedMs;
                        }
                        componentAnimAlt.update();
                        ++frameCounter;
                        if (flashFrames > 0) {
                            --flashFrames;
                        }
                        break;
                    }
                    case 5: {
                        if (this.isKeyPressed(4097)) {
                            --lastKey;
                            if (lastKey < 0) {
                                lastKey = 3;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++lastKey;
                            if (lastKey > 3) {
                                lastKey = 0;
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                            // The challenge menu has four entries: 0 resumes, 1 opens settings, 2
                            // shows credits and 3 returns to the main menu.
                            switch (lastKey) {
                                case 0: {
                                    this.setNextArg(4);
                                    break;
                                }
                                case 1: {
                                    this.setNextArg(6);
                                    break;
                                }
                                case 2: {
                                    creditLines = wrapText(creditsLines, 174);
                                    creditsScroll = 0;
                                    this.setNextArg(7);
                                    break;
                                }
                                case 3: {
                                    this.stopAllSounds();
                                    frameCounter = 0;
                                    lastKey = 1;
                                    this.setScene(1, 5);
                                    break;
                                }
                            }
                        } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            this.setNextArg(4);
                        }
                        break;
                    }
                    case 6: {
                        if (this.isKeyPressed(4097)) {
                            --levelSelection;
                            if (levelSelection < 0) {
                                levelSelection = menuOrder.length - 1;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            if (levelSelection != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++levelSelection;
                            if (levelSelection > menuOrder.length - 1) {
                                levelSelection = 0;
                            }
                            this.setVolume(menuOrder[levelSelection]);
                            this.stopAllSounds();
                            if (levelSelection != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Leaving settings saves and returns to the challenge menu with the
                            // cursor on entry 1.
                            GameBoard.save();
                            lastKey = 1;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 7: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (creditsScroll > 0) {
                                --creditsScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (creditsScroll + 12 < creditLines.length) {
                                ++creditsScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            lastKey = 2;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 8: {
                        if (this.isKeyPressed(4097)) {
                            --lastKey;
                            if (lastKey < 0) {
                                lastKey = 1;
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++lastKey;
                            if (lastKey > 1) {
                                lastKey = 0;
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784)) {
                            if (lastKey == 0) {
                                // Giving up records 0 for this attempt, uses up the attempt and
                                // lowers difficulty by 2, never below 5.
                                pickedItems[attemptNo - 1] = 0;
                                ++attemptNo;
                                if (attemptNo <= 8) {
                                    difficulty -= 2;
                                    if (difficulty < 5) {
                                        difficulty = 5;
                                    }
                                    this.setNextArg(3);
                                } else {
                                    // final score: average of attempts 4..8 without the best and the worst
                                    int best = pickedItems[3];
                                    int worst = pickedItems[3];
                                    int total = 0;
                                    int unusedCount = 0;
                                    for (int attempt = 3; attempt < 8; attempt++) {
                                        if (pickedItems[attempt] > best) {
                                            best = pickedItems[attempt];
                                        }
                                        if (pickedItems[attempt] < worst) {
                                            worst = pickedItems[attempt];
                                        }
                                        total += pickedItems[attempt];
                                    }
                                    // This is the same trimmed average and score formula as the
                                    // solved path above.
                                    int average = (total - best - worst) / 3;
                                    score = 135 + average / 80 - 20000 / (average + 200);
                                    this.setNextArg(9);
                                }
                            } else if (lastKey == 1) {
                                this.setNextArg(4);
                            }
                        } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            this.setNextArg(4);
                        }
                        break;
                    }
                    case 9: {
                        // The result screen waits for 32 or 32784, then returns to the main menu
                        // on entry 1.
                        if (!this.isKeyPressed(32) && !this.isKeyPressed(32784)) break;
                        this.stopAllSounds();
                        frameCounter = 0;
                        lastKey = 1;
                        this.setScene(1, 5);
                        break;
                    }
                }
                break;
            }
        }
    }

}
