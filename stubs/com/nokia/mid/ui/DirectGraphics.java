/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only what the game calls: fillPolygon with an ARGB colour, drawn on MIDP as an ARGB buffer over
 * the polygon's bounds, so the colour is blended by its alpha byte.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++) {
      minX = Math.min(minX, xPoints[xOffset + i]);
      maxX = Math.max(maxX, xPoints[xOffset + i]);
      minY = Math.min(minY, yPoints[yOffset + i]);
      maxY = Math.max(maxY, yPoints[yOffset + i]);
    }
    // Only the part inside the clip is filled.
    minX = Math.max(minX, graphics.getClipX());
    minY = Math.max(minY, graphics.getClipY());
    maxX = Math.min(maxX, graphics.getClipX() + graphics.getClipWidth());
    maxY = Math.min(maxY, graphics.getClipY() + graphics.getClipHeight());
    int w = maxX - minX, h = maxY - minY;
    if (w <= 0 || h <= 0) return;
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x + 0.5, minY + y + 0.5))
          pixels[y * w + x] = argbColor;
      }
    }
    graphics.drawRGB(pixels, 0, w, minX, minY, w, h, true);
  }

  // Even-odd rule: a point is inside when a ray to the right crosses an odd number of edges.
  private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, double px, double py) {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      double xi = xs[xOffset + i], yi = ys[yOffset + i];
      double xj = xs[xOffset + j], yj = ys[yOffset + j];
      if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
        in = !in;
    }
    return in;
  }
}
