/*
 * Draws a Mahjong board inside an ImageView and turns touches into tile selection, panning and
 * pinch zoom. buildCells lists the tiles in draw order. fitBoard picks a base scale that fits
 * their extent. drawBoard places each tile from that scale, the pinch step and the pan offsets,
 * and records its screen rectangle in tileSlots. selectTileAt hit-tests those rectangles, so it
 * relies on an earlier draw. Game prompts go through showDialog, and onClick passes the chosen
 * button to the controller according to the stored dialog type. Most pan, zoom and hit-test state
 * is static, so all instances share it.
 */
package com.privitix.mahjong.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import unnamed.Board;
import unnamed.Placement;
import unnamed.Slot;
import unnamed.SoundPlayer;
import unnamed.TileImages;
import unnamed.Tile;

/**
 * An extension of ImageView to draw and control all tiles of Mahjong board
 *
 */
public class GameBoard extends ImageView implements DialogInterface.OnClickListener, View.OnTouchListener {

	/**
	 * Created in the constructor with this view. Selection, game state and the hosting activity
	 * are all reached through it.
	 */
	private final GameController controller;

	private Board board;

	private BitmapDrawable boardBackground;

	private BitmapDrawable tileBitmap;

	/**
	 * On each move, baseMatrix is rebuilt from savedMatrix, which holds its value at the start of
	 * the gesture. This keeps successive moves from compounding.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix savedMatrix =  new Matrix();

	/**
	 * touchMode selects how ACTION_MOVE is read: NONE ignores moves, DRAG pans, ZOOM pinches.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int touchMode = NONE;

	// Pinch relative
	private static float pinchStartDistance = 0f;

	// Pan relative
	private static float offsetX = 0f;
	/**
	 * offsetX/offsetY are the pan in pixels, added after scaling. lastOffsetX/lastOffsetY keep the
	 * pan from the end of the previous gesture so that a new drag continues from it.
	 */
	private static float offsetY = 0f;
	private static float lastOffsetX = 0f;
	private static float lastOffsetY = 0f;

	// Zoom relative
	private static float zoomStep = 1f;
	/**
	 * The drawn scale is baseScale * zoomStep. zoomStep is the factor of the pinch in progress and
	 * is folded into baseScale when a finger lifts.
	 */
	private static float baseScale = 1f;

	// Center point of pinch zoom
	private static float pivotX = -1f;
	/**
	 * drawBoard resets the pivot to the view centre for every tile, so drawing always scales about
	 * the centre. The pinch midpoint is used only by the image matrix.
	 */
	private static float pivotY = -1f;

	// Press time relative
	private long downTime;
	/**
	 * A release less than 300 ms after downTime, while tapPending holds, counts as a tap.
	 */
	private long pressDuration;

	// Screen bounds of each drawn tile, used for hit tests
	private static TileBounds[] tileSlots = new TileBounds[144];
	static {
		// One reusable bounds object per slot, allocated once so drawing creates none; drawBoard
		// fills them in draw order.
		for (int i = 0; i < tileSlots.length; i++) {
			tileSlots[i] = new TileBounds();
		}
	}
	/**
	 * Index of the last slot filled by the latest draw; it is -1 when no tile was drawn.
	 */
	private int lastTileIndex = 0;

	// Reused buffer filled by buildCells()
	private final ArrayList<Placement> cellList = new ArrayList<Placement>();
	/**
	 * Scratch rectangles and paint reused for every tile face.
	 */
	Rect tileRect = new Rect();
	RectF tileRectF = new RectF();
	Paint tilePaint = new Paint();

	// Tile face width and height, cached to optimize speed
	private int tileInnerWidth;
	/**
	 * Size of the area the face image is scaled into, derived once from the tile bitmap.
	 */
	private int tileInnerHeight;

