package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Единственный {@code Canvas} для игры.
 * Методы {@code updateScene()}, {@code drawScene()},
 * {@code updateLoading()} и {@code drawLoading()}
 * не предназначены для того, чтобы их вызывали напрямую.
 */
/* 
Канвас находится в одном из режимов: 0 или 1.
Режим 0 — игровой.
Режим 1 — внутренний (заставка), после неё происходит переход в игровой режим.
*/
public abstract class GameCanvas
extends FullCanvas
implements Runnable, PlayerListener {

  // Поля
  // Режим
  private int mode;             // Текущий,
  /**
   * Set to 0 by setRequestedMode when the splash ends, and updateState then switches to game mode.
   * -1 means stay in the current mode.
   */
  private int requestedMode;    // следующий, требуемый.
  // Состояния
  private int subMode;          // Внутреннее состояние.
  private int pendingSubMode;   // Следующее внутреннее состояние.
  /**
   * By use: currentScene is the loaded scene. nextScene holds the scene id requested by setScene,
   * and is -1 when none is pending. currentArg is the argument passed to updateScene and drawScene.
   * nextArg is the requested argument.
   */
  private int currentScene;     // Текущая сцена,
  private int nextScene;        // запрошенная сцена.
  private int currentArg;       // Аргумент текущей сцены,
  private int nextArg;          // запрошенный аргумент.
  // Глобальные флаги состояния
  public static boolean changeRequested;  // Запрошена смена состояния.
  /**
   * Cleared by stopLoop. The loop then ends and exits the MIDlet.
   */
  public static boolean running;      // Игра запущена или завершается?
  public static boolean loading;      // Загрузка.
  public static boolean paused;       // Пауза.
  // volatile: run() spins on it while hidden, and another thread clears it.
  public static volatile boolean hidden;       // Приложение скрыто.
  // Основной поток игры
  private Thread thread;
  // Задержка между кадрами (задаётся в конструкторе)
  public long frameDelay;
  private long lastFrameTime; // время начала последнего кадра
  private long frameTime;     // текущее время
  // Управление клавиатурой
  private int keyState;         // Положение.
  private int prevKeyState;     // Предыдущее положение.
  private int pressedKeys;      // Нажатые. (pressedKeys = (prevKeyState ^ keyState) & keyState)
  private int heldFrames;       // Количество кадров, в течение которых удерживается хотя бы одна клавиша
  // Изображения
  // Maximum number of loaded images at run time
  public static int imageSlots;
  // Array of Images
  public static Image[] images;
  // Плееры
  // Количество плееров
  public static int playerSlots;
  /**
   * These arrays and images are created only when the canvas enters game mode and are null during
   * the splash. pauseAllSounds and resumeAllSounds check for that.
   */
  public static Player[] players;
  public static VolumeControl[] volumeControls;
  /**
   * Plays left per slot: -1 means forever, 0 means none, and n > 0 counts down in playerUpdate.
   */
  public static int[] playerLoops;
  public static int volume;
  // Переменные для отрисовки сплеш скрина
  // Изображения
  private Image[] splashImages;
  // Прочее
  private int timer;
  /**
   * sweep starts at 0 and is never reset, so the splash sweep runs once.
   */
  private int sweep;
  private int[] starX, starY;


  // Конструкторы
  /**
  * Создаёт игровой канвас.
  * @param imageSlots   Количество слотов для спрайтов.
  * @param playerSlots   Количество слотов для музыки.
  */
  public GameCanvas(int imageSlots, int playerSlots) {
    // 80 ms per frame gives at most 12.5 frames per second.
    this(imageSlots, playerSlots, 80L);
  }

  /**
  * Создаёт игровой канвас.
  * @param imageSlots   Количество слотов для спрайтов.
  * @param playerSlots   Количество слотов для музыки.
  * @param frameDelay   Задержка кадров.
  */
  public GameCanvas(int imageSlots, int playerSlots, long frameDelay) {
    // Only the sizes are stored here. The arrays are created by initResources(0).
    GameCanvas.imageSlots = imageSlots;
    GameCanvas.playerSlots = playerSlots;
    this.frameDelay = frameDelay;
  }

  /**
  * Запускает игровой цикл.
  */
  public final void initGame() {
    // Канвас
    // Режим
    mode = 1;         // Внутренний.
    requestedMode = -1;     // Переход не нужен.
    // Состояние
    subMode = -255;
    pendingSubMode = -1;    // Состояние переключать не надо.
    // Сцена
    currentScene = -1;
    nextScene = -1;
    currentArg = -1;
    nextArg = -1;
    // Флаги (см описание)
    running = true;
    paused = false;
    loading = false;
    hidden = false;
    changeRequested = false;
    // Клава
    keyState = 0;
    prevKeyState = 0;
    pressedKeys = 0;
    heldFrames = 0;
    // Splash images are loaded before the thread starts, so the first frame can use them.
    initResources(1);

    thread = new Thread(this);
    thread.start();
  }

  /**
  * Остановить игровой цикл.
  */
  public final void stopLoop() {
    running = false;
  }

  public abstract void enterScene(int sceneId);
  public abstract void exitScene(int sceneId);

  /**
   * Only records the request, and the switch happens on the next frame in updateState. The scene
   * id goes into nextScene and the argument into nextArg.
   */
  public final void setScene(int sceneId, int arg) {
    this.nextScene = sceneId;
    this.nextArg  = arg;
    changeRequested = true;
  }
  
  /**
   * With no scene pending, updateState just moves nextArg into currentArg without reloading the
   * scene.
   */
  public final void setNextArg(int nextArg) {
    this.nextArg  = nextArg;
    changeRequested = true;
  }

  private final void initResources(int x) {
    switch (x) {
      case 0: // Выделяем память (создаём массивы и пр.)
        images = new Image[imageSlots];
        players = new Player[playerSlots];
        volumeControls = new VolumeControl[playerSlots];
        playerLoops = new int[playerSlots];
        volume = 100;
        break;
      case 1: // Выделяем память и загружаем изображения заставки
        splashImages = new Image[4];
        starX = new int[16];
        starY = new int[16];
        try {
          for (int i = 0; i < 4; i++)
            splashImages[i] = Image.createImage("/sp" + i + ".png");
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        break;
    }
  }
  private final void freeResources(int x) {
    switch (x) {
      case 0: // Освобождаем память (выгружаем изображения и плееры)
        unloadAllImages();
        closeAllSounds();
        break;
      case 1: // Освобождаем память (зануляем изображения заставки)
        for (int i = 0; i < 4; i++)
          splashImages[i] = null;
        break;
    }
  }

  /**
   * Sets requestedMode, not subMode. A value of 0 makes the next updateState leave the splash.
   */
  private final void setRequestedMode(int newMode, int newPendingSubMode) {
    requestedMode = newMode;
    pendingSubMode = newPendingSubMode;
    changeRequested = true;
  }
  private final void setPendingSubMode(int newPendingSubMode) {
    pendingSubMode = newPendingSubMode;
    changeRequested = true;
  }

  private final void updateState() {
    // Cleared first, so a request made during this frame is handled on the next one.
    changeRequested = false;
    // В зависимости от режима
    switch (mode) {
      // Игровой
      case 0:
        if (nextScene == -1) {
          currentArg = nextArg;
          nextArg = -1;
        }
        else {
          // While loading is true, tick and paint call updateLoading and drawLoading instead of
          // the scene methods. System.gc runs before the new scene allocates.
          loading = true;
          System.gc();
          // Поток для загрузки новой сцены
          new Thread() {
            public final void run() {
              synchronized (this) {
                // The first load exits scene -255, the value set when game mode was entered.
                exitScene  (currentScene);
                enterScene (nextScene);
                currentScene = nextScene;
                currentArg = nextArg;
                nextScene = -1;
                nextArg = -1;
                // Cleared only after all the scene fields are set.
                loading = false;
              }
            }
          }
          .start();
        }
        break;
      // Внутренний
      case 1:
        // Переход?
        if (requestedMode == -1) {
          subMode = pendingSubMode;
          pendingSubMode = -1;
        }
        // На игровой режим
        else if (requestedMode == 0) {
          paused = false;
          // Splash images are dropped before the game arrays are allocated.
          freeResources(1);
          initResources(0);
          // Runs on the game thread before any scene is requested. currentScene holds -255 until
          // setScene is used.
          enterScene(-255);
          // Режим
          mode = 0;
          subMode = -1;
          requestedMode = -1;
          pendingSubMode = -1;
          currentScene = -255;
          currentArg = -1;
        }
        break;
    }
  }

  public final void run() {
    while (running) {
	  if (!hidden) {
	      frameTime = System.currentTimeMillis();
		  // A frame runs once frameDelay has passed, or at once if the clock went backwards. With
		  // 80 ms and a frame at 1000, the next one runs at 1080 or later.
		  if (frameTime >= lastFrameTime + frameDelay || frameTime < lastFrameTime) {
		    lastFrameTime = System.currentTimeMillis();
		    // Sound follows paused every frame. Pausing stops the players, and resuming restarts
		    // those with loops left.
		    if (!paused)
		      resumeAllSounds();
		    else
		      pauseAllSounds();
		    // Если запрошена смена состояния, то обновляем его
		    if (changeRequested)
		      updateState();
		    // Логика
		    tick();
		    // Перерисовка
		    repaint();
		    // Waits for paint to finish, so the next tick never overlaps drawing.
		    serviceRepaints();
		  }
		  Thread.yield();
	  }
    }
    // Reached after stopLoop.
    AppHolder.midlet.exitApp();
  }

  /**
  * Тик.
  */
  private final void tick() {
    switch (mode) {
      case 0:
        // Keys are sampled only in game mode. A key still held when the splash ends counts as
        // pressed on the first game frame.
        updateKeys();

        if (loading) {
          updateLoading(currentScene);
          break;
        }
        updateScene(currentScene, currentArg);

        break;
      case 1:
        // Во время загрузки ничего не делаем
        if (loading) break;
        updateSubMode(subMode);
    }
  }

  /**
  * Отрисовка.
  */
  public final void paint(Graphics g) {
    // Gfx drawing helpers use this context, so they are only valid inside paint.
    Gfx.graphics = g;
    
    switch (mode) {
      case 0:
        if (loading) {
          drawLoading(currentScene);
          break;
        }
        drawScene(currentScene, currentArg);
        break;
      case 1:
        if (loading) break;
        drawSubMode(subMode);
    }
  }

  // Классы-наследники переопределяют эти методы для отрисовки и логики игровых сцен.
  public abstract void updateScene(int sceneId, int arg);
  public abstract void drawScene(int sceneId, int arg);
  public abstract void updateLoading(int sceneId);
  public abstract void drawLoading(int sceneId);

  /**
   * Splash sequence: -255, then 1 for 9 frames, 2 for 9 frames, 3 for 20 frames, then 4, then game
   * mode. Each switch goes through updateState and takes effect one frame later. At 80 ms, stage 3
   * lasts about 1.6 s.
   */
  private final void updateSubMode(int subMode) {
    switch (subMode) {
      case -255:
        // There are 16 stars with x in 0..239. The first 12 have y in 0..105 and the last 4 have y
        // in 160..212.
        for (int b = 0; b < 16; b++) {
          starX[b] = Gfx.nextRandom(240);
          starY[b] = b < 12 ? Gfx.nextRandom(106) : 160 + Gfx.nextRandom(53);
        }
        timer = 9;
        setPendingSubMode(1);
      break;
      case 1:
        timer--;
        if (timer == 0) {
          timer = 9;
          setPendingSubMode(2);
        }
      break;
      case 2:
        timer--;
        if (timer == 0) {
          timer = 20;
          setPendingSubMode(3);
        }
      break;
      case 3:
        timer--;
        if (timer == 0) setPendingSubMode(4);
      break;
      case 4:
        // Requests game mode. The arrays and enterScene(-255) follow in updateState.
        setRequestedMode(0, -1);
      break;
    }
  }

  private final void drawSubMode(int subMode) {
    switch (subMode) {
      case -255: // Загрузка
        break;
      case 1:
        Gfx.graphics.setColor(0xFFFFFF);
        // The splash is laid out for a 240x320 screen.
        Gfx.graphics.fillRect(0, 0, 240, 320);
        Gfx.graphics.drawImage(splashImages[0], 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
      case 2:
        Gfx.graphics.setColor(0xFFFFFF);
        Gfx.graphics.fillRect(0, 0, 240, 320);
        Gfx.graphics.drawImage(splashImages[1], 240 / 3 - splashImages[1].getWidth() * 2 / 3, 320 / 3 - splashImages[1].getHeight() * 2 / 3, Graphics.TOP | Graphics.LEFT);
        Gfx.graphics.drawImage(splashImages[2], 240 / 2, 320 / 2 + splashImages[2].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
      case 3:
        int x = (240 - splashImages[3].getWidth()) / 2;
        Gfx.graphics.setColor(0x000000);
        Gfx.graphics.fillRect(0, 0, 240, 320);
        for (int b = 0; b < 160; b++) {
          // Gradient over the lower half. At b = 100 the colour is (100, 100, 255).
          Gfx.graphics.setColor(b, b, Math.min(255, b * 3));
          Gfx.graphics.drawLine(0, 320/2 + b, 240, 320/2 + b);
        }
        // splashImages[3] holds two stacked halves. The clip shows the top half here, then the
        // bottom half is drawn over the sweep lines in the same area.
        Gfx.graphics.setClip(x, 320/3, splashImages[3].getWidth(), splashImages[3].getHeight() / 2);
        Gfx.graphics.drawImage(splashImages[3], x, 320/3, 0);
        for (int b = 0; b < 3; b++) {
          Gfx.graphics.setColor(255 - b * 20, 255 - b * 20, 140 - b * 30);
          Gfx.graphics.drawLine(sweep + b + x, 320/3, sweep + b + x, 320/3 + splashImages[3].getHeight() / 2 - 5);
          Gfx.graphics.drawLine(sweep - b + x, 320/3, sweep - b + x, 320/3 + splashImages[3].getHeight() / 2 - 5);
        }
        Gfx.graphics.drawImage(splashImages[3], x, 320/3 - splashImages[3].getHeight() / 2, 0);
        Gfx.graphics.setClip(0, 0, 240, 320);
        // Advances 6 px per paint, not per tick, and stops at the image width.
        sweep = Math.min(sweep + 6, splashImages[3].getWidth());
        Gfx.graphics.setColor(0xFFFFFF);
        for (int b = 0; b < 16; b++) {
          Gfx.graphics.drawLine(starX[b], starY[b], starX[b], starY[b]);
        }
        // One random star gets a cross and a box each paint.
        int star = Gfx.nextRandom(16);
        Gfx.graphics.drawLine(starX[star] - 2, starY[star], starX[star] + 2, starY[star]);
        Gfx.graphics.drawLine(starX[star], starY[star] - 2, starX[star], starY[star] + 2);
        Gfx.graphics.drawRect(starX[star] - 1, starY[star] - 1, 2, 2);
      break;
      case 4:
        Gfx.graphics.setColor(0x000000);
        Gfx.graphics.fillRect(0, 0, 240, 320);
        Gfx.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Gfx.graphics.setColor(0xFFFFFF);
        Gfx.graphics.drawString("Загрузка...", 240 / 2, 280, Graphics.HCENTER | Graphics.TOP);
      break;
    }
  }
  
  /**
  * Вызывается, когда дисплей отображает канвас.
  */
  public final void showNotify() {
    hidden = false;
  }
  
  /**
  * Вызывается, когда дисплей скрывает канвас.
  */
  public final void hideNotify() {
    // Keys are cleared so a key released while hidden does not stay held. paused stays set after
    // showNotify until resume() is called.
    hidden = true;
    paused = true;
    keyState = 0;
    prevKeyState = 0;
    pauseAllSounds();
  }

  /**
  * Проверить, была ли нажата клавиша.
  */
  public final boolean isKeyPressed(int key) {
    return (pressedKeys & key) != 0;
  }

  /**
  * Проверить, удержана ли клавиша.
  */
  public final boolean isKeyHeld(int key) {
    return (keyState & key) != 0;
  }

  /**
   * heldFrames counts frames with any key down, so this key itself may have been held for fewer
   * frames.
   */
  public final boolean isKeyHeldFor(int key, int frames) {
    if (heldFrames >= frames)
      return (keyState & key) != 0;
    return false;
  }

  private final void updateKeys() {
    // Keeps the bits that are set now but were not set last frame. Previous 0101 and current 0110
    // give 0011 & 0110 = 0010.
    pressedKeys = (prevKeyState ^ keyState) & keyState;
    prevKeyState = keyState;
    if (keyState == 0)
      heldFrames = 0;
    // Number of frames when some key(s) pressed
    else
      heldFrames++;
  }

  /**
  * Нажатие клавиш.
  */
  public final void keyPressed(int keyCode) {
    // Presses while hidden are dropped. Releases are always applied, so a key cannot stay held.
    if (hidden)
      return;
    // Negative codes map to the same bit as their absolute value, so -1 and 1 are one key.
    keyState |= keyToMask(Math.abs(keyCode));
  }

  /**
  * Отпускание клавиш.
  */
  public final void keyReleased(int keyCode) {
    keyState &= ~keyToMask(Math.abs(keyCode));
  }

  // Перевод кода клавиши (по модулю) в битовую маску
  private final int keyToMask(int keyCode) {
    switch (keyCode) {
      // Навигационные и функциональные клавиши
      case 1:           return 0x00000001;
      case 2:           return 0x00000002;
      case 3:           return 0x00000004;
      case 4:           return 0x00000008;
      case 5:           return 0x00000010;
      case 6:           return 0x00000020;
      case 7:           return 0x00000040;
      // Codes 1..11 do not clash with the number, star and pound constants, which are the
      // character codes 35..57.
      case 11:          return 0x00000080;
      // Решётка и звёздочка
      case KEY_POUND:   return 0x00000100;
      case KEY_STAR:    return 0x00000200;
      // Цифровые клавиши
      case KEY_NUM0:    return 0x00000400;
      case KEY_NUM1:    return 0x00000800;
      case KEY_NUM2:    return 0x00001000;
      case KEY_NUM3:    return 0x00002000;
      case KEY_NUM4:    return 0x00004000;
      case KEY_NUM5:    return 0x00008000;
      case KEY_NUM6:    return 0x00010000;
      case KEY_NUM7:    return 0x00020000;
      case KEY_NUM8:    return 0x00040000;
      case KEY_NUM9:    return 0x00080000;
    }
    // Другие клавиши
    return 0;
  }

  /**
  * Проверка состояния паузы.
  * @return Состояние паузы.
  */
  public static final boolean isPaused() {
    return paused;
  }
  
  /**
  * Возобновить работу.
  */
  public final void resume() {
    paused = false;
  }
  
  /**
  * Загрузить изображение.
  */
  public final void loadImage(int i) {
    try {
      images[i] = Image.createImage("/img/" + i + ".png");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
  * Выгрузить изображение.
  */
  public final void unloadImage(int i) {
    images[i] = null;
  }
  /**
  * Выгрузить все загруженные изображения.
  */
  public final void unloadAllImages() {
    for (int i = 0; i < imageSlots; i++)
      unloadImage(i);
  }
  
  /**
  * Загрузить музыку.
  * @param i Номер слота для данной музыки.
  */
  public final synchronized void loadSound(int i) {
    try {
      players[i] = Manager.createPlayer(Gfx.openResource("/snd/" + i + ".mid"), "audio/midi");
      // Controls are fetched after realize, and prefetch comes last.
      players[i].realize();
      players[i].addPlayerListener(this);
      volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
      volumeControls[i].setLevel(volume);
      // Starts with 0 loops, so resumeAllSounds leaves the player silent until playSound.
      playerLoops[i] = 0;
      players[i].prefetch();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
  * Воспроизвести музыку.
  * @param i Номер слота для данной музыки.
  * @param loops Сколько раз нужно воспроизвести композицию (-1 — бесконечно).
  */
  public final synchronized void playSound(int i, int loops) {
    // With volume 0 nothing plays, and the loop count stays as it was.
    if (volume == 0) return;
    if (
      // Если плеер уже воспроизводит, не реализован или закрыт,
      // то ничего не делаем
      players[i].getState() != Player.STARTED    &&
      players[i].getState() != Player.UNREALIZED &&
      players[i].getState() != Player.CLOSED
    ) try {
      // A REALIZED player is prefetched first. A PREFETCHED one starts directly.
      if (players[i].getState() == Player.REALIZED)
        players[i].prefetch();
      // Устанавливаем количество повторений
      playerLoops[i] = loops;
      // Устанавливаем новое время у плеера (в микросекундах)
      players[i].setMediaTime(0);
      // Настроить громкость
      volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
      volumeControls[i].setLevel(volume);
      // Воспроизведение
      players[i].start();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
  * Остановить музыку.
  * @param i Номер воспроизводимой композиции.
  */
  public final synchronized void stopSound(int i) {
    try {
      players[i].stop();
      // 0 loops keeps resumeAllSounds from restarting the player.
      playerLoops[i] = 0;
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
  * Остановить всю музыку.
  */
  public final synchronized void stopAllSounds() {
    for (int i = 0; i < playerSlots; i++) {
      if (players[i] != null)
        stopSound(i);
    }
  }

  /**
  * Приостановить указанный плеер, если он воспроизводит.
  * @param i Номер воспроизводимой композиции.
  */
  public final synchronized void pauseSound(int i) {
    try {
      if (players[i].getState() == Player.STARTED)
        players[i].stop();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
  * Приостановить работу всех плееров.
  * Их можно восстановить позже с помощью resumeAllSounds().
  */
  public final synchronized void pauseAllSounds() {
    // null until game mode. hideNotify can call this during the splash.
    if (players == null) return;
    for (int i = 0; i < playerSlots; i++) {
      if (players[i] != null) pauseSound(i);
    }
  }

  /**
  * Продолжить воспроизведение музыки (с указанным номером i), если остались повторения.
  * @param i
  *                    Номер воспроизводимой композиции.
  */
  public final synchronized void resumeSound(int i) {
    if (volume == 0) return;
    // A slot with 0 loops stays stopped. One stopped by pauseAllSounds keeps its count and
    // restarts here.
    if (playerLoops[i] == 0 || players[i].getState() == Player.STARTED) return;
    if (players[i].getState() == Player.REALIZED) try {
      players[i].prefetch();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
    try {
      players[i].start();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
  * Возобновление работы всех плееров.
  */
  public final synchronized void resumeAllSounds() {
    // Плееры ещё не созданы
    if (players == null) return;

    for (int i = 0; i < playerSlots; i++) {
      if (
        players[i] != null             &&
        players[i].getState() != Player.UNREALIZED &&
        // AMR-плееры не возобновляются
        !players[i].getContentType().equals("audio/amr")
      ) resumeSound(i);
    }
  }
  
  /**
  * Остановить и закрыть плеер.
  * @param i Номер слота для данной музыки.
  */
  public final synchronized void closeSound(int i) {
    if (players[i] != null) {
      // Stopped before close, so its loop count is zeroed first.
      stopSound(i);
      players[i].close();
      players[i] = null;
    }
  }  
  
  /**
  * Закрыть все плееры.
  */
  public final synchronized void closeAllSounds() {
    for (int i = 0; i < playerSlots; i++)
      closeSound(i);
  }

  /**
  * Установка общей громкости плееров.
  * Применяется при следующей загрузке или воспроизведении.
  * @param level    Уровень громкости (от 0 до 100).
  */
  public final synchronized void setVolume(int level) {
    // Out-of-range levels are ignored and the volume stays as it was. Players already loaded keep
    // their level until played again.
    if (level <    0) return;
    if (level >  100) return;
    volume = level;
  }

  /**
  * Событие, когда проигрывание медиа-объекта изменяет состояние.
  * @param player  Плеер, для которого произошло событие.
  * @param event   Тип события.
  * @param eventData Дополнительные данные о событии.
  */
  public final synchronized void playerUpdate(
    Player player,
    String event,
    Object eventData
  ) {
    // Если приложение скрыто или идёт загрузка, то событие игнорируется
    if (!hidden && !loading) for (int i = 0; i < playerSlots; i++) if (
      players[i] != null          &&
      player.equals(players[i])   &&
      event.equals(PlayerListener.END_OF_MEDIA)
    ) try {
      // Если -1, то повторяем бесконечно
      if (playerLoops[i] == -1)
        player.start();
      // Иначе до нуля
      else if (playerLoops[i] >  1) {
        // playSound(i, 3) plays three times: the count goes 3, 2, 1, then 0. A track that ends
        // while hidden or loading keeps its count and is started again by resumeAllSounds.
        player.start();
        playerLoops[i]--;
      }
      else if (playerLoops[i] == 1)
        playerLoops[i] = 0;
    }
    catch (MediaException e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Static accessors for the scene fields. The setters return the value stored.
   */
  public static final int getCurrentScene(GameCanvas canvas) {
    return canvas.currentScene;
  }


  public static final int getNextScene(GameCanvas canvas) {
    return canvas.nextScene;
  }


  public static final int setCurrentScene(GameCanvas canvas, int i) {
    canvas.currentScene = i;
    return i;
  }
  
  public static final int setCurrentArg(GameCanvas canvas, int i) {
    canvas.currentArg = i;
    return i;
  }


  public static final int getNextArg(GameCanvas canvas) {
    return canvas.nextArg;
  }


  public static final int setNextScene(GameCanvas canvas, int i) {
    canvas.nextScene = i;
    return i;
  }


  public static final int setNextArgFor(GameCanvas canvas, int i) {
    canvas.nextArg = i;
    return i;
  }


}
