/*
 * ViewSwitcher subclass adding only a constructor taking a Context.
 */
package com.privitix.mahjong.game;

import android.content.Context;
import android.widget.ViewSwitcher;

public class GameViewSwitcher extends ViewSwitcher {

	public GameViewSwitcher(Context context) {
		super(context);
	}
}
