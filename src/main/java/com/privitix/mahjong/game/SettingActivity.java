/*
 * Shows the preferences from R.xml.preference and disables the reset entry unless the launching
 * intent sets allowReset; on Back it finishes with RESULT_OK.
 */
package com.privitix.mahjong.game;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public final class SettingActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title feature has to be requested before any content is added, so it comes ahead
		// of super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		addPreferencesFromResource(R.xml.preference);
		
		if (!getIntent().getExtras().getBoolean("allowReset")) {
			Preference resetPref = findPreference("resetGamePref");
			resetPref.setEnabled(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);
			finish();
			return true;
		}
		
		// Other keys, such as volume, keep their usual handling.
		return super.onKeyDown(keyCode, event);
	}
}
