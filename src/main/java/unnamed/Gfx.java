package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс для работы с графикой.
 * Методы {@code drawRegion}, {@code drawRegionOn} и {@code drawImage}
 * загружают изображение из {@code /img/<номер>.png}, если оно ещё не загружено.
 */
public final class Gfx {

  // Поля
  // Класс для генерации случайных чисел
  private static Random random;
  // Текущий контекст отрисовки (задаётся в GameCanvas.paint(Graphics))
  public static Graphics graphics;
  /**
   * Fetched again in every fillPolygon call, because the Graphics it wraps changes with each
   * paint.
   */
  public static DirectGraphics directGraphics;


  // Методы
  /**
   * Создаёт объект (thread-safe), предназначенный для генерации случайных чисел.
   */
  private static final synchronized void ensureRandom() {
    // Если не существует, создаём
    if (random == null) {
      // The null test is repeated under the lock, so two threads calling nextRandom cannot both
      // create a Random.
      random = new Random();
    }
  }

  /**
   * Получить следующее псевдослучайное целое число в диапазоне 0..{@code bound} - 1.
   *
   * @param bound Верхняя граница диапазона.
   * @return      Псевдослучайное целое число.
   */
  public static final int nextRandom(int bound) {
    // Если random ещё не существует, создаём
    if (random == null) ensureRandom();
    // Сдвиги сбрасывают знаковый бит, поэтому число неотрицательное
    return ((random.nextInt() << 1) >>> 1) % bound;
  }

  /**
  * Открыть ресурс на чтение.
  * @param url
  *             Путь к ресурсу.
  * @return
  *             Объект {@code DataInputStream}, соответствующий ресурсу.
  */
  public static final DataInputStream openResource(String url) {
    // "".getClass() is String. The leading slash makes url relative to the jar root.
    return new DataInputStream("".getClass().getResourceAsStream(url));
  }

  /**
  * Нарисовать часть изображения.
  * @param id        Номер изображения при загрузке.
  * @param sx        Координата по X левого верхнего угла отрисовываемой области.
  * @param sy        Координата по Y левого верхнего угла отрисовываемой области.
  * @param w         Ширина.
  * @param h         Высота.
  * @param transform Трансформация.
  * @param dx        Координата по X точки вставки.
  * @param dy        Координата по Y точки вставки.
  * @param anchor    Точка привязки.
  */
  public static final void drawRegion(
    int id,
    int sx, int sy,
    int w, int h,
    int transform,
    int dx, int dy,
    int anchor
  ) {
	// Loads /img/<id>.png into GameCanvas.images, which exists only after the canvas has entered
	// game mode. If loading fails the slot stays null and loading is tried again on the next call.
	if (GameCanvas.images[id] == null) {
		try {
			GameCanvas.images[id] = Image.createImage("/img/" + id + ".png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
    // Gfx.graphics is set only in GameCanvas.paint, so call this from drawing code.
    graphics.drawRegion(GameCanvas.images[id], sx, sy, w, h, transform, dx, dy, anchor);
  }

  /**
  * Нарисовать часть изображения на канвасе {@code graphics}.
  * @param graphics  Контекст отрисовки.
  * @param id        Номер изображения при загрузке.
  * @param sx        Координата по X левого верхнего угла отрисовываемой области.
  * @param sy        Координата по Y левого верхнего угла отрисовываемой области.
  * @param w         Ширина.
  * @param h         Высота.
  * @param transform Трансформация.
  * @param dx        Координата по X точки вставки.
  * @param dy        Координата по Y точки вставки.
  * @param anchor    Точка привязки.
  */
  public static final void drawRegionOn(
    Graphics graphics,
    int id,
    int sx, int sy,
    int w, int h,
    int transform,
    int dx, int dy,
    int anchor
  ) {
	// Same lazy load as drawRegion, but draws on the given context instead of Gfx.graphics.
	if (GameCanvas.images[id] == null) {
		try {
			GameCanvas.images[id] = Image.createImage("/img/" + id + ".png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
    graphics.drawRegion(GameCanvas.images[id], sx, sy, w, h, transform, dx, dy, anchor);
  }

  /**
  * Нарисовать изображение.
  * @param id          Номер изображения при загрузке.
  * @param dx          Координата по X точки вставки.
  * @param dy          Координата по Y точки вставки.
  * @param anchor      Точка привязки.
  */
  public static final void drawImage(int id, int dx, int dy, int anchor) {
	// Same lazy load as drawRegion.
	if (GameCanvas.images[id] == null) {
		try {
			GameCanvas.images[id] = Image.createImage("/img/" + id + ".png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
    graphics.drawImage(GameCanvas.images[id], dx, dy, anchor);
  }

  /**
  * Заполнить полигон цветом.
  * @param xPoints
  *                  Координаты по X точек.
  * @param xOffset
  *                  Смещение в массиве {@code xPoints}.
  * @param yPoints
  *                  Координаты по Y точек.
  * @param yOffset
  *                  Смещение в массиве {@code yPoints}.
  * @param nPoints
  *                  Количество точек.
  * @param color     Цвет.
  */

  public static final void fillPolygon(
    int xPoints[],
    int xOffset,
    int yPoints[],
    int yOffset,
    int nPoints,
    int color
  ) {
    // DirectGraphics takes the colour as 0xAARRGGBB.
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    directGraphics.fillPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, color);
  }

  /**
  * Получить текущий контекст отрисовки.
  * @return Контекст отрисовки.
  */
  public static final Graphics getGraphics() {
    return graphics;
  }

  /**
  * Получить ширину загруженного изображения с номером {@code i}.
  * @return Ширина.
  */
  public static final int getImageWidth(int i) {
	// Only valid for a loaded slot. Unlike the draw methods, this does not load the image.
	return GameCanvas.images[i].getWidth();
  }

  /**
  * Получить высоту загруженного изображения с номером {@code i}.
  * @return Высота.
  */
  public static final int getImageHeight(int i) {
	return GameCanvas.images[i].getHeight();
  }
}
