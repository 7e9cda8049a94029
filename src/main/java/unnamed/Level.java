package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Level data read once from a stream. The order of reads in the constructor is the file layout, so
 * every read must stay in place, including the skipped ones.
 */
public final class Level {

  
  public short[] frames;
  public short[][] groups;
  public short[][] sequences;
  public int frameCount, groupCount, sequenceCount;


  public Level(DataInputStream input)
  throws IOException {
    int i, j;
    
    // Кадры: изображение, x, y, ширина, высота
    frameCount = input.readShort();
    // Five shorts per frame, and frame k starts at index k * 5. A negative count makes the
    // allocation throw.
    frames = new short[frameCount * 5];
    for (i = 0; i < frameCount; i++) {
      frames[i * 5]     = input.readShort();
      frames[i * 5 + 1] = input.readShort();
      frames[i * 5 + 2] = input.readShort();
      frames[i * 5 + 3] = input.readShort();
      frames[i * 5 + 4] = input.readShort();
    }
    
    // Группы
    groupCount = input.readShort();
    groups = new short[groupCount][];
    for (i = 0; i < groupCount; i++) {
      // Группа
      int classCount = input.readShort();
      // Four shorts per entry, so group i holds classCount * 4 values.
      groups[i] = new short[classCount * 4];
      for (j = 0; j < classCount; j++) {
        // Кадр, x, y, flip
        groups[i][j * 4]     = input.readShort();
        groups[i][j * 4 + 1] = input.readShort();
        groups[i][j * 4 + 2] = input.readShort();
        groups[i][j * 4 + 3] = input.readShort();
      }
      // Три неиспользуемых значения
      input.readShort();
      input.readShort();
      input.readShort();
    }
    
    // Последовательности
    sequenceCount = input.readShort();
	// Read only to keep the stream aligned with the sequence data.
	input.readBoolean(); // Не используется
    sequences = new short[sequenceCount][];
    for (i = 0; i < sequenceCount; i++) {
      // Последовательность
      int groupParamCount = input.readShort();
      sequences[i] = new short[groupParamCount];
      for (j = 0; j < groupParamCount; j++) {
        sequences[i][j] = input.readShort();
      }
    }
  }

  /**
  * Получить значение i-го элемента последовательности k.
  * @param k Номер последовательности.
  * @param i Номер элемента.
  */
  public final int getSequenceValue(int k, int i) {
    // Values are signed shorts widened to int, so they range from -32768 to 32767.
    return sequences[k][i];
  }

  /**
  * Нарисовать модель (группу).
  * @param g       Контекст отрисовки.
  * @param id      Номер группы.
  * @param align   Режим отрисовки (0 — как есть, 2 — с отражением по горизонтали).
  * @param x       Координата по X.
  * @param y       Координата по Y.
  */
  public final void drawGroup(Graphics g, int id, int align, int x, int y) {
    int classIndex, i;
    int imageId, sx, sy, sw, sh;
    int flip;
    int bx, by;
    
    int transform;
    int lx, ly;

    // The frame index and frame fields are read unsigned via & 0xFFFF, so a stored -1 becomes
    // 65535. Offsets bx, by and flip stay signed.
    short[] group = groups[id];

    // Отрисовываем каждый кадр группы
    for (i = 0; i < group.length; i += 4) {
      // Параметры
      classIndex = group[i] & 0xFFFF;
      bx = group[i + 1];
      by = group[i + 2];
      flip = group[i + 3];
      
      // Получаем данные из кадра
      imageId = frames[classIndex * 5] & 0xFFFF;
      sx = frames[classIndex * 5 + 1] & 0xFFFF;
      sy = frames[classIndex * 5 + 2] & 0xFFFF;
      sw = frames[classIndex * 5 + 3] & 0xFFFF;
      sh = frames[classIndex * 5 + 4] & 0xFFFF;
      
      // Значения по умолчанию
      transform = 0;
      // Unknown flip values, and align values other than 0 and 2, draw untransformed at x + bx, y
      // + by.
      lx = x + bx;
      ly = y + by;
      
      // Трансформация (значения Sprite.TRANS_*) по флагам кадра;
      // при отражении точка вставки смещается на ширину или высоту кадра
      if (align == 0) {
        switch(flip) {
          case 0x00: transform = 0; lx = x + bx; ly = y + by; break;
          case 0x01: transform = 2; lx = x + bx; ly = y + by; break;
          case 0x04: transform = 5; lx = x + bx; ly = y + by; break;
          case 0x05: transform = 7; lx = x + bx; ly = y + by; break;
          case 0x08: transform = 3; lx = x + bx; ly = y + by; break;
          case 0x09: transform = 1; lx = x + bx; ly = y + by; break;
          case 0x10: transform = 6; lx = x + bx; ly = y + by; break;
          case 0x11: transform = 4; lx = x + bx; ly = y + by; break;
        }
      }
      else if (align == 2) {
        // Mirroring places the part on the other side of x. With x = 100, bx = 10 and sw = 20 it
        // covers 70..89 instead of 110..129. Transforms 5, 7, 4 and 6 turn the region by 90
        // degrees, so the drawn width is sh and sh is subtracted.
        switch(flip) {
          case 0x00: transform = 2; lx = x - bx - sw; ly = y + by; break;
          case 0x01: transform = 0; lx = x - bx - sw; ly = y + by; break;
          case 0x04: transform = 7; lx = x - bx - sh; ly = y + by; break;
          case 0x05: transform = 5; lx = x - bx - sh; ly = y + by; break;
          case 0x08: transform = 1; lx = x - bx - sw; ly = y + by; break;
          case 0x09: transform = 3; lx = x - bx - sw; ly = y + by; break;
          case 0x10: transform = 4; lx = x - bx - sh; ly = y + by; break;
          case 0x11: transform = 6; lx = x - bx - sh; ly = y + by; break;
        }
      }
      
      // Рисуем
      Gfx.drawRegionOn(g, imageId, sx, sy, sw, sh, transform, lx, ly, Graphics.TOP | Graphics.LEFT);
    }
  }
}
