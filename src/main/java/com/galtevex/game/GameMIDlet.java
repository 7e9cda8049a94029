package com.galtevex.game;

import com.galtevex.core.GaltevexMIDlet;

import unnamed.GameBoard;

/**
 * MIDlet игры: запускает игровой цикл на {@code GameBoard}.
 */
public final class GameMIDlet
extends GaltevexMIDlet {

  public GameMIDlet() {
    startGame(new GameBoard());
  }
}
