/*
 * A confirmation dialog preference whose positive button resets the app's state through
 * AppSettings.resetAll.
 */
package com.privitix.mahjong.game;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference
{
	/**
	 * Both constructors only pass their arguments through, so the preference can be inflated from
	 * XML with or without a style.
	 */
	public MyDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MyDialogPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which) {
		// Only the positive button resets everything; other buttons do nothing.
		case DialogInterface.BUTTON_POSITIVE:
			AppSettings.getInstance().resetAll(getContext());
			break;
		}
	}
}
