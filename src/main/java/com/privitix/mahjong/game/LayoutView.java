/*
 * Draws one cell of a layout picker: a red lock when the layout is not unlocked for the current
 * mode, otherwise a white-rectangle miniature of the board with the easy and hard record texts,
 * and in every case the 1-based layout number. bind stores the layout and the record texts from
 * PuzzleManager. When started is set, it also builds a Board through prepareGame, then invalidate
 * triggers onDraw. The three Paint objects and both bitmaps are static, so every LayoutView shares
 * them, and each constructor call resets them.
 */
package com.privitix.mahjong.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import unnamed.Board;
import unnamed.BoardLayout;
import unnamed.Slot;
import unnamed.Tile;

public class LayoutView extends View
{
	private BoardLayout layout;
	private boolean ready, started;
	private Board game;
	
	/**
	 * Position of this cell in the layout list; it is used to look up records and unlock state,
	 * and is drawn as index + 1.
	 */
	private int index;
	/**
	 * Record strings for difficulty 0 and 1; when one is null, only its label and colon are drawn.
	 */
	private String easyText = null, hardText = null;
	/**
	 * Scratch rectangles reused by every draw, so onDraw and drawLock allocate nothing per frame.
	 */
	private Rect bounds = new Rect();
	private RectF destRect = new RectF();
	
	private static Bitmap lockBitmap, tickBitmap;
	private static Paint fillPaint = new Paint(), strokePaint = new Paint(), textPaint = new Paint();
	
