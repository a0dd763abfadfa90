/*
 * Runs the game's menu screens in one activity. It swaps content views for the main menu, the game
 * mode choice, the layout grid and the help page, and launches GameViewActivity and
 * SettingActivity for results. The static state number records which screen is shown: each show
 * method sets it, onResume rebuilds the matching screen, and onKeyDown uses it to decide where
 * Back goes. onCreate detects old record files and the stored version code and posts matching
 * messages to a GameHandler, then prepares an interstitial that is shown when a game returns
 * result 1. Banner ads go into an adView holder on each screen unless the "l" preference is set.
 */
package com.privitix.mahjong.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Locale;

import unnamed.AdConfig;
import unnamed.BoardLayout;
import unnamed.SoundPlayer;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Static, so the values outlive a recreated activity; layoutIndex is the mode (0 or 1) the
	 * layout grid was last opened with.
	 */
	private static int screenWidth, screenHeight, layoutIndex;
	/**
	 * Static views compared by identity in onClick; they are rebound each time a menu layout is
	 * inflated and cleared in onDestroy.
	 */
	private static Button newGameButton, continueButton, settingButton, adFreeButton, helpButton, exitButton, normalModeButton, freeModeButton;
	private static TextView titleView;
	
  private InterstitialAd interstitialAd;
  private AdView adView;
  private AdRequest adRequest;
  
	private static float densityDpi;
	
	/**
	 * -1 until the first onCreate; the values are listed in onCreate.
	 */
	public static int state = -1;
	
	/**
	 * Only the first onCreate in a process forces the main menu; later recreations keep the screen
	 * held in state.
	 */
	private static boolean firstLaunch = true;
	
	/**
	 * When true, applyOrientation leaves the requested orientation unchanged.
	 */
	public boolean orientationLocked = false;
	
	private final Handler handler = new GameHandler(this);
	Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The dpi, for example 320, not a scale factor; dpToPx divides by 160. It is read once per
		// process.
		if (densityDpi == 0.0f) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			densityDpi = dm.densityDpi;
		}
		
		// requestWindowFeature has to run before any content view is set, and every show method
		// sets one later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppSettings.getInstance().init(this);
		
		//1 - main menu
		//2 - playing a new game
		//3 - playing a continued game
		//4 - game mode selection
		//5 - layout selection
		//6 - setting
		//7 - help page
		
		if (firstLaunch) {
			state = 1;
			firstLaunch = false;
		}
		
		File file = getApplicationContext().getFileStreamPath("record1.dat");
		// The old records are moved into the record store if either record file exists.
		boolean oldRecords = file.exists();
		
		if (!oldRecords) {
			file = getApplicationContext().getFileStreamPath("record2.dat");
			oldRecords = file.exists();
		}
		
		PackageInfo packageInfo = null;
		
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// 0 stands for a package version that could not be read.
		final int versionCode = packageInfo != null ? packageInfo.versionCode : 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean ranBefore = false;
		
		// A stored "fid" flag counts as evidence of an earlier run, besides the old record files.
		if (oldRecords || prefs.contains("fid"))
			ranBefore = true;
		
		boolean storeVersion = false;
		
		if (ranBefore) {
			final int savedVersionCode = prefs.getInt("vc", -1);
			
			// Saved codes below 34 post the news message. The -1 default, meaning nothing saved, is
			// excluded.
			if (savedVersionCode < 34 && savedVersionCode != -1)
				handler.sendEmptyMessage(GameHandler.msg_shownews);
			
			// The version is stored on a first run and whenever it changed, so a stored code below
			// 34 posts the news only until it is overwritten here.
			if (savedVersionCode != versionCode)
				storeVersion = true;
		}
		else
			storeVersion = true;
		
		if (storeVersion)
			prefs.edit().putInt("vc", versionCode).commit();
		
		// Exactly one of the two messages goes to the handler, depending on whether old record
		// files exist.
		if (oldRecords) {
			handler.sendEmptyMessage(GameHandler.msg_loadrecords);
		}
		else
			handler.sendEmptyMessage(GameHandler.msg_dismiss);
		
		MobileAds.initialize(getApplicationContext(), AdConfig.appId);
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AdConfig.AD_UNIT_ID);
		interstitialAd.setAdListener(new AdDismissListener(this));
		
		loadInterstitial();
	}
	
	final void loadInterstitial()
	{
	  AdRequest adRequest = new AdRequest.Builder().build();
	  interstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Any stored dialog is dismissed first. Id 10 shows a progress dialog and keeps it in dialog
	 * so it can be dismissed later; id 11 builds a news dialog and returns it without storing or
	 * showing it.
	 */
	final Dialog createDialog(int id)
	{
		if (dialog != null)
			dialog.dismiss();
		
		Resources res = getResources();
		
		if (id == 10) {
			dialog = ProgressDialog.show(MainActivity.this, "", res.getString(R.string.msg_loading), true);
		}
		else if (id == 11) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(res.getString(R.string.txt_news));
			builder.setMessage(res.getString(R.string.msg_news));
			builder.setNeutralButton(R.string.txt_ok, null);
			builder.setCancelable(false);
			return builder.create();
		}
		
		return dialog;
	}
	
	@Override
	@SuppressWarnings("deprecation")
  public void onResume()
	{
		super.onResume();
		SoundPlayer.loadSounds(getApplicationContext());
		
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		// Screen size is read on every resume, so a layout grid built later uses the current
		// orientation.
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		
		// States 2 and 3 are absent because returning from a game goes through onActivityResult,
		// which shows the next screen itself.
		switch (state) {
		case 1:
			showMainMenu();
			break;
		case 4:
			showGameModeMenu();
			break;
		case 5:
			showLayoutSelect(getLayoutIndex());
			break;
		case 6:
			openSettings();
			break;
		case 7:
			showHelp();
			break;
		}
		
		// Settings are reloaded after the screen is rebuilt, so the orientation applied reflects
		// changes made in SettingActivity.
		AppSettings.getInstance().loadSettings(this);
		applyOrientation();
	}
	
	public static int getLayoutIndex() { return layoutIndex; }
	public static void setLayoutIndex(int i) { layoutIndex = i; }
	
	private void bindMainButtons()
	{
		newGameButton = (Button)findViewById(R.id.newMain);
		continueButton = (Button)findViewById(R.id.continueMain);
		settingButton = (Button)findViewById(R.id.settingMain);
		adFreeButton = (Button)findViewById(R.id.adFree);
		helpButton = (Button)findViewById(R.id.helpMain);
		exitButton = (Button)findViewById(R.id.exitMain);
		
		newGameButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		adFreeButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		
		// The default of true means Continue stays disabled when no flag is stored.
		boolean finished = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("fid", true);
		
		if (finished)
			continueButton.setEnabled(false);
		else
			continueButton.setEnabled(true);
	}
	
	private void bindModeButtons()
	{
		normalModeButton = (Button)findViewById(R.id.normalMode);
		freeModeButton = (Button)findViewById(R.id.freeMode);
		normalModeButton.setOnClickListener(this);
		freeModeButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Each branch is followed by the click sound, including exit.
		if (v == newGameButton) {
			showGameModeMenu();
		}
		else if (v == continueButton) {
			continueGame();
		}
		else if (v == exitButton) {
			finish();
		}
		else if (v == normalModeButton) {
			// The mode passed to showLayoutSelect is 0 for normal play and 1 for free play.
			showLayoutSelect(0);
		}
		else if (v == freeModeButton) {
			showLayoutSelect(1);
		}
		else if (v == settingButton) {
			openSettings();
		}
		else if (v == adFreeButton || v == titleView) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privitix.mahjong.gamefull")));
		}
		else if (v == helpButton) {
			showHelp();
		}
		
		SoundPlayer.playClickButton();
	}
	
	private void saveLayoutAndOrientation()
	{
		AppSettings.getInstance().saveLayoutIndex(getApplication(), layoutIndex);
		applyOrientation();
	}
	
	private void applyOrientation()
	{
		if (!orientationLocked)
			setRequestedOrientation(AppSettings.getInstance().getOrientation());
	}
	
	public void openSettings()
	{
		Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("allowReset", true);
		intent.putExtras(bundle);
		// Request code 0; SettingActivity answers RESULT_OK on Back, which onActivityResult turns
		// into the main menu.
		startActivityForResult(intent, 0);
	}
  
	public void showMainMenu()
	{
		setContentView(R.layout.main_menu);
		LinearLayout root = (LinearLayout)findViewById(R.id.rootLayoutMain);
		root.setBackgroundColor(0xFF000000);
		
		((ScrollView)findViewById(R.id.mainMenuLayoutScroll)).setMeasureAllChildren(true);
		
		bindMainButtons();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.adView);
		LinearLayout adViewHolder = (LinearLayout)findViewById(R.id.adView);

		if (adViewHolder == null)
			onAdMissing();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When "l" is true, the ad holder and the ad-free button are removed; otherwise the shared
		// banner is added to the holder.
		boolean loyal = prefs.getBoolean("l", false);
		
		if (loyal) {
			root.removeView(layout);
			((LinearLayout)adFreeButton.getParent()).removeView(adFreeButton);
		}
		else
			adViewHolder.addView(createAdView());
		
		state = 1;
	}
	
	/**
	 * 10 dp at 320 dpi gives ceil(10 * 2) = 20 px. Before densityDpi is known, dp is returned
	 * unchanged.
	 */
	public static final int dpToPx(int dp) { return densityDpi != 0.0f ? (int)Math.ceil(dp * (densityDpi / 160.0f)) : dp; }
  
	public void showGameModeMenu()
	{
		setContentView(R.layout.game_mode);
		LinearLayout layout = ((LinearLayout)findViewById(R.id.gameModeSelection));
		RadioGroup group = (RadioGroup)findViewById(R.id.myRadioGroup);
		
		// Preselects the stored difficulty; any other value leaves no button checked.
		int defaultVal = AppSettings.getInstance().getDifficulty(getApplicationContext());
		
		if (defaultVal == 0)
			group.check(R.id.radioButtonEasy);
		else if (defaultVal == 1)
			group.check(R.id.radioButtonHard);
		
		group.setOnCheckedChangeListener(this);
		
		LinearLayout adViewHolder = (LinearLayout)findViewById(R.id.adView);
		
		if (adViewHolder == null)
			onAdMissing();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean loyal = prefs.getBoolean("l", false);
		
		if (loyal) {
			layout.removeView(adViewHolder);
		}
		else
			adViewHolder.addView(createAdView());
		
		bindModeButtons();
		state = 4;
	}

	private void showHelp()
	{
		WebView wv = new WebView(this);
		
		// A locale string of "zh_CN" picks help_cn.html, and any other zh_ locale picks
		// help_tw.html. Other locales try help_ plus the language, e.g. "fr" gives help_fr.html.
		// The code falls back to help.html if that asset is not listed or the listing fails.
		String localeName = Locale.getDefault().toString();
		String filename = null;
		
		if ("zh_CN".equals(localeName))
			filename = "help_cn.html";
		else if ("zh_TW".equals(localeName) || "zh_HK".equals(localeName))
			filename = "help_tw.html";
		else
			if (localeName.startsWith("zh_"))
				filename = "help_tw.html";
			else {
				String language = Locale.getDefault().getLanguage();
				
				if (language.length() != 0)
					filename = "help_" + language + ".html";
			}
		
		if (filename == null || filename.length() == 0)
			filename = "help.html";
		else {
			try {
				String[] files = getAssets().list("");
				boolean found = false;
				
				for (int i = 0; i < files.length; ++ i)
					if (files[i].equals(filename)) {
						found = true;
						break;
					}
				
				if (!found)
					filename = "help.html";
			}
			catch (Exception e) {
				filename = "help.html";
			}
		}
		
		final String url = "file:///android_asset/" + filename;
		wv.loadUrl(url);
		
		setContentView(wv);
		state = 7;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back on the main menu is consumed, so it does not close the activity; only the exit
			// button finishes it.
			switch (state) {
			case 1:
				return true;
			case 5:
				showGameModeMenu();
				return true;
			// Falls through on purpose: from settings, the layout index and orientation are saved
			// first, then the main menu is shown as for the other states.
			case 6:
				saveLayoutAndOrientation();
			case 2:
			case 3:
			case 4:
			case 7:
				showMainMenu();
				return true;
			}
		}
		
		// Other keys, and Back in a state not listed, get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	public void startNewGame()
	{
		final Context ctx = getApplicationContext();
		state = 2;
		Intent intent = new Intent(ctx, GameViewActivity.class);
		// The static hasStarted flag is set before the launch: false here, true in continueGame.
		GameViewActivity.hasStarted = false;
		startActivityForResult(intent, 0);
	}
	
	public void continueGame()
	{
		final Context ctx = getApplicationContext();
		state = 3;
		Intent intent = new Intent(ctx, GameViewActivity.class);
		GameViewActivity.hasStarted = true;
		startActivityForResult(intent, 0);
	}
	
	public void showLayoutSelect(int index)
	{
		layoutIndex = index;
		
		setContentView(R.layout.layout_select);
		// PuzzleManager is initialised before level names, records and layouts are read from it.
		PuzzleManager.initialize(this);
		
		GridView gridView = (GridView)findViewById(R.id.layoutGridView);
		// Three columns, matching the column count passed to LayoutAdapter.
		gridView.setNumColumns(3);
		
		String[] levelNames = PuzzleManager.getLevelNames();
		// Records for this mode are loaded before the adapter is built.
		PuzzleManager.loadRecords(layoutIndex);
		final int length = levelNames.length;
		BoardLayout[] layouts = new BoardLayout[length];
		
		for (int i = 0; i < length; ++i)
			layouts[i] = PuzzleManager.findLevel(levelNames[i]);
		
		gridView.setAdapter(new LayoutAdapter(this, layouts, screenWidth, screenHeight, 3));
		gridView.setOnItemClickListener(this);
		// Scrolls to the layout last chosen in this mode.
		gridView.setSelection(AppSettings.getInstance().getLayoutIndex(layoutIndex));
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.adView);
		
		if (layout == null)
			onAdMissing();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean loyal = prefs.getBoolean("l", false);
		
		if (loyal) {
			LinearLayout adHolder = (LinearLayout)findViewById(R.id.layout_select_root);
			adHolder.removeView(layout);
		}
		else
			layout.addView(createAdView());
		
		state = 5;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		// position is the layout's index in the grid. Only unlocked layouts start a game, and the
		// choice is stored for the current mode first.
		if (PuzzleManager.isUnlocked(layoutIndex, position)) {
			AppSettings.getInstance().setLayoutIndex(position, layoutIndex);
			startNewGame();
			SoundPlayer.playClickButton();
		}
		else {
			SoundPlayer.playLockedLayer();
			Toast.makeText(this, getResources().getString(R.string.msg_layout_locked), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only result 1 leads back toward layout selection; RESULT_OK (-1) from settings and
		// cancel (0) go to the main menu.
		if (resultCode == 1) {
			// If the interstitial is not loaded yet, the layout grid is shown at once.
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
			else {
				showLayoutSelect(getLayoutIndex());
			}
		}
		else
			showMainMenu();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	  if (adView != null) {
      adView.destroy();
      adView = null;
    }
	  
		// Either root may be absent depending on the last content view; recycleViews accepts null.
		recycleViews(findViewById(R.id.rootLayoutMain));
		recycleViews(findViewById(R.id.layout_select_root));
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		// Clearing the static references stops them keeping this activity's views reachable after
		// it is destroyed.
		newGameButton = null;
		continueButton = null;
		settingButton = null;
		adFreeButton = null;
		helpButton = null;
		exitButton = null;
		normalModeButton = null;
		freeModeButton = null;
		titleView = null;
		
		PuzzleManager.prepare();
		System.gc();
	}
	
	/**
	 * Recursively detaches background drawables from their views and empties each ViewGroup.
	 * AdapterView is skipped for removeAllViews, which it does not support.
	 */
	private void recycleViews(View v)
	{
		if (v != null) {
			if (v.getBackground() != null)
				v.getBackground().setCallback(null);
			
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)v).getChildCount(); ++ i)
					recycleViews(((ViewGroup)v).getChildAt(i));
				
				if (!(v instanceof AdapterView))
					try {
						((ViewGroup)v).removeAllViews();
					}
					catch (Exception e) {
					}
			}
		}
	}
	
	private void onAdMissing()
	{
	}
	
	/**
	 * One AdView is reused across screens; an existing one is first removed from its old parent,
	 * since a view can have only one parent. It loads an ad when the view is new or when more than
	 * AppSettings.timeout has passed since the time stored under "ads". That time is then saved,
	 * so the throttle persists across launches.
	 */
	private AdView createAdView()
	{
	  boolean newAd = false;
	  
	  if (adView == null) {
	    newAd = true;
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(AdConfig.AD_UNIT_ID);
	    
	    adRequest = new AdRequest.Builder()
	          .build();
	  }
	  else {
	    ViewGroup viewGroup = (ViewGroup)adView.getParent();
	    
	    if (viewGroup != null)
	      viewGroup.removeView(adView);
	  }
	  
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	  long lastTime = prefs.getLong("ads", 0);
	  long currentTime = System.currentTimeMillis();
	  
	  if (newAd || currentTime - lastTime > AppSettings.timeout) {
	    adView.loadAd(adRequest);
	
	    SharedPreferences.Editor e = prefs.edit();
	    e.putLong("ads", currentTime);
	    e.commit();
	  }
    
    return adView;
	}
	  
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// The ids map to difficulty 0 and 1, the same values showGameModeMenu preselects.
		if (checkedId == R.id.radioButtonEasy) {
			AppSettings.getInstance().setDifficulty(getApplicationContext(), 0);
		}
		else if (checkedId == R.id.radioButtonHard) {
			AppSettings.getInstance().setDifficulty(getApplicationContext(), 1);
		}
	}
}
