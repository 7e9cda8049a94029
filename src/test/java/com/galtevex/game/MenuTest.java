/*
 * Walks the game from launch through the sound prompt, title and main menu into its sub-screens,
 * then pause and exit, each test picking up where the previous one stopped in name order. a_ must
 * run first, since its Game.start launches the MIDlet while a watcher thread samples the canvas's
 * splash stage. Later tests read lastKey, the highlighted main menu item, as the test before left
 * it.
 */
package com.galtevex.game;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, sound prompt, title, main menu, sound settings, about, pause and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @Test
  public void a_startShowsTheSplashStagesThenTheSoundPrompt() throws Exception {
    Set<Integer> seen = new HashSet<>();
    Thread watch = new Thread(() -> {
      // Polls every 20 ms until the midlet exists and subMode -1, the last stage expected, has
      // been seen. Lookups that fail before the canvas is up are ignored.
      while (Game.midlet == null || !seen.contains(-1)) {
        try {
          if (Game.midlet != null && Game.canvas() != null) {
            seen.add(Game.canvasField("subMode"));
          }
        } catch (Exception e) {
          // the canvas is not shown yet
        }
        Game.sleep(20);
      }
    });
    // As a daemon, the watcher cannot keep the JVM alive if -1 never shows.
    watch.setDaemon(true);
    watch.start();
    Game.start();
    assertTrue(seen.containsAll(java.util.Arrays.asList(1, 2, 3, -1)));
    assertTrue(Game.at(1, 1));
  }

  @Test
  public void b_noSoundThenTitleThenMainMenu() throws Exception {
    Game.press(Game.SOFT_RIGHT);                   // no sound
    assertTrue(Game.waitFor(() -> Game.canvasClass.getField("volume").getInt(null) == 0, 2000));
    assertEquals(0, Game.num("volumeIndex"));
    Game.waitScene(1, 3);                          // the intro
    assertTrue(Game.waitFor(() -> Game.at(1, 4), 15000));
    Game.press(Game.SOFT_LEFT);
    Game.waitScene(1, 5);
  }

  @Test
  public void c_mainMenuWrapsAndTheChallengeIsLocked() throws Exception {
    assertEquals(0, Game.num("lastKey"));
    Game.press(Game.UP);
    // The menu holds items 0 to 4 and wraps: UP from 0 gives 4, then two DOWNs give 0 and then 1.
    assertEquals(4, Game.num("lastKey"));
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals(1, Game.num("lastKey"));
    Game.press(Game.SELECT);
    // Item 1 is locked, so select raises a panel with delayFrames 4 without leaving the menu, and
    // a second select closes it.
    assertEquals(4, Game.num("delayFrames"));
    assertTrue(Game.at(1, 5));
    Game.press(Game.SELECT);
    assertEquals(0, Game.num("delayFrames"));
  }

  @Test
  public void d_soundSettingsChangeTheVolumeAndAreSaved() throws Exception {
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitScene(1, 6);
    int[] volumes = (int[]) Game.get("volumeLevels");
    Game.press(Game.DOWN);
    assertEquals(1, Game.num("volumeIndex"));
    assertEquals(volumes[1], Game.canvasClass.getField("volume").getInt(null));
    // From index 1, two UPs go to 0 and then wrap to the last entry of volumeLevels.
    Game.press(Game.UP);
    Game.press(Game.UP);                           // wraps to the loudest
    assertEquals(volumes.length - 1, Game.num("volumeIndex"));
    assertEquals(volumes[volumes.length - 1], Game.canvasClass.getField("volume").getInt(null));
    Game.press(Game.DOWN);                         // wraps to off
    assertEquals(0, Game.canvasClass.getField("volume").getInt(null));
    Game.press(Game.SELECT);
    Game.waitScene(1, 5);
    assertEquals(2, Game.num("lastKey"));
    // Loading after volumeIndex was changed in memory brings back 0, the value stored when the
    // sound screen was left.
    Game.set("volumeIndex", 2);
    Game.call("load");
    assertEquals(0, Game.num("volumeIndex"));
  }

  @Test
  public void e_aboutScrollsAndStopsAtItsEnd() throws Exception {
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitScene(1, 7);
    String[] lines = (String[]) Game.get("wrappedText");
    assertTrue(lines.length > 12);
    Game.hold(Game.DOWN, 3000);
    // Held DOWN stops at scroll lines.length - 12, and one UP goes back a single line.
    assertEquals(lines.length - 12, Game.num("textScroll"));
    Game.press(Game.UP);
    assertEquals(lines.length - 13, Game.num("textScroll"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitScene(1, 5);
  }

  @Test
  public void f_pauseShowsItsPanelAndTheRightSoftKeyResumes() throws Exception {
    // the host hides the canvas, then shows it again
    Game.call("hideNotify");
    Game.sleep(300);
    Game.call("showNotify");
    Game.sleep(300);
    assertTrue((Boolean) Game.canvasClass.getField("paused").get(null));
    int key = Game.num("lastKey");
    Game.press(Game.DOWN);                         // ignored while paused
    assertEquals(key, Game.num("lastKey"));
    Game.press(Game.SOFT_RIGHT);
    assertFalse((Boolean) Game.canvasClass.getField("paused").get(null));
    Game.press(Game.DOWN);
    // e_ left item 3 highlighted, so the one DOWN that counts after resuming gives 4.
    assertEquals((key + 1) % 5, Game.num("lastKey"));
  }

  @Test
  public void g_exitEndsTheMidlet() throws Exception {
    Game.pressUntil(Game.DOWN, () -> Game.num("lastKey") == 4, 5);
    // A bare key press, after which the test waits only for the canvas's running flag to drop and
    // for the host's current MIDlet to change.
    Game.display().keyPressed(Game.SELECT);
    assertTrue(Game.waitFor(() -> !(Boolean) Game.canvasClass.getField("running").get(null), 2000));
    assertTrue(Game.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet, 3000));
  }
}
