package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws every screen of the game from the static state below. All coordinates assume a 240 by 320
 * screen.
 */
public final class GameBoard extends GameCanvas {

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size. drawScene sets it
     * once, and every text call uses it.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Stage count of each of the four levels. 9 stages draw as a 3 by 3 grid, 16 as a 4 by 4 grid.
     */
    public static final int[] cellSizes = {9, 9, 16, 16};
    /**
     * One-based index of each level's first stage in cellFilled and achieved. Each start is the
     * previous start plus the previous size (19 + 16 = 35), so the four levels cover indices 0 to
     * 49 and those arrays need at least 50 entries.
     */
    public static final int[] rowStarts = {1, 10, 19, 35};
    /**
     * Indexed with counter - 1 for the level being played and with counter for the level after it,
     * so the second form only works while counter is 3 or less.
     */
    public static final String[] rankNames = {"Ученик", "Умник", "Гений", "Мудрец"};
    public static final String[] winMessages = {"Вы прошли все уровни!", "Карта"};
    public static final String[] callMessages = {"Вы прошли Вызов", "Настойчивей!"};
    public static final String[] levelNames;
    public static final String[] labels;
    public static final String[] aboutLines;
    public static final String[] mosaicHelpLines;
    public static final String[] filterHelpLines;

    public static final int baseY;
    public static int boardOffsetY;
    public static final int iconX;
    public static final int[] levelWidths;
    public static final int[] cardSlotXs;
    public static final int[] cardSlotYs;
    public static final int[] cellBottom;
    public static final int[] cellMinus;
    public static final int[] bonusCounts;
    public static final int[] bonusPositions;
    public static final int[] levelWidthsAlias;
    public static final int[] levelHeightsAlias;
    public static final String[] hintTitles;
    public static final int[] menuWidthsAlias;
    public static final int[] menuHeightsAlias;
    public static final String[] menuLabels3;
    public static final int[] menuXs5;
    public static final int[] animOffsets;
    public static final String[] animNames;
    public static final int[] menuXs6;
    public static final int[] menuYs6;
    public static final String[] menuLabels6;
    public static final int[] colorRed;
    public static final int[] colorBlue;
    public static final String[] paletteNames;
    public static final int[] fontStyles;
    public static final int[] fontFlags;
    public static final String[] fontNames;
    public static final int[] cursorY;
    public static final int[] cursorFrames;
    public static final int[] flashXs;
    public static final int[] flashYs;
    public static final String[] gridNames;

    public static boolean[] bonusUnlocked;
    public static boolean[] cellFilled;
    public static boolean[] achieved;

    public static int counter;
    public static int cursorY2;
    /**
     * Both grids are indexed [col][row], and the hint scan reads indices 1 to 8, so each needs at
     * least 9 by 9.
     */
    public static int[][] board;
    public static int[][] targetGrid;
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
    public static int lastKey;
    public static int creditsScroll;
    public static int levelSelection;

    public static String[] creditLines;

    public static int attemptNo;
    public static int elapsedMs;
    public static int score;
    public static int bonusX;
    public static int bonusY;
    public static int[][] cardXs;
    public static int[][] cardYs;

    public static Sprite componentAnim;
    public static Sprite[] mirrors;
    public static Sprite startMirror;
    public static Sprite endMirror;
    public static Sprite firstMirror;
    public static Sprite characterSprite;
    public static Sprite digitSprite;
    public static Sprite cardSprite;
    public static Sprite markSprite;
    public static Sprite dialSprite;

