/*
 * Runs the screen for a tile-pairing game: it builds the board view, an info strip, a flip-out
 * toolbar, zoom controls and an optional banner ad, then routes touches, menu choices and
 * lifecycle events to the board's controller and a countdown timer. Game state goes to a private
 * file through saveGame and comes back through loadGame. Pausing, focus changes, returns from
 * settings and tool actions all pass through that pair, so the controller and the timer must be
 * written and read in the same order. Most views and flags are static fields shared by every
 * instance; onCreate sets them up and onDestroy clears them.
 */
package com.privitix.mahjong.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ZoomButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import unnamed.AdConfig;
import unnamed.Board;
import unnamed.TileShuffler;
import unnamed.GameTimer;
import unnamed.SoundPlayer;
import unnamed.TileImages;

/**
 * Listens to touches on every tool button and to changes on the zoom seek bar, and sends both to
 * the board held in gameBoard.
 */
public class GameViewActivity extends Activity implements OnTouchListener,
		OnSeekBarChangeListener {

	/**
	 * Set in onResume and cleared in onDestroy, so getInstance returns null before the first
	 * resume and after destruction.
	 */
	private static GameViewActivity instance = null;

	public static GameViewActivity getInstance() {
		return instance;
	}

	/**
	 * These static views outlive any single instance until onDestroy clears them, which is why
	 * onDestroy sets each one to null.
	 */
	private static Button centerButton, shuffleButton, flipButton, undoButton,
			tipsButton,zoomToolButton;
	private static RelativeLayout boardLayout;
	private static FrameLayout toolFrame;
	private static FrameLayout.LayoutParams frameParams;
	private static ViewGroup boardRoot;
	private static BitmapDrawable closeDrawable1, closeDrawable2, openDrawable1,
			openDrawable2;     

	static GameBoard gameBoard;

	private static TextView tilesLabel, pairsLabel, spacerView;

	private static GameViewSwitcher toolFlipper;
	private static LinearLayout toolbar, infoLayout;
	private static GameTimer timer;
	private static View placeholder;
	private int buttonMargin;
	static SeekBar zoomSeekBar;
	private static ViewGroup zoomGroup;
	private static ZoomButton zoomInButton, zoomOutButton;

	/**
	 * paused changes only through setPaused. firstFocus makes the first focus gain after creation
	 * skip a reload. inSettings marks a trip to the settings screen. menuOpen blocks tool touches
	 * while the options menu is shown.
	 */
	private static boolean paused, firstFocus, inSettings, menuOpen;
	private AlertDialog dialog;
	private static int toolbarWidth, toolbarHeight, toolButtonSize;
	private static boolean exiting = false;
	/**
	 * Public and static, so it survives activity recreation. Once true, onResume reloads the saved
	 * game instead of starting a new one.
	 */
	public static boolean hasStarted;

	private static ViewAnimator toolAnimator;
	/**
	 * Passing null to setColorFilter removes any filter, which is how a dimmed button is shown at
	 * full strength again.
	 */
	private static final ColorFilter noFilter = null;
	/**
	 * DST_IN keeps the icon's pixels and scales their alpha by the source alpha 0x4F (79/255,
	 * about 0.31), so a disabled button draws at roughly a third of its opacity.
	 */
	private static final ColorFilter dimFilter = new PorterDuffColorFilter(
			0x4F000000, PorterDuff.Mode.DST_IN);
	/**
	 * Static, so the toolbar's open or closed state carries over when the activity is recreated;
	 * onCreate then flips to the placeholder if it is false.
	 */
	private static boolean toolsOpen=true;

	/**
	 * Zoom group size, measured once in centerZoomLayout while zoomWidth is still 0 and reused
	 * afterwards.
	 */
	private static int zoomWidth = 0, zoomHeight = 0;

	private static boolean pending = false;
	/**
	 * Set by hideZoomControls and consumed by the next loadGame.
	 */
	private static boolean zoomHidden=false;
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		if (gameBoard != null && gameBoard.isExitRequested()) {
			gameBoard.onExit();
			this.finish();
		} else {
			AppSettings.getInstance().loadSettings(this);
			if (inSettings) {
				startActivityForResult(new Intent(this, SettingActivity.class), 0);
			} else {
				if (hasStarted) {
					loadGame();
					if (gameBoard.getController().getState() == 6) {
					   restartGame();
					   resetTimer();
                    }

				} else {
					gameBoard.getController().startNewGame(this);
					saveGame();
					resetTimer();
				}

				setPaused(false);

				hasStarted = true;
				gameBoard.getController().showEndDialog();
				refreshButtons();
			}
		}
	}
	private  AdView adView;
	private LinearLayout adContainer;
	/**
	 * Applies the orientation from settings, then picks toolbar and background art for the current
	 * display shape. Width less than height counts as portrait and uses the bitmaps as they are.
	 * Landscape uses the second flip-button images and the board bitmap rotated by 270 degrees.
	 * When the board has no background, plain grey 0xffC0C0C0 is used in both cases.
	 */
	private void updateBackground() {
		setRequestedOrientation(AppSettings.getInstance().getOrientation());
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		if (d.getWidth() < d.getHeight()) {
			if (toolsOpen)
				flipButton.setBackgroundDrawable(closeDrawable1);
			else
				flipButton.setBackgroundDrawable(openDrawable1);

			if (boardLayout != null) {
				BitmapDrawable background = gameBoard.getBoardBackground();

				if (background != null)
					boardLayout.setBackgroundDrawable(background);
				else
					boardLayout.setBackgroundColor(0xffC0C0C0);
			}
		} else {
			if (toolsOpen)
				flipButton.setBackgroundDrawable(closeDrawable2);
			else
				flipButton.setBackgroundDrawable(openDrawable2);

			if (boardLayout != null) {
				BitmapDrawable background = gameBoard.getBoardBackground();

				if (background != null) {
					Bitmap bmp = background.getBitmap();

					int w = bmp.getWidth();
					int h = bmp.getHeight();

					Matrix m = new Matrix();
					m.postRotate(270);
					// createBitmap with the matrix yields a new bitmap whose width and height are
					// swapped, so a 480x800 image becomes 800x480.
					Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);

					boardLayout.setBackgroundDrawable(new BitmapDrawable(rotated));
				} else
					boardLayout.setBackgroundColor(0xffC0C0C0);
			}

		}

		if (boardLayout != null)
			boardLayout.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		SoundPlayer.loadSounds(getApplicationContext());
		PuzzleManager.initialize(this);
		toolButtonSize = getResources()
				.getDimensionPixelSize(R.dimen.toolbutton_size);
		buttonMargin = MainActivity.dpToPx(2);
		exiting = false;
		if (!inSettings)
			firstFocus = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TileImages.loadTiles(this.getApplicationContext());
		frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		placeholder = new LinearLayout(this);

		setContentView(R.layout.game);
		boardLayout = (RelativeLayout) findViewById(R.id.gameBoardGroup);
		gameBoard = (GameBoard) findViewById(R.id.gameBoard);

		
		  boardLayout.setBackgroundDrawable(gameBoard.getBoardBackground());

		adContainer = (LinearLayout) this.findViewById(R.id.adViewInGame);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// When preference "l" is true, the ad container is removed from its parent; otherwise a
		// banner is added to it.
		if (sharedPreferences.getBoolean("l", false)) {
			((ViewGroup) adContainer.getParent()).removeView(adContainer);
		} else {
			adContainer.addView(createAdView());
		}
		
		resetTimer();

		TextView timeLabel = new TextView(this);
		timeLabel.setTextColor(Color.BLACK);

		String timeText = getResources().getString(R.string.lbl_time);
		timeLabel.setText(timeText);

		tilesLabel = new TextView(this);
		tilesLabel.setTextColor(Color.BLACK);

		pairsLabel = new TextView(this);
		pairsLabel.setTextColor(Color.BLACK);

		infoLayout = new LinearLayout(this);
		infoLayout.addView(timeLabel);

		TextView timeView = new TextView(this);
		timer.setTimeView(timeView);
		timeView.setTextColor(Color.BLACK);
		timeView.setMinimumWidth(20);
		infoLayout.addView(timeView);
		infoLayout.addView(tilesLabel);
		infoLayout.addView(pairsLabel);

		initToolButtons();

		toolFlipper = new GameViewSwitcher(this);

		openDrawable1 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.tool_open_1);
		openDrawable2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.tool_open_2);
		closeDrawable1 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.tool_close_1);
		closeDrawable2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.tool_close_2);
		flipButton = new Button(this);
		BitmapDrawable flipDrawable = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.tool_open_1);

		// Each bitmap is wrapped in a new BitmapDrawable, so these four drawables carry their own
		// drawable state apart from the resource drawables loaded above.
		openDrawable1 = new BitmapDrawable(openDrawable1.getBitmap());
		openDrawable2 = new BitmapDrawable(openDrawable2.getBitmap());
		closeDrawable1 = new BitmapDrawable(closeDrawable1.getBitmap());
		closeDrawable2 = new BitmapDrawable(closeDrawable2.getBitmap());

		flipDrawable.setColorFilter(noFilter);
		flipButton.setOnTouchListener(this);

		flipButton.setBackgroundDrawable(flipDrawable);

		toolFrame = new FrameLayout(this);

		zoomSeekBar = new SeekBar(this);
		zoomSeekBar.setOnSeekBarChangeListener(this);
		// RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
		// corner is rounded by 5 pixels.
		float[] radii = new float[8];
		for (int i = 0; i < 8; i++) {
			radii[i] = 5;
		}

		ShapeDrawable roundRectShapeDrawable = new ShapeDrawable(
				new RoundRectShape(radii, null, null));
		roundRectShapeDrawable.getPaint().setColor(0xB0888888);

		zoomSeekBar.setProgressDrawable(roundRectShapeDrawable);
		// Moves the seek bar to match the board's current scale before its listener can change the
		// scale.
		setZoomProgress(gameBoard.getScale());

		zoomInButton = new ZoomButton(this);
		zoomOutButton = new ZoomButton(this);

		zoomInButton.setBackgroundResource(android.R.drawable.btn_plus);
		zoomOutButton.setBackgroundResource(android.R.drawable.btn_minus);
		zoomInButton.setEnabled(true);
		zoomOutButton.setEnabled(true);

		zoomInButton.setOnClickListener(new IncreaseClickListener(this));
		zoomOutButton.setOnClickListener(new DecreaseClickListener(this));

		zoomGroup = new LinearLayout(this);

		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Fixes the seek bar at 200 pixels wide between the minus and plus buttons, pulled 2
		// pixels closer on each side and pushed 7 pixels down.
		p1.leftMargin = -2;
		p1.topMargin = 7;
		p1.rightMargin = -2;
		p1.bottomMargin = 0;

		p1.width = 200;
		zoomGroup.addView(zoomOutButton);
		zoomGroup.addView(zoomSeekBar, p1);
		zoomGroup.addView(zoomInButton);

		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		boardLayout.addView(infoLayout, p2);

		boardLayout.addView(zoomGroup);

		refreshToolbar(MainActivity.getLayoutIndex());

		// The zoom group is added visible and hidden here. hideZoomControls also calls
		// setPaused(false), which loads the saved game only if the game was paused.
		hideZoomControls();
		layoutToolbar();

		// The flipper holds the toolbar first and the placeholder second, so one showNext leaves
		// only the placeholder visible when the tools were closed last time.
		if (!toolsOpen) {
			toolFlipper.showNext();
		}
	}

	/**
	 * Creates the banner on first call. Later calls detach the existing banner from its old parent
	 * before it is handed out again, because a view can have only one parent. Both paths ask it to
	 * load an ad with the stored request.
	 */
	private AdView createAdView(){

		if(adView==null){
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AdConfig.AD_UNIT_ID);

			adRequest=new AdRequest.Builder().build();
		}else{
			ViewGroup  p=(ViewGroup)adView.getParent();
			if(p!=null){
				p.removeView(adView);
			}
		}
		adView.loadAd(adRequest);
		return adView;
	}
	private AdRequest adRequest;

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Shared layout rules: leftParams pins the tool frame to the left edge at full height for
	 * landscape, and topParams pins it to the top at full width for portrait.
	 */
	private static final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	private static final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	static {
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * Builds the tool area for the current display shape. In portrait it is a horizontal bar at
	 * the top, with buttons in the order center, zoom, tips, undo, shuffle. In landscape it is a
	 * vertical bar at the left, with that order reversed and the flip button anchored to the
	 * bottom. The flip button's width and height are swapped between the two. The flipper slides
	 * the bar in and out over 500 ms in either direction.
	 */
	private void layoutToolbar() {
		if (!isFinishing()) {

			toolAnimator = new ViewAnimator(this);
			toolAnimator.addView(flipButton);

			WindowManager wm = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();

			if (d.getWidth() < d.getHeight()) {
				toolbar.setOrientation(LinearLayout.HORIZONTAL);
				boardLayout.invalidate();

				boardLayout.addView(toolFrame, topParams);
				flipButton.setHeight(toolButtonSize + 3);
				flipButton.setWidth(toolButtonSize - 25);
				if (toolsOpen)
					flipButton.setBackgroundDrawable(closeDrawable1);
				else
					flipButton.setBackgroundDrawable(openDrawable1);

				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
						toolButtonSize, toolButtonSize);

				p2.setMargins(buttonMargin, buttonMargin, buttonMargin,
						buttonMargin);

				toolbar.addView(centerButton, p2);
				toolbar.addView(zoomToolButton,p2);
				toolbar.addView(tipsButton, p2);
				toolbar.addView(undoButton, p2);
				toolbar.addView(shuffleButton, p2);

				toolFrame.addView(toolFlipper);

				// The flip button's box is toolButtonSize less 12 dp wide and one button plus both
				// margins tall, mirroring the landscape box below.
				FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(
						toolButtonSize - MainActivity.dpToPx(12),
						toolButtonSize + 2 * buttonMargin);

				toolFlipper.addView(toolbar);
				toolFlipper.addView(placeholder, frameParams);

				Animation inAnim = AnimationUtils.loadAnimation(
						this.getApplicationContext(), R.anim.slide_in_left);
				inAnim.setDuration(500);

				toolFlipper.setInAnimation(inAnim);
				Animation outAnim = AnimationUtils.loadAnimation(
						this.getApplicationContext(), R.anim.slide_out_left);
				outAnim.setDuration(500);

				toolFlipper.setOutAnimation(outAnim);

				toolFrame.addView(toolAnimator, p3);

			} else {
				toolbar.setOrientation(LinearLayout.VERTICAL);
				boardLayout.addView(toolFrame, leftParams);
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
						toolButtonSize, toolButtonSize);

				p2.setMargins(buttonMargin, buttonMargin, buttonMargin,
						buttonMargin);
				flipButton.setWidth(toolButtonSize + 3);
				flipButton.setHeight(toolButtonSize - 25);

				if (toolsOpen)
					flipButton.setBackgroundDrawable(closeDrawable2);
				else
					flipButton.setBackgroundDrawable(openDrawable2);

				toolbar.addView(shuffleButton, p2);

				toolbar.addView(undoButton, p2);
				toolbar.addView(tipsButton, p2);
				toolbar.addView(zoomToolButton,p2);
				
				toolbar.addView(centerButton, p2);

				toolFrame.addView(toolFlipper);

				FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(
						toolButtonSize + 2 * buttonMargin, toolButtonSize-MainActivity.dpToPx(12));

				p3.gravity = Gravity.BOTTOM;

				toolFrame.addView(toolAnimator, p3);

				if (toolFlipper.getChildCount()==0) {
					toolFlipper.addView(toolbar);

					toolFlipper.addView(placeholder, frameParams);
				}
				Animation inAnim = AnimationUtils.loadAnimation(
						this.getApplicationContext(), R.anim.slide_in_down);
				inAnim.setDuration(500);
				toolFlipper.setInAnimation(inAnim);

				Animation outAnim = AnimationUtils.loadAnimation(
						this.getApplicationContext(), R.anim.slide_out_down);
				outAnim.setDuration(500);
				toolFlipper.setOutAnimation(outAnim);

			}
		}

	}

	public void refreshToolbar(int mode) {

		if (toolsOpen) {
			if (MainActivity.getLayoutIndex() == 1) {
				toolbar.setVisibility(View.VISIBLE);
			} else {
				toolbar.setVisibility(View.INVISIBLE);
			}
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the tile and pair labels and enables or dims the tool buttons; it does nothing while
	 * paused. Pairs are half the pairable tile count, using integer division, so 7 pairable tiles
	 * show 3. value records how far the body got when a NullPointerException ends the refresh
	 * early.
	 */
	public void refreshButtons() {
		int value=0;
		try {
			if (isPaused()) {
				return;
			}
			value++;
			String tmp = getResources().getString(R.string.lbl_tiles)
					+ gameBoard.getBoard().getTileCount();
			tilesLabel.setText(tmp);
			value++;
			tmp = getResources().getString(R.string.lbl_pairs)
					+ (gameBoard.getBoard().getPairableTileCount() / 2);

			pairsLabel.setText(tmp);
			value++;
			int score = gameBoard.getController().getScore();
			
			value++;
			// Layout index 0 gates buttons by resources and remaining time. Undo needs a positive
			// score and more than 5000 remaining. Shuffle needs getUndosLeft() above 0 and more
			// than 30000 remaining. Tips need hints left, no hint on screen, and more than 5000
			// remaining.
			if (MainActivity.getLayoutIndex() == 0) {
				value++;
				if (score > 0 && timer.getRemaining() > 5000) {
				    value=9;
					undoButton.getBackground().setColorFilter(noFilter);
					value=10;
					undoButton.setEnabled(true);
				} else {
					value=6;
					undoButton.getBackground().setColorFilter(dimFilter);
					value=7;
					undoButton.setEnabled(false);
				}
				value=12;
				int left = gameBoard.getController().getUndosLeft();
				value=13;
				if (left > 0 && timer.getRemaining() > 30000) {
					value=17;
					shuffleButton.getBackground().setColorFilter(noFilter);
					value=18;
					shuffleButton.setEnabled(true);
				} else {
					value=14;
					shuffleButton.getBackground().setColorFilter(dimFilter);
					value=15;
					shuffleButton.setEnabled(false);
				}
				value=20;
				left = gameBoard.getController().getHintsLeft();
				value=21;
				if (left > 0 && (!gameBoard.getController().isHintShown())
						&& timer.getRemaining() > 5000) {
					value=25;
					tipsButton.getBackground().setColorFilter(noFilter);
					value=26;
					tipsButton.setEnabled(true);
				} else {
					value=22;
					tipsButton.getBackground().setColorFilter(dimFilter);
					value=23;
					tipsButton.setEnabled(false);
				}
				value=28;
			} else {
				// Any other layout index leaves shuffle always on, gates undo only on a positive
				// score, and gates tips only on no hint being shown.
				value=31;
				value=33;
				undoButton.getBackground().setColorFilter(noFilter);
				value=34;
				undoButton.setEnabled(true);

				if (score > 0) {
					value=36;
					undoButton.getBackground().setColorFilter(noFilter);
					value=37;
					undoButton.setEnabled(true);
				} else {
					value=39;
					undoButton.getBackground().setColorFilter(dimFilter);
					value=40;
					undoButton.setEnabled(false);
				}
				value=42;
				shuffleButton.getBackground().setColorFilter(noFilter);
				value=43;
				shuffleButton.setEnabled(true);
				value=44;
				if (!gameBoard.getController().isHintShown()) {
					value=45;
					tipsButton.getBackground().setColorFilter(noFilter);
					value=46;
					tipsButton.setEnabled(true);
				} else {
					value=48;
					tipsButton.getBackground().setColorFilter(dimFilter);
					value=49;
					tipsButton.setEnabled(false);
				}
			}
			value=52;
		} catch (NullPointerException e) {
			new NullPointerException("value="+value+"\n"+e.getMessage());
		}
	}

	/**
	 * Stores the toolbar's size in static fields, so any class can read it through the two getters
	 * without holding this activity.
	 */
	public static void setToolbarSize(int width, int height) {
		toolbarWidth = width;
		toolbarHeight = height;
	}

	public static int getToolbarWidth() {
		return toolbarWidth;
	}

	public static int getToolbarHeight() {
		return toolbarHeight;
	}

	/**
	 * Creates the toolbar and its five square buttons, each sized toolButtonSize and routed to
	 * onTouch. They are only added to the toolbar later, in layoutToolbar, in an order that
	 * depends on orientation.
	 */
	private void initToolButtons() {
		Resources res = getResources();

		toolbar = new ToolbarViewLayout(this);
		toolbar.setGravity(Gravity.RIGHT);
		zoomToolButton=new Button(this);
		zoomToolButton.setWidth(toolButtonSize);
		zoomToolButton.setHeight(toolButtonSize);
		zoomToolButton.setOnTouchListener(this);
		BitmapDrawable d0 = (BitmapDrawable) res.getDrawable(R.drawable.zoom);
		d0.setColorFilter(noFilter);
		zoomToolButton.setBackgroundDrawable(d0);
		spacerView = new TextView(this);
		spacerView.setMinimumWidth(20);

		tipsButton = new Button(this);
		tipsButton.setWidth(toolButtonSize);
		tipsButton.setHeight(toolButtonSize);
		tipsButton.setOnTouchListener(this);
		BitmapDrawable d = (BitmapDrawable) res.getDrawable(R.drawable.tips);
		d.setColorFilter(noFilter);
		tipsButton.setBackgroundDrawable(d);

		d = (BitmapDrawable) res.getDrawable(R.drawable.undo);
		d.setColorFilter(noFilter);

		undoButton = new Button(this);
		undoButton.setWidth(toolButtonSize);
		undoButton.setHeight(toolButtonSize);
		undoButton.setOnTouchListener(this);

		undoButton.setBackgroundDrawable(d);

		d = (BitmapDrawable) res.getDrawable(R.drawable.shuffle);
		d.setColorFilter(noFilter);

		shuffleButton = new Button(this);
		shuffleButton.setWidth(toolButtonSize);
		shuffleButton.setHeight(toolButtonSize);
		shuffleButton.setOnTouchListener(this);

		shuffleButton.setBackgroundDrawable(d);

		centerButton = new Button(this);
		centerButton.setWidth(toolButtonSize);
		centerButton.setHeight(toolButtonSize);
		centerButton.setOnTouchListener(this);

		d = (BitmapDrawable) res.getDrawable(R.drawable.auto_center);
		centerButton.setBackgroundDrawable(d);

		toolbar.setBackgroundColor(Color.GREEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (inSettings) {
				onReturnFromSettings();
				inSettings = false;
				loadGame();
				gameBoard.getController().showEndDialog();
			} else {
				saveGame();
				exiting = true;
				setResult(RESULT_OK);
				finish();
			}
			break;

		default:
			value = super.onKeyDown(keyCode, event);
		}

		return value;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuOpen = false;
		if (!inSettings)
			setPaused(false);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (zoomGroup.isShown())
			hideZoomControls();
		menuOpen = true;
		setPaused(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		if (MainActivity.state == 2
				|| MainActivity.state == 3) {
			switch (item.getItemId()) {
			case R.id.new_game:
				// The current save is loaded first, so startNewGame works on a controller restored
				// from the file, and the new game is saved immediately afterwards.
				loadGame();
				gameBoard.getController().startNewGame(this);

				resetTimer();
				saveGame();
				refreshButtons();
				setPaused(false);
				break;
			case R.id.restart:
				restartGame();
				refreshButtons();
				break;

			case R.id.setting_option:
				inSettings = true;
				setPaused(true);
				Intent intent = new Intent(this, SettingActivity.class);
				Bundle b = new Bundle();
				// allowReset false is passed to the settings screen as an extra. The result comes
				// back through onActivityResult.
				b.putBoolean("allowReset", false);

				intent.putExtras(b);
				startActivityForResult(intent, 0);

				break;
			case R.id.exit:
				exiting = true;
				finish();
				break;
			default:
				break;
			}
			value = false;
		}

		return value;
	}

	/**
	 * Returns the board to its starting layout. History, hint and selection are cleared, a copy of
	 * the controller's saved board is installed, controller state is set to 0, the timer is
	 * restarted, and the result is saved before unpausing. Synchronized on the activity, like
	 * setPaused and isPaused.
	 */
	public synchronized void restartGame() {
		SoundPlayer.playShuffle();

		loadGame();
		gameBoard.getController().clearHistory();
		gameBoard.setBoard(gameBoard.getController().getSavedBoard().copy());
		resetTimer();
		gameBoard.getController().clearHint();
		gameBoard.getBoard().clearSelection();
		gameBoard.getController().setState(0);
		gameBoard.refresh();

		resetTimer();

		saveGame();


		setPaused(false);

		try {
			getTimer().resume();
		} catch (Exception e) {
		}

		gameBoard.getController().showEndDialog();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onReturnFromSettings();
		inSettings = false;
		loadGame();
		gameBoard.getController().showEndDialog();
	}

	/**
	 * Uses 10 minutes in milliseconds (600000) when no board is loaded; otherwise the layout's
	 * time limit is multiplied by 1000, so a limit of 300 gives 300000. The previous timer object
	 * is replaced, not reused.
	 */
	public void resetTimer() {
		int time = 10 * 60 * 1000;
		if (gameBoard.getBoard() != null) {
			time = 1000 * gameBoard.getBoard().getLayout().getTimeLimit();
		}

		timer = GameTimer.begin(gameBoard.getController(), time, true);
	}

	/**
	 * Acts only on a real change. Pausing saves the game and resuming loads it back, so callers
	 * can request the current state without causing an extra save or load.
	 */
	public synchronized void setPaused(boolean paused) {
		if (paused != GameViewActivity.paused) {
			GameViewActivity.paused = paused;

			if (GameViewActivity.paused) {
				saveGame();
			} else {
				loadGame();
			}

			gameBoard.invalidate();
		}
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!exiting && !inSettings) {
			if (!hasFocus) {
				if (!timer.currentText().equals("00:00"))
					saveGame();
			} else {
				if (!firstFocus) {
					loadGame();
				}

				firstFocus = false;
			}

			centerZoomLayout();
			updateBackground();
		}

	}

	/**
	 * Centers the zoom group by padding it. With an 800x480 board and a 300x60 group, the padding
	 * is left 400-150=250 and top 240-30=210.
	 */
	private void centerZoomLayout() {
		if (boardLayout != null) {
			if (zoomWidth == 0) {
				zoomWidth = zoomGroup.getWidth();
				zoomHeight = zoomGroup.getHeight();
			}

			int paddingLeft = boardLayout.getWidth() / 2 - zoomWidth / 2;
			int paddingTop = boardLayout.getHeight() / 2 - zoomHeight / 2;
			zoomGroup.setPadding(paddingLeft, paddingTop, 0, 0);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!menuOpen && (v == zoomToolButton||!isPaused())) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (v == tipsButton) {
					if (useTips())
						SoundPlayer.playShowHints();
				} else if (v == undoButton) {
					if (useUndo())
						SoundPlayer.playSelectionCleared();
				} else if (v == shuffleButton) {
					if (gameBoard.getController().getState() == 0) {
						if (useShuffle())
							SoundPlayer.playShuffleOk();

					}
				} else if (v == zoomToolButton) {

					if (zoomGroup.getVisibility() != View.VISIBLE)
						showZoomControls();
					else
						hideZoomControls();
				}else if (v == centerButton) {
					// A NullPointerException while centering is handled by starting, saving and
					// showing a fresh game, the same steps as the new-game menu item.
					try{
					gameBoard.centerBoard();
					gameBoard.invalidate();
					}catch(NullPointerException e){
						instance = this;
						loadGame();
						gameBoard.getController().startNewGame(this);

						resetTimer();
						saveGame();
						refreshButtons();
						setPaused(false);
					}
				} else if (v == flipButton) {

					// Toggles between the two flipper children, then swaps the flip button's open
					// or close art to match.
					toolsOpen = !toolsOpen;
					toolFlipper.showNext();
					updateBackground();
				}

				break;
			default:
				break;
			}

			refreshButtons();

		}

		return true;
	}

	/**
	 * Freezes board scrolling and touch while the slider is up, syncs the slider to the current
	 * scale, and pauses, which saves the game.
	 */
	private void showZoomControls() {
		if (!isFinishing()) {
			gameBoard.setScrollEnabled(false);
			gameBoard.setTouchEnabled(false);
			zoomGroup.setVisibility(View.VISIBLE);
			setZoomProgress(gameBoard.getScale());

			setPaused(true);
		}
	}

	/**
	 * Restores board touch but not scrolling. zoomHidden makes the load triggered by
	 * setPaused(false) turn scrolling off, so scrolling stays disabled after the controls close.
	 */
	private void hideZoomControls() {

		if (!isFinishing()) {
			gameBoard.setTouchEnabled(true);
			zoomGroup.setVisibility(View.INVISIBLE);
			zoomHidden=true;
			
			setPaused(false);
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		gameBoard.setScale(progress * 0.05f + 0.5f);
		gameBoard.refresh();
	}

	/**
	 * The inverse of onProgressChanged, rounded to the nearest step. A scale of 0.93 becomes 8.6
	 * and rounds to 9, and if that changes the progress the board is set back to 0.95.
	 */
	private void setZoomProgress(float scale) {
		scale -= 0.5f;
		scale /= 0.05f;
		zoomSeekBar.setProgress(Math.round(scale));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Layout index 1 calls shuffleBoard(false) and any other layout calls shuffleBoard(true). A
	 * successful shuffle clears the undo history, so undo cannot step back across it.
	 */
	private boolean useShuffle() {
		boolean value = true;
		if (!isFinishing()) {
			if (MainActivity.getLayoutIndex() == 1) {
				value = shuffleBoard(false);
			} else {
				value = shuffleBoard(true);

				// Once inactive and with no undos left, the shuffle button is greyed out right
				// after a successful shuffle.
				if (value && !gameBoard.getController().isActive()
						&& gameBoard.getController().getUndosLeft() == 0) {
					shuffleButton.setEnabled(false);
					shuffleButton.getBackground().setColorFilter(dimFilter);
				}
			}

			if (value)
				gameBoard.getController().clearHistory();
		}

		return value;
	}

	/**
	 * The game is saved before arranging, so a failed arrangement can be undone by reloading that
	 * save. On success the state is set to 0 and the timer is given 30000 in layout index 0, or
	 * -30000 otherwise, before it resumes. On failure the shuffle-failure dialog is shown and
	 * false is returned.
	 */
	private boolean shuffleBoard(boolean limited) {
		boolean value = false;
		Board board = gameBoard.getBoard();

		if (board != null) {
			board.clearSelection();

			// With fewer than two free placements, the failure dialog appears before the
			// arrangement is tried.
			if (board.getFreePlacements().length < 2) {
				dialog = gameBoard
						.showDialog(
								this,
								null,
								getResources().getString(
										R.string.msg_shuffle_fail),
								4);
			}

			try {
				saveGame();
			} catch (Exception e) {
			}

			int difficulty = AppSettings.getInstance()
					.getDifficulty(getApplicationContext());
			if (TileShuffler.getInstance().arrange(board, false, difficulty)) {
				gameBoard.getController().setState(0);
				gameBoard.refresh();

				refreshButtons();
				if (MainActivity.getLayoutIndex() == 0)
					getTimer().advance(30000L);
				else
					getTimer().advance(-30000L);

				getTimer().resume();
				return true;
			}

			dialog = gameBoard
					.showDialog(
							this,
							null,
							getResources().getString(
									R.string.msg_shuffle_fail),
							4);
			try {
				loadGame();
			} catch (Exception e) {
			}
		}

		gameBoard.refresh();
		refreshButtons();
		return value;
	}

	/**
	 * Layout index 1 asks the controller for a hint with false and other layouts with true.
	 * Returns whether a hint was shown, which decides the sound played in onTouch.
	 */
	private boolean useTips() {
		boolean value;
		if (MainActivity.getLayoutIndex() == 1) {
			value = gameBoard.getController().showHint(false);
		} else {
			value = gameBoard.getController().showHint(true);

			// Once inactive and with no hints left, the tips button is greyed out right after a
			// successful use.
			if (value && (!gameBoard.getController().isActive())
					&& (gameBoard.getController().getHintsLeft() == 0)) {
				tipsButton.setEnabled(false);
				tipsButton.getBackground().setColorFilter(dimFilter);
			}
		}

		return value;
	}

	/**
	 * Same layout split as useTips: index 1 passes false to undoMove, others pass true, and the
	 * result decides whether the cleared-selection sound plays.
	 */
	private boolean useUndo() {

		boolean result;

		if (MainActivity.getLayoutIndex() == 1) {
			result = gameBoard.getController().undoMove(false);
		} else {
			result = gameBoard.getController().undoMove(true);
		}

		return result;
	}

	private void onReturnFromSettings() {

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (MainActivity.state == 2
				|| MainActivity.state == 3) {
			if (menu.size() == 0) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.option_menu, menu);
			}
		} else {
			menu.clear();
		}

		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		releaseViews(findViewById(R.id.gameBoardRoot));

		gameBoard = null;
		timer = null;
		boardLayout = null;
		boardRoot = null;
		infoLayout = null;
		toolbar = null;
		toolFlipper = null;
		toolFrame = null;
		frameParams = null;
		placeholder = null;
		zoomToolButton=null;
		tipsButton = null;
		undoButton = null;
		shuffleButton = null;
		centerButton = null;
		flipButton = null;
		openDrawable1 = null;
		openDrawable2 = null;
		closeDrawable1 = null;
		closeDrawable2 = null;
		spacerView = null;
		tilesLabel = null;
		pairsLabel = null;
		zoomGroup = null;
		zoomSeekBar = null;
		zoomInButton = null;
		zoomOutButton = null;
		toolAnimator = null;
		instance = null;
		PuzzleManager.prepare();
		System.gc();
	}

	/**
	 * Depth-first walk: each background loses its callback to the view, and each group's children
	 * are released before the group is emptied. AdapterView is skipped for removeAllViews because
	 * it throws UnsupportedOperationException.
	 */
	private void releaseViews(View v) {
		if (v != null) {
			if (v.getBackground() != null) {
				v.getBackground().setCallback(null);
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					releaseViews(((ViewGroup) v).getChildAt(i));
				}

				if (!(v instanceof AdapterView<?>)) {
					((ViewGroup) v).removeAllViews();
				}

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideZoomControls();
		saveGame();
		getTimer().stop();
		if (gameBoard != null)
			gameBoard.pause();
               
		AppSettings.getInstance().saveLayoutIndex(this.getApplicationContext(),
				MainActivity.getLayoutIndex());
	}

	public GameTimer getTimer() {
		return timer;
	}

	/**
	 * Writes controller state and then timer state to the private file save.dat, pausing the timer
	 * first so the saved time does not move. Errors during writing are ignored. The layout index
	 * is then stored through PuzzleManager.
	 */
	public void saveGame() {

		ObjectOutputStream objectOut = null;

		try {
			if (gameBoard != null) {
				FileOutputStream fileOut = openFileOutput("save.dat",
						MODE_PRIVATE);
				objectOut = new ObjectOutputStream(
						new BufferedOutputStream(fileOut));
				if (timer != null)
					timer.pause();
				gameBoard.getController().saveState(objectOut);

				timer.saveState(objectOut);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (objectOut != null) {
					objectOut.close();
				}
			} catch (Exception e) {
				// a failed close skips saving the layout index
				return;
			}
		}

		try {
			PuzzleManager.saveLayout(MainActivity.getLayoutIndex());
		} catch (Exception e) {
		}

	}

	/**
	 * Reads save.dat in the order saveGame wrote it: controller state, then timer state. The timer
	 * resumes only when controller state is 0, and the buttons are refreshed. Any failure,
	 * including a missing file on the first run, is printed and leaves the current game as it was.
	 */
	public void loadGame() {
		ObjectInputStream objectIn = null;
		FileInputStream fileIn = null;
		try {
			if (gameBoard != null) {
				fileIn = getApplicationContext().openFileInput(
						"save.dat");
				objectIn = new ObjectInputStream(new BufferedInputStream(fileIn));
				gameBoard.getController().restoreState(this, objectIn);
				// zoomHidden is set by hideZoomControls and consumed here once. The first load
				// after hiding the zoom controls turns scrolling off, then clears the flag.
				if(zoomHidden){
					gameBoard.setScrollEnabled(false);
					zoomHidden=false;
				}

				timer.restoreState(objectIn);

				if (gameBoard.getController().getState() == 0)
					timer.resume();
				refreshButtons();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so the file
				// stream is closed directly only when the object stream was never created.
				if (objectIn != null) {
					objectIn.close();
				} else if (fileIn != null) {
					fileIn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
