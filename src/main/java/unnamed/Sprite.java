package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of a {@code Level} sheet. Each element of a sequence is a group id, and the
 * current element's group is what gets drawn.
 */
public final class Sprite {

  private final Level level;
  // Element of the current sequence
  private int element;
  /**
   * Nothing is drawn while this is false.
   */
  public boolean visible = true;
  /**
   * update() wraps past the last element when set, and stays on the last one otherwise.
   */
  public boolean looping;
  public int currentAnimation;


  public Sprite(Level level) {
    this.level = level;
  }

  /**
   * Sequence k from its first element.
   */
  public final void setAnimation(int k) {
    currentAnimation = k;
    element = 0;
  }

  /**
   * Element i of the current sequence.
   */
  public final void setSubFrame(int i) {
    element = i;
  }

  /**
   * Next element of the current sequence.
   */
  public final void update() {
    if (element + 1 < level.sequences[currentAnimation].length)
      element++;
    else if (looping)
      element = 0;
  }

  /**
   * Draws the current element's group at (x, y).
   */
  public final void draw(Graphics g, int x, int y) {
    if (visible)
      level.drawGroup(g, level.getSequenceValue(currentAnimation, element), 0, x, y);
  }

  public final void drawAt(int x, int y) {
    draw(Gfx.graphics, x, y);
  }
}
