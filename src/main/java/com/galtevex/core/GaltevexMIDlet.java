package com.galtevex.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppHolder;
import unnamed.GameCanvas;

/**
 * Основа для всех MIDlet'ов.
 * Методы жизненного цикла MIDlet'а здесь финальные
 * и не могут быть переопределены.
 */
public abstract class GaltevexMIDlet
extends MIDlet {

  /**
   * Начать приложение.
   */
  public final void startApp()
  throws MIDletStateChangeException {
    // Only hidden is cleared. paused set by pauseApp stays true until resume() is called or the
    // canvas switches to game mode.
    GameCanvas.hidden = false;
  }

  /**
   * Поставить приложение на паузу.
   */
  public final void pauseApp() {
    GameCanvas.hidden = true;
    GameCanvas.paused = true;
  }

  /**
   * Уничтожить приложение. Ничего не делает.
   *
   * @param unconditional
   *            {@code true}, если приложение должно быть уничтожено немедленно,
   *            или {@code false}, если приложение может отказаться.
   */
  public final void destroyApp(boolean unconditional)
  throws MIDletStateChangeException {
  }

  /**
   * Выйти из приложения. {@code notifyDestroyed()} будет вызван.
   */
  public final void exitApp() {
    // destroyApp is not called on this path.
    notifyDestroyed();
  }

  /**
   * Запустить игровой цикл и отобразить экран с игрой.
   *
   * @param gameCanvas  игровой {@code Canvas}
   */
  public void startGame(GameCanvas gameCanvas) {
    // Must be set before initGame starts the loop thread, because run() exits through
    // AppHolder.midlet.
    AppHolder.midlet = this;
    gameCanvas.initGame();
    Display.getDisplay(this).setCurrent(gameCanvas);
  } 
}
