/*
 * Calls the game's rule methods by reflection on the waiting game, against small boards and
 * progress arrays that each test installs into GameBoard's static fields. By the comments, a cell
 * keeps its piece kind in the high hex digit of its low byte and its variant in the low digit.
 * updateCellStates writes each target's state into bits 12 to 15, where 3 is lit, 2 is reached by
 * the wrong colour and 0 is not reached, as asserted here.
 */
package com.galtevex.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own classes while it waits at the sound prompt.
 */
public class RulesTest {

  /**
   * The fixtures go to the game by reference, so the assertions read the states that
   * updateCellStates wrote into these same arrays.
   */
  static int[][] board;
  static byte[][] initialBoard;
  static boolean[] startBonus, startLocked;
  static int startChapter;

  @BeforeClass
  public static void startGame() throws Exception {
    Game.start();
    // The clones keep the starting progress before later tests change or replace these arrays.
    startBonus = ((boolean[]) Game.get("bonusUnlocked")).clone();
    startLocked = ((boolean[]) Game.get("cellFilled")).clone();
    startChapter = Game.num("counter");
  }

  /** An empty 8x8 field with its ring of walls, ready for updateCellStates. */
  static void emptyField() throws Exception {
    // Indices 0 and 9 form the ring marked -1, leaving the play field at 1 to 8. Fresh wallFlags
    // and animFrames, sized 8 per side for that field, keep nothing over from a previous board.
    board = new int[10][10];
    initialBoard = new byte[10][10];
    for (int i = 0; i < 10; i++) {
      initialBoard[i][0] = initialBoard[i][9] = initialBoard[0][i] = initialBoard[9][i] = -1;
    }
    Game.set("board", board);
    Game.set("initialBoard", initialBoard);
    Game.set("wallFlags", new int[8][8][4]);
    Game.set("animFrames", new int[8][8][8]);
  }

  static int state(int x, int y) {
    return board[x][y] >> 12 & 0xF;
  }

  @Test
  public void emitterLightsATargetOfItsExactColourOnly() throws Exception {
    emptyField();
    // The beam runs right along row 5 from (1,5) and ends at the wall cell (9,5).
    board[1][5] = 0x12;              // emitter facing right
    board[9][5] = 0x24;              // target wanting 7 (white)
    board[5][9] = 0x21;              // target wanting 4, not in the beam
    Game.call("updateCellStates");
    assertEquals(3, state(9, 5));
    assertEquals(0, state(5, 9));
    // the beam crosses the empty cells between them
    assertEquals(7, ((int[][][]) Game.get("wallFlags"))[4][4][3]);

    emptyField();
    board[1][5] = 0x12;
    board[9][5] = 0x21;              // wants red, gets white
    Game.call("updateCellStates");
    // White is 7, not the 4 the target wants, so the target is reached but not lit.
    assertEquals(2, state(9, 5));
  }

  @Test
  public void mirrorTurnsTheBeamBySide() throws Exception {
    // With the emitter left of (5,5), the mirror's variant alone decides whether the top or the
    // bottom target lights.
    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x32;              // mirror 2 turns a beam from the left upwards
    board[5][0] = 0x24;
    board[5][9] = 0x24;
    Game.call("updateCellStates");
    assertEquals(3, state(5, 0));
    assertEquals(0, state(5, 9));

    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x31;              // mirror 1 turns it downwards
    board[5][0] = 0x24;
    board[5][9] = 0x24;
    Game.call("updateCellStates");
    assertEquals(0, state(5, 0));
    assertEquals(3, state(5, 9));
  }

  @Test
  public void splitterTakesLightOnlyThroughItsOwnSide() throws Exception {
    // A beam entering the open side leaves toward both the top and the bottom target.
    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x44;              // splitter open to the left
    board[5][0] = 0x24;
    board[5][9] = 0x24;
    Game.call("updateCellStates");
    assertEquals(3, state(5, 0));
    assertEquals(3, state(5, 9));

    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x42;              // open to the right: the beam stops
    board[5][0] = 0x24;
    board[5][9] = 0x24;
    Game.call("updateCellStates");
    assertEquals(0, state(5, 0));
    assertEquals(0, state(5, 9));
  }

  @Test
  public void prismSplitsWhiteIntoThreeColours() throws Exception {
    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x64;              // prism open to the left
    board[9][5] = 0x21;              // straight on: red (4)
    board[5][9] = 0x22;              // down: yellow (6)
    board[5][0] = 0x23;              // up: cyan (3)
    Game.call("updateCellStates");
    assertEquals(3, state(9, 5));
    assertEquals(3, state(5, 9));
    assertEquals(3, state(5, 0));

    // a coloured beam does not enter a prism
    emptyField();
    board[1][5] = 0x12;
    board[3][5] = 0x51;              // red filter first
    board[5][5] = 0x64;
    board[9][5] = 0x21;
    Game.call("updateCellStates");
    // After the filter the beam is red, so the target behind the prism stays at 0.
    assertEquals(0, state(9, 5));
  }

  @Test
  public void filterPassesOnlyItsColourBits() throws Exception {
    emptyField();
    board[1][5] = 0x12;
    board[5][5] = 0x51;              // red filter
    board[9][5] = 0x21;              // wants red
    Game.call("updateCellStates");
    // The filter keeps the colour bits it shares with the beam: 7 & 4 = 4, the red the target
    // wants.
    assertEquals(3, state(9, 5));

    emptyField();
    board[1][5] = 0x12;
    board[3][5] = 0x51;              // red, then cyan: nothing is left
    board[5][5] = 0x53;
    board[9][5] = 0x21;
    Game.call("updateCellStates");
    // Red then cyan leaves 4 & 3 = 0, so no light reaches the target.
    assertEquals(0, state(9, 5));
  }

