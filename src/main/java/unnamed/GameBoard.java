/*
 * Runs a light-beam puzzle on a 240 by 320 MIDP canvas, with every piece of state held in static
 * fields. enterScene builds what a scene needs, updateScene advances one frame of input and logic
 * for the current scene and sub-step, drawScene paints that scene from the same fields, and
 * exitScene drops arrays and image slots again. Beams are traced through board, initialBoard and
 * the per-cell slots in animFrames, either in one go (updateCellStates in play, updateBoard while
 * generating challenge boards) or one step per frame during the solve replay. The traced segments
 * end up in wallFlags, which drawBoard paints and renderLighting turns into a lit overlay. Story
 * boards come from resource files, challenge boards from generateLevel, and progress goes through
 * save and load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every field is static, so all instances share one board state. That state lives as long as the
 * class stays loaded and is not reset when a new instance is created.
 *
 * This class holds the scene state machine for the puzzle. All state is static. Scenes are
 * selected by setScene(scene, action), and actions within a scene by setNextArg.
 *
 * Draws every screen of the game from the static state below. All coordinates assume a 240 by 320
 * screen.
 *
 * Renders the loading screen, the playing board, its overlays and the text panels. It also builds
 * the translucent pixel buffers those overlays use and fills the board for a new level.
 *
 * Board state of the puzzle: item placement, signal propagation across the board,
 * random board generation, text wrapping and achievement checks.
 */
public final class GameBoard extends GameCanvas {

    /**
     * In MIDP, face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL. The font is
     * fetched once, when the class is first loaded.
     *
     * Font.getFont asks for the system face, plain style, small size. drawScene sets it
     * once, and every text call uses it.
     *
     * System face, plain style, small size; wrapText measures every line with this font.
     *
     * The arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Paired by index with rowStarts, so both arrays must keep the same length of four.
     *
     * These are the levels per chapter. Chapter c (counter, 1..4) covers levels rowStarts[c - 1]
     * .. rowStarts[c - 1] + cellSizes[c - 1] - 1, which is 1-9, 10-18, 19-34 and 35-50. Sizes 9
     * and 16 give the 3x3 and 4x4 level grids.
     *
     * Stage count of each of the four levels. 9 stages draw as a 3 by 3 grid, 16 as a 4 by 4 grid.
     */
    public static final int[] cellSizes = {9, 9, 16, 16};

    /**
     * Each start is the previous start plus the previous size: 1+9=10, 10+9=19, 19+16=35. Changing
     * one entry in either table means shifting every later start here.
     *
     * These are 1-based first level numbers. The arrays achieved and cellFilled are indexed by
     * level number - 1.
     *
     * One-based index of each level's first stage in cellFilled and achieved. Each start is the
     * previous start plus the previous size (19 + 16 = 35), so the four levels cover indices 0 to
     * 49 and those arrays need at least 50 entries.
     *
     * rowStarts are 1-based. Together with cellSizes they give the groups 0-8, 9-17, 18-33 and
     * 34-49, which are the 50 entries resetDefaults clears.
     */
    public static final int[] rowStarts = {1, 10, 19, 35};