    /**
     * Draws one frame for the given screen and sub-screen, then any pause or popup panel on top.
     * counter is the one-based level number and cursorY2 the one-based stage number; counter 0
     * would index every counter - 1 array at -1.
     */
    public final void drawScene(int screen, int sub) {
        Graphics screenGraphics = Gfx.getGraphics();
        // Set once here so every branch below draws text with the same font.
        screenGraphics.setFont(smallFont);

        switch (screen) {
            case -255:
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 240, 320);
                break;

            case 1:
                switch (sub) {
                    case 1:
                        screenGraphics.setColor(0x000000);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawMessage("Нужен звук?", 120, 281, 17, 0);
                        drawMessage("Да", 18, 301, 17, 0);
                        drawMessage("Нет", 222, 301, 17, 0);
                        break;

                    case 3:
                        screenGraphics.setColor(0xb0b4b0);
                        screenGraphics.fillRect(0, 0, 240, 320);

                        // The vertical offset max(176 - frameCounter * 8, 0) starts at 176 and
                        // drops 8 per frame, reaching 0 at frame 22, so the scene has settled
                        // before this phase ends at 24.
                        if (frameCounter < 24) {
                            // scene slides in from below
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, Math.max(176 - frameCounter * 8, 0) + 0, 0);
                            // The background scrolls left one pixel every 8 frames and wraps every
                            // 398 pixels. The extra copy one width to the right keeps a gap from
                            // showing; at frame 800 the copies sit at x 298 and -100.
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, Math.max(176 - frameCounter * 8, 0) + 0, 0);
                            Gfx.drawImage(24, 0, Math.max(176 - frameCounter * 8, 0) + baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setFrame(slot);
                                cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + Math.max(176 - frameCounter * 8, 0) + 0);
                            }
                        } else if (frameCounter < 60) {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setFrame(slot);
                                cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }

                            dialSprite.setFrame(0);
                            // Alternates the variant every frame.
                            dialSprite.setVariant(frameCounter % 2);
                            dialSprite.setPosition(bonusX, bonusY);
                        } else if (frameCounter < 112) {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setFrame(slot);
                                cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }

                            if (frameCounter >= 72) {
                                if (frameCounter < 80) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                } else if (frameCounter < 88) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                    dialSprite.setFrame(1);
                                    // Cycles the variant 0 to 6 across frames 80 to 87, ending
                                    // back on 0.
                                    dialSprite.setVariant((frameCounter - 80) % 7);
                                    dialSprite.setPosition(120, 70);
                                } else if (frameCounter < 96) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                    dialSprite.setFrame(2);
                                    // Rises 12 pixels per frame from y 70, reaching -14 at frame
                                    // 95.
                                    dialSprite.setPosition(120, 70 - (frameCounter - 88) * 12);
                                } else {
                                    Gfx.drawImage(32, 40, 70, 0);
                                }
                            }

                            // translucent white overlays
                            for (int slot = 0; slot < 4; slot++) {
                                Gfx.fillPolygon(cardXs[slot], 0, cardYs[slot], 0, 4, 0x80ffffff);
                            }
                        }
                        break;

                    case 4:
                        screenGraphics.setColor(0xb0b4b0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                        Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                        Gfx.drawImage(24, 0, baseY + 0, 0);

                        for (int slot = 0; slot < 4; slot++) {
                            cardSprite.setFrame(slot);
                            cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + 0);
                        }

                        Gfx.drawImage(32, 40, 70, 0);
                        // Shows the prompt for frames 0 to 3 of every 8 and hides it for 4 to 7.
                        // The same frameCounter % 8 / 4 gives the 0 or 1 blink phase used
                        // throughout.
                        if (frameCounter % 8 / 4 == 0) {
                            drawMessage("Нажмите левый софт", 120, 284, 17, 1);
                        }
                        break;

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        // Picture and position depend on the level; counter is one-based here.
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < hintTitles.length; i++) {
                            // Only the entry whose index equals lastKey is drawn highlighted. The
                            // loop length comes from hintTitles, so both coordinate arrays must be
                            // at least as long.
                            drawFramedBox(hintTitles[i], levelWidthsAlias[i], levelHeightsAlias[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < paletteNames.length; i++) {
                            // Selection on this screen follows levelSelection, not lastKey.
                            drawFramedBox(paletteNames[i], colorRed[i], colorBlue[i] + 0, 90, 28, levelSelection == i);
                        }
                        drawMessage("Настройка звука");
                        break;

                    case 7:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        drawMessage("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        drawTextLines(creditLines, 33, 35, 12, creditsScroll);
                        drawMessage("(5) - выйти в меню", 120, 285, 17, 0);
                        break;
                }
                break;

            case 2: {
                switch (sub) {
                    case 1:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        break;

                    case 2: {
                        screenGraphics.setColor(0xb0b4b0);
                        screenGraphics.fillRect(0, 0, 240, 320);

                        if (activeSlot == 5) {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);
                        } else {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);
                        }

                        for (int slot = 0; slot < 4; slot++) {
                            if (bonusUnlocked[slot]) {
                                cardSprite.setFrame(slot);
                                cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }
                        }

                        if (activeSlot == 5) {
                            // all cards unlocked: blink them, then fly in the pieces
                            if (frameCounter < 32) {
                                for (int slot = 0; slot < 4; slot++) {
                                    // Switches each card between frame slot and frame slot + 4
                                    // every 4 frames.
                                    cardSprite.setFrame(slot + frameCounter % 8 / 4 * 4);
                                    cardSprite.setPosition(cardSlotXs[slot], cardSlotYs[slot] + 0);
                                }
                            } else if (frameCounter < 36) {
                                // frameCounter - 36 is negative during frames 32 to 35, so this
                                // piece starts 320 pixels above its rest spot and closes 80 per
                                // frame, arriving at frame 36.
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0] + 80 * (frameCounter - 36), 0);
                            } else if (frameCounter < 40) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                // Second piece enters from the left: 240 pixels off at frame 36,
                                // 60 off at frame 39.
                                Gfx.drawImage(35, bonusCounts[1] + 60 * (frameCounter - 40), bonusPositions[1], 0);
                            } else if (frameCounter < 44) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                // Third piece enters from the right because the sign is flipped:
                                // 240 pixels off at frame 40, 60 off at frame 43.
                                Gfx.drawImage(36, bonusCounts[2] - 60 * (frameCounter - 44), bonusPositions[2], 0);
                            } else if (frameCounter < 48) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                // Fourth piece comes up from below, 320 to 80 pixels off during
                                // frames 44 to 47.
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3] - 80 * (frameCounter - 48), 0);
                            } else if (frameCounter < 56) {
                                // From here on the first piece is drawn last, so it lands on top
                                // of the other three.
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                dialSprite.setFrame(1);
                                dialSprite.setVariant((frameCounter - 48) % 7);
                                dialSprite.setPosition(120, 160);
                            } else if (frameCounter < 72) {
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                dialSprite.setFrame(2);
                                // Rises 12 pixels per frame from y 160, reaching -20 at frame 71.
                                dialSprite.setPosition(120, 160 - (frameCounter - 56) * 12);
                            } else {
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                drawTextPanel(callMessages, 284, 1);
                            }
                        } else if (activeSlot > 0) {
                            cardSprite.setFrame(activeSlot - 1 + frameCounter % 8 / 4 * 4);
                            cardSprite.setPosition(cardSlotXs[activeSlot - 1], cardSlotYs[activeSlot - 1] + 0);
                            if (activeSlot == 3) {
                                // rankNames[counter] names the next level, so counter must be
                                // below 4 here.
                                drawTextPanel(new String[]{rankNames[counter] + " открыт", "Вызов открыт"}, 284, 1);
                            } else {
                                drawTextPanel(new String[]{rankNames[counter] + " открыт"}, 284, 1);
                            }
                        } else {
                            cardSprite.setFrame(counter - 1 + 4);
                            cardSprite.setPosition(cardSlotXs[counter - 1], cardSlotYs[counter - 1] + 0);
                        }

                        if (elapsed > 4) {
                            // The box is 88 by 34. The marker offsets are 44 across, half the
                            // width, and 44 down, the height plus 10.
                            drawFramedBox(rankNames[counter - 1], cellBottom[counter - 1], cellMinus[counter - 1] + 0, 88, 34, true);
                            if (elapsed > 24) {
                                endMirror.setFrame(7);
                                endMirror.setVariant(frameCounter % 8 / 4);
                                endMirror.setPosition(cellBottom[counter - 1] + 36 + 8, cellMinus[counter - 1] + 18 + 16 + 10 + 0);
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 3: {
                switch (sub) {
                    case 1:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        break;

                    case 2: {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        // background drawn twice, the right half mirrored
                        Gfx.drawImage(27 + counter - 1, 0, 0, 0);
                        // Mirror transform 2. x = 240 - width puts the copy flush to the right
                        // edge, so a 120-pixel image meets the first copy exactly at the centre.
                        Gfx.drawRegion(27 + counter - 1, 0, 0, Gfx.getImageWidth(27 + counter - 1), Gfx.getImageHeight(27 + counter - 1), 2, 240 - Gfx.getImageWidth(27 + counter - 1), 0, 0);

                        if (cellSizes[counter - 1] == 9) {
                            for (int row = 0; row < 3; row++) {
                                for (int col = 0; col < 3; col++) {
                                    // Global stage index is the level start minus one plus the
                                    // in-grid position. Level 2, row 1, col 2 gives 10 - 1 + 5 =
                                    // 14.
                                    if (cellFilled[rowStarts[counter - 1] - 1 + row * 3 + col]) {
                                        // Stage numbers in the grid are one-based, like cursorY2.
                                        if (row * 3 + col + 1 == cursorY2) {
                                            markSprite.setFrame(1);
                                            markSprite.setPosition(60 + 40 * col, 60 + 40 * row);
                                        } else {
                                            markSprite.setFrame(0);
                                            markSprite.setPosition(60 + 40 * col, 60 + 40 * row);
                                        }
                                        markSprite.setFrame(24);
                                        // Centres the mark on the tile. 3 by 3 tiles are 40 pixels
                                        // apart with their centre 20 in; 4 by 4 tiles are 30 apart
                                        // with their centre 15 in.
                                        markSprite.setPosition(80 + 40 * col, 80 + 40 * row);
                                    } else {
                                        if (row * 3 + col + 1 == cursorY2) {
                                            markSprite.setFrame(1);
                                            markSprite.setPosition(60 + 40 * col, 60 + 40 * row);
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(80 + 40 * col - 5, 80 + 40 * row + 8, 10, 4, 0, 360);
                                            markSprite.setFrame(14 + row * 3 + col + 1);
                                            // The selected stage gets a wider shadow, its own
                                            // digit frames from 14 up, and a 2-pixel bob on
                                            // alternating halves of each 8-frame cycle.
                                            markSprite.setPosition(80 + 40 * col, 80 + 40 * row - frameCounter % 8 / 4 * 2);
                                        } else {
                                            markSprite.setFrame(0);
                                            markSprite.setPosition(60 + 40 * col, 60 + 40 * row);
                                            // There is no setColor here, so the fill relies on the
                                            // black still set from the screen clear above.
                                            screenGraphics.fillArc(80 + 40 * col - 4, 80 + 40 * row + 8, 8, 4, 0, 360);
                                            markSprite.setFrame(4 + row * 3 + col + 1);
                                            markSprite.setPosition(80 + 40 * col, 80 + 40 * row);
                                        }
                                        if (achieved[rowStarts[counter - 1] - 1 + row * 3 + col]) {
                                            markSprite.setFrame(25);
                                            markSprite.setPosition(80 + 40 * col, 80 + 40 * row);
                                        }
                                    }
                                }
                            }
                        } else if (cellSizes[counter - 1] == 16) {
                            for (int row = 0; row < 4; row++) {
                                for (int col = 0; col < 4; col++) {
                                    if (cellFilled[rowStarts[counter - 1] - 1 + row * 4 + col]) {
                                        if (row * 4 + col + 1 == cursorY2) {
                                            markSprite.setFrame(3);
                                            markSprite.setPosition(60 + 30 * col, 60 + 30 * row);
                                        } else {
                                            markSprite.setFrame(2);
                                            markSprite.setPosition(60 + 30 * col, 60 + 30 * row);
                                        }
                                        markSprite.setFrame(24);
                                        markSprite.setPosition(75 + 30 * col, 75 + 30 * row);
                                    } else if (row * 4 + col + 1 == cursorY2) {
                                        markSprite.setFrame(3);
                                        markSprite.setPosition(60 + 30 * col, 60 + 30 * row);
                                        if (cursorY2 < 10) {
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(75 + 30 * col - 5, 75 + 30 * row + 8, 10, 4, 0, 360);
                                            markSprite.setFrame(14 + row * 4 + col + 1);
                                            markSprite.setPosition(75 + 30 * col, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                        } else {
                                            // two-digit stage number
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(75 + 30 * col - 7, 75 + 30 * row + 8, 14, 4, 0, 360);
                                            // Two-digit numbers are split into tens and units
                                            // drawn 6 pixels either side; stage 12 uses frames 15
                                            // and 16.
                                            markSprite.setFrame(14 + (row * 4 + col + 1) / 10);
                                            markSprite.setPosition(75 + 30 * col - 6, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                            markSprite.setFrame(14 + (row * 4 + col + 1) % 10);
                                            markSprite.setPosition(75 + 30 * col + 6, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                        }
                                    } else {
                                        markSprite.setFrame(2);
                                        markSprite.setPosition(60 + 30 * col, 60 + 30 * row);
                                        if (row * 4 + col + 1 < 10) {
                                            screenGraphics.fillArc(75 + 30 * col - 4, 75 + 30 * row + 8, 8, 4, 0, 360);
                                            markSprite.setFrame(4 + row * 4 + col + 1);
                                            markSprite.setPosition(75 + 30 * col, 75 + 30 * row);
                                        } else {
                                            screenGraphics.fillArc(75 + 30 * col - 6, 75 + 30 * row + 8, 12, 4, 0, 360);
                                            // Unselected digits use the set starting at frame 4
                                            // and a 5-pixel spread; stage 12 uses frames 5 and 6.
                                            markSprite.setFrame(4 + (row * 4 + col + 1) / 10);
                                            markSprite.setPosition(75 + 30 * col - 5, 75 + 30 * row);
                                            markSprite.setFrame(4 + (row * 4 + col + 1) % 10);
                                            markSprite.setPosition(75 + 30 * col + 5, 75 + 30 * row);
                                        }
                                    }
                                    if (achieved[rowStarts[counter - 1] - 1 + row * 4 + col]) {
                                        markSprite.setFrame(25);
                                        markSprite.setPosition(75 + 30 * col, 75 + 30 * row);
                                    }
                                }
                            }
                        }
                        // Bottom bar: centre frame 33, then the left and right buttons switch to
                        // their pressed frame while key bit 32 or 64 is held.
                        mirrors[counter - 1].setFrame(33);
                        mirrors[counter - 1].setPosition(120, 320);

                        if (isKeyHeld(32)) {
                            mirrors[counter - 1].setFrame(37);
                        } else {
                            mirrors[counter - 1].setFrame(36);
                        }
                        mirrors[counter - 1].setPosition(0, 320);

                        if (isKeyHeld(64)) {
                            mirrors[counter - 1].setFrame(43);
                        } else {
                            mirrors[counter - 1].setFrame(42);
                        }
                        mirrors[counter - 1].setPosition(240, 320);
                        break;
                    }
                }
                break;
            }

            case 4: {
                switch (sub) {
                    case 1:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        break;

                    case 2:
                        drawBoard(true);

                        if (busy) {
                            // point at the first wrong cell and at a cell holding the value it needs
                            boolean flag = false;
                            int ra = 0, rb = 0;
                            // Row-major scan of indices 1 to 8. Target values 0 and -1 are skipped
                            // as cells that require nothing.
                            for (int row = 1; row < 9; row++) {
                                // Once flag is set the inner loop never runs again, so only the
                                // first mismatch is marked. A cell at col 1, row 1 lands at x 40,
                                // y 72 plus boardOffsetY.
                                for (int col = 1; col < 9 && !flag; col++) {
                                    if (targetGrid[col][row] != 0 && targetGrid[col][row] != -1 && targetGrid[col][row] != board[col][row]) {
                                        endMirror.setFrame(2);
                                        endMirror.setVariant(frameCounter % 8 / 4);
                                        endMirror.setPosition(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                                        ra = col;
                                        rb = row;
                                        flag = true;
                                    }
                                }
                            }

                            if (flag) {
                                boolean flag2 = false;
                                for (int row = 1; row < 9; row++) {
                                    for (int col = 1; col < 9 && !flag2; col++) {
                                        // Finds a cell that is non-empty, itself wrong, and holds
                                        // the value the marked cell needs. Only the first such
                                        // cell is marked.
                                        if (board[col][row] != 0 && board[col][row] != targetGrid[col][row] && board[col][row] == targetGrid[ra][rb]) {
                                            endMirror.setFrame(1);
                                            // min(frameCounter % 8, 8 - frameCounter % 8) runs
                                            // 0,1,2,3,4,3,2,1, bobbing the pointer up to 4 pixels.
                                            endMirror.setPosition(col * 20 + 20, row * 20 + 52 + boardOffsetY - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                                            flag2 = true;
                                        }
                                    }
                                }
                            }
                        }

                        if (introPhase || dialogOpen) {
                            // The dimmed caption waits until flashFrames is back to 0.
                            if (flashFrames == 0) {
                                Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0x80000000);
                                // stage caption "level - stage"
                                if (cursorY2 < 10) {
                                    // Glyphs are 24 pixels apart; frame 4 + n draws digit n and
                                    // frame 14 the separator. A two-digit stage adds a glyph and
                                    // shifts the row 8 pixels left.
                                    digitSprite.setFrame(4 + counter);
                                    digitSprite.setPosition(88, 120);
                                    digitSprite.setFrame(14);
                                    digitSprite.setPosition(112, 120);
                                    digitSprite.setFrame(4 + cursorY2);
                                    digitSprite.setPosition(136, 120);
                                } else {
                                    digitSprite.setFrame(4 + counter);
                                    digitSprite.setPosition(80, 120);
                                    digitSprite.setFrame(14);
                                    digitSprite.setPosition(104, 120);
                                    digitSprite.setFrame(4 + cursorY2 / 10);
                                    digitSprite.setPosition(128, 120);
                                    digitSprite.setFrame(4 + cursorY2 % 10);
                                    digitSprite.setPosition(152, 120);
                                }
                                characterSprite.setPosition(120, 160);
                            }
                        } else {
                            if (allFilled && !finished) {
                                if (delayFrames == 0) {
                                    endMirror.setFrame(7);
                                    endMirror.setVariant(frameCounter % 8 / 4);
                                    // Math.min(272, 320) - 20 is 252.
                                    endMirror.setPosition(220, Math.min(272, 320) - 20);
                                }

                                // white flash fading in and out
                                if (cursorIndex < 8) {
                                    // The top byte climbs 0x1f per step: 0 at step 0, 0xd9 at step
                                    // 7, matching the 0xd9 hold for steps 8 to 11. Products past
                                    // 0x7fffffff overflow int but keep the intended bit pattern.
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, cursorIndex * 0x1f000000 + 0xffffff);
                                } else if (cursorIndex < 12) {
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0xd9ffffff);
                                } else if (cursorIndex < 16) {
                                    // Falls 0x36 per step, from 0xd8 at step 12 to 0x36 at step
                                    // 15. From step 16 on, nothing is drawn.
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, (16 - cursorIndex) * 0x36000000 + 0xffffff);
                                }
                            }
                        }

                        mirrors[counter - 1].setFrame(33);
                        mirrors[counter - 1].setPosition(120, 320);

                        if (isKeyHeld(32)) {
                            mirrors[counter - 1].setFrame(35);
                        } else {
                            mirrors[counter - 1].setFrame(34);
                        }
                        mirrors[counter - 1].setPosition(0, 320);

                        if (isKeyHeld(64)) {
                            mirrors[counter - 1].setFrame(39);
                        } else {
                            mirrors[counter - 1].setFrame(38);
                        }
                        mirrors[counter - 1].setPosition(240, 320);

                        // The pointer appears only after elapsed passes 96, and only while
                        // hasMismatch() is true.
                        if (elapsed > 96 && hasMismatch()) {
                            endMirror.setFrame(1);
                            endMirror.setPosition(197, 272 - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                        }
                        break;

                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < menuWidthsAlias.length; i++) {
                            drawFramedBox(menuLabels3[i], menuWidthsAlias[i], menuHeightsAlias[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 4:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < paletteNames.length; i++) {
                            drawFramedBox(paletteNames[i], colorRed[i], colorBlue[i] + 0, 90, 28, levelSelection == i);
                        }
                        drawMessage("Настройка звука");
                        break;

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        drawMessage("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        drawTextLines(creditLines, 33, 35, 12, creditsScroll);
                        drawMessage("(5) - выйти в меню", 120, 285, 17, 0);
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);

                        for (int i = 0; i < menuXs6.length; i++) {
                            drawFramedBox(menuLabels6[i], menuXs6[i], menuYs6[i], 90, 28, lastKey == i);
                        }
                        break;
                }
                break;
            }

            case 5: {
                switch (sub) {
                    case 1:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        break;

                    case 2:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        drawMessage("Вызов", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        // 20 * length / 2 is 10 per line, so 5 lines start at y 110, and 13 or
                        // more lines clamp to 35.
                        drawTextLines(creditLines, 33, Math.max(160 - 20 * creditLines.length / 2 + 0, 35), 12, creditsScroll);
                        drawMessage("Нажмите (5) для старта", 120, 285, 17, 0);
                        break;

                    case 4: {
                        drawBoard(false);
                        if (introPhase || dialogOpen) {
                            if (flashFrames == 0) {
                                Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0x80000000);
                                digitSprite.setFrame(4 + attemptNo);
                                digitSprite.setPosition(112, 120);
                                characterSprite.setPosition(120, 160);
                            }
                        } else if (allFilled && !finished && delayFrames == 0) {
                            endMirror.setFrame(7);
                            endMirror.setVariant(frameCounter % 8 / 4);
                            endMirror.setPosition(220, Math.min(272, 320) - 20);
                        }

                        startMirror.setFrame(33);
                        startMirror.setPosition(120, 320);

                        if (isKeyHeld(32)) {
                            startMirror.setFrame(35);
                        } else {
                            startMirror.setFrame(34);
                        }
                        startMirror.setPosition(0, 320);

                        if (isKeyHeld(64)) {
                            startMirror.setFrame(41);
                        } else {
                            startMirror.setFrame(40);
                        }
                        startMirror.setPosition(240, 320);

                        // elapsed time as mm:ss, the colon blinks while the clock runs
                        int M = (int) (elapsedMs * super.frameDelay) / 1000 / 60;
                        int S = (int) (elapsedMs * super.frameDelay) / 1000 % 60;
                        // The colon shows for the first half of each second and stays lit while a
                        // dialog is open or the board is full.
                        if (elapsedMs * super.frameDelay % 1000L < 500L || dialogOpen || allFilled) {
                            digitSprite.setFrame(15);
                            digitSprite.setPosition(116, 290);
                        }

                        // Minutes are taken modulo 60, so the display wraps back to 00 after
                        // 59:59.
                        digitSprite.setFrame(4 + M % 60 / 10);
                        digitSprite.setPosition(84, 290);
                        digitSprite.setFrame(4 + M % 60 % 10);
                        digitSprite.setPosition(100, 290);

                        digitSprite.setFrame(4 + S / 10);
                        digitSprite.setPosition(124, 290);
                        digitSprite.setFrame(4 + S % 10);
                        digitSprite.setPosition(140, 290);

                        if (elapsed > 96) {
                            endMirror.setFrame(1);
                            endMirror.setPosition(197, Math.min(272, 320) - 0 - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                        }
                        break;
                    }

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < menuXs5.length; i++) {
                            drawFramedBox(animNames[i], menuXs5[i], animOffsets[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < paletteNames.length; i++) {
                            drawFramedBox(paletteNames[i], colorRed[i], colorBlue[i] + 0, 90, 28, levelSelection == i);
                        }
                        drawMessage("Настройка звука");
                        break;

                    case 7:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        drawMessage("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        drawTextLines(creditLines, 33, 35, 12, creditsScroll);
                        drawMessage("(5) - выйти в меню", 120, 285, 17, 0);
                        break;

                    case 8:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);

                        for (int i = 0; i < fontStyles.length; i++) {
                            drawFramedBox(fontNames[i], fontStyles[i], fontFlags[i], 90, 28, lastKey == i);
                        }
                        drawMessage("Пропустить этап?");
                        break;

                    case 9: {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setFrame(0);
                        firstMirror.setPosition(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);
                        drawMessage("Результат", 152, 118, 17, 0);
                        StringBuffer scoreText = new StringBuffer(Integer.toString(score));
                        for (int i = 0; i < scoreText.length(); i++) {
                            // Subtracting 48 turns an ASCII digit into its value.
                            digitSprite.setFrame(4 + (scoreText.charAt(i) - 48));
                            // Centres the digits on x 152 at 16 pixels each; a score of 95 puts
                            // them at 136 and 152.
                            digitSprite.setPosition(152 - 16 * scoreText.length() / 2 + 16 * i, 152);
                        }
                        // The index is score / 10 - 8 clamped to 0..7. Below 90 gives 0, 90 to 99
                        // gives 1, and 150 and above gives 7, so gridNames needs 8 entries.
                        drawMessage(gridNames[Math.min(7, Math.max(0, score / 10 - 8))]);
                        break;
                    }
                }
                break;
            }
        }

        // Checked first, so no delayFrames popup is drawn while paused.
        if (isPaused()) {
            drawTextPanel(new String[]{"Больше игр на games.example", "Нажмите правый софт"}, 160, 1);
        } else if (delayFrames > 0) {
            switch (delayFrames) {
                case 1:
                    drawTextPanel(new String[]{"Пока недоступно"}, 160, 1);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 182);
                    break;
                case 2:
                    // rankNames[counter] is the next level, so counter must be below 4.
                    drawTextPanel(new String[]{rankNames[counter] + " открыт", " и доступен для игры."}, 160, 1);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 182);
                    break;
                case 3:
                    drawTextPanel(new String[]{"" + counter + "-" + lastPicked + " " + "доступен", "в меню выбора этапов"}, 160, 1);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 182);
                    break;
                case 4:
                    drawTextPanel(new String[]{"Пройдите уровень Умник"}, 160, 1);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 182);
                    break;
                case 5:
                    drawTextPanel(winMessages, 160, 1);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 182);
                    break;
                case 11:
                    drawTextPanel(levelNames, 160, 1);
                    componentAnim.setFrame(13);
                    componentAnim.setPosition(iconX, 150);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    // The marker sits 18 * length / 2 below y 160, plus 4; 3 lines put it at 160 +
                    // 27 + 4 = 191.
                    endMirror.setPosition(220, 160 + 18 * levelNames.length / 2 + 4);
                    break;
                case 12:
                    drawTextPanel(labels, 160, 1);
                    componentAnim.setFrame(2);
                    componentAnim.setPosition(iconX, 150);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 160 + 18 * labels.length / 2 + 4);
                    break;
                case 13:
                    drawTextPanel(aboutLines, 160, 1);
                    componentAnim.setFrame(0);
                    componentAnim.setPosition(iconX, 150);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 160 + 18 * aboutLines.length / 2 + 4);
                    break;
                case 14:
                    drawTextPanel(mosaicHelpLines, 160, 1);
                    componentAnim.setFrame(9);
                    componentAnim.setPosition(iconX, 150);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 160 + 18 * mosaicHelpLines.length / 2 + 4);
                    break;
                case 15:
                    drawTextPanel(filterHelpLines, 160, 1);
                    componentAnim.setFrame(7);
                    componentAnim.setPosition(iconX, 150);
                    endMirror.setFrame(7);
                    endMirror.setVariant(frameCounter % 8 / 4);
                    endMirror.setPosition(220, 160 + 18 * filterHelpLines.length / 2 + 4);
                    break;
            }
        }
    }
}
