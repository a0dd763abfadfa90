package com.privitix.mahjong.game;

/**
 * The zoom - button: moves the zoom seek bar one step down.
 */
class DecreaseClickListener extends IncreaseClickListener {
	DecreaseClickListener(GameViewActivity activity) {
		super(-1);
	}
}
