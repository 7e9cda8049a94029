/*
 * Drives the chapter map and the level select grid of the one running game that Game starts per
 * JVM. The tests run in name order and each starts in the scene the previous one left. a_ enters
 * the map from the main menu. b_ and d_ write progress straight into the game's arrays and then
 * re-enter the map with toMap. c_ works in the level grid of the chapter that b_ opened.
 */
package com.galtevex.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chapter map, its unlocks, and the level select grid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

  /**
   * Leaves the map for the main menu and selects the map again, so it is entered anew after
   * progress was changed by hand.
   */
  static void toMap() throws Exception {
    Game.press(Game.SOFT_RIGHT);
    Game.waitScene(1, 5);
    Game.press(Game.SELECT);
    Game.waitScene(2, 2);
  }

  @Test
  public void a_onlyOpenChaptersCanBeChosen() throws Exception {
    Game.toMainMenu();
    Game.press(Game.SELECT);
    Game.waitScene(2, 2);
    Game.press(Game.UP);                           // chapter 4 is locked
    Game.press(Game.RIGHT);                        // so is chapter 2
    // Neither move lands on an open chapter, so the chosen chapter stays at 1.
    assertEquals(1, Game.num("counter"));
  }

  @Test
  public void b_aMetGoalUnlocksTheNextChapter() throws Exception {
    // These are the game's live arrays, so marking indices 0 to 8 solved and unlocked here reaches
    // the map without a save.
    boolean[] solved = (boolean[]) Game.get("achieved");
    boolean[] locked = (boolean[]) Game.get("cellFilled");
    for (int i = 0; i < 9; i++) {
      solved[i] = true;
      locked[i] = false;
    }
    toMap();
    // The map stays on slot 2 while chapter 2 unlocks, and goes back to slot 0 once
    // bonusUnlocked[1] is set.
    assertEquals(2, Game.num("activeSlot"));
    assertTrue(Game.waitFor(() -> ((boolean[]) Game.get("bonusUnlocked"))[1], 6000));
    assertEquals(2, Game.num("counter"));
    assertEquals(0, Game.num("activeSlot"));
    Game.press(Game.DOWN);
    assertEquals(1, Game.num("counter"));
    Game.press(Game.RIGHT);
    assertEquals(2, Game.num("counter"));
  }

  @Test
  public void c_levelSelectWrapsAndShowsLockedLevels() throws Exception {
    Game.press(Game.SELECT);
    Game.waitScene(3, 2);
    assertEquals(10, Game.num("cursorX2"));
    // The cursor starts on level 10, the chapter's first. UP from the top row wraps to row 7 at
    // level 16, and LEFT from there wraps to 18.
    Game.press(Game.UP);                           // wraps to the bottom row
    assertEquals(16, Game.num("cursorX2"));
    assertEquals(7, Game.num("cursorY2"));
    Game.press(Game.LEFT);                         // wraps to the end of the row
    assertEquals(18, Game.num("cursorX2"));
    Game.press(Game.SELECT);                       // level 18 is locked
    assertEquals(1, Game.num("delayFrames"));
    assertTrue(Game.at(3, 2));
    Game.press(Game.SELECT);
    assertEquals(0, Game.num("delayFrames"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitScene(2, 2);
  }

  @Test
  public void d_chapterThreeOpensTheChallengeAndTheLastGoalTheFinalUnlock() throws Exception {
    boolean[] solved = (boolean[]) Game.get("achieved");
    boolean[] bonus = (boolean[]) Game.get("bonusUnlocked");
    solved[17] = true;
    toMap();
    assertEquals(3, Game.num("activeSlot"));
    assertTrue(Game.waitFor(() -> bonus[2], 6000));
    for (int i = 18; i < 50; i++) solved[i] = true;
    toMap();
    assertTrue(Game.waitFor(() -> bonus[3], 6000));
    toMap();
    assertEquals(5, Game.num("activeSlot"));
    assertTrue(Game.waitFor(() -> Game.num("frameCounter") >= 80, 12000));
    assertFalse(bonus[4]);
    Game.press(Game.SELECT);
    assertTrue(bonus[4]);
    assertEquals(0, Game.num("activeSlot"));
  }
}
