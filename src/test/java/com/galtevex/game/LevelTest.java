package com.galtevex.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

  static final int[] FIRST = {1, 10, 19, 35}, LAST = {9, 18, 34, 50};

  static boolean allLit(int[][] board) {
    int targets = 0;
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 10; x++)
        if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0) {
          targets++;
          if (board[x][y] >> 12 != 3) return false;
        }
    return targets > 0;
  }

  static String pieces(int[][] grid) {
    java.util.List<Integer> list = new java.util.ArrayList<>();
    for (int y = 1; y < 9; y++)
      for (int x = 1; x < 9; x++)
        if (grid[x][y] > 0) list.add(grid[x][y]);
    java.util.Collections.sort(list);
    return list.toString();
  }

  /** Loaded by the game's own scene code while it waits at the sound prompt. */
  @Test
  public void a_everyLevelIsSolvedByItsHintLayoutAndNotAtItsStart() throws Exception {
    Game.start();
    for (int chapter = 1; chapter <= 4; chapter++) {
      for (int level = FIRST[chapter - 1]; level <= LAST[chapter - 1]; level++) {
        Game.set("counter", chapter);
        Game.set("cursorX2", level);
        Game.call("enterScene", 4);
        int[][] board = (int[][]) Game.get("board");
        int[][] hint = (int[][]) Game.get("targetGrid");
        byte[][] cells = (byte[][]) Game.get("initialBoard");
        Game.call("updateCellStates");
        assertFalse("level " + level + " is solved at its start", allLit(board));
        assertEquals("level " + level, pieces(board), pieces(hint));
        for (int y = 1; y < 9; y++)
          for (int x = 1; x < 9; x++)
            if (cells[x][y] != -1) board[x][y] = Math.max(hint[x][y], 0);
        Game.call("updateCellStates");
        assertTrue("level " + level + " is not solved by its hint", allLit(board));
      }
    }
    Game.set("counter", 1);
  }

  @Test
  public void b_playTheFirstLevel() throws Exception {
    Game.toMainMenu();
    Game.press(Game.SELECT);                       // play
    Game.waitScene(2, 2);
    Game.press(Game.SELECT);                       // chapter 1
    Game.waitScene(3, 2);
    assertEquals(1, Game.num("cursorX2"));
    Game.press(Game.SELECT);
    Game.waitScene(4, 2);
    // after the caption, level 1 shows the emitter's panel until select
    assertTrue(Game.waitFor(() -> Game.num("delayFrames") == 11, 6000));
    Game.press(Game.SELECT);
    assertEquals(0, Game.num("delayFrames"));

    int[][] board = (int[][]) Game.get("board");
    int[][] hint = (int[][]) Game.get("targetGrid");
    assertTrue((Boolean) Game.call("hasMismatch"));
    // the cursor moves, select picks a piece up and puts it down
    Game.press(Game.RIGHT);
    assertEquals(4, Game.num("cursorCol"));
    Game.press(Game.LEFT);

    // holding the right soft key asks for the hint
    Game.display().keyPressed(Game.SOFT_RIGHT);
    assertTrue(Game.waitFor(() -> Game.flag("busy"), 2000));
    Game.display().keyReleased(Game.SOFT_RIGHT);
    Game.sleep(200);
    assertFalse(Game.flag("busy"));

    // the in-level menu: resume
    Game.press(Game.SOFT_LEFT);
    Game.waitScene(4, 3);
    Game.press(Game.SELECT);
    Game.waitScene(4, 2);

    Game.arrange(hint);
    assertFalse((Boolean) Game.call("hasMismatch"));
    // the target lights, the level is marked solved and saved
    assertTrue(Game.waitFor(() -> ((boolean[]) Game.get("achieved"))[0], 3000));
    assertTrue(allLitOrShown(board));
    // solving level 1 opens level 6 (its rule needs level 1), with a panel until select
    assertTrue(Game.waitFor(() -> Game.num("delayFrames") == 3, 6000));
    assertEquals(6, Game.num("lastPicked"));
    assertFalse(((boolean[]) Game.get("cellFilled"))[5]);
    Game.press(Game.SELECT);
    // the solved circuit runs, then select opens the menu after a solve
    assertTrue(Game.waitFor(() -> Game.flag("allFilled") && !Game.flag("finished") && !Game.flag("dialogOpen"), 10000));
    Game.press(Game.SELECT);
    Game.waitScene(4, 6);
    Game.press(Game.SELECT);                       // next level
    Game.waitScene(4, 2);
    assertEquals(2, Game.num("cursorX2"));
  }

  static boolean allLitOrShown(int[][] board) {
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 10; x++)
        if ((x == 0 || x == 9 || y == 0 || y == 9) && board[x][y] != 0 && (board[x][y] >> 12) == 2) return false;
    return true;
  }

  /** Solving level 3 opens level 5, whose rule needs level 3, with its panel. */
  @Test
  public void c_solvingOpensTheNextLevelWhereItsRuleSays() throws Exception {
    boolean[] locked = (boolean[]) Game.get("cellFilled");
    assertTrue(locked[4]);
    // level 2 shows the splitter's panel first
    assertTrue(Game.waitFor(() -> Game.num("delayFrames") == 12, 6000));
    Game.press(Game.SELECT);
    Game.press(Game.SOFT_LEFT);
    Game.waitScene(4, 3);
    Game.pressUntil(Game.DOWN, () -> Game.num("lastKey") == 4, 5);
    Game.press(Game.SELECT);                       // level select
    Game.waitScene(3, 2);
    Game.pressUntil(Game.RIGHT, () -> Game.num("cursorX2") == 3, 3);
    Game.press(Game.SELECT);
    Game.waitScene(4, 2);
    assertTrue(Game.waitFor(() -> Game.num("delayFrames") == 13, 6000));
    Game.press(Game.SELECT);
    Game.arrange((int[][]) Game.get("targetGrid"));
    assertTrue(Game.waitFor(() -> Game.num("delayFrames") == 3, 8000));
    assertFalse(locked[4]);
    assertEquals(5, Game.num("lastPicked"));
  }
}
