package unnamed;

import com.galtevex.core.GaltevexMIDlet;

public final class AppHolder {

  /**
   * Set in GaltevexMIDlet.startGame. GameCanvas.run exits through it.
   */
  public static GaltevexMIDlet midlet;

}