	// Board bounds, computed by fitBoard()
	private int boundLeft;
	private int boundRight;
	private int boundTop;
	/**
	 * Unscaled extent of all tiles, set by fitBoard from sentinel start values.
	 */
	private int boundBottom;

	// Touch positions relative
	private static float touchStartX = 0f;
	private static float touchStartY = 0f;
	/**
	 * -1 marks "unset": the first ACTION_DOWN records the press point and ACTION_UP clears it.
	 */
	private static float pressX = -1f;
	private static float pressY = -1f;

	/**
	 * Multiplies the colour channels to tint selected tiles. The single instance is shared by the
	 * tile bitmap and every face.
	 */
	private static final LightingColorFilter[] selectedFilter = new LightingColorFilter[] {
		new LightingColorFilter(0xBBF5BB, 0x000000)
	};

	private AlertDialog dialog;
	/**
	 * Remembers which prompt is open so onClick can interpret the button.
	 */
	private int dialogType;

    private final Paint textPaint;

    private int viewWidth;
    private int viewHeight;
    
    private final boolean showHints = false;
    
    /**
     * Set when the rating prompt opens the store page; read back through isRatingPending or
     * isExitRequested.
     */
    private boolean ratingPending = false;
    
	/**
	 * True from finger down until a second finger lands or a hold passes 300 ms. While it holds,
	 * moves do not pan, and a quick release selects a tile.
	 */
	private boolean tapPending = true;
	/**
	 * Set by the first pan or zoom move; from then on each move invalidates the view.
	 */
	private boolean matrixDirty = false;
	
	/**
	 * When set, the next onDraw fits the board before drawing.
	 */
	private boolean needsLayout;
	
