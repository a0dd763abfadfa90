package com.privitix.mahjong.game;

import android.view.View;

/**
 * The zoom + button: moves the zoom seek bar one step up.
 */
class IncreaseClickListener implements View.OnClickListener {
	private final int step;

	IncreaseClickListener(GameViewActivity activity) {
		this(1);
	}

	IncreaseClickListener(int step) {
		this.step = step;
	}

	@Override
	public void onClick(View v) {
		GameViewActivity.zoomSeekBar.incrementProgressBy(step);
	}
}