    // sine of 0..90 degrees, scaled by 256
    public static final int[] sineTable = {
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

    /**
     * Chapter names. The map's framed label reads rankNames[counter - 1] for the current chapter.
     * The unlock messages read rankNames[counter], so there the entry after the current chapter is
     * named.
     */
    public static final String[] rankNames = {
        "\u0423\u0447\u0435\u043d\u0438\u043a", 
        "\u0423\u043c\u043d\u0438\u043a", 
        "\u0413\u0435\u043d\u0438\u0439", 
        "\u041c\u0443\u0434\u0440\u0435\u0446"
    }; // = Uchenik(Pupil), Umnik(Smart), Genius, Sage
    /**
     * Panel lines shown while delayFrames is 5. Level select sets that value when checkGoal(5)
     * holds and bonusUnlocked[4] is still false.
     */
    public static final String[] winMessages = {
        "Вы прошли все уровни!",
        "Карта"
    };
    /**
     * Panel lines drawn at the end of the activeSlot 5 sequence on the chapter map, from
     * frameCounter 72 on, after all four pieces have slid into place.
     */
    public static final String[] callMessages = {
        "Вы прошли Вызов",
        "Настойчивей!"
    };

    /**
     * Help panel for delayFrames 11, which the intro of level 1 sets. It is drawn beside component
     * animation 13, the first type 1 frame.
     */
    public static final String[] laserHelpLines = {
        "Переместите лазер так,",
        "чтобы он светил на камень."
    };

    public static final String[] helpTexts;
    /**
     * Help panel for delayFrames 12 (level 2). It is drawn beside component animation 2, the first
     * type 4 frame.
     */
    public static final String[] splitterHelpLines;
    public static final String[] buttonLabels;
    /**
     * Help panel for delayFrames 13 (level 3). It is drawn beside component animation 0, the first
     * type 3 frame.
     */
    public static final String[] mirrorHelpLines;
    public static final String[] errorMessages;
    /**
     * Help panel for delayFrames 14 (level 4). It is drawn beside component animation 9, the first
     * type 6 frame.
     */
    public static final String[] prismHelpLines;
    /**
     * Help panel for delayFrames 15 (level 5). It is drawn beside component animation 7, which is
     * type 5 with param 2.
     */
    public static final String[] filterHelpLines;
    /**
     * Y of image 24 on the title and chapter-map screens. During the title slide-in the shrinking
     * offset max(176 - frameCounter * 8, 0) is added to it.
     */
    public static final int baseY;

    /**
     * Vertical shift added to every board position: background, lit overlay, pieces, targets, beam
     * strips, cursor and spark start points. It starts at Java's default of 0.
     */
    public static int boardOffsetY;
    /**
     * X of the component icon on help panels. The icon sits at y 150, left of the centred panel
     * text.
     */
    public static final int iconX;
    /**
     * X of each chapter card on the map, indexed by chapter - 1 together with cardSlotYs. Chapter
     * 1 is at the bottom (120, 262), 2 on the right, 3 on the left and 4 at the top. This matches
     * the map keys that choose chapter 1, 2, 3 and 4 with the masks that move the board cursor
     * down, right, left and up.
     */
    public static final int[] cardSlotXs;
    public static final int[] cellLeft;
    public static final int[] cardSlotYs;
    public static final int[] cellRight;
    /**
     * X of each chapter's framed name box on the map; cellMinus holds the matching y. The blinking
     * arrow is drawn 44 pixels right of and 44 pixels below the box corner: 36 + 8 across, 18 + 16
     * + 10 down.
     */
    public static final int[] cellBottom;
    public static final int[] cellPlus;
    public static final int[] cellMinus;
    public static final int[] levelXs;
    public static final int[] levelYs;
    /**
     * X of images 34 to 37 in the final map sequence, paired with bonusPositions for y. Together
     * the four images fill a 2 by 2 layout at x 20 or 120 and y 60 or 160.
     */
    public static final int[] bonusCounts;
    public static final int[] bonusPositions;
    /**
     * Top-left corners of the five main-menu boxes. Each box is 90 by 28 and the next starts 34
     * pixels lower. The draw loop runs over mainMenuLabels, so the coordinate arrays must be at
     * least as long.
     */
    public static final int[] mainMenuXs;
    public static final int[] mainMenuYs;
    public static final String[] mainMenuLabels;
    /**
     * Top-left corners of the six pause-menu boxes in story play. drawScene loops over
     * pauseMenuXs, so pauseMenuYs and pauseMenuLabels need the same six entries.
     */
    public static final int[] pauseMenuXs;
    public static final int[] pauseMenuYs;
    public static final String[] pauseMenuLabels;
    public static final int[] pauseMenuWidths;
    /**
     * Top-left corners of the four challenge pause-menu boxes. The loop length is taken from this
     * array.
     */
    public static final int[] challengeMenuXs;
    public static final int[] animSpeeds;
    public static final int[] challengeMenuYs;
    public static final String[] challengeMenuLabels;
    public static final int[] optionsMenuWidths;
    /**
     * Top-left corners of the three boxes on the solved-level menu: next level, replay and level
     * select, in the order the update code acts on lastKey.
     */
    public static final int[] solvedMenuXs;
    public static final int[] optionsMenuHeights;
    public static final int[] solvedMenuYs;
    public static final String[] solvedMenuLabels;
    public static final int[] colorIndices;
    /**
     * Boxes of the four volume settings. The highlight follows volumeIndex, so the entry drawn lit
     * is the setting currently in force.
     */
    public static final int[] volumeMenuXs;
    public static final int[] colorGreen;
    public static final int[] volumeMenuYs;
    public static final String[] colorNames;
    public static final String[] volumeNames;
    public static final int[] fontSizes;
    /**
     * Boxes of the two answers on the skip-board question in challenge mode. lastKey 0 skips the
     * board and 1 returns to play.
     */
    public static final int[] yesNoXs;
    public static final int[] fontFaces;
    public static final int[] yesNoYs;
    public static final String[] yesNoLabels;
    public static final int[] cursorX;
    /**
     * Holds the x coordinate of the chapter image 34 + counter - 1 drawn on menu screens, one per
     * chapter; cursorFrames holds the matching y.
     */
    public static final int[] cursorY;
    public static final int[] cursorSpeeds;
    public static final int[] cursorFrames;
    /**
     * Paragraphs for the about screens. wrapText splits them to width 174, and drawTextLines shows
     * 12 lines at a time starting at textScroll.
     */
    public static final String[] aboutText;
    public static final String[] challengeRules;

    /**
     * Row and column steps per direction.
     */
    public static final int[] gridOffsets;

    /**
     * Row step per side index, paired with gridOffsets for the column step. Side 0 leads to the
     * row above, 1 to the column on the right, 2 to the row below and 3 to the column on the left.
     * Piece directions are 1-based, so direction d uses index d - 1.
     */
    public static final int[] colDeltas;
    /**
     * Corners of the 200 by 200 board square from (20, 52) to (220, 252), with flashYs, for
     * fillPolygon. The dark intro overlay and the white solve flash both use it, and it does not
     * add boardOffsetY.
     */
    public static final int[] flashXs;
    public static final int[] flashYs;
    public static final String[] gradeNames;
    public static final int[] reflectionAngles;
    /**
     * Values passed to setVolume for volumeIndex 0 to 3; 0 is the silent setting. The volume
     * screens wrap between the last index and 0 using this array's length.
     */
    public static final int[] volumeLevels;

    /**
     * cellMask is indexed by a piece's or target's param - 1 and compared bitwise with the 3-bit
     * signal.
     *
     * Signal masks per filter direction.
     */
    public static final int[] cellMask;
    /**
     * RGB per beam colour index. drawBoard maps a side's colour bits to an index (4 to 0, 6 to 1,
     * 3 to 2, 7 to 3, 2 to 4), and initImages builds one set of translucent strips per entry.
     */
    public static final int[] beamColors;
    /**
     * Turns on the lit overlay. When true, board setup keeps pixelBuffer and allocates colOffsets,
     * renderLighting runs after every beam change, and drawBoard(true) draws colOffsets over the
     * background. Scene -255 sets it true.
     */
    public static boolean autoRedraw;

    /**
     * Entries 0 to 3 mark chapters 1 to 4 as open on the map. Entry 2 also gates challenge mode in
     * the main menu. Entry 4 is set once the final map sequence is acknowledged. All five are
     * stored by save.
     */
    public static boolean[] bonusUnlocked;

    /**
     * Per level (level number - 1), true means locked: the map draws a lock, and choosing the
     * level only shows message 1. resetDefaults locks 14 levels, and a solve clears the first
     * locked level in its chapter whose isAchievementUnlocked rule holds.
     */
    public static boolean[] cellFilled;
    /**
     * Per level (level number - 1), true once solved. It drives the map's solved mark, the rules
     * in isAchievementUnlocked and checkGoal, and which level is chosen next.
     */
    public static boolean[] achieved;

    /**
     * Current chapter, 1 to 4. It is read as counter - 1 into the per-chapter tables and sprite
     * arrays, and used directly in the level and hint resource names; save stores it.
     */
    public static int counter;

    /**
     * Global number of the chosen level, 1 to 50. Resource records are matched against it, and
     * achieved and cellFilled are indexed by cursorX2 - 1. Every move changes it together with
     * cursorY2, so cursorX2 - cursorY2 stays rowStarts[counter - 1] - 1.
     */
    public static int cursorX2;
    /**
     * 1-based position of the chosen level inside its chapter grid, 1 to cellSizes[counter - 1].
     * The map highlight and the stage caption use it.
     */
    public static int cursorY2;

    /**
     * Cells marked -1 lie outside the playing field.
     */
    public static byte[][] initialBoard;
    /**
     * Edge tile for each half cell of a 20 by 20 grid, where half cell (x, y) lies inside board
     * cell (x / 2, y / 2). The value 0 draws nothing; any other value selects chapter animation
     * value - 1.
     */
    public static int[][] levelMap;
    /**
     * Board cursor column in inner coordinates 0 to 7; board access adds 1. cursorRow is the
     * matching row, and both start at 3 on each new board.
     */
    public static int cursorCol;
    public static int cursorRow;

    /**
     * board[x][y] spans 0..9. Ring cells (x or y is 0 or 9) hold targets, and inner cells 1..8
     * hold pieces. Ring values pack state << 12 | phase << 8 | type << 4 | param; piece values use
     * type << 4 | param.
     *
     * Both grids are indexed [col][row], and the hint scan reads indices 1 to 8, so each needs at
     * least 9 by 9.
     *
     * Indexed [col][row] as 10x10. Rows and columns 0 and 9 form a border ring around the 8x8
     * interior (1..8). Cell (c, r) is drawn at x = c*20+20, y = r*20+52+boardOffsetY. For example,
     * col 3, row 2 gives (80, 92+boardOffsetY).
     *
     * Current board cell codes: (type << 4) + direction. 10×10 grid.
     *
     * This grid is 10x10: rows and columns 0 and 9 form a ring around the 8x8 grid that the
     * per-cell arrays use, hence the +1 offsets. In each value, bits 0-3 hold a 1-based side or
     * mask index, bits 4-7 the piece type and bits 12-15 a target state.
     */
    public static int[][] board;

    /**
     * wallFlags and animFrames are indexed by inner coordinates 0..7, i.e. board index - 1.
     * animFrames has 8 slots per cell, and wallFlags has 4 sides.
     *
     * Indexed [col][row][side] over the 8x8 interior only. Wall (c, r) belongs to board cell (c+1,
     * r+1), hence the +1 when drawing.
     */
    public static int[][][] wallFlags;

    /**
     * Per cell signal slots: 0-3 incoming, 4-7 outgoing; state in bits 8+, signal in bits 0-2.
     *
     * Per inner cell, entries 0-3 are light entering through sides 0-3 and entries 4-7 are light
     * leaving through sides 0-3. Bits 8 and up hold the state (2 queued, 1 active), 16 + colour
     * marks a finished entry and 0 is dark. The low 3 bits are the colour, read by blendLight as 4
     * red, 2 green, 1 blue. Example: 519 is a queued entry of colour 7.
     */
    public static int[][][] animFrames;
    /**
     * Packed code of the carried piece (type << 4 | param), or 0 when nothing is carried. The
     * piece is off the board while carried, so beam updates do not see it.
     */
    public static int dragCode;

    /**
     * Target pattern compared against the board.
     */
    public static int[][] targetGrid;
    /**
     * 160 by 160 ARGB pixels of the inner 8 by 8 cells, 20 pixels per cell and row stride 160.
     * Board setup fills it from the chapter floor, or with black for challenge boards, and
     * renderLighting reads it as the full-brightness source.
     */
    public static int[] pixelBuffer;
    /**
     * Lit copy of pixelBuffer in the same layout. renderLighting writes a quarter-brightness
     * version, and blendLight raises channels near beams. It exists only while autoRedraw is set.
     */
    public static int[] colOffsets;
    /**
     * Beam strip pixels indexed [orientation][colour index][fade][pixel]. Orientation 0 is a
     * vertical 10 by 10 strip and 1 a horizontal one. Pixel (x, y) is stored at y * 10 + x, so
     * only the first 100 of each 400 entries are written.
     */
    public static int[][][][] animationFrames;
    /**
     * Translucent 20 by 20 copies of the type 1 pieces, one per direction 1 to 4, drawn as the
     * carried piece. bufferE to bufferH hold types 3, 4, 5 and 6 with 2, 4, 3 and 4 variants.
     */
    public static int[][] bufferD;
    public static int[][] bufferE;
    public static int[][] bufferF;
    public static int[][] bufferG;
    public static int[][] bufferH;
    /**
     * 240 by 272 picture of the static board: the chapter frame, the floor pixels and the edge
     * tiles. It is composed once per board and drawBoard draws it first.
     */
    public static Image background;
    /**
     * Light falloff indexed [dx][dy] over 0 to 29 and valued 0 to 255. blendLight scales a colour
     * channel by it.
     */
    public static int[][] dirtyGrid;
    /**
     * Marks a particle slot as live. The 96 slots share their index with frameCount (age),
     * particleFrame (colour row 1 to 4), particleX and particleY (start point), levelScores and
     * lastMoves (offset), moveCosts and particleDy (velocity), and particleAccelX and
     * particleAccelY.
     */
    public static boolean[] animating;
    public static int[] frameCount;
    public static int[] particleFrame;
    public static int[] particleX;
    public static int[] particleY;
    /**
     * X offset of each particle in units of 1/255 pixel; drawBoard divides by 255. The offset
     * snaps back to 0 every 16 frames of the particle's age, and lastMoves does the same for y.
     */
    public static int[] levelScores;
    public static int[] lastMoves;
    public static int[] moveCosts;
    public static int[] particleDy;
    public static int[] particleAccelX;
    public static int[] particleAccelY;
    /**
     * Hue offset of the loading bar. It advances by 8 per loading update and drops to 0 once above
     * 1530, the length of the hue cycle in hueToRgb.
     */
    public static int selectedIndex;
    /**
     * Id of the modal message panel, not a count: 1 to 5 are progress messages and 11 to 15 help
     * panels. While it is above 0, updateScene only waits for the 32784 key to clear it, and
     * drawScene draws the panel on top.
     */
    public static int delayFrames;
    /**
     * 1-based position in the chapter of the level unlocked by the last solve. Message 3 shows it
     * as counter-lastPicked.
     */
    public static int lastPicked;
    /**
     * Chapter whose card is being revealed on the map (1 to 4), 5 for the sequence after all
     * chapters, or 0 for normal map control.
     */
    public static int activeSlot;
    /**
     * True while the hint is shown. Each playing frame sets it when isKeyHeldFor reports key 64
     * held for 3 frames, and clears it otherwise.
     */
    public static boolean busy;
    /**
     * True when every non-empty ring cell was in state 1 at the start of this frame's scan. A
     * board with no targets counts as filled. Once it is true, play input stops.
     */
    public static boolean allFilled;
    /**
     * True while the board intro runs. updateScene steps characterSprite by cursorIndex, and
     * drawScene darkens the board and shows the caption.
     */
    public static boolean introPhase;
    /**
     * True after a solve: first through the 24 flashFrames, then while the closing animation
     * plays. It ends by reseeding the beams and starting the replay.
     */
    public static boolean dialogOpen;
    /**
     * True while the solve replay moves beams one step per frame. It is cleared when a pass finds
     * nothing left to move.
     */
    public static boolean finished;
    /**
     * Frame counter shared by the intro, the closing animation and the white flash; each of them
     * resets it to 0 before use.
     */
    public static int cursorIndex;
    /**
     * Frames since the current sub-step began on most screens. Blinking uses frameCounter % 8 / 4,
     * which is on for 4 frames and off for 4.
     */
    public static int frameCounter;
    /**
     * Frames left before the closing animation; a solve sets it to 24. It counts down at the end
     * of each playing frame, and the dialog waits for 0.
     */
    public static int flashFrames;
    /**
     * Frames since the last key, on the map and in story play. The map shows its label after 4
     * frames and its arrow after 24. Play shows the hint icon after 96 frames when hasMismatch
     * holds.
     */
    public static int elapsed;
    /**
     * Set true at the start of each replay pass and cleared when any slot is processed. If it is
     * still true afterwards, the beams have stopped moving.
     */
    public static boolean changed;
    /**
     * Index of the highlighted entry in the current menu. Each menu wraps it at its own entry
     * count, and returning from a sub-screen sets it so the entry just left stays highlighted.
     */
    public static int lastKey;
    /**
     * Index of the first wrapped line shown on text screens. The scroll code keeps textScroll + 12
     * within wrappedText.length.
     */
    public static int textScroll;
    /**
     * Sound id looped during play, set from Gfx.nextRandom(2) + 1 when a board scene is entered.
     * The in-game volume screens also play it as their preview.
     */
    public static int baseY2;

    /**
     * This indexes volumeLevels, and volumeLevels[volumeIndex] goes to setVolume. Index 0 never
     * plays a preview sound.
     */
    public static int volumeIndex;
    /**
     * Result of the last wrapText call, shared by the about and rules screens. Scrolling down
     * stops once textScroll + 12 reaches its length.
     */
    public static String[] wrappedText;
    /**
     * Generation adds 1 per emitter and per type 4 item and 2 per type 6 item. When a placement is
     * taken back, the value is restored.
     */
    public static int expectedTargets;

    /**
     * placedTargets is the number of targets placed by the last updateBoard; expectedTargets is the
     * number expected from the placed items.
     */
    public static int placedTargets;

    /**
     * Per-item active flags — true if item slot is in use.
     */
    public static boolean[] itemFlags;

    /**
     * Per-item cell codes — raw encoding: (type*16)+direction. One per board element.
     */
    public static int[] cellCodes;

    /**
     * For each item slot, itemXs holds the board x and itemYs the board y; removeItem
     * finds a slot by them.
     */
    public static int[] itemXs;
    public static int[] itemYs;

    /**
     * Cell states: 0 = unused, 1 = candidate, 2 = occupied.
     */
    public static int[][] distanceGrid;

    /**
     * Snapshot of distanceGrid used to undo a placement.
     */
    public static int[][] colCosts;

    /**
     * Number of distanceGrid cells marked 1, recounted at the end of updateBoard. placeRandomItem
     * draws a random index below it, and generateLevel keeps placing items while it is above 0.
     */
    public static int freeCells;
    /**
     * Running weight of the board being generated: emitter 2, type 3 one, type 4 two, type 5 one,
     * type 6 three. generateLevel stops once it reaches its target.
     */
    public static int complexity;
    /**
     * Relative chances for what goes on a candidate cell; placeRandomItem sets these weights
     * before each pick. On a white beam they are 4 (type 3), 4 (type 4), 3 (type 5), 3 (type 6)
     * and 1 for nothing. On a coloured beam they are 3, 3 and 1 for nothing.
     */
    public static int mirrorWeight;
    public static int splitterWeight;
    public static int filterWeight;
    public static int prismWeight;
    public static int noItemWeight;
    /**
     * Number of the current challenge board, 1 to 8. It passes 8 after the last board, which ends
     * the run.
     */
    public static int attemptNo;
    /**
     * Counts playing updates on the current challenge board. drawScene multiplies it by frameDelay
     * for the clock, while the scoring uses the raw count.
     */
    public static int elapsedMs;
    /**
     * Score of each of the eight challenge boards, 0 for a skipped one; the final score reads
     * entries 3 to 7.
     */
    public static int[] pickedItems;
    /**
     * Final challenge score. Each board score is at least 0, so the formula never gives less than
     * 35.
     */
    public static int score;
    /**
     * Complexity target passed to generateLevel. It starts at 5 and stays between 5 and 30.
     */
    public static int difficulty;
    /**
     * Position of the dial sprite during the title animation. bonusY is the matching y; both start
     * at (30, 0) and move along a fixed path.
     */
    public static int bonusX;
    public static int bonusY;
    /**
     * Corner coordinates of four translucent polygons on the title screen, indexed
     * [polygon][corner]. They are written in 176 by 220 units and scaled to the screen; cardYs
     * holds the matching y values.
     */
    public static int[][] cardXs;
    public static int[][] cardYs;
    /**
     * Piece sprite data. componentAnim draws pieces and help icons, and componentAnimAlt draws the
     * board cursor so its animation state stays separate.
     */
    public static Level componentSheet;
    public static Sprite componentAnim;
    public static Sprite componentAnimAlt;
    /**
     * Sprite data for the ring targets, drawn through crystalAnim.
     */
    public static Level crystalSheet;
    public static Sprite crystalAnim;
    /**
     * One sprite data set per chapter, loaded from temple1 to temple4. Throughout, mirrors[counter
     * - 1] draws that chapter's frame, floor, edge tiles, target stands and bottom bar.
     */
    public static Level[] cells;
    public static Sprite[] mirrors;
    /**
     * Sprite data used instead of the chapter set for the bottom bar on challenge boards.
     */
    public static Level startCell;
    public static Sprite startMirror;
    /**
     * Sprite data for hint markers, prompt arrows and the wrong-colour blink, drawn through
     * endMirror.
     */
    public static Level endCell;
    public static Sprite endMirror;
    /**
     * Sprite data for menu backgrounds and for the corner and edge pieces that drawFramedBox
     * tiles.
     */
    public static Level firstCell;
    public static Sprite firstMirror;
    /**
     * Sprite data shared by characterSprite (intro and closing animation) and digitSprite (digits,
     * dash and colon).
     */
    public static Level lastCell;
    public static Sprite characterSprite;
    public static Sprite digitSprite;
    /**
     * Sprite data for chapter cards on the title and map screens, drawn through cardSprite.
     */
    public static Level mapSheet;
    public static Sprite cardSprite;
    /**
     * Sprite data for the level grid marks, numbers, lock and solved badge, drawn through
     * markSprite.
     */
    public static Level prevCell;
    public static Sprite markSprite;
    /**
     * Sprite data for the title dial, drawn through dialSprite.
     */
    public static Level spareCell;
    public static Sprite dialSprite;
    /**
     * Temporary 160 by 160 image used only to capture floor pixels; it is set back to null once
     * copied.
     */
    public static Image backgroundImage;
    /**
     * Temporary 20 by 20 image that initImages draws each piece frame onto before reading the
     * pixels back.
     */
    public static Image ballImage;
    public static Graphics scratchGraphics;

    /**
     * Stream over the level or hint resource being read; it is closed and set to null after each
     * read.
     */
    public static DataInputStream dataStream;
    public static int currentIndex;

    static {
        helpTexts = null;
        splitterHelpLines = new String[] {"Делитель разводит луч", "в обе стороны."};
        buttonLabels = null;
        mirrorHelpLines = new String[] {"Зеркало поворачивает луч", "в сторону."};
        errorMessages = null;
        prismHelpLines = new String[] {"Призма раскладывает белый луч", "на три цвета."};
        filterHelpLines = new String[] {"Фильтр пропускает", "только свой цвет."};
        baseY = 200;
        iconX = 8;
        cardSlotXs = new int[] {120, 196, 44, 120};
        cardSlotYs = new int[] {262, 160, 160, 60};
        cellLeft = null;
        cellRight = null;
        cellBottom = new int[] {76, 146, 6, 76};
        cellPlus = null;
        cellMinus = new int[] {200, 96, 96, 100};
        levelXs = null;
        levelYs = null;
        bonusCounts = new int[] {20, 20, 120, 120};
        bonusPositions = new int[] {60, 160, 60, 160};
        mainMenuLabels = new String[] {"Играть", "Вызов", "Звук", "Об игре", "Выход"};
        mainMenuXs = new int[] {75, 75, 75, 75, 75};
        mainMenuYs = new int[] {90, 124, 158, 192, 226};
        pauseMenuLabels = new String[] {"Продолжить", "Заново", "Звук", "Об игре", "Выбор этапа", "Главное меню"};
        pauseMenuXs = new int[] {75, 75, 75, 75, 75, 75};
        pauseMenuYs = new int[] {80, 114, 148, 182, 216, 250};
        pauseMenuWidths = null;
        challengeMenuLabels = new String[] {"Продолжить", "Звук", "Об игре", "Главное меню"};
        challengeMenuXs = new int[] {75, 75, 75, 75};
        challengeMenuYs = new int[] {100, 134, 168, 202};
        animSpeeds = null;
        solvedMenuLabels = new String[] {"Дальше", "Заново", "Выбор этапа"};
        solvedMenuXs = new int[] {75, 75, 75};
        solvedMenuYs = new int[] {120, 154, 188};
        optionsMenuWidths = null;
        optionsMenuHeights = null;
        volumeNames = new String[] {"Выкл", "Тихо", "Средне", "Громко"};
        volumeMenuXs = new int[] {75, 75, 75, 75};
        volumeMenuYs = new int[] {90, 124, 158, 192};
        colorIndices = null;
        colorGreen = null;
        colorNames = null;
        yesNoLabels = new String[] {"Да", "Нет"};
        yesNoXs = new int[] {75, 75};
        yesNoYs = new int[] {120, 154};
        fontSizes = null;
        fontFaces = null;
        cursorX = null;
        cursorY = new int[] {20, 20, 120, 120};
        cursorSpeeds = null;
        cursorFrames = new int[] {60, 160, 60, 160};
        aboutText = new String[] {
            "Головоломка со светом.",
            "Лазеры светят белым лучом. Расставьте зеркала, делители, призмы и фильтры так, чтобы каждый камень на краю поля получил луч своего цвета.",
            "Джойстик или 2, 4, 6, 8 - курсор. Центр или 5 - взять, положить или поменять деталь. Левый софт - меню. Правый софт, если держать, - подсказка.",
            "Пройденные этапы открывают новые, а пройденные главы - новые главы на карте."
        };
        challengeRules = new String[] {
            "Вас ждут восемь случайных полей.",
            "Чем быстрее вы зажжёте все камни, тем больше очков и тем сложнее следующее поле.",
            "Итог считается по этапам с 4 по 8 без лучшего и худшего."
        };
        gridOffsets = new int[] {0, 1, 0, -1};
        colDeltas = new int[] {-1, 0, 1, 0};
        flashXs = new int[] {20, 220, 220, 20};
        flashYs = new int[] {52, 52, 252, 252};
        gradeNames = new String[] {"Новичок", "Любитель", "Ученик", "Знаток", "Мастер", "Эксперт", "Гений", "Мудрец"};
        reflectionAngles = null;
        volumeLevels = new int[] {0, 30, 60, 100};
        // Read as colour bits, these masks are 4 red, 6 red plus green, 3 green plus blue and 7
        // all three. A target needs its mask exactly, and a filter passes only the masked bits.
        cellMask = new int[] {4, 6, 3, 7};
        beamColors = new int[] {0xFF0000, 0xFFFF00, 0x00FFFF, 0xFFFFFF, 0x00FF00};
    }

    /**
     * Image slots for ids 0..41 and player slots for sounds 0..2.
     */
    public GameBoard() {
        super(42, 3);
    }

	/**
	 * Allocates and builds what a scene needs before its first update. Scene -255 loads every
	 * sprite set, some images, three sounds and the saved progress. Scene 1 makes the title
	 * polygon arrays. Scene 4 reads a story level and its hint grid. Scene 5 prepares an open
	 * board for challenge generation. Scenes 4 and 5 also compose the static background and call
	 * initImages. Any other id does nothing.
	 */
	public final void enterScene(int sceneId)
	{
		switch (sceneId)
		{
		// Challenge board: only the ring is off the field, every inner cell is playable, and
		// generateLevel fills board later.
		case 5:
			// Sizes follow the board layout: 10 by 10 with the ring, 20 by 20 half cells, 8 by 8
			// inner cells with 4 sides or 8 slots each.
			initialBoard = new byte[10][10];
			levelMap = new int[20][20];
			board = new int[10][10];
			wallFlags = new int[8][8][4];
			animFrames = new int[8][8][8];
			pickedItems = new int[8];
			// colOffsets exists only while the lit overlay is on. renderLighting writes it and
			// drawBoard reads it.
			if (autoRedraw)
				colOffsets = new int[25600];
			pixelBuffer = new int[25600];
			animationFrames = new int[2][5][5][400];
			bufferD = new int[4][400];
			bufferE = new int[2][400];
			bufferF = new int[4][400];
			bufferG = new int[3][400];
			bufferH = new int[4][400];
			// Up to 64 generated items, each with a code and a cell. placeItem fills these slots
			// and removeItem frees them.
			itemFlags = new boolean[64];
			cellCodes = new int[64];
			itemXs = new int[64];
			itemYs = new int[64];
			distanceGrid = new int[10][10];
			colCosts = new int[10][10];
			for (int y = 0; y < 10; y++)
			{
				for (int x = 0; x < 10; x++)
				{
					// Ring cells are marked off the field, so beams leaving the inner area reach
					// the target-placing branch of updateBoard.
					if (x == 0 || x == 9 || y == 0 || y == 9)
						initialBoard[x][y] = -1;
				}
			}

			// each wall cell is split into four half-cells; the edge tile follows the neighbouring walls
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
				{
					// The outer half-cell border never gets a tile. Every other quarter of a wall
					// cell looks at the three cells around its own corner and packs their wall
					// flags into a 3-bit code; code 7 means the quarter is surrounded and gets no
					// tile.
					if (x == 0 || x == 19 || y == 0 || y == 19)
						levelMap[x][y] = 0;
					else
					if (x % 2 == 0 && y % 2 == 0)
					{
						// Top-left quarter: bit 2 is the cell up-left, bit 1 the cell above, bit 0
						// the cell to the left. For example, walls above and to the left with an
						// open diagonal give code 3 and tile 3.
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 4: // '\004'
								levelMap[x][y] = 5;
								break;

							case 1: // '\001'
							case 5: // '\005'
								levelMap[x][y] = 13;
								break;

							case 2: // '\002'
							case 6: // '\006'
								levelMap[x][y] = 11;
								break;

							case 3: // '\003'
								levelMap[x][y] = 3;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 0)
					{
						// Top-right quarter: bit 2 is the cell above, bit 1 the cell up-right, bit
						// 0 the cell to the right.
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 + 1][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 6;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 14;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 15;
								break;

							case 5: // '\005'
								levelMap[x][y] = 4;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 0 && y % 2 == 1)
					{
						// Bottom-left quarter: bit 2 is the cell to the left, bit 1 the cell
						// down-left, bit 0 the cell below.
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 - 1][y / 2 + 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 8;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 12;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 9;
								break;

							case 5: // '\005'
								levelMap[x][y] = 2;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 1 && initialBoard[x / 2][y / 2] == -1)
					{
						// Bottom-right quarter: bit 2 is the cell to the right, bit 1 the cell
						// below, bit 0 the cell down-right.
						switch ((initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 2
							| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 1
							| (initialBoard[x / 2 + 1][y / 2 + 1] == -1 ? 1 : 0) << 0)
						{
						case 0: // '\0'
						case 1: // '\001'
							levelMap[x][y] = 7;
							break;

						case 2: // '\002'
						case 3: // '\003'
							levelMap[x][y] = 16;
							break;

						case 4: // '\004'
						case 5: // '\005'
							levelMap[x][y] = 10;
							break;

						case 6: // '\006'
							levelMap[x][y] = 1;
							break;

						case 7: // '\007'
							levelMap[x][y] = 0;
							break;
						}
					}
				}

			}

			// The floor of a challenge board is plain black. Filling a fresh image and reading it
			// back puts opaque black into all 25600 entries of pixelBuffer.
			backgroundImage = Image.createImage(160, 160);
			scratchGraphics = backgroundImage.getGraphics();
			scratchGraphics.setColor(0);
			scratchGraphics.fillRect(0, 0, 160, 160);
			backgroundImage.getRGB(pixelBuffer, 0, 160, 0, 0, 160, 160);
			scratchGraphics = null;
			backgroundImage = null;
			// Composes the static board: the chapter frame (animation 44) at the origin, then the
			// floor pixels at (40, 72), where cell (1, 1) starts, then the edge tiles.
			background = Image.createImage(240, 272);
			scratchGraphics = background.getGraphics();
			mirrors[counter - 1].setAnimation(44);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			scratchGraphics.drawRGB(pixelBuffer, 0, 160, 40, 72, 160, 160, true);
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
					if (levelMap[x][y] != 0)
					{
						mirrors[counter - 1].setAnimation(0 + levelMap[x][y] - 1);
						// Half cell (x, y) lands at x * 10 + 20, y * 10 + 52, so each wall cell
						// gets four 10 by 10 tiles. For example, half cell (3, 2) is drawn at (50,
						// 72).
						mirrors[counter - 1].draw(scratchGraphics, x * 20 / 2 + 20, y * 20 / 2 + 52);
					}

			}

			scratchGraphics = null;
			// Without the lit overlay the floor pixels are needed only here, since background now
			// holds them.
			if (!autoRedraw)
				pixelBuffer = null;
			// initImages needs componentAnim, which scene -255 loaded, and the strip and ghost
			// arrays allocated above.
			initImages();
			// Chooses the loop that scene 4 and 5 play through playSound(baseY2, -1).
			baseY2 = Gfx.nextRandom(2) + 1;
			break;

		// The title animation writes these arrays from frame 60 on, so they must exist before
		// sub-step 3 runs.
		case 1:
			cardXs = new int[4][4];
			cardYs = new int[4][4];
			break;

		// Startup runs once before any other scene. Later scenes draw with the sprites and sounds
		// loaded here and do not load them again.
		case -255:
			// The only assignment of autoRedraw in this class, so every later autoRedraw check in
			// it takes the lit path.
			autoRedraw = true;
			if (autoRedraw)
			{
				// brightness falloff: full inside radius 10, fading out towards radius 30
				dirtyGrid = new int[30][30];
				for (int x = 0; x < 30; x++)
				{
					for (int y = 0; y < 30; y++)
					{
						int aux;
						// Distance below 10 gives full 255. Beyond that the value falls with (x +
						// 1)^2 + (y + 1)^2. At (10, 0) it is 255 * (3600 - 488) / 8 / 400 = 247;
						// at (20, 0) it is 145; at (29, 0) the difference is negative and the
						// value is 0.
						if ((aux = x * x + y * y) < 100)
							dirtyGrid[x][y] = 255;
						else
							dirtyGrid[x][y] = Math.max(0, 255 * (3600 - 4 * ((x + 1) * (x + 1) + (y + 1) * (y + 1))) / 8 / 400);
					}
				}
			}
			// 96 particle slots; spawnSpark takes the first free one and updateScene moves them
			// every frame.
			animating = new boolean[96];
			frameCount = new int[96];
			particleFrame = new int[96];
			particleX = new int[96];
			particleY = new int[96];
			levelScores = new int[96];
			lastMoves = new int[96];
			moveCosts = new int[96];
			particleDy = new int[96];
			particleAccelX = new int[96];
			particleAccelY = new int[96];
			// Progress arrays must exist before load() at the end of this case fills them.
			bonusUnlocked = new boolean[5];
			cellFilled = new boolean[50];
			achieved = new boolean[50];
			frameCounter = 0;
			selectedIndex = 0;
			delayFrames = 0;
			lastPicked = 0;
			activeSlot = 0;
			try
			{
				// The Level constructor parses each resource. An IOException is printed and leaves
				// the field null, and the Sprite built right after then receives null.
				componentSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/component.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			componentAnim = new Sprite(componentSheet);
			componentAnimAlt = new Sprite(componentSheet);
			try
			{
				crystalSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/crystal.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			crystalAnim = new Sprite(crystalSheet);
			try
			{
				endCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/tip.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			endMirror = new Sprite(endCell);
			try
			{
				firstCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/menuframe.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			firstMirror = new Sprite(firstCell);
			try
			{
				lastCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/text.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			// The character and digit sprites share one sheet, but each keeps its own animation
			// and visibility state.
			characterSprite = new Sprite(lastCell);
			digitSprite = new Sprite(lastCell);
			// One sprite set per chapter, later read as mirrors[counter - 1].
			cells = new Level[4];
			mirrors = new Sprite[4];
			for (int i = 0; i < 4; i++)
			{
				try
				{
					cells[i] = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/temple" + (i + 1) + ".dat")));
				}
				catch (IOException iOException)
				{
					iOException.printStackTrace();
				}
				mirrors[i] = new Sprite(cells[i]);
			}

			try
			{
				startCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/templequiz.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			startMirror = new Sprite(startCell);
			try
			{
				mapSheet = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/map.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			cardSprite = new Sprite(mapSheet);
			try
			{
				prevCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/stage.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			markSprite = new Sprite(prevCell);
			try
			{
				spareCell = new Level(new DataInputStream(getClass().getResourceAsStream("/ani/title.dat")));
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dialSprite = new Sprite(spareCell);
			// Image 40 holds the 5 by 5 spark frames that drawBoard cuts particles from.
			loadImage(21);
			loadImage(20);
			loadImage(40);
			// Sound 0 is the menu loop. Sounds 1 and 2 are the in-level loops chosen through
			// baseY2.
			loadSound(0);
			loadSound(1);
			loadSound(2);
			// Runs last in this case, because resetDefaults and the reads in load write into the
			// arrays allocated above.
			load();
			break;

		// Story board for level cursorX2 of chapter counter, read from the chapter's level and
		// hint resources.
		case 4:
			initialBoard = new byte[10][10];
			levelMap = new int[20][20];
			board = new int[10][10];
			wallFlags = new int[8][8][4];
			animFrames = new int[8][8][8];
			targetGrid = new int[10][10];
			if (autoRedraw)
				colOffsets = new int[25600];
			pixelBuffer = new int[25600];
			animationFrames = new int[2][5][5][400];
			bufferD = new int[4][400];
			bufferE = new int[2][400];
			bufferF = new int[4][400];
			bufferG = new int[3][400];
			bufferH = new int[4][400];
			// A resource holds records of one id byte followed by 100 cell bytes in row order. The
			// loop reads an id and skips 100 bytes for each record whose id is not cursorX2. For
			// example, with ids 1, 2, 3 in order and cursorX2 3, two ids and 200 skipped bytes
			// come first. If no record matches, readByte hits the end of the stream and the
			// IOException is printed.
			dataStream = new DataInputStream(getClass().getResourceAsStream("/dat/temple" + counter + ".bin"));
			try
			{
				while (cursorX2 != dataStream.readByte())
					dataStream.skipBytes(100);
				for (int y = 0; y < 10; y++)
				{
					for (int x = 0; x < 10; x++)
						initialBoard[x][y] = dataStream.readByte();

				}

				dataStream.close();
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dataStream = null;
			// The hint file has the same record layout. targetGrid receives the intended final
			// layout, which the hint and hasMismatch compare with board.
			dataStream = new DataInputStream(getClass().getResourceAsStream("/dat/hint" + counter + ".bin"));
			try
			{
				while (cursorX2 != dataStream.readByte())
					dataStream.skipBytes(100);
				for (int y = 0; y < 10; y++)
				{
					for (int x = 0; x < 10; x++)
						targetGrid[x][y] = dataStream.readByte();

				}

				dataStream.close();
			}
			catch (IOException iOException)
			{
				iOException.printStackTrace();
			}
			dataStream = null;
			// board takes every on-field code. Target codes (type 2) are then marked off-field in
			// initialBoard, so edge tiling treats them as wall and beams leaving the field find
			// them through the off-field branch.
			for (int y = 0; y < 10; y++)
			{
				for (int x = 0; x < 10; x++)
				{
					board[x][y] = 0;
					if (initialBoard[x][y] != -1)
						board[x][y] = initialBoard[x][y];
					if (initialBoard[x][y] >> 4 == 2)
						initialBoard[x][y] = -1;
				}
			}

			// each wall cell is split into four half-cells; the edge tile follows the neighbouring walls
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
				{
					if (x == 0 || x == 19 || y == 0 || y == 19)
						levelMap[x][y] = 0;
					else
					if (x % 2 == 0 && y % 2 == 0)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 4: // '\004'
								levelMap[x][y] = 5;
								break;

							case 1: // '\001'
							case 5: // '\005'
								levelMap[x][y] = 13;
								break;

							case 2: // '\002'
							case 6: // '\006'
								levelMap[x][y] = 11;
								break;

							case 3: // '\003'
								levelMap[x][y] = 3;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 0)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2][y / 2 - 1] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 + 1][y / 2 - 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 6;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 14;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 15;
								break;

							case 5: // '\005'
								levelMap[x][y] = 4;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 0 && y % 2 == 1)
					{
						if (initialBoard[x / 2][y / 2] == -1)
						{
							switch ((initialBoard[x / 2 - 1][y / 2] == -1 ? 1 : 0) << 2
								| (initialBoard[x / 2 - 1][y / 2 + 1] == -1 ? 1 : 0) << 1
								| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 0)
							{
							case 0: // '\0'
							case 2: // '\002'
								levelMap[x][y] = 8;
								break;

							case 1: // '\001'
							case 3: // '\003'
								levelMap[x][y] = 12;
								break;

							case 4: // '\004'
							case 6: // '\006'
								levelMap[x][y] = 9;
								break;

							case 5: // '\005'
								levelMap[x][y] = 2;
								break;

							case 7: // '\007'
								levelMap[x][y] = 0;
								break;
							}
						}
					} else
					if (x % 2 == 1 && y % 2 == 1 && initialBoard[x / 2][y / 2] == -1)
					{
						switch ((initialBoard[x / 2 + 1][y / 2] == -1 ? 1 : 0) << 2
							| (initialBoard[x / 2][y / 2 + 1] == -1 ? 1 : 0) << 1
							| (initialBoard[x / 2 + 1][y / 2 + 1] == -1 ? 1 : 0) << 0)
						{
						case 0: // '\0'
						case 1: // '\001'
							levelMap[x][y] = 7;
							break;

						case 2: // '\002'
						case 3: // '\003'
							levelMap[x][y] = 16;
							break;

						case 4: // '\004'
						case 5: // '\005'
							levelMap[x][y] = 10;
							break;

						case 6: // '\006'
							levelMap[x][y] = 1;
							break;

						case 7: // '\007'
							levelMap[x][y] = 0;
							break;
						}
					}
				}

			}

			// Captures chapter floor animation 32 as raw pixels for the background and the lit
			// overlay.
			backgroundImage = Image.createImage(160, 160);
			scratchGraphics = backgroundImage.getGraphics();
			mirrors[counter - 1].setAnimation(32);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			backgroundImage.getRGB(pixelBuffer, 0, 160, 0, 0, 160, 160);
			scratchGraphics = null;
			backgroundImage = null;
			// Frees image slot 4 + (counter - 1) * 4 + 2 once the floor has been captured, for
			// example slot 10 in chapter 2.
			unloadImage(4 + (counter - 1) * 4 + 2);
			// clear the 20x20 pixel block of every wall cell inside the border
			for (int y = 0; y < 8; y++)
			{
				for (int x = 0; x < 8; x++)
					if (initialBoard[x + 1][y + 1] == -1)
					{
						for (int py = 0; py < 20; py++)
						{
							for (int px = 0; px < 20; px++)
								pixelBuffer[(y * 20 + py) * 20 * 8 + x * 20 + px] = 0;

						}

					}
			}

			background = Image.createImage(240, 272);
			scratchGraphics = background.getGraphics();
			mirrors[counter - 1].setAnimation(44);
			mirrors[counter - 1].draw(scratchGraphics, 0, 0);
			scratchGraphics.drawRGB(pixelBuffer, 0, 160, 40, 72, 160, 160, true);
			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 20; x++)
					if (levelMap[x][y] != 0)
					{
						mirrors[counter - 1].setAnimation(0 + levelMap[x][y] - 1);
						mirrors[counter - 1].draw(scratchGraphics, x * 20 / 2 + 20, y * 20 / 2 + 52);
					}

			}

			scratchGraphics = null;
			if (!autoRedraw)
				pixelBuffer = null;
			initImages();
			baseY2 = Gfx.nextRandom(2) + 1;
			break;
		}
	}
	/**
	 * Drops what enterScene and the scene allocated or loaded once the scene ends. Scenes 4 and 5
	 * share one case that releases the board arrays and board image slots; the next board entry
	 * builds them again.
	 */
	public final void exitScene(int sceneId)
	{
		switch (sceneId)
		{
		case 1: // '\001'
			// The title polygons are only needed on the title screens.
			cardXs = null;
			cardYs = null;
			unloadImage(24);
			unloadImage(25);
			unloadImage(26);
			unloadImage(32);
			unloadImage(33);
			for (int i = 0; i < 5; i++)
				unloadImage(34 + i);

			break;

		case 4: // '\004'
		case 5: // '\005'
			// After this, drawBoard and the play updates must not run until enterScene(4) or
			// enterScene(5) allocates these arrays again.
			initialBoard = null;
			levelMap = null;
			board = null;
			wallFlags = null;
			animFrames = null;
			targetGrid = null;
			pixelBuffer = null;
			colOffsets = null;
			animationFrames = null;
			bufferD = null;
			bufferE = null;
			bufferF = null;
			bufferG = null;
			bufferH = null;
			itemFlags = null;
			cellCodes = null;
			itemXs = null;
			itemYs = null;
			unloadImage(0);
			unloadImage(1);
			unloadImage(2);
			unloadImage(3);
			for (int i = 0; i < 16; i++)
				unloadImage(4 + i);

			unloadImage(41);
			unloadImage(22);
			unloadImage(23);
			for (int i = 0; i < 4; i++)
				unloadImage(34 + i);

			break;

		case 2: // '\002'
			unloadImage(24);
			unloadImage(25);
			unloadImage(26);
			break;

		case 3: // '\003'
			// Level select frees the chapter backdrop 27 + counter - 1 that its screen drew, plus
			// the number images 4 to 19.
			unloadImage(27 + counter - 1);
			unloadImage(31);
			for (int i = 0; i < 16; i++)
				unloadImage(4 + i);

			for (int i = 0; i < 5; i++)
				unloadImage(34 + i);

			break;
		}
	}

    /**
     * Advances one frame. It reads keys through isKeyPressed, isKeyHeld and isKeyHeldFor, updates
     * the static state of the current scene and sub-step, and moves on with setNextArg (same
     * scene, new sub-step) or setScene (new scene and sub-step). Pause and message panels are
     * checked first and end the update early.
     */
    public final void updateScene(int scene, int action) {
        // While paused only key 64 resumes, and nothing else advances.
        if (GameCanvas.isPaused()) {
            if (this.isKeyPressed(64)) {
                this.resume();
            }
            return;
        }
        // A message panel holds the game: only key 32784 closes it.
        if (delayFrames > 0) {
            if (this.isKeyPressed(32784)) {
                delayFrames = 0;
            }
            // frameCounter keeps running here, so the panel's arrow keeps blinking.
            ++frameCounter;
            return;
        }
        switch (scene) {
            case -255: {
                // Startup goes straight to the sound prompt.
                this.stopAllSounds();
                this.setScene(1, 1);
                break;
            }
            case 1: {
                switch (action) {
                    case 1: {
                        // Key 32 turns sound on: a muted volumeIndex is raised to 2, and any other
                        // saved setting is kept. Key 64 mutes. Either way the title animation
                        // starts from frame 0.
                        if (this.isKeyPressed(32)) {
                            if (volumeIndex == 0) {
                                volumeIndex = 2;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            frameCounter = 0;
                            this.setNextArg(3);
                            break;
                        }
                        if (!this.isKeyPressed(64)) break;
                        volumeIndex = 0;
                        this.setVolume(volumeLevels[volumeIndex]);
                        frameCounter = 0;
                        this.setNextArg(3);
                        break;
                    }
                    case 2: {
                        if (this.isKeyPressed(64)) {
                            this.setNextArg(4);
                        }
                        // Moves on to the title animation once frameCounter is past 0.
                        if (frameCounter != 0) {
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 3: {
                        // Key 64 skips to the press-key screen. Frame 0 starts the menu loop and
                        // puts the dial at (30, 0). Frames 24 to 59 move the dial, frames 60 to
                        // 103 change the polygon keyframes every 4 frames, and frame 104 ends the
                        // animation.
                        if (this.isKeyPressed(64)) {
                            this.setNextArg(4);
                        }
                        if (frameCounter == 0) {
                            bonusX = 30;
                            bonusY = 0;
                            this.playSound(0, -1);
                        } else if (frameCounter >= 24) {
                            // The dial drops 4 pixels per frame for 8 frames (y 32), then speeds
                            // up to the right. After frame 39 it is at (46, 48), after 47 at (110,
                            // 80), after 55 at (238, 128) and after 59 at (334, 168), past the
                            // right edge.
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
                                    // Only polygon 0 is set on frame 60; the other three keep
                                    // zeros and draw nothing. Scaling example: 77 * 240 / 176 =
                                    // 105 and 110 * 240 / 176 = 150, while y 220 becomes 320.
                                    cardXs[0][0] = 77;
                                    cardYs[0][0] = 0;
                                    cardXs[0][1] = 99;
                                    cardYs[0][1] = 0;
                                    cardXs[0][2] = 110;
                                    cardYs[0][2] = 220;
                                    cardXs[0][3] = 66;
                                    cardYs[0][3] = 220;
                                    // Scaling happens once per keyframe, after the raw values were
                                    // written again, so no coordinate is scaled twice.
                                    for (int card = 0; card < 4; card++) {
                                        for (int corner = 0; corner < 4; corner++) {
                                            cardXs[card][corner] = cardXs[card][corner] * 240 / 176;
                                            cardYs[card][corner] = cardYs[card][corner] * 320 / 220;
                                        }
                                    }
                                } else if (frameCounter == 64) {
                                    // Frames 64, 68, 72 and 76 shift the polygons right and bring
                                    // in more of them, each written in raw units and then scaled.
                                    // On frame 76 they bend to the screen sides.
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
                                    // Frame 80 collapses every polygon to the point (0, 0), which
                                    // hides them for the rest of the animation.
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
                        // Key 32 opens the main menu with entry 0 highlighted.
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
                        // The up and down masks move lastKey through entries 0 to 4 with wrap; 32
                        // or 32784 acts on the highlighted entry.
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
                                    // Challenge needs bonusUnlocked[2]; without it message 4 is
                                    // shown instead.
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
                                    // The about text is wrapped once on entry; the about sub-step
                                    // only scrolls it.
                                    wrappedText = wrapText(aboutText, 174);
                                    textScroll = 0;
                                    this.setNextArg(7);
                                    break;
                                }
                                case 4: {
                                    this.stopAllSounds();
                                    // The exit entry stops the sounds and calls stopLoop.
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
                            --volumeIndex;
                            if (volumeIndex < 0) {
                                volumeIndex = volumeLevels.length - 1;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            // A muted setting plays no preview.
                            if (volumeIndex != 0) {
                                this.playSound(0, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++volumeIndex;
                            if (volumeIndex > volumeLevels.length - 1) {
                                volumeIndex = 0;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            if (volumeIndex != 0) {
                                this.playSound(0, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Leaving saves the volume together with the rest of the progress and
                            // returns to the main menu with entry 2 highlighted.
                            GameBoard.save();
                            lastKey = 2;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 7: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (textScroll > 0) {
                                --textScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            // 12 lines are visible, so scrolling stops when the last line reaches
                            // the bottom. For example, 20 lines allow textScroll 0..8. Held
                            // keys scroll one line per call.
                            if (textScroll + 12 < wrappedText.length) {
                                ++textScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Returns to the main menu with entry 3 highlighted.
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
                        // Finds the first chapter whose goal holds but whose card is still closed.
                        // checkGoal(1) always returns true and resetDefaults opens chapter 1, so
                        // chapter 1 is normally skipped. activeSlot 5 means checkGoal(5) held
                        // while bonusUnlocked[4] was false.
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
                        // Final sequence: from frame 80, any key in the low 20-bit mask (1048575)
                        // records bonusUnlocked[4], saves and returns to normal control.
                        if (activeSlot == 5) {
                            if (frameCounter >= 80 && this.isKeyPressed(1048575)) {
                                bonusUnlocked[4] = true;
                                GameBoard.save();
                                activeSlot = 0;
                            }
                        } else if (activeSlot > 0) {
                            // Card reveal: after 32 frames the chapter opens, becomes the current
                            // one, and progress is saved.
                            if (frameCounter >= 32) {
                                bonusUnlocked[activeSlot - 1] = true;
                                counter = activeSlot;
                                GameBoard.save();
                                activeSlot = 0;
                            }
                        } else {
                            // Any key restarts the idle count that times the label and arrow.
                            if (this.isKeyPressed(1048575)) {
                                elapsed = 0;
                            }
                            // Each direction selects the chapter whose card lies that way, only if
                            // that chapter is open: up 4, down 1, left 3, right 2.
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
                                // Opens the level grid of chapter counter.
                                this.setScene(3, 1);
                            } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                                // Back returns to the main menu with entry 0 highlighted and
                                // frameCounter reset.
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
                        cursorX2 = rowStarts[counter - 1];
                        // Example: in chapter 2 (start 10), with levels 10 and 11 solved and 12
                        // open, the cursor lands on cursorX2 12, cursorY2 3. If every level is
                        // solved or locked, it stays on the first level.
                        for (int level = 0; level < cellSizes[counter - 1]; level++) {
                            if (!achieved[rowStarts[counter - 1] - 1 + level] && !cellFilled[rowStarts[counter - 1] - 1 + level]) {
                                cursorX2 += level;
                                cursorY2 += level;
                                break;
                            }
                        }
                        // Announces a chapter whose goal now holds while its card is still closed
                        // (message 2). Message 5 replaces it when checkGoal(5) holds and
                        // bonusUnlocked[4] is still false.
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
                            switch (cellSizes[counter - 1]) {
                                case 9:
                                    // Up on a 3 by 3 grid: position 5 becomes 2. From the top row
                                    // it wraps to the bottom, so position 2 gives 2 - 3 + 9 = 8
                                    // and cursorX2 moves by 6 to match.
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
                            // Left from the first column lands on a multiple of the row length,
                            // which wraps to the row's end: 4 becomes 3, then 6, and cursorX2
                            // gains 2. On a 4 by 4 grid, 5 becomes 4, then 8, with cursorX2 + 3.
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
                            // Right from the last column lands on a row start, which wraps back: 6
                            // becomes 7, then 4, and cursorX2 loses 2. On a 4 by 4 grid, 8 becomes
                            // 9, then 5, with cursorX2 - 3.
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
                            // When neither select key is pressed, only back (64 or 128) acts,
                            // returning to the chapter map.
                            if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                                this.setScene(2, 1);
                            }
                        } else if (cellFilled[cursorX2 - 1]) {
                            // A locked level only shows message 1.
                            delayFrames = 1;
                        } else {
                            // The menu loop stops before the board scene starts its own.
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
                    // Starts or restarts a story board. It restores the inner cells from
                    // initialBoard, recomputes beams, and resets play state so the intro runs
                    // first.
                    case 1: {
                        this.playSound(baseY2, -1);
                        // Moved pieces return to their file positions. Ring cells keep their codes
                        // here, and updateCellStates then clears their states.
                        for (int y = 1; y < 9; y++) {
                            for (int x = 1; x < 9; x++) {
                                board[x][y] = 0;
                                if (initialBoard[x][y] != -1) {
                                    board[x][y] = initialBoard[x][y];
                                }
                            }
                        }
                        this.updateCellStates();
                        if (autoRedraw) {
                            this.renderLighting();
                        }
                        // The cursor starts near the middle of the inner 8 by 8 cells.
                        cursorCol = 3;
                        cursorRow = 3;
                        dragCode = 0;
                        allFilled = false;
                        introPhase = true;
                        dialogOpen = false;
                        finished = false;
                        // Cursor animation 21 is the look over an empty or off-field cell; looping
                        // keeps it cycling.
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
                        // For each live particle, acceleration is added to velocity and velocity
                        // to offset. Every 16 frames the acceleration changes sign and the offset
                        // snaps to 0, while the velocity carries on. A spark at angle 0 starts at
                        // 1204 with -150 per frame and reaches offset 4232, about 16 pixels, by
                        // frame 8.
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
                        // Intro timeline by cursorIndex: frame 0 starts character animation 0 with
                        // the caption hidden; the caption appears at 6; animation 1 starts at 16;
                        // the caption hides at 20; the intro ends at 23.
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
                                // Levels 1 to 5 each show one help panel after the intro. The
                                // switch uses the global level number, so only chapter 1 levels
                                // match.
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
                            // Solve replay. After flashFrames runs out, each frame performs one
                            // propagation pass, so the beams visibly grow, and each correctly lit
                            // target sparks as it is reached.
                            if (flashFrames == 0) {
                                changed = true;
                                // Phase 1: queued entries (state 2) become active (state 1). Doing
                                // this for all slots first means a value queued during this pass
                                // waits for the next one, so each frame moves a beam exactly one
                                // step.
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
                                                // An entry slot 0 to 3 passes its colour to an exit
                                                // of the same cell, by piece type. Empty cells go
                                                // straight through. Type 3 turns by pickDir. Type 4
                                                // splits to both sides. Type 5 goes straight with
                                                // only cellMask[param - 1] bits, and nothing if none
                                                // remain. Type 6 sends colours 4, 6 and 3 three
                                                // ways. Any other type absorbs the beam.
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
                                                    // An exit slot 4 to 7 hands its colour to the
                                                    // neighbour across side slot - 4. A type 2 neighbour
                                                    // is a target: an exact match sets state 3, anything
                                                    // else state 2. On-field neighbours take the beam in
                                                    // through the facing side: types 0, 3 and 5 from any
                                                    // side, type 4 only on its param side, type 6 only
                                                    // on its param side and only white (7).
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7: {
                                                        int type = board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] >> 4 & 0xF;
                                                        int param = board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] & 0xF;
                                                        if (type == 2) {
                                                            if (signal == cellMask[param - 1]) {
                                                                board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] = 12288 + (type << 4) + param;
                                                                break;
                                                            }
                                                            board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] = 8192 + (type << 4) + param;
                                                            break;
                                                        }
                                                        if (initialBoard[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] != -1) {
                                                            switch (type) {
                                                                case 0:
                                                                case 3:
                                                                case 5:
                                                                    animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    break;
                                                                case 4:
                                                                    if (param == rotateLeftDir(slot) + 1) {
                                                                        animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                case 6:
                                                                    if (param == rotateLeftDir(slot) + 1 && signal == 7) {
                                                                        animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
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
                                // A side shows a segment once its entry or exit slot is finished.
                                // Its colour is the OR of both, so a side crossed both ways shows
                                // the mix.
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
                                            // State 3 is a target just lit correctly. It fires six
                                            // sparks at 0, 60, ..., 300 degrees and settles to
                                            // state 1. An unlit target (state 0) blinks: phase 0
                                            // moves to 1 when Gfx.nextRandom(50) returns 0, then 1
                                            // goes to 2 and 2 back to 0 on the following frames.
                                            if (state == 3) {
                                                for (int spark = 0; spark < 6; spark++) {
                                                    // Sparks start at the middle of the target's outer
                                                    // half, 2 pixels up: top row x + 10, right column x
                                                    // + 20 and y + 10, bottom row y + 20, left column y
                                                    // + 10.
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
                                // No slot was active in this pass, so the replay is over.
                                // cursorIndex restarts for the white flash drawn while allFilled
                                // holds.
                                if (changed) {
                                    if (autoRedraw) {
                                        this.renderLighting();
                                    }
                                    cursorIndex = 0;
                                    finished = false;
                                }
                            }
                        } else if (dialogOpen) {
                            // Closing animation after the 24-frame delay: character animations 2
                            // and then 3, with the caption shown from frame 6 to 19. At frame 23
                            // come the unlock check and the replay setup.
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
                                    // Unlocks at most one level per solve: the first locked level
                                    // of the chapter whose isAchievementUnlocked rule holds. For
                                    // example, solving level 3 while level 5 is locked makes rule
                                    // 5 true through achieved[2], so level 5 opens, lastPicked
                                    // becomes 5 and message 3 shows 1-5.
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
                                    changed = false;
                                    for (int i = 0; i < 96; i++) {
                                        animating[i] = false;
                                    }
                                    // Replay setup: target states are cleared (phase, type and
                                    // param kept), every segment and slot is cleared, and beams
                                    // are seeded from each emitter the same way updateCellStates
                                    // does.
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
                                            // gridOffsets/colDeltas 1-based.
                                            if (initialBoard[x + 1][y + 1] != -1) {
                                                int type = board[x + 1][y + 1] >> 4 & 0xF;
                                                int dir = board[x + 1][y + 1] & 0xF;
                                                if (type == 1) {
                                                    // An emitter facing an on-field cell queues white
                                                    // (519) into that cell's entry slot on the facing
                                                    // side; types 4 and 6 take it only when their param
                                                    // matches that side. Facing off-field, a type 2
                                                    // target there is lit at once: state 3 if its mask
                                                    // is 7, otherwise state 2.
                                                    if (initialBoard[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] != -1) {
                                                        int targetType = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        switch (targetType) {
                                                            case 0:
                                                            case 3:
                                                            case 5:
                                                                animFrames[x + gridOffsets[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(oppositeDir(dir - 1))] = 519;
                                                                break;
                                                            case 4:
                                                            case 6:
                                                                if (targetParam == rotateLeftDir(oppositeDir(dir - 1)) + 1) {
                                                                    animFrames[x + gridOffsets[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(oppositeDir(dir - 1))] = 519;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        int targetType = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        if (targetType == 2) {
                                                            if (7 == cellMask[targetParam - 1]) {
                                                                board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] = 12288 + (targetType << 4) + targetParam;
                                                            } else {
                                                                board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] = 8192 + (targetType << 4) + targetParam;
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
                                    // The dialog ends and the replay starts on the next frame.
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
                            // Solved and replayed: waits for 32784, then opens the solved menu.
                            // Entry 0 (next) is highlighted, or entry 2 when every level of the
                            // chapter is solved.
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
                            // cursorIndex now drives the white flash in drawScene.
                            ++cursorIndex;
                        } else {
                            // Any key restarts the idle count and hides the hint for this frame.
                            if (this.isKeyPressed(1048575)) {
                                elapsed = 0;
                                busy = false;
                            }
                            // Picks up, puts down or swaps on the cursor cell. A pick-up removes
                            // the piece from board, so the recompute shows the beams without it.
                            // Putting down is refused on off-field cells; on an occupied cell the
                            // pieces swap and the old one stays in hand.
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
                                // Moves repeat while a direction is held (isKeyHeldFor with 4) and
                                // stop at the inner edges 0 and 7.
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
                                // Key 32 opens the story pause menu with entry 0 highlighted.
                                lastKey = 0;
                                this.setNextArg(3);
                            }
                            // The hint shows only while key 64 stays held.
                            if (this.isKeyHeldFor(64, 3)) {
                                busy = true;
                            } else {
                                busy = false;
                            }
                            // With nothing carried, the cursor shows animation 22 over a piece and
                            // 21 elsewhere. It is set only on change, so the running animation is
                            // not restarted every frame.
                            if (dragCode == 0) {
                                if (board[cursorCol + 1][cursorRow + 1] == 0 || initialBoard[cursorCol + 1][cursorRow + 1] == -1) {
                                    if (componentAnimAlt.currentAnimation != 21) {
                                        componentAnimAlt.setAnimation(21);
                                    }
                                } else if (componentAnimAlt.currentAnimation != 22) {
                                    componentAnimAlt.setAnimation(22);
                                }
                            }
                            // Scans the ring every frame: advances blinks and sparks as the replay
                            // does, and clears allFilled if any target is not in state 1. The
                            // state is read before 3 turns into 1, so a target lit this frame
                            // holds completion off until the next frame.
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
                            // Solved: records the level, saves, and starts the 24-frame delay
                            // before the closing animation.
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
                        // Counts the delay down to 0; the dialog and replay branches wait for 0.
                        if (flashFrames > 0) {
                            --flashFrames;
                        }
                        break;
                    }
                    case 3: {
                        // Pause menu with six entries and wrap: resume, restart (sub-step 1),
                        // volume, about, level select, main menu. Back resumes.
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
                                    wrappedText = wrapText(aboutText, 174);
                                    textScroll = 0;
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
                            --volumeIndex;
                            if (volumeIndex < 0) {
                                volumeIndex = volumeLevels.length - 1;
                            }
                            // Same as the main-menu volume screen, but the preview is the in-level
                            // loop baseY2.
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            if (volumeIndex != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++volumeIndex;
                            if (volumeIndex > volumeLevels.length - 1) {
                                volumeIndex = 0;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            if (volumeIndex != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Returns to the pause menu with entry 2 highlighted.
                            GameBoard.save();
                            lastKey = 2;
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 5: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (textScroll > 0) {
                                --textScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (textScroll + 12 < wrappedText.length) {
                                ++textScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Returns to the pause menu with entry 3 highlighted.
                            lastKey = 3;
                            this.setNextArg(3);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 6: {
                        // Solved menu with three entries: next level, replay (sub-step 1), level
                        // select.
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
                                        // Walks forward through the chapter with wrap, at most
                                        // size + 1 steps. For example, chapter 1 at position 9
                                        // wraps to position 1 with cursorX2 9 - 8 = 1. If every
                                        // level is solved or locked, the walk ends one step past
                                        // the level it started on.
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
                                    // The save happens before the board scene restarts through
                                    // setScene(4, 1).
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
                    // Starts a challenge run: eight boards, difficulty 5, all board scores
                    // cleared, then the rules screen.
                    case 1: {
                        this.playSound(baseY2, -1);
                        attemptNo = 1;
                        elapsedMs = 0;
                        difficulty = 5;
                        for (int i = 0; i < 8; i++) {
                            pickedItems[i] = 0;
                        }
                        score = 0;
                        // The challenge intro shows challengeRules, wrapped the same way as the
                        // credits.
                        wrappedText = wrapText(challengeRules, 174);
                        textScroll = 0;
                        this.setNextArg(2);
                        break;
                    }
                    case 2: {
                        // Scrolls the rules; select starts the first board, and back returns to
                        // the main menu with entry 1 highlighted.
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (textScroll > 0) {
                                --textScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (textScroll + 12 < wrappedText.length) {
                                ++textScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32)) {
                            this.setNextArg(3);
                        } else if (this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            this.stopAllSounds();
                            frameCounter = 0;
                            lastKey = 1;
                            this.setScene(1, 5);
                        }
                        break;
                    }
                    case 3: {
                        elapsedMs = 0;
                        // Builds board attemptNo with generateLevel. It works in the same beam
                        // arrays as play, so updateCellStates then recomputes them for the
                        // scrambled pieces before play state is reset.
                        GameBoard.generateLevel(difficulty);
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
                        // Same particle movement as story play.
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
                        // Challenge intro: same timing as a story intro, but the board number
                        // stays visible throughout and no help panel follows.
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
                            // Same replay as story levels, one propagation pass per frame.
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
                                                        int type = board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] >> 4 & 0xF;
                                                        int param = board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] & 0xF;
                                                        if (type == 2) {
                                                            if (signal == cellMask[param - 1]) {
                                                                board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] = 12288 + (type << 4) + param;
                                                                break;
                                                            }
                                                            board[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] = 8192 + (type << 4) + param;
                                                            break;
                                                        }
                                                        if (initialBoard[x + 1 + gridOffsets[slot - 4]][y + 1 + colDeltas[slot - 4]] != -1) {
                                                            switch (type) {
                                                                case 0:
                                                                case 3:
                                                                case 5:
                                                                    animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    break;
                                                                case 4:
                                                                    if (param == rotateLeftDir(slot) + 1) {
                                                                        animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
                                                                    }
                                                                    break;
                                                                case 6:
                                                                    if (param == rotateLeftDir(slot) + 1 && signal == 7) {
                                                                        animFrames[x + gridOffsets[slot - 4]][y + colDeltas[slot - 4]][rotateLeftDir(slot)] = 512 + signal;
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
                            // Same closing animation as story play, but without caption toggling
                            // or level unlocks.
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
                                                    if (initialBoard[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] != -1) {
                                                        int targetType = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        switch (targetType) {
                                                            case 0:
                                                            case 3:
                                                            case 5:
                                                                animFrames[x + gridOffsets[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(oppositeDir(dir - 1))] = 519;
                                                                break;
                                                            case 4:
                                                            case 6:
                                                                if (targetParam == rotateLeftDir(oppositeDir(dir - 1)) + 1) {
                                                                    animFrames[x + gridOffsets[dir - 1]][y + colDeltas[dir - 1]][rotateLeftDir(oppositeDir(dir - 1))] = 519;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        int targetType = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] >> 4;
                                                        int targetParam = board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] & 0xF;
                                                        if (targetType == 2) {
                                                            if (7 == cellMask[targetParam - 1]) {
                                                                board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] = 12288 + (targetType << 4) + targetParam;
                                                            } else {
                                                                board[x + 1 + gridOffsets[dir - 1]][y + 1 + colDeltas[dir - 1]] = 8192 + (targetType << 4) + targetParam;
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
                            // After the replay, select scores the board and moves on to the next
                            // board or the results.
                            if (this.isKeyPressed(32784)) {
                                // Score is difficulty * 100 minus elapsedMs * 2 / difficulty, at
                                // least 0. For example, difficulty 5 and 300 updates give 500 -
                                // 120 = 380.
                                pickedItems[attemptNo - 1] = Math.max(difficulty * 100 - elapsedMs * 2 / difficulty, 0);
                                ++attemptNo;
                                if (attemptNo <= 8) {
                                    // the faster the solve, the bigger the next board; a solve
                                    // slower than every threshold is the slowest grade, 8
                                    int grade = 8;
                                    for (int step = 0; step < 9; step++) {
                                        // Grade is the first step whose threshold the time meets.
                                        // With difficulty 5 the base is 150 + 25 - 50 = 125, and
                                        // steps 0 to 8 give 125, 137, 200, 312, 475, 687, 950,
                                        // 1262 and 1625. So 300 updates is grade 3.
                                        if (elapsedMs <= (150 + difficulty * difficulty - 10 * difficulty) * (10 + 2 * step * step - step) / 10) {
                                            grade = step;
                                            break;
                                        }
                                    }
                                    // Grades 0 to 2 add 3, grade 3 adds 2, grade 4 adds 1, grade 5
                                    // leaves difficulty alone, and grades 6 to 8 subtract 1 to 3.
                                    // The result is clamped to 5 to 30.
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
                                    for (int attempt = 3; attempt < 8; attempt++) {
                                        if (pickedItems[attempt] > best) {
                                            best = pickedItems[attempt];
                                        }
                                        if (pickedItems[attempt] < worst) {
                                            worst = pickedItems[attempt];
                                        }
                                        total += pickedItems[attempt];
                                    }
                                    // Example: entries 3 to 7 of 300, 500, 400, 0 and 600 give
                                    // best 600, worst 0 and total 1800. The average is 1200 / 3 =
                                    // 400, and the score is 135 + 5 - 20000 / 600 = 107.
                                    int average = (total - best - worst) / 3;
                                    score = 135 + average / 80 - 20000 / (average + 200);
                                    this.setNextArg(9);
                                }
                            }
                        } else {
                            // Same carrying rules as story play.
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
                                // Key 32 opens the challenge pause menu. Key 64 asks whether to
                                // skip the board instead of showing a hint.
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
                            // Nothing is recorded on a challenge solve; the board is scored when
                            // the player confirms.
                            if (allFilled) {
                                flashFrames = 24;
                                dialogOpen = true;
                            }
                            // The clock counts only while the board is being played.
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
                        // Challenge pause menu with four entries: resume, volume, about, main
                        // menu. Back resumes.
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
                                    wrappedText = wrapText(aboutText, 174);
                                    textScroll = 0;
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
                            --volumeIndex;
                            if (volumeIndex < 0) {
                                volumeIndex = volumeLevels.length - 1;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            if (volumeIndex != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(262146)) {
                            ++volumeIndex;
                            if (volumeIndex > volumeLevels.length - 1) {
                                volumeIndex = 0;
                            }
                            this.setVolume(volumeLevels[volumeIndex]);
                            this.stopAllSounds();
                            if (volumeIndex != 0) {
                                this.playSound(baseY2, -1);
                            }
                        } else if (this.isKeyPressed(32) || this.isKeyPressed(32784) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Returns to the challenge pause menu with entry 1 highlighted.
                            GameBoard.save();
                            lastKey = 1;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 7: {
                        if (this.isKeyPressed(4097) || this.isKeyHeld(4097)) {
                            if (textScroll > 0) {
                                --textScroll;
                            }
                        } else if (this.isKeyPressed(262146) || this.isKeyHeld(262146)) {
                            if (textScroll + 12 < wrappedText.length) {
                                ++textScroll;
                            }
                        } else if (this.isKeyPressed(32784) || this.isKeyPressed(32) || this.isKeyPressed(64) || this.isKeyPressed(128)) {
                            // Returns to the challenge pause menu with entry 2 highlighted.
                            lastKey = 2;
                            this.setNextArg(5);
                        }
                        ++frameCounter;
                        break;
                    }
                    case 8: {
                        // Yes (0) scores the board 0 and lowers difficulty by 2, not below 5.
                        // After the eighth board it computes the final score the same way a solve
                        // does. No (1) or back returns to play.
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
                                    for (int attempt = 3; attempt < 8; attempt++) {
                                        if (pickedItems[attempt] > best) {
                                            best = pickedItems[attempt];
                                        }
                                        if (pickedItems[attempt] < worst) {
                                            worst = pickedItems[attempt];
                                        }
                                        total += pickedItems[attempt];
                                    }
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
                        // The results stay until a select key returns to the main menu with entry
                        // 1 highlighted.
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

    /**
     * Paints the current scene and sub-step, then any pause or message panel on top. It reads the
     * shared state and does not advance the game state.
     */
    public final void drawScene(int screen, int sub) {
        Graphics screenGraphics = Gfx.getGraphics();
        // Every string below uses this font, and wrapText measures with the same font.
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
                        // Prompt and two answers at the bottom. Anchor 17 is TOP | HCENTER, so
                        // each label is centred on its x.
                        drawShadowedText("Нужен звук?", 120, 281, 17, 0);
                        drawShadowedText("Да", 18, 301, 17, 0);
                        drawShadowedText("Нет", 222, 301, 17, 0);
                        break;

                    case 3:
                        screenGraphics.setColor(0xb0b4b0);
                        screenGraphics.fillRect(0, 0, 240, 320);

                        if (frameCounter < 24) {
                            // scene slides in from below
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, Math.max(176 - frameCounter * 8, 0) + 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, Math.max(176 - frameCounter * 8, 0) + 0, 0);
                            Gfx.drawImage(24, 0, Math.max(176 - frameCounter * 8, 0) + baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setAnimation(slot);
                                cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + Math.max(176 - frameCounter * 8, 0) + 0);
                            }
                        } else if (frameCounter < 60) {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setAnimation(slot);
                                cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }

                            // The dial alternates between two sub-frames, one per frame.
                            dialSprite.setAnimation(0);
                            dialSprite.setSubFrame(frameCounter % 2);
                            dialSprite.drawAt(bonusX, bonusY);
                        } else if (frameCounter < 112) {
                            Gfx.drawImage(26, -(frameCounter / 8) % 398 + 398, 0, 0);
                            Gfx.drawImage(26, -(frameCounter / 8) % 398, 0, 0);
                            Gfx.drawImage(24, 0, baseY + 0, 0);

                            for (int slot = 0; slot < 4; slot++) {
                                cardSprite.setAnimation(slot);
                                cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }

                            // Image 32 appears at frame 72. The dial plays animation 1 over frames
                            // 80 to 87, then animation 2 rises 12 pixels per frame until frame 95.
                            if (frameCounter >= 72) {
                                if (frameCounter < 80) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                } else if (frameCounter < 88) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                    dialSprite.setAnimation(1);
                                    dialSprite.setSubFrame((frameCounter - 80) % 7);
                                    dialSprite.drawAt(120, 70);
                                } else if (frameCounter < 96) {
                                    Gfx.drawImage(32, 40, 70, 0);
                                    dialSprite.setAnimation(2);
                                    dialSprite.drawAt(120, 70 - (frameCounter - 88) * 12);
                                } else {
                                    Gfx.drawImage(32, 40, 70, 0);
                                }
                            }

                            // translucent white overlays
                            for (int slot = 0; slot < 4; slot++) {
                                // 0x80ffffff is white at alpha 128; polygons left at zero draw
                                // nothing.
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
                            cardSprite.setAnimation(slot);
                            cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + 0);
                        }

                        Gfx.drawImage(32, 40, 70, 0);
                        // The press-key prompt is visible for 4 frames out of every 8.
                        if (frameCounter % 8 / 4 == 0) {
                            drawShadowedText("Нажмите левый софт", 120, 284, 17, 1);
                        }
                        break;

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        // Per-chapter decoration: image 34 + counter - 1 at cursorY[counter - 1],
                        // cursorFrames[counter - 1].
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < mainMenuLabels.length; i++) {
                            // Only the entry whose index equals lastKey is drawn highlighted. The
                            // loop length comes from mainMenuLabels, so both coordinate arrays must be
                            // at least as long.
                            drawFramedBox(mainMenuLabels[i], mainMenuXs[i], mainMenuYs[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < volumeNames.length; i++) {
                            // Selection on this screen follows volumeIndex, not lastKey.
                            drawFramedBox(volumeNames[i], volumeMenuXs[i], volumeMenuYs[i] + 0, 90, 28, volumeIndex == i);
                        }
                        // drawMessage puts the screen title in its framed box at the top.
                        drawMessage("Настройка звука");
                        break;

                    case 7:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        drawShadowedText("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        // Shows 12 wrapped lines from textScroll, 20 pixels apart from y 35, so
                        // the last shown line sits at y 255.
                        drawTextLines(wrappedText, 33, 35, 12, textScroll);
                        drawShadowedText("(5) - выйти в меню", 120, 285, 17, 0);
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

                        // Only open chapters show their card.
                        for (int slot = 0; slot < 4; slot++) {
                            if (bonusUnlocked[slot]) {
                                cardSprite.setAnimation(slot);
                                cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + 0);
                            }
                        }

                        if (activeSlot == 5) {
                            // all cards unlocked: blink them, then fly in the pieces
                            if (frameCounter < 32) {
                                for (int slot = 0; slot < 4; slot++) {
                                    // Animation slot + 4 is the alternate card look; frameCounter
                                    // % 8 / 4 switches between the two every 4 frames.
                                    cardSprite.setAnimation(slot + frameCounter % 8 / 4 * 4);
                                    cardSprite.drawAt(cardSlotXs[slot], cardSlotYs[slot] + 0);
                                }
                            } else if (frameCounter < 36) {
                                // Each piece slides in over 4 frames from its own side. Image 34
                                // comes from above (y -260 at frame 32, in place from 36), 35 from
                                // the left, 36 from the right and 37 from below. Then the dial
                                // plays, and from frame 72 the message panel.
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0] + 80 * (frameCounter - 36), 0);
                            } else if (frameCounter < 40) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                Gfx.drawImage(35, bonusCounts[1] + 60 * (frameCounter - 40), bonusPositions[1], 0);
                            } else if (frameCounter < 44) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2] - 60 * (frameCounter - 44), bonusPositions[2], 0);
                            } else if (frameCounter < 48) {
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3] - 80 * (frameCounter - 48), 0);
                            } else if (frameCounter < 56) {
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                dialSprite.setAnimation(1);
                                dialSprite.setSubFrame((frameCounter - 48) % 7);
                                dialSprite.drawAt(120, 160);
                            } else if (frameCounter < 72) {
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                dialSprite.setAnimation(2);
                                dialSprite.drawAt(120, 160 - (frameCounter - 56) * 12);
                            } else {
                                Gfx.drawImage(35, bonusCounts[1], bonusPositions[1], 0);
                                Gfx.drawImage(36, bonusCounts[2], bonusPositions[2], 0);
                                Gfx.drawImage(37, bonusCounts[3], bonusPositions[3], 0);
                                Gfx.drawImage(34, bonusCounts[0], bonusPositions[0], 0);
                                drawTextPanel(callMessages, 284, 1);
                            }
                        } else if (activeSlot > 0) {
                            // The card being revealed blinks between its two looks.
                            cardSprite.setAnimation(activeSlot - 1 + frameCounter % 8 / 4 * 4);
                            cardSprite.drawAt(cardSlotXs[activeSlot - 1], cardSlotYs[activeSlot - 1] + 0);
                            // Chapter slot 3 is also the flag that gates challenge mode, so its
                            // reveal adds a second line.
                            if (activeSlot == 3) {
                                drawTextPanel(new String[]{rankNames[counter] + " открыт", "Вызов открыт"}, 284, 1);
                            } else {
                                drawTextPanel(new String[]{rankNames[counter] + " открыт"}, 284, 1);
                            }
                        } else {
                            // With no reveal running, the current chapter's card uses the
                            // alternate look as the selection mark.
                            cardSprite.setAnimation(counter - 1 + 4);
                            cardSprite.drawAt(cardSlotXs[counter - 1], cardSlotYs[counter - 1] + 0);
                        }

                        // The chapter label appears once the map has been idle for 5 frames, and
                        // the arrow after 25.
                        if (elapsed > 4) {
                            drawFramedBox(rankNames[counter - 1], cellBottom[counter - 1], cellMinus[counter - 1] + 0, 88, 34, true);
                            if (elapsed > 24) {
                                endMirror.setAnimation(7);
                                endMirror.setSubFrame(frameCounter % 8 / 4);
                                endMirror.drawAt(cellBottom[counter - 1] + 36 + 8, cellMinus[counter - 1] + 18 + 16 + 10 + 0);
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
                        // The mirrored copy is placed so its right edge meets x 240.
                        Gfx.drawRegion(27 + counter - 1, 0, 0, Gfx.getImageWidth(27 + counter - 1), Gfx.getImageHeight(27 + counter - 1), 2, 240 - Gfx.getImageWidth(27 + counter - 1), 0, 0);

                        // 3 by 3 layout: cell (row, col) at 60 + 40 * col and 60 + 40 * row,
                        // number at + 20. Locked levels get lock mark 24 and no number. Others
                        // show number 4 + n, or 14 + n bouncing 2 pixels over a wider shadow when
                        // selected. Solved levels also get mark 25.
                        if (cellSizes[counter - 1] == 9) {
                            for (int row = 0; row < 3; row++) {
                                for (int col = 0; col < 3; col++) {
                                    if (cellFilled[rowStarts[counter - 1] - 1 + row * 3 + col]) {
                                        if (row * 3 + col + 1 == cursorY2) {
                                            markSprite.setAnimation(1);
                                            markSprite.drawAt(60 + 40 * col, 60 + 40 * row);
                                        } else {
                                            markSprite.setAnimation(0);
                                            markSprite.drawAt(60 + 40 * col, 60 + 40 * row);
                                        }
                                        markSprite.setAnimation(24);
                                        markSprite.drawAt(80 + 40 * col, 80 + 40 * row);
                                    } else {
                                        if (row * 3 + col + 1 == cursorY2) {
                                            markSprite.setAnimation(1);
                                            markSprite.drawAt(60 + 40 * col, 60 + 40 * row);
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(80 + 40 * col - 5, 80 + 40 * row + 8, 10, 4, 0, 360);
                                            markSprite.setAnimation(14 + row * 3 + col + 1);
                                            markSprite.drawAt(80 + 40 * col, 80 + 40 * row - frameCounter % 8 / 4 * 2);
                                        } else {
                                            markSprite.setAnimation(0);
                                            markSprite.drawAt(60 + 40 * col, 60 + 40 * row);
                                            screenGraphics.fillArc(80 + 40 * col - 4, 80 + 40 * row + 8, 8, 4, 0, 360);
                                            markSprite.setAnimation(4 + row * 3 + col + 1);
                                            markSprite.drawAt(80 + 40 * col, 80 + 40 * row);
                                        }
                                        if (achieved[rowStarts[counter - 1] - 1 + row * 3 + col]) {
                                            markSprite.setAnimation(25);
                                            markSprite.drawAt(80 + 40 * col, 80 + 40 * row);
                                        }
                                    }
                                }
                            }
                        } else if (cellSizes[counter - 1] == 16) {
                            // 4 by 4 layout with a 30-pixel pitch. Numbers 10 to 16 are drawn as
                            // two digits 10 to 12 pixels apart.
                            for (int row = 0; row < 4; row++) {
                                for (int col = 0; col < 4; col++) {
                                    if (cellFilled[rowStarts[counter - 1] - 1 + row * 4 + col]) {
                                        if (row * 4 + col + 1 == cursorY2) {
                                            markSprite.setAnimation(3);
                                            markSprite.drawAt(60 + 30 * col, 60 + 30 * row);
                                        } else {
                                            markSprite.setAnimation(2);
                                            markSprite.drawAt(60 + 30 * col, 60 + 30 * row);
                                        }
                                        markSprite.setAnimation(24);
                                        markSprite.drawAt(75 + 30 * col, 75 + 30 * row);
                                    } else if (row * 4 + col + 1 == cursorY2) {
                                        markSprite.setAnimation(3);
                                        markSprite.drawAt(60 + 30 * col, 60 + 30 * row);
                                        if (cursorY2 < 10) {
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(75 + 30 * col - 5, 75 + 30 * row + 8, 10, 4, 0, 360);
                                            markSprite.setAnimation(14 + row * 4 + col + 1);
                                            markSprite.drawAt(75 + 30 * col, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                        } else {
                                            // two-digit stage number
                                            screenGraphics.setColor(0);
                                            screenGraphics.fillArc(75 + 30 * col - 7, 75 + 30 * row + 8, 14, 4, 0, 360);
                                            markSprite.setAnimation(14 + (row * 4 + col + 1) / 10);
                                            markSprite.drawAt(75 + 30 * col - 6, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                            markSprite.setAnimation(14 + (row * 4 + col + 1) % 10);
                                            markSprite.drawAt(75 + 30 * col + 6, 75 + 30 * row - frameCounter % 8 / 4 * 2);
                                        }
                                    } else {
                                        markSprite.setAnimation(2);
                                        markSprite.drawAt(60 + 30 * col, 60 + 30 * row);
                                        if (row * 4 + col + 1 < 10) {
                                            screenGraphics.fillArc(75 + 30 * col - 4, 75 + 30 * row + 8, 8, 4, 0, 360);
                                            markSprite.setAnimation(4 + row * 4 + col + 1);
                                            markSprite.drawAt(75 + 30 * col, 75 + 30 * row);
                                        } else {
                                            screenGraphics.fillArc(75 + 30 * col - 6, 75 + 30 * row + 8, 12, 4, 0, 360);
                                            markSprite.setAnimation(4 + (row * 4 + col + 1) / 10);
                                            markSprite.drawAt(75 + 30 * col - 5, 75 + 30 * row);
                                            markSprite.setAnimation(4 + (row * 4 + col + 1) % 10);
                                            markSprite.drawAt(75 + 30 * col + 5, 75 + 30 * row);
                                        }
                                    }
                                    if (achieved[rowStarts[counter - 1] - 1 + row * 4 + col]) {
                                        markSprite.setAnimation(25);
                                        markSprite.drawAt(75 + 30 * col, 75 + 30 * row);
                                    }
                                }
                            }
                        }
                        // Bottom bar: centre piece, then the left and right soft-key pieces, each
                        // switching to its pressed look while its key is held.
                        mirrors[counter - 1].setAnimation(33);
                        mirrors[counter - 1].drawAt(120, 320);

                        if (isKeyHeld(32)) {
                            mirrors[counter - 1].setAnimation(37);
                        } else {
                            mirrors[counter - 1].setAnimation(36);
                        }
                        mirrors[counter - 1].drawAt(0, 320);

                        if (isKeyHeld(64)) {
                            mirrors[counter - 1].setAnimation(43);
                        } else {
                            mirrors[counter - 1].setAnimation(42);
                        }
                        mirrors[counter - 1].drawAt(240, 320);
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
                        // Story boards get the lit overlay when autoRedraw is on.
                        drawBoard(true);

                        if (busy) {
                            // point at the first wrong cell and at a cell holding the value it needs
                            boolean flag = false;
                            int ra = 0, rb = 0;
                            for (int row = 1; row < 9; row++) {
                                for (int col = 1; col < 9 && !flag; col++) {
                                    // Hint values 0 and -1 mean no requirement. Only the first
                                    // mismatching cell in row order is marked; then the first cell
                                    // that holds the piece it needs but is itself wrong gets the
                                    // second marker.
                                    if (targetGrid[col][row] != 0 && targetGrid[col][row] != -1 && targetGrid[col][row] != board[col][row]) {
                                        endMirror.setAnimation(2);
                                        endMirror.setSubFrame(frameCounter % 8 / 4);
                                        endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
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
                                        if (board[col][row] != 0 && board[col][row] != targetGrid[col][row] && board[col][row] == targetGrid[ra][rb]) {
                                            endMirror.setAnimation(1);
                                            // The bounce min(f % 8, 8 - f % 8) runs 0, 1, 2, 3, 4,
                                            // 3, 2, 1 over 8 frames.
                                            endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                                            flag2 = true;
                                        }
                                    }
                                }
                            }
                        }

                        // The dark overlay and caption wait until the solve delay is over.
                        if (introPhase || dialogOpen) {
                            if (flashFrames == 0) {
                                Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0x80000000);
                                // stage caption "level - stage"
                                if (cursorY2 < 10) {
                                    // Digit animation 4 + n shows digit n and 14 the dash. Chapter
                                    // 2, position 12 draws 2, dash, 1, 2 from x 80 in 24-pixel
                                    // steps.
                                    digitSprite.setAnimation(4 + counter);
                                    digitSprite.drawAt(88, 120);
                                    digitSprite.setAnimation(14);
                                    digitSprite.drawAt(112, 120);
                                    digitSprite.setAnimation(4 + cursorY2);
                                    digitSprite.drawAt(136, 120);
                                } else {
                                    digitSprite.setAnimation(4 + counter);
                                    digitSprite.drawAt(80, 120);
                                    digitSprite.setAnimation(14);
                                    digitSprite.drawAt(104, 120);
                                    digitSprite.setAnimation(4 + cursorY2 / 10);
                                    digitSprite.drawAt(128, 120);
                                    digitSprite.setAnimation(4 + cursorY2 % 10);
                                    digitSprite.drawAt(152, 120);
                                }
                                characterSprite.drawAt(120, 160);
                            }
                        } else {
                            // The prompt arrow waits until no message panel is open.
                            if (allFilled && !finished) {
                                if (delayFrames == 0) {
                                    endMirror.setAnimation(7);
                                    endMirror.setSubFrame(frameCounter % 8 / 4);
                                    endMirror.drawAt(220, Math.min(272, 320) - 20);
                                }

                                // white flash fading in and out
                                if (cursorIndex < 8) {
                                    // Flash alpha rises by 0x1f per frame to 0xd9 at frame 7,
                                    // holds 0xd9 for frames 8 to 11, then falls by 0x36 per frame,
                                    // for example 216 at frame 12 and 54 at frame 15. From frame
                                    // 16 nothing is drawn.
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, cursorIndex * 0x1f000000 + 0xffffff);
                                } else if (cursorIndex < 12) {
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0xd9ffffff);
                                } else if (cursorIndex < 16) {
                                    Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, (16 - cursorIndex) * 0x36000000 + 0xffffff);
                                }
                            }
                        }

                        mirrors[counter - 1].setAnimation(33);
                        mirrors[counter - 1].drawAt(120, 320);

                        if (isKeyHeld(32)) {
                            mirrors[counter - 1].setAnimation(35);
                        } else {
                            mirrors[counter - 1].setAnimation(34);
                        }
                        mirrors[counter - 1].drawAt(0, 320);

                        if (isKeyHeld(64)) {
                            mirrors[counter - 1].setAnimation(39);
                        } else {
                            mirrors[counter - 1].setAnimation(38);
                        }
                        mirrors[counter - 1].drawAt(240, 320);

                        // After 96 idle frames, a bouncing icon points out that a hint is
                        // available.
                        if (elapsed > 96 && hasMismatch()) {
                            endMirror.setAnimation(1);
                            endMirror.drawAt(197, 272 - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                        }
                        break;

                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        // The loop length comes from pauseMenuXs, so labels and y values need its
                        // six entries.
                        for (int i = 0; i < pauseMenuXs.length; i++) {
                            drawFramedBox(pauseMenuLabels[i], pauseMenuXs[i], pauseMenuYs[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 4:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < volumeNames.length; i++) {
                            drawFramedBox(volumeNames[i], volumeMenuXs[i], volumeMenuYs[i] + 0, 90, 28, volumeIndex == i);
                        }
                        drawMessage("Настройка звука");
                        break;

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        drawShadowedText("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        drawTextLines(wrappedText, 33, 35, 12, textScroll);
                        drawShadowedText("(5) - выйти в меню", 120, 285, 17, 0);
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);

                        for (int i = 0; i < solvedMenuXs.length; i++) {
                            drawFramedBox(solvedMenuLabels[i], solvedMenuXs[i], solvedMenuYs[i], 90, 28, lastKey == i);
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
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        drawShadowedText("Вызов", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        // Centres the block around y 160 but never starts above 35. For example, 5
                        // lines start at 160 - 50 = 110.
                        drawTextLines(wrappedText, 33, Math.max(160 - 20 * wrappedText.length / 2 + 0, 35), 12, textScroll);
                        drawShadowedText("Нажмите (5) для старта", 120, 285, 17, 0);
                        break;

                    case 4: {
                        // Challenge boards never show the lit overlay.
                        drawBoard(false);
                        if (introPhase || dialogOpen) {
                            if (flashFrames == 0) {
                                Gfx.fillPolygon(flashXs, 0, flashYs, 0, 4, 0x80000000);
                                // Shows the board number 1 to 8 as a single digit.
                                digitSprite.setAnimation(4 + attemptNo);
                                digitSprite.drawAt(112, 120);
                                characterSprite.drawAt(120, 160);
                            }
                        } else if (allFilled && !finished && delayFrames == 0) {
                            endMirror.setAnimation(7);
                            endMirror.setSubFrame(frameCounter % 8 / 4);
                            endMirror.drawAt(220, Math.min(272, 320) - 20);
                        }

                        startMirror.setAnimation(33);
                        startMirror.drawAt(120, 320);

                        if (isKeyHeld(32)) {
                            startMirror.setAnimation(35);
                        } else {
                            startMirror.setAnimation(34);
                        }
                        startMirror.drawAt(0, 320);

                        if (isKeyHeld(64)) {
                            startMirror.setAnimation(41);
                        } else {
                            startMirror.setAnimation(40);
                        }
                        startMirror.drawAt(240, 320);

                        // elapsed time as mm:ss, the colon blinks while the clock runs
                        int M = (int) (elapsedMs * super.frameDelay) / 1000 / 60;
                        int S = (int) (elapsedMs * super.frameDelay) / 1000 % 60;
                        // The colon shows during the first half of each second, and stays on while
                        // the board is solved.
                        if (elapsedMs * super.frameDelay % 1000L < 500L || dialogOpen || allFilled) {
                            digitSprite.setAnimation(15);
                            digitSprite.drawAt(116, 290);
                        }

                        // Minutes are shown modulo 60. With frameDelay 50, 1500 updates are 75000
                        // ms, drawn as 01:15.
                        digitSprite.setAnimation(4 + M % 60 / 10);
                        digitSprite.drawAt(84, 290);
                        digitSprite.setAnimation(4 + M % 60 % 10);
                        digitSprite.drawAt(100, 290);

                        digitSprite.setAnimation(4 + S / 10);
                        digitSprite.drawAt(124, 290);
                        digitSprite.setAnimation(4 + S % 10);
                        digitSprite.drawAt(140, 290);

                        if (elapsed > 96) {
                            endMirror.setAnimation(1);
                            endMirror.drawAt(197, Math.min(272, 320) - 0 - Math.min(frameCounter % 8, 8 - frameCounter % 8));
                        }
                        break;
                    }

                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < challengeMenuXs.length; i++) {
                            drawFramedBox(challengeMenuLabels[i], challengeMenuXs[i], challengeMenuYs[i] + 0, 90, 28, lastKey == i);
                        }
                        break;

                    case 6:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1] + 0, 0);

                        for (int i = 0; i < volumeNames.length; i++) {
                            drawFramedBox(volumeNames[i], volumeMenuXs[i], volumeMenuYs[i] + 0, 90, 28, volumeIndex == i);
                        }
                        drawMessage("Настройка звука");
                        break;

                    case 7:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        drawShadowedText("Об игре", 120, 15, 17, 0);
                        screenGraphics.setColor(0xffffff);
                        drawTextLines(wrappedText, 33, 35, 12, textScroll);
                        drawShadowedText("(5) - выйти в меню", 120, 285, 17, 0);
                        break;

                    case 8:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);

                        for (int i = 0; i < yesNoXs.length; i++) {
                            drawFramedBox(yesNoLabels[i], yesNoXs[i], yesNoYs[i], 90, 28, lastKey == i);
                        }
                        drawMessage("Пропустить этап?");
                        break;

                    case 9: {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        firstMirror.setAnimation(0);
                        firstMirror.drawAt(0, 0);
                        Gfx.drawImage(34 + counter - 1, cursorY[counter - 1], cursorFrames[counter - 1], 0);
                        drawShadowedText("Результат", 152, 118, 17, 0);
                        // Digits are centred on x 152, 16 pixels each. The score 107 draws at x
                        // 128, 144 and 160. The score is never below 35, so there is no minus
                        // sign.
                        StringBuffer scoreText = new StringBuffer(Integer.toString(score));
                        for (int i = 0; i < scoreText.length(); i++) {
                            digitSprite.setAnimation(4 + (scoreText.charAt(i) - 48));
                            digitSprite.drawAt(152 - 16 * scoreText.length() / 2 + 16 * i, 152);
                        }
                        // The index is score / 10 - 8 clamped to 0..7. Below 90 gives 0, 90 to 99
                        // gives 1, and 150 and above gives 7, so gradeNames needs 8 entries.
                        drawMessage(gradeNames[Math.min(7, Math.max(0, score / 10 - 8))]);
                        break;
                    }
                }
                break;
            }
        }

        // The pause panel replaces any message panel.
        if (isPaused()) {
            drawTextPanel(new String[]{"Больше игр на games.example", "Нажмите правый софт"}, 160, 1);
        } else if (delayFrames > 0) {
            switch (delayFrames) {
                case 1:
                    drawTextPanel(new String[]{"Пока недоступно"}, 160, 1);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 182);
                    break;
                case 2:
                    // counter is 1-based, so rankNames[counter] names the chapter after the
                    // current one.
                    drawTextPanel(new String[]{rankNames[counter] + " открыт", " и доступен для игры."}, 160, 1);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 182);
                    break;
                case 3:
                    // Reads chapter-position, for example 1-5.
                    drawTextPanel(new String[]{"" + counter + "-" + lastPicked + " " + "доступен", "в меню выбора этапов"}, 160, 1);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 182);
                    break;
                case 4:
                    drawTextPanel(new String[]{"Пройдите уровень Умник"}, 160, 1);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 182);
                    break;
                case 5:
                    drawTextPanel(winMessages, 160, 1);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 182);
                    break;
                case 11:
                    drawTextPanel(laserHelpLines, 160, 1);
                    componentAnim.setAnimation(13);
                    componentAnim.drawAt(iconX, 150);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 160 + 18 * laserHelpLines.length / 2 + 4);
                    break;
                case 12:
                    drawTextPanel(splitterHelpLines, 160, 1);
                    componentAnim.setAnimation(2);
                    componentAnim.drawAt(iconX, 150);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 160 + 18 * splitterHelpLines.length / 2 + 4);
                    break;
                case 13:
                    drawTextPanel(mirrorHelpLines, 160, 1);
                    componentAnim.setAnimation(0);
                    componentAnim.drawAt(iconX, 150);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 160 + 18 * mirrorHelpLines.length / 2 + 4);
                    break;
                case 14:
                    drawTextPanel(prismHelpLines, 160, 1);
                    componentAnim.setAnimation(9);
                    componentAnim.drawAt(iconX, 150);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 160 + 18 * prismHelpLines.length / 2 + 4);
                    break;
                case 15:
                    drawTextPanel(filterHelpLines, 160, 1);
                    componentAnim.setAnimation(7);
                    componentAnim.drawAt(iconX, 150);
                    endMirror.setAnimation(7);
                    endMirror.setSubFrame(frameCounter % 8 / 4);
                    endMirror.drawAt(220, 160 + 18 * filterHelpLines.length / 2 + 4);
                    break;
            }
        }
    }

    /**
     * Moves the loading bar's hue by 8 per update. The value goes 0, 8, ..., 1528 and then back to
     * 0.
     */
    public final void updateLoading(int frame) {
        selectedIndex += 8;
        if (selectedIndex > 1530) {
            selectedIndex = 0;
        }

    }

    /**
     * Black screen with a caption at y 274 and a 240 by 5 rainbow bar at y 300. Column x gets hue
     * (x + selectedIndex) * 3, so the bar spans 720 of the 1530 hue steps and scrolls as
     * selectedIndex grows.
     */
    public final void drawLoading(int frame) {
        Graphics graphics;
        (graphics = Gfx.getGraphics()).setFont(smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("Загрузка...", 120, 274, 17);

        for(int x = 0; x < 240; ++x) {
            graphics.setColor(this.hueToRgb((x + selectedIndex) * 3));
            graphics.drawLine(x, 300, x, 304);
        }

    }

    public static final void drawMessage(String message) {
        Graphics graphics = Gfx.getGraphics();
        // Wraps the message to width 178 so it fits inside image 38's box.
        String[] lines = wrapText(new String[]{message}, 178);
        Gfx.drawImage(38, 10, 15, 0);
        graphics.setColor(16777215);
        // Centres the lines vertically in a 52-pixel band from y 15: one line starts at 31, two at
        // 21.
        int top = 15 + (52 - lines.length * 20) / 2;
        drawCenteredTextLines(lines, 28, top, 52, 0);
    }

    /**
     * Draws the board in layers: background and optional lit overlay, pieces and targets, beam
     * segments, the carried piece, the cursor, then sparks. Cell (col, row) of the 10 by 10 board
     * is at col * 20 + 20, row * 20 + 52 + boardOffsetY.
     */
    public static final void drawBoard(boolean showOverlay) {
        Graphics graphics;
        (graphics = Gfx.getGraphics()).drawImage(background, 0, boardOffsetY, 20);
        // The overlay goes to (40, 72 + boardOffsetY), where inner cell (1, 1) starts.
        if (autoRedraw && showOverlay) {
            graphics.drawRGB(colOffsets, 0, 160, 40, 72 + boardOffsetY, 160, 160, true);
        }

        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 10; ++col) {
                if (board[col][row] != 0) {
                    int kind = board[col][row] >> 4 & 15;
                    int variant = board[col][row] & 15;
                    // Each piece type's animations start at a base, and param - 1 is added: type 1
                    // at 13, type 3 at 0, type 4 at 2, type 5 at 6, type 6 at 9. For example, code
                    // 0x43 (type 4, param 3) uses animation 4.
                    switch(kind) {
                    case 1:
                        componentAnim.setAnimation(13 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 3:
                        componentAnim.setAnimation(0 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 4:
                        componentAnim.setAnimation(2 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 5:
                        componentAnim.setAnimation(6 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                        break;
                    case 6:
                        componentAnim.setAnimation(9 + variant - 1);
                        componentAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                    }

                    // Type 2 codes are ring targets, drawn with their stand pushed 10 pixels
                    // outward from the board.
                    switch(kind) {
                    case 2:
                        int state = board[col][row] >> 12 & 15;
                        int subFrame = board[col][row] >> 8 & 15;
                        int pose = 0;
                        // A wrong colour (state 2) shows crystal animation param - 1, with marker
                        // 0 blinking over it every other 4 frames, and skips the stand. Any state
                        // other than 0, 1 or 2 draws nothing this frame.
                        if (state != 0 && state != 1) {
                            if (state == 2) {
                                if (row == 0) {
                                    crystalAnim.setAnimation(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY - 10);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setAnimation(0);
                                        endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY - 10);
                                    }
                                } else if (col == 9) {
                                    crystalAnim.setAnimation(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setAnimation(0);
                                        endMirror.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                                    }
                                } else if (row == 9) {
                                    crystalAnim.setAnimation(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY + 10);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setAnimation(0);
                                        endMirror.drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY + 10);
                                    }
                                } else if (col == 0) {
                                    crystalAnim.setAnimation(0 + variant - 1);
                                    crystalAnim.drawAt(col * 20 + 20 - 10, row * 20 + 52 + boardOffsetY);
                                    if (frameCounter % 8 / 4 == 0) {
                                        endMirror.setAnimation(0);
                                        endMirror.drawAt(col * 20 + 20 - 10, row * 20 + 52 + boardOffsetY);
                                    }
                                }
                            }
                            continue;
                        }

                        // A lit target bobs: bounce 0 or 1 gives pose 0, 2 gives pose 1, and 3 or
                        // 4 gives pose 2.
                        if (state != 0 && state == 1) {
                            int bounce;
                            if ((bounce = Math.min(frameCounter % 8, 8 - frameCounter % 8)) < 2) {
                                pose = 0;
                            } else if (bounce < 3) {
                                pose = 1;
                            } else {
                                pose = 2;
                            }

                            // A lit target runs its crystal animation from frameCounter; an unlit
                            // one uses its blink phase as the sub-frame.
                            subFrame = frameCounter % 8;
                        }

                        // The stand animation depends on the ring side: base 16 on the top row, 28
                        // on the right column, 20 on the bottom row, 24 on the left column. The
                        // crystal uses 4 + state * 4 + param - 1, that is 4 to 7 when unlit and 8
                        // to 11 when lit.
                        if (row == 0) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 3, row * 20 + 52 - 10 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setAnimation(16 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + 10 + boardOffsetY);
                            crystalAnim.setAnimation(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 - 10 + boardOffsetY - 2);
                        } else if (col == 9) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 10 + 3, row * 20 + 52 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setAnimation(28 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setAnimation(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY - 2);
                        } else if (row == 9) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 + 3, row * 20 + 52 + 10 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setAnimation(20 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setAnimation(4 + state * 4 + variant - 1);
                            crystalAnim.setSubFrame(subFrame);
                            crystalAnim.drawAt(col * 20 + 20, row * 20 + 52 + 10 + boardOffsetY - 2);
                        } else if (col == 0) {
                            graphics.setColor(0);
                            graphics.fillArc(col * 20 + 20 - 10 + 3, row * 20 + 52 + boardOffsetY + 20 - 4, 14, 4, 0, 360);
                            mirrors[counter - 1].setAnimation(24 + variant - 1);
                            mirrors[counter - 1].setSubFrame(pose);
                            mirrors[counter - 1].drawAt(col * 20 + 20 + 10, row * 20 + 52 + boardOffsetY);
                            crystalAnim.setAnimation(4 + state * 4 + variant - 1);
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
                        // Each side owns the 10 by 10 quarter of its cell that touches the side's
                        // midpoint: side 0 at (5, 0), 1 at (10, 5), 2 at (5, 10), 3 at (0, 5).
                        // Sides 0 and 2 use vertical strips, sides 1 and 3 horizontal ones.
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

                        // Turns the side's colour bits into a beamColors index for the strip.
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

                        // The triangle min(f % 8, 8 - f % 8) picks fade 0 to 4, so beam edges
                        // pulse over 8 frames.
                        int fade = Math.min(frameCounter % 8, 8 - frameCounter % 8);
                        // Inner cell (col, row) is board cell (col + 1, row + 1), hence the + 1 in
                        // the pixel position.
                        graphics.drawRGB(animationFrames[orientation][colorIndex][fade], 0, 10, 20 + 20 * (col + 1) + dx, 52 + boardOffsetY + 20 * (row + 1) + dy, 10, 10, true);
                    }
                }
            }
        }

        // code >> 4 gives the type and the low 4 bits the variant. The matching translucent copy
        // is drawn over the cursor cell in place of the cursor.
        if (dragCode != 0) {
            int dragKind = dragCode >> 4;
            int dragVariant = dragCode & 15;
            switch(dragKind) {
            case 1:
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

        // The cursor shows only while the board accepts input.
        if (!introPhase && !dialogOpen && !allFilled && delayFrames == 0) {
            componentAnimAlt.drawAt(20 + 20 * (cursorCol + 1), 52 + boardOffsetY + 20 * (cursorRow + 1));
        }

        for(int particle = 0; particle < 96; ++particle) {
            if (animating[particle]) {
                // Each spark is a 5 by 5 cut from image 40: column 0 or 5 alternates every 4
                // frames, and row (colour - 1) * 5 selects the colour. The cut is centred on start
                // point plus offset / 255.
                Gfx.drawRegion(40, frameCounter % 8 / 4 * 5, (particleFrame[particle] - 1) * 5, 5, 5, 0, particleX[particle] + levelScores[particle] / 255 - 2, particleY[particle] + lastMoves[particle] / 255 - 2, 0);
            }
        }

    }

    /**
     * Draws a full-width translucent band with a yellow line at top and bottom and the lines
     * centred in 20-pixel rows. With align 1, y is the band's vertical centre: two lines at y 160
     * give text from 140 and a band from 136 to 184.
     */
    public static final void drawTextPanel(String[] lines, int y, int align) {
        Graphics graphics = Gfx.getGraphics();
        if (align == 1) {
            y -= 20 * lines.length / 2;
        }

        int[] xs = new int[]{0, 240, 240, 0};
        int[] ys = new int[]{y - 4, y - 4, y + 20 * lines.length + 4, y + 20 * lines.length + 4};
        // -1610612736 is 0xA0000000, which is black at alpha 160.
        Gfx.fillPolygon(xs, 0, ys, 0, 4, -1610612736);
        // 0xFFFF00: one-pixel yellow lines along the band's top and bottom.
        graphics.setColor(16776960);
        graphics.fillRect(xs[0], ys[0], xs[1] - xs[0], 1);
        graphics.fillRect(xs[3], ys[3], xs[2] - xs[3], 1);
        graphics.setColor(16777215);

        for(int line = 0; line < lines.length; ++line) {
            // Anchor 17 is TOP | HCENTER; each line sits 1 pixel below the top of its 20-pixel
            // slot.
            graphics.drawString(lines[line], 120, y + line * 20 + 10 - 9, 17);
        }

    }

    /**
     * Draws a menu box: a filled rectangle, four 8 by 8 corner pieces, and edge pieces tiled every
     * 8 pixels, with the label centred. A highlighted box uses the second set of pieces (animation
     * + 8) and a brown fill.
     */
    public static final void drawFramedBox(String text, int x, int y, int width, int height, boolean highlighted) {
        Graphics graphics = Gfx.getGraphics();
        int style = 0;
        if (highlighted) {
            style = 1;
            // 4399618 is 0x432202, the fill of the highlighted box.
            graphics.setColor(4399618);
        } else {
            graphics.setColor(0);
        }

        graphics.fillRect(x, y, width, height);
        firstMirror.setAnimation(1 + style * 8);
        firstMirror.drawAt(x, y);
        firstMirror.setAnimation(2 + style * 8);
        firstMirror.drawAt(x + width - 8, y);
        firstMirror.setAnimation(3 + style * 8);
        firstMirror.drawAt(x, y + height - 8);
        firstMirror.setAnimation(4 + style * 8);
        firstMirror.drawAt(x + width - 8, y + height - 8);

        int pos;
        // Top and bottom edges are tiled from x + 8 while below x + width - 16, then one more
        // piece at x + width - 16 closes the gap. Width 90 gives pieces at + 8 to + 72, then + 74.
        for(pos = x + 8; pos < x + width - 16; pos += 8) {
            firstMirror.setAnimation(5 + style * 8);
            firstMirror.drawAt(pos, y);
            firstMirror.setAnimation(6 + style * 8);
            firstMirror.drawAt(pos, y + height - 8);
        }

        firstMirror.setAnimation(5 + style * 8);
        firstMirror.drawAt(x + width - 16, y);
        firstMirror.setAnimation(6 + style * 8);
        firstMirror.drawAt(x + width - 16, y + height - 8);

        // Same tiling for the sides. Height 28 gives one piece at y + 8, then the closing one at y
        // + 12.
        for(pos = y + 8; pos < y + height - 16; pos += 8) {
            firstMirror.setAnimation(7 + style * 8);
            firstMirror.drawAt(x, pos);
            firstMirror.setAnimation(8 + style * 8);
            firstMirror.drawAt(x + width - 8, pos);
        }

        firstMirror.setAnimation(7 + style * 8);
        firstMirror.drawAt(x, y + height - 16);
        firstMirror.setAnimation(8 + style * 8);
        firstMirror.drawAt(x + width - 8, y + height - 16);
        graphics.setColor(16777215);
        // The label's top sits 9 pixels above the box's middle, which centres a line of about 18
        // pixels.
        graphics.drawString(text, x + width / 2, y + height / 2 - 9, 17);
    }

    /**
     * Draws at most maxLines lines starting at first, 20 pixels apart. Anchor 0 means TOP | LEFT
     * in MIDP. Lines past the array end are not drawn, so a first value beyond the length draws
     * nothing.
     */
    public static final void drawTextLines(String[] lines, int x, int y, int maxLines, int first) {
        Graphics graphics = Gfx.getGraphics();

        for(int line = first; line < Math.min(lines.length, first + maxLines); ++line) {
            graphics.drawString(lines[line], x, y + (line - first) * 20, 0);
        }

    }

    public static final void drawCenteredTextLines(String[] lines, int x, int y, int maxLines, int first) {
        Graphics graphics = Gfx.getGraphics();

        for(int line = first; line < Math.min(lines.length, first + maxLines); ++line) {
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
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, anchor);
        }

    }

    public final void initImages() {
        for(int orientation = 0; orientation < 2; ++orientation) {
            for(int colorIndex = 0; colorIndex < 5; ++colorIndex) {
                for(int fade = 0; fade < 5; ++fade) {
                    for(int y = 0; y < 10; ++y) {
                        for(int x = 0; x < 10; ++x) {
                            int alpha;
                            if (orientation == 0) {
                                if (Math.min(x + 1, 10 - x) == 5) {
                                    alpha = 255;
                                } else {
                                    alpha = (96 + fade * 32) * Math.min(x + 1, 10 - x) / 5;
                                }
                            } else if (Math.min(y + 1, 10 - y) == 5) {
                                alpha = 255;
                            } else {
                                alpha = (96 + fade * 32) * Math.min(y + 1, 10 - y) / 5;
                            }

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
            componentAnim.setAnimation(13 + frame);
            componentAnim.draw(scratchGraphics, 0, 0);
            ballImage.getRGB(bufferD[frame], 0, 20, 0, 0, 20, 20);

            for(int pixel = 0; pixel < 400; ++pixel) {
                if ((bufferD[frame][pixel] & 16777215) == 16777215) {
                    bufferD[frame][pixel] = 0;
                } else {
                    int red = getRed(bufferD[frame][pixel]);
                    int green = getGreen(bufferD[frame][pixel]);
                    int blue = getBlue(bufferD[frame][pixel]);
                    bufferD[frame][pixel] = -1610612736 + (red << 16) + (green << 8) + blue;
                }
            }
        }

        for(int frame = 0; frame < 2; ++frame) {
            scratchGraphics.setColor(16777215);
            scratchGraphics.fillRect(0, 0, 20, 20);
            componentAnim.setAnimation(0 + frame);
            componentAnim.draw(scratchGraphics, 0, 0);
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
            componentAnim.setAnimation(2 + frame);
            componentAnim.draw(scratchGraphics, 0, 0);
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
            componentAnim.setAnimation(6 + frame);
            componentAnim.draw(scratchGraphics, 0, 0);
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
            componentAnim.setAnimation(9 + frame);
            componentAnim.draw(scratchGraphics, 0, 0);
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

        scratchGraphics = null;
        ballImage = null;
        this.unloadImage(0);
    }

    /**
     * Rebuilds board, itemFlags and distanceGrid from scratch. The loop exits only once
     * complexity reaches target, so the calls inside must eventually raise it.
     */
    public static final void generateLevel(int target) {
        complexity = 0;
        expectedTargets = 0;
        placedTargets = 0;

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
            placeRandomLaser();
            if (complexity >= target) {
                break;
            }

            while(freeCells > 0) {
                placeRandomItem();
                if (complexity >= target) {
                    break;
                }
            }
        } while(complexity < target);

        for(int row = 1; row < 9; ++row) {
            for(int col = 1; col < 9; ++col) {
                board[col][row] = 0;
            }
        }

        for(int item = 0; item < 64; ++item) {
            if (!itemFlags[item]) {
                return;
            }

            int x;
            int y;
            do {
                x = 1 + Gfx.nextRandom(8);
                y = 1 + Gfx.nextRandom(8);
            } while(board[x][y] != 0);

            board[x][y] = cellCodes[item];
        }

    }

    /**
     * Places a random item on a random candidate cell and marks the line it covers.
     * The item is taken back if the recomputed target count falls below the expected one.
     */
    public static final void placeRandomItem() {
        int cachedCol = 0;
        int cachedRow = 0;

        int bestX = 0;
        int bestY = 0;

        int candidateIndex = Gfx.nextRandom(freeCells);
        int emptyCount = 0;

        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 10; ++x) {
                if (distanceGrid[x][y] == 1) {
                    if (emptyCount == candidateIndex) {
                        bestX = x;
                        bestY = y;
                    }
                    ++emptyCount;
                }
            }
        }
        int cachedComplexity = complexity;
        int cachedExpectedTargets = expectedTargets;
        directions:
        for (int offset = 0; offset < 4; offset++) {
            if (animFrames[bestX - 1][bestY - 1][offset] != 0) {
                int direction;
                if ((direction = animFrames[bestX - 1][bestY - 1][offset] & 7) == 7) {
                    mirrorWeight = 4;
                    splitterWeight = 4;
                    filterWeight = 3;
                    prismWeight = 3;
                    noItemWeight = 1;
                    int randomPick;
                    if ((randomPick = Gfx.nextRandom(mirrorWeight + splitterWeight + filterWeight + prismWeight + noItemWeight)) < mirrorWeight) {
                        placeItem(3, Gfx.nextRandom(2) + 1, bestX, bestY);
                        complexity++;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += gridOffsets[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                int back = bestX;
                                int back2 = bestY;
                                while (true) {
                                    back -= gridOffsets[offset];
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
                    if (randomPick < mirrorWeight + splitterWeight) {
                        placeItem(4, offset + 1, bestX, bestY);
                        complexity += 2;
                        expectedTargets++;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += gridOffsets[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                int back = bestX;
                                int back2 = bestY;
                                while (true) {
                                    back -= gridOffsets[offset];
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
                    if (randomPick < mirrorWeight + splitterWeight + filterWeight) {
                        placeItem(5, Gfx.nextRandom(3) + 1, bestX, bestY);
                        complexity++;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += gridOffsets[offset];
                            n2 += colDeltas[offset];
                            if (distanceGrid[n][n2] == 2) {
                                continue directions;
                            }
                            distanceGrid[n][n2] = 2;
                        }
                    }
                    if (randomPick < mirrorWeight + splitterWeight + filterWeight + prismWeight) {
                        placeItem(6, offset + 1, bestX, bestY);
                        complexity += 3;
                        expectedTargets += 2;
                        int n = bestX;
                        int n2 = bestY;
                        while (true) {
                            n += gridOffsets[offset];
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
                        n += gridOffsets[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= gridOffsets[offset];
                                back2 -= colDeltas[offset];
                                if (distanceGrid[back][back2] == 2 || back == 0 || back == 9 || back2 == 0 || back2 == 9) {
                                    continue directions;
                                }
                                distanceGrid[back][back2] = 2;
                            }
                        }
                        distanceGrid[n][n2] = 2;
                    }
                }
                mirrorWeight = 3;
                splitterWeight = 3;
                noItemWeight = 1;
                int randomPick;
                if ((randomPick = Gfx.nextRandom(mirrorWeight + splitterWeight + noItemWeight)) < mirrorWeight) {
                    placeItem(3, Gfx.nextRandom(2) + 1, bestX, bestY);
                    complexity++;
                    int n = bestX;
                    int n2 = bestY;
                    while (true) {
                        n += gridOffsets[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= gridOffsets[offset];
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
                if (randomPick < mirrorWeight + splitterWeight) {
                    placeItem(4, offset + 1, bestX, bestY);
                    complexity += 2;
                    expectedTargets++;
                    int n = bestX;
                    int n2 = bestY;
                    while (true) {
                        n += gridOffsets[offset];
                        n2 += colDeltas[offset];
                        if (distanceGrid[n][n2] == 2) {
                            int back = bestX;
                            int back2 = bestY;
                            while (true) {
                                back -= gridOffsets[offset];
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
                    n += gridOffsets[offset];
                    n2 += colDeltas[offset];
                    if (distanceGrid[n][n2] == 2) {
                        int back = bestX;
                        int back2 = bestY;
                        while (true) {
                            back -= gridOffsets[offset];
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
        // Every placement raises complexity, so an unchanged value means no item was placed;
        // the cell is then marked occupied so it cannot be drawn again.
        if (complexity == cachedComplexity) {
            distanceGrid[bestX][bestY] = 2;
        }
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                colCosts[x][y] = distanceGrid[x][y];
            }
        }
        updateBoard();
        // Type 4 adds 1 to expectedTargets and type 6 adds 2. If fewer targets are produced, the item
        // is taken back.
        if (placedTargets < expectedTargets) {
            removeItem(bestX, bestY);
            expectedTargets = cachedExpectedTargets;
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
    public static final void placeRandomLaser() {
        int x;
        int y;
        do {
            x = 1 + Gfx.nextRandom(8);
            y = 1 + Gfx.nextRandom(8);
        } while (distanceGrid[x][y] == 2);
        placeItem(1, Gfx.nextRandom(4) + 1, x, y);
        // A type 1 item adds 2 to complexity and one expected target.
        complexity += 2;
        ++expectedTargets;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                colCosts[i][j] = distanceGrid[i][j];
            }
        }
        updateBoard();
        if (placedTargets < expectedTargets) {
            removeItem(x, y);
            --expectedTargets;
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
        placedTargets = 0;
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                if (x != 0 && x != 9 && y != 0 && y != 9) continue;
                board[x][y] = 0;
            }
        }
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
                // Cell directions are 1-4, hence the -1 when indexing gridOffsets and colDeltas. An
                // initialBoard value of -1 means the neighbour is off the field.
                if (initialBoard[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] != -1) {
                    int t2 = board[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] >> 4;
                    int d2 = board[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] & 0xF;
                    switch (t2) {
                        case 0: {
                            if (distanceGrid[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] != 0) break;
                            distanceGrid[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] = 1;
                            break;
                        }
                        case 3: 
                        case 5: {
                            break;
                        }
                        case 4: 
                        case 6: {
                            if (d2 != rotateLeftDir(oppositeDir(cellDirection - 1)) + 1) continue; 
                            animFrames[x + gridOffsets[cellDirection - 1]][y + colDeltas[cellDirection - 1]][rotateLeftDir(oppositeDir(cellDirection - 1))] = 519;
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    // Reached for empty cells and for types 3 and 5, which accept the signal on
                    // any side. animFrames is indexed by inner position, so the neighbour is x +
                    // gridOffsets, not x + 1 + gridOffsets.
                    animFrames[x + gridOffsets[cellDirection - 1]][y + colDeltas[cellDirection - 1]][rotateLeftDir(oppositeDir(cellDirection - 1))] = 519;
                    continue;
                }
                board[x + 1 + gridOffsets[cellDirection - 1]][y + 1 + colDeltas[cellDirection - 1]] = 36;
                ++placedTargets;
            }
        }
        boolean active;
        do {
            active = true;
            for (int x = 0; x < 8; ++x) {
                for (int y = 0; y < 8; ++y) {
                    for (int d = 0; d < 8; ++d) {
                        if (animFrames[x][y][d] >> 8 != 2) continue;
                        int frame = animFrames[x][y][d] & 7;
                        animFrames[x][y][d] = 256 + frame;
                    }
                }
            }
            for (int y = 0; y < 8; ++y) {
                for (int x = 0; x < 8; ++x) {
                    for (int d = 0; d < 8; ++d) {
                        if (animFrames[x][y][d] >> 8 != 1) continue;
                        int frame = animFrames[x][y][d] & 7;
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
                                        int newFrame = frame & cellMask[d3 - 1];
                                        if (newFrame == 0) break;
                                        animFrames[x][y][rotateLeftDir(d)] = 512 + newFrame;
                                        break;
                                    }
                                    case 6: {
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
                                int t4 = board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] >> 4 & 0xF;
                                int d4 = board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] & 0xF;
                                if (initialBoard[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] != -1) {
                                    switch (t4) {
                                        case 0: {
                                            if (distanceGrid[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] != 0) break;
                                            distanceGrid[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] = 1;
                                            break;
                                        }
                                        case 3: 
                                        case 5: {
                                            break;
                                        }
                                        case 4: {
                                            if (d4 != rotateLeftDir(d) + 1) continue;
                                            animFrames[x + gridOffsets[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                            continue;
                                        }
                                        case 6: {
                                            if (d4 != rotateLeftDir(d) + 1 || frame != 7) continue;
                                            animFrames[x + gridOffsets[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                            continue;
                                        }
                                        default: {
                                            continue;
                                        }
                                    }
                                    animFrames[x + gridOffsets[d - 4]][y + colDeltas[d - 4]][rotateLeftDir(d)] = 512 + frame;
                                    continue;
                                }
                                switch (frame) {
                                    case 6: {
                                        board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] = 34;
                                        ++placedTargets;
                                        break;
                                    }
                                    case 3: {
                                        board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] = 35;
                                        ++placedTargets;
                                        break;
                                    }
                                    case 4: {
                                        board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] = 33;
                                        ++placedTargets;
                                        break;
                                    }
                                    case 7: {
                                        board[x + 1 + gridOffsets[d - 4]][y + 1 + colDeltas[d - 4]] = 36;
                                        ++placedTargets;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while (!active);
        // Recounts the candidates for the random index in placeRandomItem.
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
    public static final void placeItem(int type, int dir, int x, int y) {
        int slot = -1;
        for (int i = 0; i < 64; ++i) {
            if (itemFlags[i]) continue;
            slot = i;
            break;
        }
        if (slot == -1) {
            slot = 0;
        }
        itemFlags[slot] = true;
        cellCodes[slot] = (type << 4) + dir;
        itemXs[slot] = x;
        itemYs[slot] = y;
        board[x][y] = cellCodes[slot];
        // Marks the cell occupied so it stops being a candidate and stops the line walks in
        // placeRandomItem.
        distanceGrid[x][y] = 2;
    }

    /**
     * Frees the item slot at the given cell and clears the cell on the board.
     */
    public static final void removeItem(int x, int y) {
        for (int i = 0; i < 64; ++i) {
            if (itemFlags[i] && itemXs[i] == x && itemYs[i] == y) {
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
        while (index < text.length) {
            int lineStart = 0;
            while (true) {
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
                    min++;
                }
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

    public final boolean checkGoal(int goal) {
        switch (goal) {
            case 2: {
                int i = 0;
                while (i < cellSizes[0]) {
                    if (!achieved[rowStarts[0] - 1 + i] || cellFilled[rowStarts[0] - 1 + i]) {
                        return false;
                    }
                    ++i;
                }
                break;
            }
            case 3: {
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
                if (reached >= 8) break;
                return false;
            }
        }
        return true;
    }

    // Clears the beams, seeds them from the emitters and spreads them over the board until nothing changes.
    public final void updateCellStates() {
        int i;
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
                if (GameBoard.initialBoard[col + 1][i + 1] != -1) {
                    int type = GameBoard.board[col + 1][i + 1] >> 4 & 15;
                    int dir = GameBoard.board[col + 1][i + 1] & 15;
                    switch (type) {
                        case 1: {
                            if (GameBoard.initialBoard[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] != -1) {
                                type = GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 4;
                                int side = GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] & 15;
                                switch (type) {
                                    case 0: 
                                    case 3: 
                                    case 5: {
                                        GameBoard.animFrames[col + gridOffsets[dir - 1]][i + colDeltas[dir - 1]][GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1))] = 519;
                                        break;
                                    }
                                    case 4: 
                                    case 6: {
                                        if (side == GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1)) + 1) {
                                            GameBoard.animFrames[col + gridOffsets[dir - 1]][i + colDeltas[dir - 1]][GameBoard.rotateLeftDir(GameBoard.oppositeDir(dir - 1))] = 519;
                                        }
                                    }
                                }
                                break;
                            }
                            int bonus = GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 12 & 15;
                            type = GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] >> 4;
                            int side = GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] & 15;
                            if (type != 2) break;
                            if (7 == GameBoard.cellMask[side - 1]) {
                                if (bonus != 1) {
                                    GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] = 12288 + (type << 4) + side;
                                }
                                break;
                            }
                            GameBoard.board[col + 1 + gridOffsets[dir - 1]][i + 1 + colDeltas[dir - 1]] = 8192 + (type << 4) + side;
                        }
                    }
                }
                ++col;
            }
            ++i;
        }
        boolean done;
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
                                int bonus = GameBoard.board[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] >> 12 & 15;
                                int type = GameBoard.board[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] >> 4 & 15;
                                int fire = GameBoard.board[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] & 15;
                                if (type == 2) {
                                    if (color == GameBoard.cellMask[fire - 1]) {
                                        if (bonus != 1) {
                                            GameBoard.board[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] = 12288 + (type << 4) + fire;
                                        }
                                        break;
                                    }
                                    GameBoard.board[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] = 8192 + (type << 4) + fire;
                                    break;
                                }
                                if (GameBoard.initialBoard[col + 1 + gridOffsets[dir - 4]][i + 1 + colDeltas[dir - 4]] == -1) break;
                                switch (type) {
                                    case 0: 
                                    case 3: 
                                    case 5: {
                                        GameBoard.animFrames[col + gridOffsets[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 4: {
                                        if (fire != GameBoard.rotateLeftDir(dir) + 1) break;
                                        GameBoard.animFrames[col + gridOffsets[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
                                        break;
                                    }
                                    case 6: {
                                        if (fire != GameBoard.rotateLeftDir(dir) + 1 || color != 7) break;
                                        GameBoard.animFrames[col + gridOffsets[dir - 4]][i + colDeltas[dir - 4]][GameBoard.rotateLeftDir(dir)] = 512 + color;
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
                    switch (wallDir) {
                        case 0: {
                            if (y >= 1 && GameBoard.wallFlags[x][y - 1][2] == 0) {
                                py = 0;
                                while (py < 30) {
                                    px = 0;
                                    while (px < 30) {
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
        if (px < 0 || px >= 160 || py < 0 || py >= 160) {
            return;
        }
        int idx = py * 20 * 8 + px;
        int a = GameBoard.getAlpha(GameBoard.pixelBuffer[idx]);
        int r1 = GameBoard.getRed(GameBoard.pixelBuffer[idx]);
        int g1 = GameBoard.getGreen(GameBoard.pixelBuffer[idx]);
        int b1 = GameBoard.getBlue(GameBoard.pixelBuffer[idx]);
        int r2 = (GameBoard.wallFlags[cellX][cellY][dir] & 4) == 4 ? Math.max(GameBoard.getRed(GameBoard.colOffsets[idx]), r1 / 4 + r1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getRed(GameBoard.colOffsets[idx]), r1 / 4);
        int g2 = (GameBoard.wallFlags[cellX][cellY][dir] & 2) == 2 ? Math.max(GameBoard.getGreen(GameBoard.colOffsets[idx]), g1 / 4 + g1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getGreen(GameBoard.colOffsets[idx]), g1 / 4);
        int b2 = (GameBoard.wallFlags[cellX][cellY][dir] & 1) == 1 ? Math.max(GameBoard.getBlue(GameBoard.colOffsets[idx]), b1 / 4 + b1 * GameBoard.dirtyGrid[ix][iy] * 3 / 4 / 255) : Math.max(GameBoard.getBlue(GameBoard.colOffsets[idx]), b1 / 4);
        GameBoard.colOffsets[idx] = (a << 24) + (r2 << 16) + (g2 << 8) + b2;
    }

    public static final int getSideDir(int d) {
        return d < 3 ? d + 5 : 4;
    }

    public static final int getOtherDir(int d) {
        return d > 0 ? d + 3 : 7;
    }

    public static final int oppositeDir(int d) {
        return d < 4 ? d + 4 : d - 4;
    }

    public static final int pickDir(int d, int parity) {
        if ((d + parity) % 2 == 1) {
            return GameBoard.getSideDir(d);
        }
        return GameBoard.getOtherDir(d);
    }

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
        GameBoard.moveCosts[slot] = speedX * GameBoard.cosDeg(angle1) / 255;
        GameBoard.particleDy[slot] = speedX * GameBoard.sinDeg(angle1) / 255;
        GameBoard.particleAccelX[slot] = speedY * GameBoard.cosDeg(angle2) / 255;
        GameBoard.particleAccelY[slot] = speedY * GameBoard.sinDeg(angle2) / 255;
    }

    // Sine from the quarter-wave table, by quadrant.
    public static final int sinDeg(int angle) {
        if ((angle = (angle % 360 + 360) % 360) < 90) {
            return sineTable[angle];
        }
        if (angle < 180) {
            return sineTable[180 - angle];
        }
        if (angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }

    // Cosine from the quarter-wave table, by quadrant.
    public static final int cosDeg(int angle) {
        if ((angle = (angle % 360 + 360) % 360) < 90) {
            return sineTable[90 - angle];
        }
        if (angle < 180) {
            return -sineTable[angle - 90];
        }
        if (angle < 270) {
            return -sineTable[270 - angle];
        }
        return sineTable[angle - 270];
    }

    public static final void resetDefaults() {
        int i;
        for (i = 0; i < 5; ++i) {
            GameBoard.bonusUnlocked[i] = false;
        }
        GameBoard.bonusUnlocked[0] = true;
        i = 0;
        while (i < 50) {
            GameBoard.cellFilled[i] = false;
            GameBoard.achieved[i] = false;
            ++i;
        }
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

    // Record layout: 5 bonus flags, 50 pairs of cell flags, then counter and volumeIndex.
    public static final void save() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            for (int n = 0; n < 5; n++) {
                dataOut.writeBoolean(bonusUnlocked[n]);
            }
            for (int n = 0; n < 50; n++) {
                dataOut.writeBoolean(cellFilled[n]);
                dataOut.writeBoolean(achieved[n]);
            }
            dataOut.writeInt(counter);
            dataOut.writeInt(volumeIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dataBit = bytesOut.toByteArray();
        try {
            bytesOut.close();
            dataOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataBit, 0, dataBit.length);
            } else {
                rs.setRecord(1, dataBit, 0, dataBit.length);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // rs stays null when the store could not be opened.
        if (rs != null) try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static final void load() {
        RecordStore rs = null;
        byte[] dataBit = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                // With no saved record, volumeIndex starts at 2 and nothing is read.
                volumeIndex = 2;
                resetDefaults();
                rs.closeRecordStore();
                return;
            } else {
                dataBit = rs.getRecord(1);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // rs stays null when the store could not be opened.
        if (rs != null) try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (dataBit == null) {
            // Nothing could be read: start as with no saved record.
            volumeIndex = 2;
            resetDefaults();
            return;
        }
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(dataBit);
        DataInputStream dataIn = new DataInputStream(bytesIn);
        try {
            for (int n = 0; n < 5; n++) {
                bonusUnlocked[n] = dataIn.readBoolean();
            }
            for (int n = 0; n < 50; n++) {
                cellFilled[n] = dataIn.readBoolean();
                achieved[n] = dataIn.readBoolean();
            }
            counter = dataIn.readInt();
            volumeIndex = dataIn.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dataIn.close();
            bytesIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