	/**
	 * When false, a second finger neither starts a pinch nor cancels the pending tap, and lifting
	 * a finger leaves the scale unchanged.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Loads the tile bitmap before anything can draw, so the cached face size is ready.
	 */
	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);

		controller = new GameController(this);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		loadTileBitmap();

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);

        // MATRIX scale type is required for setImageMatrix in onTouch to take effect.
        this.setScaleType(ScaleType.MATRIX);
		 		
		this.setOnTouchListener(this);
	}

    public Board getBoard() {
        return board;
    }

    public BitmapDrawable getBoardBackground() {
        // Loaded lazily. If the full-size image throws, the small one is tried; if that throws
        // too, null is returned and the next call tries again.
        if (boardBackground == null) {
            try {
                boardBackground = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.boardbg);
            } catch (Throwable e1) {
                try {
                    boardBackground = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.boardbg_small);
                } catch (Throwable e2) {}
            }
        }

        return boardBackground;
    }

    public void setBoard(Board value) {
        board = value;
        // A board set before the player's first move is refitted on the next draw; later boards
        // keep the current pan and zoom.
        if (! getController().hasMoved()) {
        	needsLayout = true;
        }
        refresh();
    }

    public GameController getController() {
        return controller;
    }

    private void loadTileBitmap() {
		tileBitmap = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.tile1_2);
		// The face area is the bitmap less 12 px across and 13 px down; for example, a 60x80
		// bitmap gives 48x67.
		tileInnerWidth = tileBitmap.getBitmap().getWidth() - 3 * 4;
	    tileInnerHeight = tileBitmap.getBitmap().getHeight() - 3 * 4 - 1;
    }

    /**
     * Returns the shared cellList, refilled on each call, so one iteration must end before the
     * next call. Layers come out lowest first. Within a layer, the first pass covers cells whose
     * third index exceeds the second, and the second pass covers the rest, in order of falling
     * (third − second). With 3 columns and 2 rows that order is (0,2); (0,1),(1,2); (0,0),(1,1);
     * (1,0). Later entries are drawn over earlier ones and hit-tested first.
     */
    private Iterable<Placement> buildCells() {
    	cellList.clear();

    	for (int z=0; z < board.getLayerCount(); z++) {
            for (int y = 0; y < board.getColumnCount(); y++) {
                for (int x = 0; x < y; x++) {
                	int invertedY = board.getColumnCount() - y + x;

                    // Keeps the second index below the row count; the third index stays below the
                    // column count because x < y.
                    if (x >= board.getRowCount()) {
                    	break;
                    }

					Tile tile = getBoard().getTileAt(z, x, invertedY);

					if (tile != null) {
						Slot pos = new Slot(z, x, invertedY);
						Placement cell = new Placement(pos, tile);
						cellList.add(cell);
					}
                }
            }

            for (int y = 0; y < board.getRowCount(); y++) {
                for (int x = 0; x < board.getColumnCount(); x++) {
                	int invertedX = y + x;
                    // The second index y + x reaches the row count first, which ends the diagonal.
                    if (x == board.getColumnCount() || invertedX == board.getRowCount()) {
                    	break;
                    }

					Tile tile = getBoard().getTileAt(z, invertedX, x);

					if (tile != null) {
						Slot pos = new Slot(z, invertedX, x);
						Placement cell = new Placement(pos, tile);
						cellList.add(cell);
					}
                }
            }
        }

        return cellList;
    }

    /**
     * Skips drawing until a board is set.
     */
    private void drawBoard(Canvas canvas) {
        if (board == null) {
        	return;
        }

        int x, y;
        BitmapDrawable bmp;

        bmp = tileBitmap;

        int bitmapWidth = bmp.getBitmap().getWidth();
        int bitmapHeight = bmp.getBitmap().getHeight();

        int toolbarWidth = GameViewActivity.getToolbarWidth();
        int toolbarHeight = GameViewActivity.getToolbarHeight();

        int startLeft;
        int startTop;

        // A toolbar wider than high runs along the top, and a band of its height plus 10 px is
        // reserved there. Otherwise its width is reserved at the left. The board is centered in what
        // remains. Example: 15 columns, a 60 px bitmap and a 480 px view give ceil(7.5) * 58 =
        // 464, so startLeft is 8.
        if (toolbarWidth > toolbarHeight) {
	        startLeft = (int)((viewWidth - Math.ceil(board.getColumnCount() / 2d) * (bitmapWidth - 2)) / 2);
	        startTop = toolbarHeight + (int)((viewHeight - toolbarHeight - 10 - Math.ceil(board.getRowCount() / 2d) * (bitmapHeight - 2)) / 2);
        }
        else {
	        startLeft = toolbarWidth + (int)((viewWidth - toolbarWidth - Math.ceil(board.getColumnCount() / 2d) * (bitmapWidth - 2)) / 2);
	        startTop = 10 + (int)((viewHeight - 10 - Math.ceil(board.getRowCount() / 2d) * (bitmapHeight - 2)) / 2);
        }
        int tileIndex = 0;

		for (Placement cell : buildCells()) {

			Slot pos = cell.getSlot();

			BitmapDrawable face = null;

			int imageId = cell.getTile().getImageId();
			if (imageId != -1) {
				face = TileImages.getTile(imageId);
			}

			// The tile bitmap and faces are shared drawables, so the filter must be set or cleared
			// for every tile or one tile's tint would carry to the next.
			if (getBoard().isSelected(pos)) {
		        bmp.setColorFilter(selectedFilter[0]);
		        if (face != null) {
			        face.setColorFilter(selectedFilter[0]);
		        }
			}
			else {
		        bmp.setColorFilter(null);
		        if (face != null) {
			        face.setColorFilter(null);
		        }
			}

	        // Each column step moves half the bitmap width less 2 px, and each layer shifts 4 px
	        // right and 4 px up. With a 60 px bitmap, column 3 on layer 2 lands 3*56/2 + 8 = 92 px
	        // right of startLeft.
	        x = startLeft + (pos.getColumn() * (bitmapWidth - 4) / 2) + pos.getLayer() * 4;
	        y = startTop + (pos.getRow() * (bitmapHeight - 5) / 2) - pos.getLayer() * 4;

	        // The position is scaled about the view centre: with a 480 px view, x = 100 and scale
	        // 1.5, left = (100 − 240) * 1.5 + 240 = 30.
	        float scale = zoomStep * baseScale;
	        pivotX = viewWidth/2;
	        pivotY = viewHeight/2;

		    float left = x;
		    left -= pivotX;
		    left *= scale;
		    left += pivotX;

		    float top = y;
		    top -= pivotY;
		    top *= scale;
		    top += pivotY;

		    // Scaled position before panning, used to place the tile face
		    float scaledLeft = left;
		    float scaledTop = top;

		    left += offsetX;
		    top += offsetY;

		    float right = left + (bitmapWidth * scale);
		    float bottom = top + (bitmapHeight * scale);

		    // The stored rectangle includes the pan, so it matches raw touch coordinates in
		    // selectTileAt.
		    TileBounds bounds = tileSlots[tileIndex++];
		    bounds.tile = cell.getSlot();
		    bounds.bounds.set(left, top, right, bottom);

	        bmp.setBounds((int) left, (int) top, (int) right, (int) bottom);
	        bmp.draw(canvas);

	        // If no activity can be reached, the NullPointerException leaves the activity counted
	        // as running. While it is paused, only blank tiles are drawn.
	        boolean activityPaused = false;
	        try {
	        	activityPaused = this.getController().getActivity().isPaused();
	        }
	        catch (NullPointerException e){}
	        
	        if (face != null && ! activityPaused) {
	        	int faceWidth = face.getBitmap().getWidth();
	        	int faceHeight = face.getBitmap().getHeight();

	        	// The face sits 8 px right of and 4 px below the scaled tile corner, both scaled.
	        	// The pan is then added, and the whole face bitmap is stretched into tileInner
	        	// size times scale.
	        	int faceX = (int)(scaledLeft + 8 * scale);
	        	int faceY = (int)(scaledTop + 4 * scale);

	        	left = faceX + offsetX;
	        	top = faceY + offsetY;
	        	right = faceX + offsetX + tileInnerWidth * scale;
	        	bottom = faceY + offsetY + tileInnerHeight * scale;

	        	face.setBounds((int)left, (int)top,	(int)right, (int)bottom);
	        	tileRect.set(0, 0, faceWidth, faceHeight);
	        	tileRectF.set(left, top, right, bottom);
	        	canvas.drawBitmap(face.getBitmap(), tileRect, tileRectF, tilePaint);
	        }
        }
        
        // Becomes -1 when the board has no tiles, so selectTileAt checks nothing.
        lastTileIndex = tileIndex - 1;
    }

    /**
     * Computes the unscaled extent of every tile and sets baseScale to the smaller of the
     * space-to-extent ratios, clamped to 0.5..5.5. It also resets the pan and zoomStep. Only the
     * extent's width and height matter, so the start offsets ignore the toolbar.
     */
    public void fitBoard() {
        if (board == null) {
        	return;
        }

        try {
            int x, y;
            BitmapDrawable bmp;

            bmp = tileBitmap;
            int bitmapWidth = bmp.getBitmap().getWidth();
            int bitmapHeight = bmp.getBitmap().getHeight();

            int startLeft = (int)((viewWidth - Math.ceil(board.getColumnCount() / 2d) * (bitmapWidth - 2)) / 2);
            int startTop = (int)((viewHeight - 10 - Math.ceil(board.getRowCount() / 2d) * (bitmapHeight - 2)) / 2);

            // Sentinels let the first tile set every bound. With no tiles the width becomes
            // −199998, so the ratio is negative and the scale clamps to 0.5.
            boundLeft = 99999;
            boundRight = -99999;
            boundTop = 99999;
            boundBottom = -99999;

    		for (Placement cell : buildCells()) {
    			Slot position = cell.getSlot();

    	        x = startLeft + (position.getColumn() * (bitmapWidth - 4) / 2) + position.getLayer() * 4;
    	        y = startTop + (position.getRow() * (bitmapHeight - 5) / 2) - position.getLayer() * 4;

    	        pivotX = viewWidth/2;
    	        pivotY = viewHeight/2;

    		    float left = x;
    		    float top = y;

    		    float right = bitmapWidth + left;
    		    float bottom = bitmapHeight + top;

        		if (boundLeft > left) {
        			boundLeft = (int)(left);
        		}
        		if (boundRight < right) {
        			boundRight = (int)(right);
        		}
        		if (boundTop > top) {
        			boundTop = (int)(top);
        		}
        		if (boundBottom < bottom) {
        			boundBottom = (int)(bottom);
        		}
    		}

    		float boardWidth = boundRight - boundLeft;
    		float boardHeight = boundBottom - boundTop;

            int toolbarWidth = GameViewActivity.getToolbarWidth();
            int toolbarHeight = GameViewActivity.getToolbarHeight();

            offsetX = 0;
	        offsetY = 0;
	        lastOffsetX = 0f;
	        lastOffsetY = 0f;

            if (toolbarWidth > toolbarHeight) {
    	        // With the toolbar on top, 50 px of margin is kept on each axis, plus the toolbar
    	        // height and 10 px vertically. For example, a 480 px wide view and an 860 px wide
    	        // board give a width ratio of 0.5.
    	        float ratioW = (viewWidth - 50) / boardWidth;
    	        float ratioH = (viewHeight - toolbarHeight - 10 - 50) / boardHeight;
    	        baseScale = (ratioW < ratioH) ? ratioW : ratioH;
            }
            else {
            	// With the toolbar at the side, its width is taken from the horizontal space and
            	// 60 px from the vertical.
            	float ratioW = (viewWidth - toolbarWidth) / boardWidth;
            	float ratioH = (viewHeight - 50 - 10) / boardHeight;
                baseScale = (ratioW < ratioH) ? ratioW : ratioH;            	
            }
	        
            zoomStep = 1f;
            // Same limits as the pinch check in onTouch.
            if (baseScale > 5.5f) {
            	baseScale = 5.5f;
            }
            else if (baseScale < 0.5f) {
            	baseScale = 0.5f;
            }
        }
        catch (NullPointerException e) {
        	// Rethrows with a message naming the first null found: the tile drawable, its bitmap,
        	// the board, a cell or a slot. If none is found the message is "Not found"; the
        	// original message is appended in every case.
        	if (tileBitmap == null) {
        		throw new NullPointerException("tileBitmap is null " + e.getMessage());
        	}
        	else if (tileBitmap.getBitmap() == null) {
        		throw new NullPointerException("tileBitmap.getBitmap() is null " + e.getMessage());
        	}
        	else if (board == null) {
        		throw new NullPointerException("board is null " + e.getMessage());
        	}
        	else {
        		int index = 0;
        		for (Placement cell : buildCells()) {
        			if (cell == null) {
                		throw new NullPointerException("cell is null at "+ index +" "+ e.getMessage());
        			}
        			else if (cell.getSlot() == null) {
        				throw new NullPointerException("pos is null at "+ index +" "+ e.getMessage());
        			}
        			index++;
        		}
        		throw new NullPointerException("Not found "+ e.getMessage());
        	}
        }
    }

    public void setZoomEnabled(boolean enable) {
    	this.zoomEnabled = enable;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    	// onDraw waits until both sizes are positive.
    	viewWidth = w;
		viewHeight = h;

		super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setLayoutDirty(boolean dirty) {
    	this.needsLayout = dirty;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (viewHeight > 0 && viewWidth > 0) {
	        // A zoomStep of zero also forces a refit.
	        if (needsLayout || zoomStep == 0) {
	        	this.fitBoard();
	        	needsLayout = false;
	        }
	        this.drawBoard(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

    	try {
			// Touches are ignored while the activity is paused. A NullPointerException is printed
			// and swallowed, and every event is reported as consumed.
			if (!this.controller.getActivity().isPaused()) {
				 switch (event.getAction() & MotionEvent.ACTION_MASK) {
				 case MotionEvent.ACTION_UP:
					 pressDuration = System.currentTimeMillis() - downTime;
					 // A quick release with no second finger and no long hold counts as a tap.
					 if (pressDuration < 300L && tapPending) {
						 selectTileAt(event.getX(0), event.getY(0));
					 }
					 downTime = 0;
					 // The pan reached becomes the base for the next drag.
					 lastOffsetX = offsetX;
					 lastOffsetY = offsetY;
					 pressX = -1f;
					 pressY = -1f;
					 // fall through to end the zoom

				 case MotionEvent.ACTION_POINTER_UP:
					 // Folds the pinch into the base scale, e.g. 1.2 * 1.5 = 1.8, then resets the
					 // step to 1 so the drawn scale does not change. ACTION_UP falls through to
					 // this.
					 if (zoomEnabled) {
						 touchMode = NONE;
						 baseScale *= zoomStep;
						 zoomStep = 1f;
					 }
					break;

				 case MotionEvent.ACTION_DOWN:
					 downTime = System.currentTimeMillis();
					 tapPending = true;

					 touchMode = DRAG;
					 // The press point is recorded only if unset, so a later down keeps the first
					 // one.
					 if (pressX == -1) {
						 pressX = event.getX(0);
						 pressY = event.getY(0);
					 }

					 // Save the start matrix
					 savedMatrix.set(baseMatrix);
					 break;

				 case MotionEvent.ACTION_POINTER_DOWN:
					 if (zoomEnabled) {
						 tapPending = false;
						 // A drag that follows starts here, as when the hold expires.
						 touchStartX = event.getX(0);
						 touchStartY = event.getY(0);
						 pinchStartDistance = getPinchDistance(event);
						 updatePinchCenter(event);
	
						 // If the finger's spacing is large enough, start Pinch zoom.
						 if (pinchStartDistance > 50f) {
							 savedMatrix.set(baseMatrix);
							 touchMode = ZOOM;
							 break;
						 }
					}
					 break;

				 case MotionEvent.ACTION_MOVE:
					 if (tapPending) {
						 pressDuration = System.currentTimeMillis() - downTime;
						 // After a 300 ms hold, the drag origin resets to the finger so the first
						 // pan does not jump.
						 if (pressDuration > 300L) {
							 tapPending = false;
							 touchStartX = event.getX(0);
							 touchStartY = event.getY(0);
						 }
						 break;
					 }
					 else if (touchMode == DRAG) {
						 // Single point touch control
						float x = event.getX(0);
						float y = event.getY(0);

						float dx = x - touchStartX;
						float dy = y - touchStartY;
						float length = (float) Math.sqrt((dx * dx) + (dy * dy));

						// Set minimum move distance to start drag
						if (length < 0.5f) {
							break;
						}

						baseMatrix.set(savedMatrix);
						// The pan is the earlier pan plus the displacement since the origin: 20 +
						// (130 − 100) = 50.
						offsetX = x - touchStartX + lastOffsetX;
						offsetY = y - touchStartY + lastOffsetY;
						baseMatrix.postTranslate(offsetX, offsetY);
						matrixDirty = true;
					} 
					else if (touchMode == ZOOM) {
						 // Pinch zoom
						 float pinchEndDistance = getPinchDistance(event);
						 if (pinchEndDistance > 50f) {
							 baseMatrix.set(savedMatrix);
							 // The step is current spacing over starting spacing. It is accepted
							 // only if the resulting scale stays strictly between 0.5 and 5.5;
							 // with base 2 and spacing 100→300 the result would be 6, so the
							 // previous step is kept.
							 float scale = (pinchEndDistance / pinchStartDistance);
							 float scaleOut = baseScale * scale;
							 if (scaleOut < 5.5f && scaleOut > 0.5f) {
								 zoomStep = scale;
								 baseMatrix.postScale(zoomStep, zoomStep, pivotX, pivotY);
								 matrixDirty = true;
							 }
						 }
					}
					// The matrix is applied to the view's own image; tiles are positioned in
					// onDraw from the offsets and scale.
					this.setImageMatrix(baseMatrix);
					 
					if (matrixDirty) {
						 this.refresh();
					}
					 break;
				 }
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return true;
	}

    /**Determine the space between the first two fingers*/
    private float getPinchDistance(MotionEvent event) {
        // Needs at least two pointers in the event.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**Calculate the pinch pivot from the mid point of the first two fingers*/
    private void updatePinchCenter(MotionEvent event) {
		pivotX = (event.getX(0) + event.getX(1)) / 2;
		pivotY = (event.getY(0) + event.getY(1)) / 2;
	}

    private void selectTileAt(float tapX, float tapY) {
    	boolean selected = false;
    	// Scans from the last drawn tile back, so a tile drawn on top is chosen over tiles beneath
    	// it.
    	for (int i = lastTileIndex; i >= 0; i--) {
    		RectF rect = tileSlots[i].bounds;
    		if (rect.contains(tapX, tapY)) {
    			controller.selectTile(tileSlots[i].tile);
    			selected = true;
    			break;
    		}
    	}

    	// A tap that hits no tile clears any selection and plays a sound.
    	if (! selected && getBoard().getSelectedCount() > 0) {
    		// clear selection
    		SoundPlayer.playClearSelection();
    		getBoard().clearSelection();
    	}

    	// Runs after every tap, hit or miss; states 1 and 5 then play the win sound and state 2
    	// the lost sound.
    	controller.showEndDialog();

    	int gameState = controller.getState();

    	if (gameState == 1 || gameState == 5) {
    		SoundPlayer.playWin();
    	}
    	else if (gameState == 2) {
    		SoundPlayer.playLost();
    	}

		this.refresh();
    }

    public float getScale() {
        // Effective drawing scale; setScale changes only the base part.
        return baseScale * zoomStep;
    }

    public void setScale(float value) {
    	baseScale = value;
    }

    public void refresh() {
        this.invalidate();
    }

    /**
     * Builds a non-cancelable dialog whose buttons all report to onClick. An unknown type returns
     * null without showing it, although dialogType is already stored. The context must be an
     * Activity because it is set as the owner.
     */
    public synchronized AlertDialog showDialog(Context context, String title, String message, int type) {
    	this.dialogType = type;

		dialog = new AlertDialog.Builder (context).create();

		dialog.setTitle(title);
		dialog.setMessage(message);

		// Types 1 and 3 offer restart or cancel, types 2 and 4–6 a single OK, and type 7 yes, no
		// or never.
		switch (dialogType) {
		case 1:
		case 3:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
			        getResources().getString(R.string.txt_restart), this);
	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			        getResources().getString(R.string.txt_cancel), this);
			break;

		case 2:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
	                getResources().getString(R.string.txt_ok), this);
			break;

		case 4:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
	                getResources().getString(R.string.txt_ok), this);
			break;

		case 5:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
	                getResources().getString(R.string.txt_ok), this);
			break;

		case 6:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
	                getResources().getString(R.string.txt_ok), this);
			break;

		case 7:
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
			        getResources().getString(R.string.txt_yes), this);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
			        getResources().getString(R.string.txt_no), this);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			        getResources().getString(R.string.txt_never), this);
			break;

		default:
			return null;
		}

		dialog.setCancelable(false);
		dialog.setOwnerActivity((Activity)context);
		dialog.show();
		return dialog;
    }

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Every click ends by playing the button sound.
		switch (dialogType) {
		case 1:
		case 3:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				controller.restartGame();
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE) {
				// Cancel sets state 6 and finishes successfully.
				controller.setState(6);
				controller.finishSuccess();
			}
			break;

		case 2:
			int stat = PuzzleManager.completeLevel();

			// When completeLevel returns 2 on the last level, a congratulation prompt of type 6
			// follows; its OK finishes the game.
			if (stat == 2
					&&  controller.getLevel() == (PuzzleManager.getLevelCount() - 1)) {
				// Last level finished
				showDialog(controller.getActivity(),
						getResources().getString(R.string.dlg_title_congratulation),
						getResources().getString(R.string.msg_congratulation),
						6);

				break;
			}
			else {
				// Ask for rating when user has finished some number of levels
				int levelNow = this.controller.getLevel();
				boolean askRate = true;

				// Asks for a rating at levels 6, 9, 12 and so on, but only while "rated" is 1 (the
				// default when absent). Other levels finish at once.
				if (levelNow >= 6 && levelNow % 3 == 0
						&& PreferenceManager.getDefaultSharedPreferences(
								controller.getActivity().getApplicationContext()).getInt("rated", 1) == 1) {
					showDialog(controller.getActivity(), null,
			                getResources().getString(R.string.msg_ask_rate),
							7);
					controller.setState(7);
				}
				else {
					askRate = false;
				}

				if (! askRate) {
					controller.setState(6);
	        		controller.finishSuccess();
				}

				break;
			}

		case 6:
			controller.setState(6);
			controller.finishGame();
			break;

		case 7:
			// "rated" becomes 2 for yes and 3 for never, which stops later prompts, or stays 1 for
			// no, so the prompt can return. Yes opens the store page for this package and leaves
			// finishing to onExit.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					controller.getActivity().getApplicationContext());
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (which == DialogInterface.BUTTON_POSITIVE) {

				prefsEditor.putInt("rated", 2);
				prefsEditor.commit();

				// To market
				String mktUri = "market://details?id=" + this.controller.getActivity().getPackageName();
				this.controller.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mktUri)));

				ratingPending = true;
			}
			else if (which == DialogInterface.BUTTON_NEUTRAL) {
				prefsEditor.putInt("rated", 1);
				prefsEditor.commit();
				controller.setState(6);
        		controller.finishSuccess();
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE) {
				prefsEditor.putInt("rated", 3);
				prefsEditor.commit();
				controller.setState(6);
        		controller.finishSuccess();
			}
			break;

		default:
			break;
		}

		SoundPlayer.playClickButton();
	}

	public boolean isRatingPending() {
		return ratingPending;
	}

	public void clearRatingPending() {
		ratingPending = false;
	}

	/**
	 * True on the return from the store that the rating prompt opened.
	 */
	public boolean isExitRequested() {
		return isRatingPending();
	}

	/**
	 * Leaves the game as the rating prompt's No does.
	 */
	public void onExit() {
		// Clears the flag first so the exit is not requested again.
		clearRatingPending();
		controller.setState(6);
		controller.finishSuccess();
	}

	/**
	 * Closes the dialogs; onResume shows them again by the controller's state.
	 */
	public void pause() {
		destroy();
	}

	/**
	 * Fits the board to the view again and redraws it.
	 */
	public void centerBoard() {
		fitBoard();
		refresh();
	}

	/**
	 * Disabled, the drag in progress ends; the next touch starts a new one.
	 */
	public void setScrollEnabled(boolean enabled) {
		if (!enabled) {
			touchMode = NONE;
		}
	}

	/**
	 * A disabled view does not pass touches to its listener, so taps, drags and pinches stop.
	 */
	public void setTouchEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	public void destroy() {
		// Only the most recent dialog from showDialog is tracked here.
		this.getController().dismissDialog();

		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
