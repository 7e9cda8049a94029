package com.galtevex.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest {

  @Test
  public void eightGeneratedBoardsThenTheResult() throws Exception {
    Game.toMainMenu();
    ((boolean[]) Game.get("bonusUnlocked"))[2] = true;   // chapter 3 is open
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitScene(5, 2);                                 // the rules
    assertTrue(((String[]) Game.get("wrappedText")).length > 0);
    Game.press(Game.SELECT);
    Game.waitScene(5, 4);
    assertEquals(1, Game.num("attemptNo"));
    assertTrue(Game.waitFor(() -> !Game.flag("introPhase"), 5000));
    int time = Game.num("elapsedMs");
    Game.sleep(500);
    assertTrue(Game.num("elapsedMs") > time);             // the clock runs

    Game.press(Game.SOFT_LEFT);                           // its own menu
    Game.waitScene(5, 5);
    Game.press(Game.SELECT);                              // resume
    Game.waitScene(5, 4);

    solveBoard();
    Game.press(Game.SELECT);
    assertEquals(2, Game.num("attemptNo"));
    assertTrue(((int[]) Game.get("pickedItems"))[0] > 0);
    int difficulty = Game.num("difficulty");
    assertTrue(difficulty > 5);                           // a quick solve makes the next board harder
    Game.waitScene(5, 4);

    // a solve slower than every threshold eases the next board by 3
    assertTrue(Game.waitFor(() -> !Game.flag("introPhase"), 5000));
    solveBoard();
    Game.set("difficulty", 20);
    Game.set("elapsedMs", 1000000);
    Game.press(Game.SELECT);
    assertEquals(17, Game.num("difficulty"));
    Game.waitScene(5, 4);

    // skip the other six: each skip scores 0 and eases the next board
    for (int attempt = 3; attempt <= 8; attempt++) {
      assertTrue(Game.waitFor(() -> !Game.flag("introPhase"), 5000));
      Game.press(Game.SOFT_RIGHT);
      Game.waitScene(5, 8);
      Game.press(Game.SELECT);
      if (attempt == 3) assertEquals(15, Game.num("difficulty"));
      if (attempt < 8) Game.waitScene(5, 4);
    }
    Game.waitScene(5, 9);
    assertTrue(Game.num("score") > 0);
    Game.press(Game.SELECT);
    Game.waitScene(1, 5);
    assertEquals(1, Game.num("lastKey"));
  }

  // solve the board: its pieces go where the generator put them
  private static void solveBoard() throws Exception {
    int[][] layout = new int[10][10];
    boolean[] used = (boolean[]) Game.get("itemFlags");
    int[] codes = (int[]) Game.get("cellCodes");
    int[] xs = (int[]) Game.get("itemXs");
    int[] ys = (int[]) Game.get("itemYs");
    for (int i = 0; i < 64 && used[i]; i++) layout[xs[i]][ys[i]] = codes[i];
    Game.arrange(layout);
    assertTrue(Game.waitFor(() -> Game.flag("allFilled") && !Game.flag("finished") && !Game.flag("dialogOpen"), 15000));
  }
}