	static {
		fillPaint.setColor(0xFFFFFFFF);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setColor(0xFF000000);
		strokePaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(0xFF0000FF);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	/**
	 * Field initialisers run after View's constructor has stored the context, so getContext() is
	 * usable here; 12 dp in pixels, e.g. 24 px at density 2.
	 */
	private float textSize = 12.0f * getContext().getResources().getDisplayMetrics().density;
	
	public LayoutView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// textPaint is static, so this size and anti-aliasing apply to every LayoutView.
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		lockBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.lock)).getBitmap();
		tickBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.tick)).getBitmap();
	}
	
	public void bind(Context context, int index, BoardLayout layout, boolean started, boolean ready)
	{
		this.layout = layout;
		this.started = started;
		this.ready = ready;
		this.index = index;
		
		easyText = PuzzleManager.getRecord(0, index);
		hardText = PuzzleManager.getRecord(1, index);
		
		// Without a layout or the started flag, game is null and onDraw draws only the lock or the
		// number.
		if (layout != null && started)
			prepareGame();
		else
			game = null;
		
		invalidate();
	}
	
	/**
	 * Throws when no layout is bound. It sets every slot of a new Board to Tile.DEFAULT, so
	 * onDraw's getTileAt finds a tile at each slot and draws its outline.
	 */
	public void prepareGame()
	{
		if (layout == null)
			throw new RuntimeException();
		
		started = true;
		game = new Board(layout);
		for (Slot s : (ArrayList<Slot>)game.getSlots())
			game.setTile(s, Tile.DEFAULT);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final int W = getWidth(), H = getHeight();
		
		final int layoutIndex = MainActivity.getLayoutIndex();
		boolean vertical = true;
		
		// Unlock state is checked against the mode held by MainActivity, not against a field of
		// this view.
		if (!PuzzleManager.isUnlocked(layoutIndex, index)) {
			drawLock(canvas);
		}
		else {
			if (game != null) {
				canvas.drawColor(0xFF6BF4F2);
				final int layers = game.getLayerCount(), columns = game.getColumnCount(), rows = game.getRowCount();
				int SW, SH;
				
				// Portrait keeps two text heights free for the record lines at the top. Landscape
				// takes W - (H - W) as the width, e.g. 800 x 480 gives 480.
				if (W < H) {
					SW = W;
					SH = H - (int)(textSize * 2.0f);
					vertical = true;
				}
				else {
					vertical = false;
					SW = W - (H - W);
					SH = H;
				}
				
				// S is the square the board must fit, less a 20 px margin. Tiles sit on a
				// half-tile grid, so rows grid units span rows / 2 tiles: S = 460 and rows = 16
				// give TH = 460 / 16 * 2 = 56 and TW = 37.
				final int S = (SW < SH ? SW : SH) - 20;
				int TH = S / rows * 2;
				int TW = TH * 2 / 3;
				
				// If the columns then overflow S, the height is derived from the columns instead:
				// 30 columns give 37 * 30 / 2 = 555 > 460, so TH = 460 * 3 / 30 = 46 and TW = 30.
				if (TW * columns / 2 > S ) {
					TH = S * 3 / columns;
					TW = TH * 2/ 3;
				}
				
				int ox, oy;
				
				// Portrait pins the board one tile height above the bottom edge and centres it
				// horizontally; landscape pins it one tile width from the right and centres it
				// vertically.
				if (vertical) {
					oy = H - TH * rows / 2 - TH;
					ox = (int)((W - Math.ceil(columns / 2.0) * TW) / 2.0f);
				}
				else {
					ox = W - TW * columns / 2 - TW;
					oy = (int)((H - Math.ceil(rows / 2.0) * TH) / 2.0f);
				}
				
				// Layers go bottom to top and columns from high to low, so higher layers and lower
				// columns are painted last and overlap the rest; each layer shifts 2 px right and
				// 2 px up.
				for (int k = 0; k < layers; ++ k)
					for (int i = columns; i >= 0; -- i)
						for (int j = 0; j < rows; ++ j) {
							if (game.getTileAt(k, j ,i) != null) {
								int x = ox + i * TW/2 + k * 2, y = oy + j * TH/2 - k * 2;
								bounds.set(x, y, x + TW, y + TH);
								canvas.drawRect(bounds, fillPaint);
								canvas.drawRect(bounds, strokePaint);
							}
						}
				
				String easyLabel = getContext().getResources().getString(R.string.txt_easy);
				String hardLabel = getContext().getResources().getString(R.string.txt_hard);
				
				// The label column is as wide as the longer label, and the block of label plus ":
				// 00:00" is centred horizontally.
				if (vertical) {
					int easyWidth = (int)textPaint.measureText(easyLabel);
					int hardWidth = (int)textPaint.measureText(hardLabel);
					int timeWidth = (int)textPaint.measureText(": 00:00");
					
					final int labelWidth = easyWidth > hardWidth ? easyWidth : hardWidth;
					final int xPos = (W - labelWidth - timeWidth) / 2;
					canvas.drawText(easyLabel, xPos, textSize * 2, textPaint);
					canvas.drawText(hardLabel, xPos, textSize * 3, textPaint);
					canvas.drawText(": ", xPos + labelWidth, textSize * 2, textPaint);
					canvas.drawText(": ", xPos + labelWidth, textSize * 3, textPaint);
					
					int colonWidth = (int)textPaint.measureText(": ");
					
					// Record text is drawn in black, then the shared paint is set back to blue,
					// because later labels and other views draw with the same paint.
					if (easyText != null) {
						textPaint.setColor(0xFF000000);
						canvas.drawText(easyText, xPos + labelWidth + colonWidth, textSize * 2, textPaint);
					}
					
					if (hardText != null) {
						textPaint.setColor(0xFF000000);
						canvas.drawText(hardText, xPos + labelWidth + colonWidth, textSize * 3, textPaint);
					}
					
					textPaint.setColor(0xFF0000FF);
				}
				else {
					int easyWidth = (int)textPaint.measureText(easyLabel);
					int hardWidth = (int)textPaint.measureText(hardLabel);
					
					int xPos = 3;
					canvas.drawText(easyLabel, xPos, textSize * 2, textPaint);
					canvas.drawText(hardLabel, xPos, textSize * 3, textPaint);
					
					xPos += easyWidth > hardWidth ? easyWidth : hardWidth;
					canvas.drawText(": ", xPos, textSize * 2, textPaint);
					canvas.drawText(": ", xPos, textSize * 3, textPaint);
					xPos += (int)textPaint.measureText(": ");
					
					if (easyText != null) {
						textPaint.setColor(0xFF000000);
						canvas.drawText(easyText, xPos, textSize * 2, textPaint);
					}
					
					if (hardText != null) {
						textPaint.setColor(0xFF000000);
						canvas.drawText(hardText, xPos, textSize * 3, textPaint);
					}
					
					textPaint.setColor(0xFF0000FF);
				}
			}
		}
		
		float xPos, yPos;
		
		// vertical stays true unless the landscape branch ran, so locked cells and cells without a
		// game put the number at the top centre.
		if (vertical) {
			xPos = (W - (int)textPaint.measureText(String.valueOf(index + 1))) / 2;
			yPos = textSize;
		}
		else {
			xPos = 3;
			yPos = H - textSize;
		}
		
		canvas.drawText(String.valueOf(index + 1), xPos, yPos, textPaint);
	}
	
	/**
	 * Scales the lock bitmap into a centred square half the shorter side: W = 200 and H = 300 give
	 * left 50, top 100, right 150, bottom 200.
	 */
	private void drawLock(Canvas canvas)
	{
		canvas.drawColor(0xFFFF0000);
		bounds.set(0, 0, lockBitmap.getWidth(), lockBitmap.getHeight());
		final int W = getWidth(), H = getHeight();
		
		if (W < H) {
			float l = (W - W / 2) / 2, t = (H - W / 2) / 2, r = W / 2 + l, b = W / 2 + t;
			destRect.set(l, t, r, b);
			canvas.drawBitmap(lockBitmap, bounds, destRect, strokePaint);
		}
		else {
			float l = (W - H / 2) / 2, t = (H - H / 2) / 2, r = H / 2 + l, b = H / 2 + t;
			destRect.set(l, t, r, b);
			canvas.drawBitmap(lockBitmap, bounds, destRect, strokePaint);
		}
	}
}
