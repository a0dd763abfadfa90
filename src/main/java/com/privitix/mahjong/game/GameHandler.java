/*
 * Handles three message codes: one loads records behind dialog 10, one dismisses the activity's
 * current dialog, and one shows dialog 11.
 */
package com.privitix.mahjong.game;

import android.os.Handler;
import android.os.Message;

/**
 * Runs level loading and dialog changes posted as messages by MainActivity.
 */
class GameHandler extends Handler {

	GameHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case msg_loadrecords:
			// Dialog 10 is shown, PuzzleManager is initialized and backups are restored, all in
			// one pass; activity.dialog is dismissed afterwards only if it is set.
			activity.createDialog(10).show();
			PuzzleManager.initialize(activity);
			PuzzleManager.restoreAllRecords();
			if (activity.dialog != null)
				activity.dialog.dismiss();
			break;

		case msg_dismiss:
			if (activity.dialog != null)
				activity.dialog.dismiss();
			break;

		case msg_shownews:
			activity.createDialog(11).show();
			break;

		}

	}

	final MainActivity activity;

	final static int msg_loadrecords = 1;
	final static int msg_dismiss = 2;
	final static int msg_shownews = 3;
}
