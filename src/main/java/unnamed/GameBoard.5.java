package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the loading screen, the playing board, its overlays and the text panels. It also builds
 * the translucent pixel buffers those overlays use and fills the board for a new level.
 */
public final class GameBoard extends GameCanvas {
    public static final Font fontSmall = Font.getFont(0, 0, 8);
    public static final int[] rowStarts = {1, 10, 19, 35};
    public static final String[] levelNames;
    public static final String[] labels;
    public static int boardOffsetY;
    public static final int[] cardSlotXs;
    public static final int[] cardSlotYs;
    public static final int[] cellRight;
    public static final int[] cellBottom;
    public static final int[] beamColors;
    public static boolean autoRedraw;
    public static int counter;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Indexed [col][row] as 10x10. Rows and columns 0 and 9 form a border ring around the 8x8
     * interior (1..8). Cell (c, r) is drawn at x = c*20+20, y = r*20+52+boardOffsetY. For example,
     * col 3, row 2 gives (80, 92+boardOffsetY).
     */
    public static int[][] board;
    /**
     * Indexed [col][row][side] over the 8x8 interior only. Wall (c, r) belongs to board cell (c+1,
     * r+1), hence the +1 when drawing.
     */
    public static int[][][] wallFlags;
    public static int dragCode;
    public static int[] colOffsets;
    public static int[][][][] animationFrames;
    public static int[][] bufferD;
    public static int[][] bufferE;
    public static int[][] bufferF;
    public static int[][] bufferG;
    public static int[][] bufferH;
    public static Image background;
    public static boolean[] animating;
    public static int[] particleFrame;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] levelScores;
    public static int[] lastMoves;
    public static int selectedIndex;
    public static int delayFrames;
    public static boolean allFilled;
    public static boolean introPhase;
    public static boolean dialogOpen;
    public static int frameCounter;
    public static int highScore;
    public static int comboCount;
    public static boolean[] itemFlags;
    public static int[] cellCodes;
    public static int[][] distanceGrid;
    public static int freeCells;
    public static int menuSelection;
    public static Sprite componentAnim;
    public static Sprite componentAnimAlt;
    public static Sprite crystalAnim;
    public static Sprite[] mirrors;
    public static Sprite endMirror;
    public static Sprite firstMirror;
    public static Image ballImage;
    public static Graphics scratchGraphics;

    public final void updateLoading(int frame) {
        // The phase advances 8 per call and wraps to 0 once it passes 1530.
        selectedIndex += 8;
        if (selectedIndex > 1530) {
            selectedIndex = 0;
        }

    }

    public final void drawLoading(int frame) {
        Graphics graphics;
        (graphics = Gfx.getGraphics()).setFont(fontSmall);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("Загрузка...", 120, 274, 17);

        for(int x = 0; x < 240; ++x) {
            // Adding selectedIndex shifts the hue per column, so the stripe scrolls as the phase
            // advances.
            graphics.setColor(this.hueToRgb((x + selectedIndex) * 3));
            graphics.drawLine(x, 300, x, 304);
        }

    }

    public static final void drawMessage(String message) {
        Object unused = null;
        Graphics graphics = Gfx.getGraphics();
        String[] lines = wrapText(new String[]{message}, 178);
        Gfx.drawImage(38, 10, 15, 0);
        graphics.setColor(16777215);
        // This centres the wrapped lines in a 52-pixel band starting at y 15. Two lines give 15 +
        // 6 = 21. Three lines give 15 - 4 = 11, overflowing upward.
        int top = 15 + (52 - lines.length * 20) / 2;
        drawCenteredTextLines(lines, 28, top, 52, 0);
    }

    public static final void drawBoard(boolean showOverlay) {
        Graphics graphics;
        (graphics = Gfx.getGraphics()).drawImage(background, 0, boardOffsetY, 20);
        if (autoRedraw && showOverlay) {
            // The 160x160 ARGB overlay starts at x 40, y 72: the pixel origin of board cell (1,
            // 1). So it covers exactly the interior.
            graphics.drawRGB(colOffsets, 0, 160, 40, 72 + boardOffsetY, 160, 160, true);
        }

        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 10; ++col) {
                if (board[col][row] != 0) {
                    // Cell word layout: bits 0-3 are the 1-based variant, bits 4-7 the kind, bits
                    // 8-11 a sub-frame and bits 12-15 a state. Sprite frames are computed as base
                    // + variant - 1, so a variant of 0 on a non-empty cell would select the frame
                    // before the base.
                    int kind = board[col][row] >> 4 & 15;
                    int variant = board[col][row] & 15;
                    switch(kind) {
                    case 1:
                        componentAnim.setFrame(13 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 3:
                        componentAnim.setFrame(0 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 4:
                        componentAnim.setFrame(2 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 5:
                        componentAnim.setFrame(6 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 6:
                        componentAnim.setFrame(9 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                    }

                    switch(kind) {
                    case 2:
                        int state = board[col][row] >> 12 & 15;
                        int subFrame = board[col][row] >> 8 & 15;
                        int pose = 0;
                        // State 2 draws a crystal plus a marker that blinks every 4 frames. Any
                        // state other than 0, 1 or 2 draws nothing for this cell.
                        if (state != 0 && state != 1) {
                            if (state == 2) {
                                if (row == 0) {
                                    crystalAnim.setFrame(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY - 10);
                                    // f%8/4 is 0 for frames 0-3 and 1 for frames 4-7, so the
                                    // marker shows on half of each 8-frame cycle.
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setFrame(0);
                                        endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY - 10);
                                    }
                                } else if (col == 9) {
                                    crystalAnim.setFrame(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setFrame(0);
                                        endMirror.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                                    }
                                } else if (row == 9) {
                                    crystalAnim.setFrame(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY + 10);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setFrame(0);
                                        endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY + 10);
                                    }
                                } else if (col == 0) {
                                    crystalAnim.setFrame(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20 - 10, row * 20 + 52 + boardOffsetY);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setFrame(0);
                                        endMirror.drawAt(col * 20 + 20 - 10, row * 20 + 52 + boardOffsetY);
                                    }
                                }
                            }
                            continue;
                        }

                        if (state != 0 && state == 1) {
                            int bounce;
                            // bounce = min(f%8, 8-f%8) runs 0,1,2,3,4,3,2,1. This maps to pose 0
                            // for 0-1, pose 1 for 2 and pose 2 for 3-4, giving a looping bob.
                            if ((bounce = Math.min(frameCounter % 8, 8 - frameCounter % 8)) < 2) {
                                pose = 0;
                            } else if (bounce < 3) {
                                pose = 1;
                            } else {
                                pose = 2;
                            }

                            subFrame = frameCounter % 8;
                        }

                        // The edges are tested in the order top, right, bottom, left. A corner
                        // cell therefore takes the first matching edge. A kind-2 cell in the
                        // interior is not drawn.
                        if (row == 0) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 3, row * 20 + 52 - 10 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            // counter selects the mirror sprite set and must be at least 1, or the
                            // index is -1.
                            mirrors[counter - 1].setFrame(16 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + 10 + boardOffsetY);
                            crystalAnim.setFrame(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 - 10 + boardOffsetY - 2);
                        } else if (col == 9) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 10 + 3, row * 20 + 52 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setFrame(28 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setFrame(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY - 2);
                        } else if (row == 9) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 3, row * 20 + 52 + 10 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setFrame(20 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setFrame(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + 10 + boardOffsetY - 2);
                        } else if (col == 0) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 - 10 + 3, row * 20 + 52 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setFrame(24 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setFrame(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20 - 10, row * 20 + 52 + boardOffsetY - 2);
                        }
                    }
                }
            }
        }

        for(int row = 0; row < 8; ++row) {
            for(int col = 0; col < 8; ++col) {
                for(int side = 0; side < 4; ++side) {
                    if (wallFlags[col][row][side] != 0) {
                        int orientation = 0;
                        int colorIndex = 0;
                        int dx = 0;
                        int dy = 0;
                        // Sides 0-3 are top, right, bottom, left. The offsets place a 10x10 tile
                        // in the matching half of the 20x20 cell. Top and bottom use orientation
                        // 0, left and right orientation 1.
                        switch(side) {
                        case 0:
                            orientation = 0;
                            dx = 5;
                            dy = 0;
                            break;
                        case 1:
                            orientation = 1;
                            dx = 10;
                            dy = 5;
                            break;
                        case 2:
                            orientation = 0;
                            dx = 5;
                            dy = 10;
                            break;
                        case 3:
                            orientation = 1;
                            dx = 0;
                            dy = 5;
                        }

                        // Any non-zero flag value not listed keeps colorIndex 0.
                        switch(wallFlags[col][row][side]) {
                        case 2:
                            colorIndex = 4;
                            break;
                        case 3:
                            colorIndex = 2;
                            break;
                        case 4:
                            colorIndex = 0;
                            break;
                        case 6:
                            colorIndex = 1;
                            break;
                        case 7:
                            colorIndex = 3;
                        }

                        // fade runs 0..4 and back, matching the 5 fade levels built in initImages.
                        int fade = Math.min(frameCounter % 8, 8 - frameCounter % 8);
                        graphics.drawRGB(animationFrames[orientation][colorIndex][fade], 0, 10, 20 + 20 * (col + 1) + dx, 52 + boardOffsetY + 20 * (row + 1) + dy, 10, 10, true);
                    }
                }
            }
        }

        if (dragCode != 0) {
            int dragKind = dragCode >> 4;
            int dragVariant = dragCode & 15;
            switch(dragKind) {
            case 1:
                // Only 4 bits are masked for the variant; the kind is taken as dragCode >> 4
                // without a mask. dragVariant must be 1..N, where N is the buffer's frame count
                // (4, 2, 4, 3, 4). The preview sits at the cursor's interior cell, hence cursorCol
                // + 1.
                graphics.drawRGB(bufferD[dragVariant - 1], 0, 20, (cursorCol + 1) * 20 + 20, (cursorRow + 1) * 20 + 52 + boardOffsetY, 20, 20, true);
                break;
            case 3:
                graphics.drawRGB(bufferE[dragVariant - 1], 0, 20, (cursorCol + 1) * 20 + 20, (cursorRow + 1) * 20 + 52 + boardOffsetY, 20, 20, true);
                break;
            case 4:
                graphics.drawRGB(bufferF[dragVariant - 1], 0, 20, (cursorCol + 1) * 20 + 20, (cursorRow + 1) * 20 + 52 + boardOffsetY, 20, 20, true);
                break;
            case 5:
                graphics.drawRGB(bufferG[dragVariant - 1], 0, 20, (cursorCol + 1) * 20 + 20, (cursorRow + 1) * 20 + 52 + boardOffsetY, 20, 20, true);
                break;
            case 6:
                graphics.drawRGB(bufferH[dragVariant - 1], 0, 20, (cursorCol + 1) * 20 + 20, (cursorRow + 1) * 20 + 52 + boardOffsetY, 20, 20, true);
            }
        }

        // The cursor is hidden during the intro, dialogs, the filled-board state and any pending
        // delay.
        if (!introPhase && !dialogOpen && !allFilled && delayFrames == 0) {
            componentAnimAlt.drawAt(20 + 20 * (cursorCol + 1), 52 + boardOffsetY + 20 * (cursorRow + 1));
        }

        for(int particle = 0; particle < 96; ++particle) {
            if (animating[particle]) {
                // Source x alternates between 0 and 5 every 4 frames. particleFrame is 1-based and
                // picks the 5-pixel row. levelScores/255 and lastMoves/255 are added as offsets,
                // and -2 centres the 5x5 region on the point.
                Gfx.drawRegion(40, frameCounter % 8 / 4 * 5, (particleFrame[particle] - 1) * 5, 5, 5, 0, particleX[particle] + levelScores[particle] / 255 - 2, particleY[particle] + lastMoves[particle] / 255 - 2, 0);
            }
        }

    }

    public static final void drawTextPanel(String[] lines, int y, int align) {
        Graphics graphics = Gfx.getGraphics();
        if (align == 1) {
            // Align 1 centres the panel on y. For example, 3 lines at y 160 start at 130.
            y -= 20 * lines.length / 2;
        }

        int[] xs = new int[]{0, 240, 240, 0};
        // The panel extends 4 pixels above and below the 20-pixel text rows. It is filled with
        // translucent black (alpha 160), with a 1-pixel yellow rule on its top and bottom edges.
        int[] ys = new int[]{y - 4, y - 4, y + 20 * lines.length + 4, y + 20 * lines.length + 4};
        Gfx.fillPolygon(xs, 0, ys, 0, 4, -1610612736);
        graphics.setColor(16776960);
        graphics.fillRect(xs[0], ys[0], xs[1] - xs[0], 1);
        graphics.fillRect(xs[3], ys[3], xs[2] - xs[3], 1);
        graphics.setColor(16777215);

        for(int line = 0; line < lines.length; ++line) {
            graphics.drawString(lines[line], 120, y + line * 20 + 10 - 9, 17);
        }

    }

    public static final void drawFramedBox(String text, int x, int y, int width, int height, boolean highlighted) {
        Graphics graphics = Gfx.getGraphics();
        int style = 0;
        if (highlighted) {
            style = 1;
            graphics.setColor(4399618);
        } else {
            graphics.setColor(0);
        }

        graphics.fillRect(x, y, width, height);
        // Each style uses 8 consecutive frames, so the highlighted style starts at frame 9.
        firstMirror.setFrame(1 + style * 8);
        firstMirror.drawAt(x, y);
        firstMirror.setFrame(2 + style * 8);
        firstMirror.drawAt(x + width - 8, y);
        firstMirror.setFrame(3 + style * 8);
        firstMirror.drawAt(x, y + height - 8);
        firstMirror.setFrame(4 + style * 8);
        firstMirror.drawAt(x + width - 8, y + height - 8);

        int pos;
        // Edge tiles stop short of the last 16 pixels; one more tile is then drawn at width-16.
        // This closes any gap when width is not a multiple of 8. Width and height should be at
        // least 16.
        for(pos = x + 8; pos < x + width - 16; pos += 8) {
            firstMirror.setFrame(5 + style * 8);
            firstMirror.drawAt(pos, y);
            firstMirror.setFrame(6 + style * 8);
            firstMirror.drawAt(pos, y + height - 8);
        }

        firstMirror.setFrame(5 + style * 8);
        firstMirror.drawAt(x + width - 16, y);
        firstMirror.setFrame(6 + style * 8);
        firstMirror.drawAt(x + width - 16, y + height - 8);

        for(pos = y + 8; pos < y + height - 16; pos += 8) {
            firstMirror.setFrame(7 + style * 8);
            firstMirror.drawAt(x, pos);
            firstMirror.setFrame(8 + style * 8);
            firstMirror.drawAt(x + width - 8, pos);
        }

        firstMirror.setFrame(7 + style * 8);
        firstMirror.drawAt(x, y + height - 16);
        firstMirror.setFrame(8 + style * 8);
        firstMirror.drawAt(x + width - 8, y + height - 16);
        graphics.setColor(16777215);
        graphics.drawString(text, x + width / 2, y + height / 2 - 9, 17);
    }

    public static final void drawTextLines(String[] lines, int x, int y, int maxLines, int first) {
        Graphics graphics = Gfx.getGraphics();

        // The loop is clamped to lines.length, so first beyond the end draws nothing.
        for(int line = first; line < Math.min(lines.length, first + maxLines); ++line) {
            graphics.drawString(lines[line], x, y + (line - first) * 20, 0);
        }

    }

    public static final void drawCenteredTextLines(String[] lines, int x, int y, int maxLines, int first) {
        Graphics graphics = Gfx.getGraphics();

        for(int line = first; line < Math.min(lines.length, first + maxLines); ++line) {
            // Lines are centred on x 120, the middle of the 240-pixel screen, regardless of x.
            graphics.drawString(lines[line], 120, y + (line - first) * 20, 17);
        }

    }

    public static final void drawShadowedText(String text, int x, int y, int anchor, int style) {
        Graphics graphics = Gfx.getGraphics();
        switch(style) {
        case 0:
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, anchor);
            break;
        case 1:
            // The black copy is drawn first, one pixel down-right, so the white text lands on top.
            // Styles other than 0 and 1 draw nothing.
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, anchor);
        }

    }

    /**
     * The arrays must already be allocated: animationFrames as [2][5][5][100] and each buffer row
     * as 400 ints. The componentAnim frames read here must match the bases drawBoard uses for each
     * kind.
     */
    public final void initImages() {
        for(int orientation = 0; orientation < 2; ++orientation) {
            for(int colorIndex = 0; colorIndex < 5; ++colorIndex) {
                for(int fade = 0; fade < 5; ++fade) {
                    for(int y = 0; y < 10; ++y) {
                        for(int x = 0; x < 10; ++x) {
                            int alpha;
                            if (orientation == 0) {
                                // Orientation 0 is fully opaque in columns 4 and 5 and fades
                                // toward the left and right edges. Orientation 1 does the same by
                                // row.
                                if (Math.min(x + 1, 10 - x) == 5) {
                                    alpha = 255;
                                } else {
                                    // For example, fade 0 at x 0 gives 96*1/5 = 19; fade 4 at x 3
                                    // gives 224*4/5 = 179.
                                    alpha = (96 + fade * 32) * Math.min(x + 1, 10 - x) / 5;
                                }
                            } else if (Math.min(y + 1, 10 - y) == 5) {
                                alpha = 255;
                            } else {
                                alpha = (96 + fade * 32) * Math.min(y + 1, 10 - y) / 5;
                            }

                            // y*20/2 + x is y*10 + x: a 10-pixel scanline, as drawRGB reads it.
                            // Each tile holds 100 ints, and the alpha sits in the top byte over
                            // the beam colour.
                            animationFrames[orientation][colorIndex][fade][y * 20 / 2 + x] = (alpha << 24) + beamColors[colorIndex];
                        }
                    }
                }
            }
        }

        ballImage = Image.createImage(20, 20);
        scratchGraphics = ballImage.getGraphics();

        // Each sprite frame is rendered on white; white pixels become transparent, the rest semi-transparent.
        for(int frame = 0; frame < 4; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setFrame(13 + frame);
            componentAnim.drawTo(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferD[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferD[frame][pixel] & 16777215) == 16777215) {
                    bufferD[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferD[frame][pixel]);
                    int green = getGreen(bufferD[frame][pixel]);
                    int blue = getBlue(bufferD[frame][pixel]);
                    // -1610612736 is 0xA0000000, so every non-white pixel gets alpha 160 with its
                    // RGB kept. For example, pure red becomes 0xA0FF0000.
                    bufferD[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        for(int frame = 0; frame < 2; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setFrame(0 + frame);
            componentAnim.drawTo(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferE[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferE[frame][pixel] & 16777215) == 16777215) {
                    bufferE[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferE[frame][pixel]);
                    int green = getGreen(bufferE[frame][pixel]);
                    int blue = getBlue(bufferE[frame][pixel]);
                    bufferE[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        for(int frame = 0; frame < 4; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setFrame(2 + frame);
            componentAnim.drawTo(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferF[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferF[frame][pixel] & 16777215) == 16777215) {
                    bufferF[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferF[frame][pixel]);
                    int green = getGreen(bufferF[frame][pixel]);
                    int blue = getBlue(bufferF[frame][pixel]);
                    bufferF[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        for(int frame = 0; frame < 3; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setFrame(6 + frame);
            componentAnim.drawTo(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferG[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferG[frame][pixel] & 16777215) == 16777215) {
                    bufferG[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferG[frame][pixel]);
                    int green = getGreen(bufferG[frame][pixel]);
                    int blue = getBlue(bufferG[frame][pixel]);
                    bufferG[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        for(int frame = 0; frame < 4; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setFrame(9 + frame);
            componentAnim.drawTo(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferH[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferH[frame][pixel] & 16777215) == 16777215) {
                    bufferH[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferH[frame][pixel]);
                    int green = getGreen(bufferH[frame][pixel]);
                    int blue = getBlue(bufferH[frame][pixel]);
                    bufferH[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        // The scratch image is only needed while the buffers are built.
        scratchGraphics = null;
        ballImage = null;
        ((GameCanvas)this).unloadImage(0);
    }

    /**
     * Rebuilds board, itemFlags and distanceGrid from scratch. The loop exits only once
     * menuSelection reaches target, so the calls inside must eventually raise it.
     */
    public static final void generateLevel(int target) {
        menuSelection = 0;
        highScore = 0;
        comboCount = 0;

        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 10; ++col) {
                board[col][row] = 0;
            }
        }

        for(int item = 0; item < 64; ++item) {
            itemFlags[item] = false;
        }

        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 10; ++col) {
                distanceGrid[col][row] = 0;
            }
        }

        do {
            placeRandomShip();
            if (menuSelection >= target) {
                break;
            }

            while(freeCells > 0) {
                planAiShot();
                if (menuSelection >= target) {
                    break;
                }
            }
        } while(menuSelection < target);

        // Only the interior is wiped; the border ring built during generation is kept.
        for(int row = 1; row < 9; ++row) {
            for(int col = 1; col < 9; ++col) {
                board[col][row] = 0;
            }
        }

        // Items are placed in index order and placement stops at the first unset flag. With at
        // most 64 items for 64 interior cells, an empty cell always exists.
        for(int item = 0; item < 64; ++item) {
            int unused = 0;
            if (!itemFlags[item]) {
                return;
            }

            int x;
            int y;
            do {
                x = 1 + Gfx.nextRandom(8);
                // The 1 + keeps placement off column and row 0.
                y = 1 + Gfx.nextRandom(8);
            } while(board[x][y] != 0);

            // cellCodes[item] must be non-zero, or this cell could be picked again.
            board[x][y] = cellCodes[item];
        }

    }
}
