package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one board state. That state lives as long as the
 * class stays loaded and is not reset when a new instance is created.
 */
public final class GameBoard extends GameCanvas {

    /**
     * In MIDP, face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL. The font is
     * fetched once, when the class is first loaded.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Paired by index with rowStarts, so both arrays must keep the same length of four.
     */
    public static final int[] cellSizes = {9, 9, 16, 16};
    /**
     * Each start is the previous start plus the previous size: 1+9=10, 10+9=19, 19+16=35. Changing
     * one entry in either table means shifting every later start here.
     */
    public static final int[] rowStarts = {1, 10, 19, 35};
    // sine of 0..90 degrees, scaled by 256
    public static final int[] indexOffsets = {
        0, 4, 9, 13, 18, 22, 27, 31,
        36, 40, 44, 49, 53, 58, 62, 66,
        71, 75, 79, 83, 88, 92, 96, 100,
        104, 108, 112, 116, 120, 124, 128, 132,
        136, 139, 143, 147, 150, 154, 158, 161,
        165, 168, 171, 175, 178, 181, 184, 187,
        190, 193, 196, 199, 202, 204, 207, 210,
        212, 215, 217, 219, 222, 224, 226, 228,
        230, 232, 234, 236, 237, 239, 241, 242,
        243, 245, 246, 247, 248, 249, 250, 251,
        252, 253, 254, 254, 255, 255, 255, 256,
        256, 256, 256
    };
    public static final String[] rankNames = {
        "\u0423\u0447\u0435\u043d\u0438\u043a", 
        "\u0423\u043c\u043d\u0438\u043a", 
        "\u0413\u0435\u043d\u0438\u0439", 
        "\u041c\u0443\u0434\u0440\u0435\u0446"
    }; // = Uchenik(Pupil), Umnik(Smart), Genius, Sage
    public static final String[] winMessages = {
        "Вы прошли все уровни!",
        "Карта"
    };
    public static final String[] callMessages = {
        "Вы прошли Вызов",
        "Настойчивей!"
    };
    /**
     * The first entry ends with a comma and the second continues the same sentence. Keep the two
     * together and in this order.
     */
    public static final String[] hintMessages = {
        "Переместите лазер так,",
        "чтобы он светил на камень."
    };
    /**
     * This and the other finals with no initializer are blank finals. Java requires each one to be
     * assigned exactly once during class initialization, and any later assignment fails to
     * compile.
     */
    public static final String[] levelNames;
    public static final String[] helpTexts;
    public static final String[] labels;
    public static final String[] buttonLabels;
    public static final String[] aboutLines;
    public static final String[] errorMessages;
    public static final String[] mosaicHelpLines;
    public static final String[] filterHelp;
    public static final String[] filterHelpLines;
    public static final int baseY;
    /**
     * Unlike the final baseY, this offset is mutable, so any code that positions the board from it
     * sees changes made at run time.
     */
    public static int boardOffsetY;
    public static final int iconX;
    public static final int[] levelWidths;
    public static final int[] cardSlotXs;
    public static final int[] cellLeft;
    public static final int[] cardSlotYs;
    public static final int[] cellRight;
    public static final int[] cellBottom;
    public static final int[] cellPlus;
    public static final int[] cellMinus;
    public static final int[] levelXs;
    public static final int[] levelYs;
    public static final int[] bonusCounts;
    public static final int[] bonusPositions;
    public static final int[] levelWidths2;
    public static final int[] levelWidthsAlias;
    public static final int[] levelHeights;
    public static final int[] levelHeightsAlias;
    public static final String[] hintTitles;
    public static final int[] menuWidths;
    public static final int[] menuWidthsAlias;
    public static final int[] menuHeights;
    public static final int[] menuHeightsAlias;
    public static final String[] menuLabels3;
    public static final int[] pauseMenuWidths;
    public static final int[] menuXs5;
    public static final int[] animSpeeds;
    public static final int[] animOffsets;
    public static final String[] animNames;
    public static final int[] optionsMenuWidths;
    public static final int[] menuXs6;
    public static final int[] optionsMenuHeights;
    public static final int[] menuYs6;
    public static final String[] menuLabels6;
    public static final int[] colorIndices;
    public static final int[] colorRed;
    public static final int[] colorGreen;
    public static final int[] colorBlue;
    public static final String[] colorNames;
    public static final String[] paletteNames;
    public static final int[] fontSizes;
    public static final int[] fontStyles;
    public static final int[] fontFaces;
    public static final int[] fontFlags;
    public static final String[] fontNames;
    public static final int[] cursorX;
    public static final int[] cursorY;
    public static final int[] cursorSpeeds;
    public static final int[] cursorFrames;
    public static final String[] creditsLines;
    public static final String[] creditPages;
    public static final int[] gridOffsets;
    public static final int[] colDeltas;
    public static final int[] flashXs;
    public static final int[] flashYs;
    public static final String[] gridNames;
    public static final int[] reflectionAngles;
    public static final int[] menuOrder;
    public static final int[] cellMask;
    public static final int[] beamColors;
    public static boolean autoRedraw;
    public static boolean[] bonusUnlocked;
    public static boolean[] cellFilled;
    public static boolean[] achieved;
    public static int counter;
    public static int cursorX2;
    public static int cursorY2;
    public static byte[][] initialBoard;
    public static int[][] levelMap;
    public static int cursorCol;
    public static int cursorRow;
    public static int[][] board;
    public static int[][][] wallFlags;
    public static int[][][] animFrames;
    public static int dragCode;
    public static int[][] targetGrid;
    public static int[] pixelBuffer;
    public static int[] colOffsets;
    public static int[][][][] animationFrames;
    public static int[][] bufferD;
    public static int[][] bufferE;
    public static int[][] bufferF;
    public static int[][] bufferG;
    public static int[][] bufferH;
    public static Image background;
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
    public static int selectedIndex;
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
    public static int levelSelection;
    public static String[] creditLines;
    public static int highScore;
    public static int comboCount;
    public static boolean[] itemFlags;
    public static int[] cellCodes;
    public static int[] columnWidths;
    public static int[] itemKinds;
    public static int[][] distanceGrid;
    public static int[][] colCosts;
    public static int freeCells;
    public static int menuSelection;
    public static int bestTime;
    public static int bestScore;
    public static int bestMoves;
    public static int count2Ship;
    public static int count1Ship;
    public static int attemptNo;
    public static int elapsedMs;
    public static int[] pickedItems;
    public static int score;
    public static int difficulty;
    public static int bonusX;
    public static int bonusY;
    public static int[][] cardXs;
    public static int[][] cardYs;
    public static Level componentSheet;
    public static Sprite componentAnim;
    public static Sprite componentAnimAlt;
    public static Level crystalSheet;
    public static Sprite crystalAnim;
    public static Level[] cells;
    public static Sprite[] mirrors;
    public static Level startCell;
    public static Sprite startMirror;
    public static Level endCell;
    public static Sprite endMirror;
    public static Level firstCell;
    public static Sprite firstMirror;
    public static Level lastCell;
    public static Sprite characterSprite;
    public static Sprite digitSprite;
    public static Level mapSheet;
    public static Sprite cardSprite;
    public static Level prevCell;
    public static Sprite markSprite;
    public static Level spareCell;
    public static Sprite dialSprite;
    public static Image backgroundImage;
    public static Image ballImage;
    public static Graphics scratchGraphics;
    /**
     * DataInputStream reads multi-byte values in big-endian order. Since the stream is shared,
     * reads must happen in the same sequence the data was written.
     */
    public static DataInputStream dataStream;
}
