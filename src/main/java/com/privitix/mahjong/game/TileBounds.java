package com.privitix.mahjong.game;

import android.graphics.RectF;

import unnamed.Slot;

/**
 * Where GameBoard drew a tile, for its hit tests.
 */
class TileBounds {
	Slot tile;
	final RectF bounds = new RectF();
}
