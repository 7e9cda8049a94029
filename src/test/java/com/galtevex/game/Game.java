package com.galtevex.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game MIDlet in MicroEmulator's headless host, loaded by its MIDlet class loader, and
 * presses keys through the display as the host does. Game state is read from the classes that
 * loader loaded.
 */
final class Game {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static MIDlet midlet;
  static Class<?> board;
  static Class<?> canvasClass;

  private Game() {
  }

  /** Starts the MIDlet once per JVM and waits for the sound prompt. */
  static synchronized void start() throws Exception {
    if (midlet != null) return;
    Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
        "--appclasspath", "target/classes", "com.galtevex.game.GameMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    board = midlet.getClass().getClassLoader().loadClass("unnamed.GameBoard");
    canvasClass = board.getSuperclass();
    if (!waitFor(() -> at(1, 1), 20000)) throw new AssertionError("no sound prompt");
  }

  /** Starts the game and goes through the sound prompt and title to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    if (at(1, 1)) press(SOFT_LEFT);
    if (!waitFor(() -> at(1, 4), 20000)) throw new AssertionError("no title prompt");
    press(SOFT_LEFT);
    waitScene(1, 5);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  static Object canvas() {
    return display().getCurrent();
  }

  /** Presses a key for one game frame or two, however long the frames take. */
  static void press(int key) throws Exception {
    display().keyPressed(key);
    waitFor(() -> canvasField("heldFrames") >= 1, 3000);
    display().keyReleased(key);
    waitFor(() -> canvasField("heldFrames") == 0, 3000);
    sleep(100);
  }

  /** Presses a key until the check holds, at most n times. */
  static void pressUntil(int key, Check check, int n) throws Exception {
    for (int i = 0; i < n && !check.ok(); i++) press(key);
    if (!check.ok()) throw new AssertionError("key " + key + " did not get there");
  }

  /** Moves the level cursor to board cell (x, y). */
  static void cursorTo(int x, int y) throws Exception {
    while (num("cursorCol") + 1 < x) press(RIGHT);
    while (num("cursorCol") + 1 > x) press(LEFT);
    while (num("cursorRow") + 1 < y) press(DOWN);
    while (num("cursorRow") + 1 > y) press(UP);
  }

  /**
   * Moves the pieces on the board, with the cursor and the select key, until the inner cells
   * hold the layout (0 = anything).
   */
  static void arrange(int[][] layout) throws Exception {
    int[][] b = (int[][]) get("board");
    for (int guard = 0; guard < 40; guard++) {
      int carried = num("dragCode");
      int tx = -1, ty = -1;
      for (int y = 1; y < 9 && tx < 0; y++)
        for (int x = 1; x < 9 && tx < 0; x++)
          if (layout[x][y] > 0 && b[x][y] != layout[x][y] && (carried == 0 || carried == layout[x][y])) {
            tx = x;
            ty = y;
          }
      if (tx < 0) {
        if (carried == 0) return;
        throw new AssertionError("carrying a piece that belongs nowhere");
      }
      if (carried == 0) {
        int want = layout[tx][ty];
        for (int y = 1; y < 9 && carried == 0; y++)
          for (int x = 1; x < 9 && carried == 0; x++)
            if (b[x][y] == want && layout[x][y] != want) {
              cursorTo(x, y);
              press(SELECT);
              carried = num("dragCode");
            }
      }
      cursorTo(tx, ty);
      press(SELECT);
    }
    throw new AssertionError("could not arrange the board");
  }

  static void hold(int key, long ms) {
    display().keyPressed(key);
    sleep(ms);
    display().keyReleased(key);
    sleep(150);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static boolean waitFor(Check check, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (check.ok()) return true;
      sleep(40);
    }
    return check.ok();
  }

  /** The loaded scene and its action, once no load is pending. */
  static boolean at(int scene, int action) throws Exception {
    return canvas() != null && !(Boolean) canvasClass.getField("loading").get(null)
        && canvasField("currentScene") == scene && canvasField("currentArg") == action
        && canvasField("nextScene") == -1;
  }

  static void waitScene(int scene, int action) throws Exception {
    if (!waitFor(() -> at(scene, action), 10000))
      throw new AssertionError("not at scene " + scene + "/" + action + " but "
          + canvasField("currentScene") + "/" + canvasField("currentArg"));
  }

  static int canvasField(String name) throws Exception {
    Field f = canvasClass.getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(canvas());
  }

  static Object get(String name) throws Exception {
    return board.getField(name).get(null);
  }

  static int num(String name) throws Exception {
    return (Integer) get(name);
  }

  static boolean flag(String name) throws Exception {
    return (Boolean) get(name);
  }

  static void set(String name, Object value) throws Exception {
    board.getField(name).set(null, value);
  }

  /** Calls a GameBoard or GameCanvas method by name on the running canvas. */
  static Object call(String name, Object... args) throws Exception {
    for (Method m : board.getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(canvas(), args);
    }
    throw new NoSuchMethodException(name);
  }
}