  @Test
  public void wrapTextKeepsEveryCharacterAndFitsTheWidth() throws Exception {
    String text = "Лазеры светят белым лучом. Расставьте зеркала так, чтобы камни светились, а потом: дальше.";
    // wrapText takes an array of texts and a pixel width and returns lines. The checks skip the
    // last line, which must be empty.
    String[] lines = (String[]) Game.call("wrapText", new String[] {text, ""}, 100);
    Font font = (Font) Game.get("smallFont");
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < lines.length - 1; i++) {
      String line = lines[i];
      joined.append(line);
      // A trailing comma, period, question mark or colon is left out of the width check, so only
      // such a mark may push a line past 100 pixels.
      String trimmed = ",.?:".indexOf(line.charAt(line.length() - 1)) >= 0 ? line.substring(0, line.length() - 1) : line;
      assertTrue(line, font.stringWidth(trimmed) < 100);
    }
    assertEquals(text, joined.toString());
    assertTrue(lines.length > 3);
    assertEquals("", lines[lines.length - 1]);
    // punctuation that would start a line stays on the line before
    for (String line : lines) {
      if (line.length() > 0) assertTrue(line, ",.?:".indexOf(line.charAt(0)) < 0);
    }
  }

  @Test
  public void saveAndLoadKeepTheProgressRecord() throws Exception {
    // a new record store gives the defaults: chapter 1 open, some levels locked
    assertArrayEquals(new boolean[] {true, false, false, false, false}, startBonus);
    assertTrue(startLocked[4] && startLocked[17] && startLocked[49] && !startLocked[0]);
    assertEquals(1, startChapter);
    boolean[] bonus = (boolean[]) Game.get("bonusUnlocked");
    boolean[] locked = new boolean[50];
    boolean[] solved = new boolean[50];
    // Fresh arrays replace the game's progress arrays, while bonus stays the game's own, so save
    // and load work on these.
    Game.set("cellFilled", locked);
    Game.set("achieved", solved);

    bonus[1] = true;
    locked[4] = true;
    solved[3] = true;
    solved[49] = true;
    Game.set("counter", 2);
    Game.set("volumeIndex", 3);
    // Each value is saved, overwritten in memory and then loaded, so each assertion below holds
    // only through the record store.
    Game.call("save");
    bonus[1] = false;
    locked[4] = false;
    solved[3] = solved[49] = false;
    Game.set("counter", 1);
    Game.set("volumeIndex", 0);
    Game.call("load");
    assertTrue(bonus[1]);
    assertTrue(locked[4]);
    assertTrue(solved[3] && solved[49]);
    assertEquals(2, Game.num("counter"));
    assertEquals(3, Game.num("volumeIndex"));
  }

  @Test
  public void chapterGoals() throws Exception {
    boolean[] solved = new boolean[50];
    boolean[] locked = new boolean[50];
    Game.set("achieved", solved);
    Game.set("cellFilled", locked);
    // Goal 1 holds with nothing solved. Goal 2 needs indices 0 to 8 solved and index 8 unlocked.
    // Goal 3 holds once index 17 is solved, even with index 8 locked. Goal 4 needs 18 to 27, and
    // goal 5 needs 34 to 41.
    assertTrue((Boolean) Game.call("checkGoal", 1));
    for (int i = 0; i < 9; i++) solved[i] = true;
    assertTrue((Boolean) Game.call("checkGoal", 2));
    locked[8] = true;
    assertFalse((Boolean) Game.call("checkGoal", 2));
    assertFalse((Boolean) Game.call("checkGoal", 3));
    solved[17] = true;
    assertTrue((Boolean) Game.call("checkGoal", 3));
    for (int i = 18; i < 27; i++) solved[i] = true;
    assertFalse((Boolean) Game.call("checkGoal", 4));
    solved[27] = true;
    assertTrue((Boolean) Game.call("checkGoal", 4));
    for (int i = 34; i < 41; i++) solved[i] = true;
    assertFalse((Boolean) Game.call("checkGoal", 5));
    solved[41] = true;
    assertTrue((Boolean) Game.call("checkGoal", 5));
  }

  @Test
  public void levelUnlockRules() throws Exception {
    boolean[] solved = new boolean[50];
    Game.set("achieved", solved);
    // Traced below: 5 opens with index 2 solved, 7 once index 1 is also solved, 18 only once 14
    // joins 9 to 13, 31 only once 26 joins 18 and 22, and 47 only once 36 joins 34 and 35. 48 and
    // 2 stay closed throughout.
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 5));
    solved[2] = true;
    assertTrue((Boolean) Game.call("isAchievementUnlocked", 5));
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 7));
    solved[1] = true;
    assertTrue((Boolean) Game.call("isAchievementUnlocked", 7));
    for (int i = 9; i < 14; i++) solved[i] = true;
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 18));
    solved[14] = true;
    assertTrue((Boolean) Game.call("isAchievementUnlocked", 18));
    solved[18] = solved[22] = true;
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 31));
    solved[26] = true;
    assertTrue((Boolean) Game.call("isAchievementUnlocked", 31));
    solved[34] = solved[35] = true;
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 47));
    solved[36] = true;
    assertTrue((Boolean) Game.call("isAchievementUnlocked", 47));
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 48));
    assertFalse((Boolean) Game.call("isAchievementUnlocked", 2));
  }
}
