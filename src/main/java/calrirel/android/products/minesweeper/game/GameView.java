package calrirel.android.products.minesweeper.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import calrirel.android.products.minesweeper.GestureTracker;
import calrirel.android.products.minesweeper.R;
import calrirel.android.products.minesweeper.SettingsActivity;

/**
 * Board view: draws the grid, the optional minimap and the selection, and turns touches into cell
 * actions on GameActivity. Cell geometry is in board pixels; scrollOffsetX/Y hold the negative of
 * the view's scroll so a touch point minus the offset gives board coordinates.
 */
public class GameView extends View implements GestureDetector.OnGestureListener {

	private final GameActivity activity;

	int rows;
	int columns;

	private int selX;
	private int selY;
	private final Rect selectionRect = new Rect();

	// defining bitmaps variables
	private Bitmap bombBitmap;
	private Bitmap flagBitmap;
	private Bitmap blockBitmap;
	private Bitmap questionBitmap;
	private Bitmap pauseBitmap;
	private Bitmap scaledBomb;
	private Bitmap scaledFlag;
	private Bitmap scaledBlock;
	private Bitmap scaledQuestion;
	private Bitmap miniBomb;
	private Bitmap miniFlag;
	private Bitmap miniBlock;
	private Bitmap miniQuestion;

	// declaring preferences variables
	private String backColorSetting;

	// declaring frame color variables
	private int frameColor;
	private int smallFrameColor;

	// declaring minimap variables
	private boolean miniMapEnabled;
	private Bitmap miniBitmap;
	private Canvas miniCanvas;

	// declaring sound variables
	private MediaPlayer soundPlayer;

	// declaring vibration variables
	private Vibrator vibrator;
	private boolean vibrateEnabled;

	/** The size of a tile at zoom level 100, in pixels. */
	private final float referenceCellSize;
	
	/** The size of a tile at the current zoom level. */
	float cellWidth, baseCellWidth;
	float cellHeight, baseCellHeight;
	
	int zoomLevel = 0;

	/** The current zoom factor. When zoomLevel is 0, this is 1.0. */
	float zoom = 1.0f;

	// declaring scroller variables
	Scroller scroller;

	// declaring gesture variables
	private GestureTracker gestureTracker;
	int scrollOffsetX = 0;
	int scrollOffsetY = 0;

	/** Update the zoom factor after zoomLevel or baseCellWidth's value has changed. */
	final void updateZoom() {
		// zoom = 1 + (zoomLevel / 100) * (referenceCellSize / baseCellWidth - 1), so level 0 keeps
		// the fitted cell size and level 100 makes a cell exactly referenceCellSize. Example: base
		// 30, reference 189, level 50 gives 1 + 0.5 * 5.3 = 3.65, so a cell is 109.5 px.
		// baseCellWidth must be non-zero.
		zoom = zoomLevel / 100f;
		zoom *= (referenceCellSize / baseCellWidth) - 1;
		zoom += 1;
	}

	/**
	 * Redraw the scaled bitmaps. These need to be rescaled when the size of a
	 * tile changes, so when the device is rotated, resumed after pause, or when
	 * the user changes zoom settings.
	 */
	final void rescaleBitmaps() {
		//scale bomb
		if (scaledBomb != null) {
			scaledBomb.recycle();
			scaledBomb = null;
		}
		// Needs the source bitmaps loaded and cellWidth/cellHeight already updated; calling it
		// after recycleBitmaps fails on the null sources. Each old scaled copy is recycled before
		// it is replaced so only one set stays in memory.
		Matrix bombMatrix = new Matrix();
		bombMatrix.postScale(cellWidth / bombBitmap.getWidth(), cellHeight / bombBitmap.getHeight());
		scaledBomb = Bitmap.createBitmap(bombBitmap, 0, 0,
				bombBitmap.getWidth(), bombBitmap.getHeight(), bombMatrix, true);
		//scale flag
		if (scaledFlag != null) {
			scaledFlag.recycle();
			scaledFlag = null;
		}
		Matrix flagMatrix = new Matrix();
		flagMatrix.postScale(cellWidth / flagBitmap.getWidth(), cellHeight / flagBitmap.getHeight());
		scaledFlag = Bitmap.createBitmap(flagBitmap, 0, 0,
				flagBitmap.getWidth(), flagBitmap.getHeight(), flagMatrix, true);
		//scale block
		if (scaledBlock != null) {
			scaledBlock.recycle();
			scaledBlock = null;
		}
		Matrix blockMatrix = new Matrix();
		blockMatrix.postScale(cellWidth / blockBitmap.getWidth(), cellHeight / blockBitmap.getHeight());
		scaledBlock = Bitmap.createBitmap(blockBitmap, 0, 0,
				blockBitmap.getWidth(), blockBitmap.getHeight(), blockMatrix, true);
		// selection rectangle
		fillCellRect(selX, selY, selectionRect);
		//scale question mark
		if (scaledQuestion != null) {
			scaledQuestion.recycle();
			scaledQuestion = null;
		}
		// The question mark is scaled to 80% of a cell so it can be centred with a margin inside
		// the block.
		Matrix questionMatrix = new Matrix();
		questionMatrix.postScale(cellWidth * .80f / questionBitmap.getWidth(), cellHeight * .80f / questionBitmap.getHeight());
		scaledQuestion = Bitmap.createBitmap(questionBitmap, 0, 0,
				questionBitmap.getWidth(), questionBitmap.getHeight(), questionMatrix, true);
		
	}

	/** Get the rectangle of an individual cell */
	private void fillCellRect(int x, int y, Rect r) {
		// Example: cell (2, 3) with 60 px cells gives left 120, top 180, right 180, bottom 240.
		r.set((int) (x * cellWidth), (int) (y * cellHeight), (int) (x
				* cellWidth + cellWidth), (int) (y * cellHeight + cellHeight));
	}

	// constructor
	public GameView(Context context, AttributeSet attr) {
		// Reads board size and settings from the hosting GameActivity, so the context must be a
		// GameActivity. It also registers this view as activity.gameView.
		super(context);
		//activity initialization
		activity = (GameActivity) context;
		activity.gameView = this;
		//columns and rows initialization
		columns = activity.rows;
		rows = activity.columns;
		//scroller initialization
		scroller = new Scroller(context, new DecelerateInterpolator());
		//focusable
		setFocusable(true);
		setFocusableInTouchMode(true);
		//vibration initialization
		vibrateEnabled = SettingsActivity.isVibrationEnabled(activity);
		if(vibrateEnabled){
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		//gesture initialization
		gestureTracker = new GestureTracker(context, this);
		//minimap initialization
		miniMapEnabled = SettingsActivity.isMapEnabled(activity);
		//sound initialization
		if(SettingsActivity.isBombSoundEnabled(activity)){
			String soundString = SettingsActivity.getSoundNumber(activity);
			// Any unknown sound name falls back to bomsound1. soundPlayer stays null when sound is
			// off, and every use checks for that.
			switch(soundString){
			case "bomsound1":
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound1);
				break;
			case "bomsound2":
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound2);
				break;
			case "bomsound3":
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound3);
				break;
			case "bomsound4":
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound4);
				break;
			case "bomsound5":
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound5);
				break;
			default:
				soundPlayer = MediaPlayer.create(getContext(), R.raw.bomsound1);
				break;
			}
		}
		//zooming initialization
		baseCellHeight = 30;
		baseCellWidth = 30;
		cellHeight = 30;
		cellWidth = 30;
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Example: at 320 dpi this gives about 189 px.
		referenceCellSize = dm.densityDpi * 0.5905512f;
		backColorSetting = SettingsActivity.getBackColor(activity);

		//recycling old bitmaps and reset them
		if (bombBitmap != null) {
			bombBitmap.recycle();
			bombBitmap = null;
		}
		if (flagBitmap != null) {
			flagBitmap.recycle();
			flagBitmap = null;
		}
		if (blockBitmap != null) {
			blockBitmap.recycle();
			blockBitmap = null;
		}
		if (questionBitmap != null) {
			questionBitmap.recycle();
			questionBitmap = null;
		}
		if (pauseBitmap != null) {
			pauseBitmap.recycle();
			pauseBitmap = null;
		}
		//creating new bitmap variables
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bombBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bom, opt);
		flagBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.flag, opt);
		blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_blue, opt);
		questionBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.question, opt);
		pauseBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pause, opt);
		
		//setting frame color
		String colorName = SettingsActivity.getBlocksColor(activity);
		// The frame colour also picks the matching block bitmap; an unknown name falls back to
		// red.
		switch (colorName) {
		case "Red":
			frameColor = getResources().getColor(R.color.frame_red);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_red, opt);
			break;
		case "Green":
			frameColor = getResources().getColor(R.color.frame_green);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_green, opt);
			break;
		case "Yellow":
			frameColor = getResources().getColor(R.color.frame_yellow);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_yellow, opt);
			break;
		case "Orange":
			frameColor = getResources().getColor(R.color.frame_orange);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_orange, opt);
			break;
		case "Purple":
			frameColor = getResources().getColor(R.color.frame_purple);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_purple, opt);
			break;
		case "Indigo":
			frameColor = getResources().getColor(R.color.frame_indigo);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_indigo, opt);
			break;
		case "Blue":
			frameColor = getResources().getColor(R.color.frame_blue);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_blue, opt);
			break;
		case "Cyan":
			frameColor = getResources().getColor(R.color.frame_cyan);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_cyan, opt);
			break;
		case "Gray":
			frameColor = getResources().getColor(R.color.frame_gray);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_gray, opt);
			break;
		case "Brown":
			frameColor = getResources().getColor(R.color.frame_brown);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_brown, opt);
			break;
		case "Black":
			frameColor = getResources().getColor(R.color.frame_black);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_black, opt);
			break;
		default:
			frameColor = getResources().getColor(R.color.frame_red);
			blockBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.block_red, opt);
			break;
		}
		//setting small frame color
		colorName = SettingsActivity.getSmallFrameColor(activity);
		// Only some colours are offered here; any other name falls back to red.
		switch (colorName) {
		case "Red":
			smallFrameColor = getResources().getColor(R.color.small_frame_red);
			break;
		case "Green":
			smallFrameColor = getResources().getColor(R.color.small_frame_green);
			break;
		case "Yellow":
			smallFrameColor = getResources().getColor(R.color.small_frame_yellow);
			break;
		case "Orange":
			smallFrameColor = getResources().getColor(R.color.small_frame_orange);
			break;
		case "Purple":
			smallFrameColor = getResources().getColor(R.color.small_frame_purple);
			break;
		case "Indigo":
			smallFrameColor = getResources().getColor(R.color.small_frame_indigo);
			break;
		case "Blue":
			smallFrameColor = getResources().getColor(R.color.small_frame_blue);
			break;
		default:
			smallFrameColor = getResources().getColor(R.color.small_frame_red);
			break;
		}
	}

	// method to recycle bitmaps and release the sound player
	public final void recycleBitmaps() {
		// Releases every bitmap, source and scaled, and the sound player. The view cannot draw or
		// resize afterwards, because rescaleBitmaps and onSizeChanged scale from the source bitmaps.
		if (bombBitmap != null) {
			bombBitmap.recycle();
			bombBitmap = null;
		}
		if (flagBitmap != null) {
			flagBitmap.recycle();
			flagBitmap = null;
		}
		if (blockBitmap != null) {
			blockBitmap.recycle();
			blockBitmap = null;
		}
		if (questionBitmap != null) {
			questionBitmap.recycle();
			questionBitmap = null;
		}
		if (pauseBitmap != null) {
			pauseBitmap.recycle();
			pauseBitmap = null;
		}
		if (scaledBomb != null) {
			scaledBomb.recycle();
			scaledBomb = null;
		}
		if (scaledFlag != null) {
			scaledFlag.recycle();
			scaledFlag = null;
		}
		if (scaledBlock != null) {
			scaledBlock.recycle();
			scaledBlock = null;
		}
		if (scaledQuestion != null) {
			scaledQuestion.recycle();
			scaledQuestion = null;
		}
		if (miniBomb != null) {
			miniBomb.recycle();
			miniBomb = null;
		}
		if (miniFlag != null) {
			miniFlag.recycle();
			miniFlag = null;
		}
		if (miniBlock != null) {
			miniBlock.recycle();
			miniBlock = null;
		}
		if (miniQuestion != null) {
			miniQuestion.recycle();
			miniQuestion = null;
		}
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		System.gc();
	}

	// computing scroll in relation to fling
	@Override
	public void computeScroll() {
		// While a fling runs, keep scrollOffsetX/Y as the negative of the view scroll so touch
		// mapping and overlay placement follow the animation.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			scrollOffsetX = -this.getScrollX();
			scrollOffsetY = -this.getScrollY();
		}
	}

	// handling onDown event; a touch stops a running fling
	@Override
	public boolean onDown(MotionEvent event) {
		boolean handled = false;
		// A touch during a fling stops it where it is; the return value reports whether a fling
		// was stopped.
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
			handled = true;
		}
		return handled;
	}

	// draw whole mine field
	@Override
	protected void onDraw(Canvas canvas) {
		//draw pause text
		if (activity.paused && activity.gameReady) {
			Paint pausePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			pausePaint.setStyle(Paint.Style.FILL);
			pausePaint.setTextSize(60);
			// The label uses the opposite colour to the background colour setting.
			if(backColorSetting.equals("White")){
				pausePaint.setColor(Color.BLACK);
			}else{
				pausePaint.setColor(Color.WHITE);
			}
			pausePaint.setTypeface(activity.typeface);
			float textWidth = pausePaint.measureText(activity.getString(R.string.pause_label));

			// center the label in the visible area
			Paint.FontMetrics textMetric = pausePaint.getFontMetrics();
			// The canvas is already shifted by the scroll, so subtracting the offset keeps the
			// label centred in the visible area.
			float centerX = getWidth() / 2.0f - textWidth / 2 - scrollOffsetX;
			float centerY = getHeight() / 2.0f
					- ((textMetric.ascent + textMetric.descent) / 2) - scrollOffsetY;

			canvas.drawText(activity.getString(R.string.pause_label), centerX, centerY, pausePaint);
		} else {
			// initialize width and height of each individual mini cell
			float miniCellWidth = baseCellWidth / 3;
			float miniCellHeight = baseCellHeight / 3;

			if (miniMapEnabled) {
				//draw mini map rectangle border
				Paint p = new Paint();
				p.setColor(frameColor);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3);
				// A 3 px stroke inset by 1.5 px lies fully inside the bitmap. This is the 3 px
				// border that every minimap coordinate below skips with +3.
				miniCanvas.drawRect(1.5f, 1.5f, miniCanvas.getWidth() - 1.5f,
						miniCanvas.getHeight() - 1.5f, p);
			}

			Paint alphaPaint = new Paint();
			//draw block bitmap on each block in grid
			for (int x = 0; x < columns; ++x) {
				for (int y = 0; y < rows; ++y) {
					canvas.drawBitmap(scaledBlock, cellWidth * x, cellHeight * y, alphaPaint);

					if (miniMapEnabled) {
						miniCanvas.drawBitmap(miniBlock, (x * miniCellWidth)
								+ 3, (y * miniCellHeight) + 3, alphaPaint);
					}
				}
			}
			// draw background for each grid cell after certain value
			Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			backgroundPaint.setStyle(Paint.Style.FILL);
			//sets size of text
			backgroundPaint.setTextSize(cellHeight * 0.75f);
			// Cells are square after onSizeChanged, so this scale is normally 1.
			backgroundPaint.setTextScaleX(cellWidth / cellHeight);
			//center the text
			backgroundPaint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = backgroundPaint.getFontMetrics();
			
			//center X is half of the cell width = middle of the rectangle (x-axis)
			float centerX = cellWidth / 2;
			//center Y is half of the cell height, adjusted for the text baseline (y-axis)
			float centerY = cellHeight / 2 - (fm.ascent + fm.descent) / 2;
			
			// same as above but for mini cell bitmaps
			Paint minePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			minePaint.setStyle(Paint.Style.FILL);
			minePaint.setTextSize(miniCellHeight * 0.75f);
			minePaint.setTextScaleX(miniCellWidth / miniCellHeight);
			minePaint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics miniFm = minePaint.getFontMetrics();
			float miniCenterX = miniCellWidth / 2;
			float miniCenterY = miniCellHeight / 2 - (miniFm.ascent + miniFm.descent) / 2;

			//set size of each cell, subtract 1 pixel to make the border more visible
			for (int x = 0; x < columns; ++x) {
				for (int y = 0; y < rows; ++y) {
					// initialize block value
					int curVal = activity.cells[x][y].value;
					if (activity.cells[x][y].opened) {
						backgroundPaint.setColor(getResources().getColor(R.color.mine_background_after));
						//here we subtract 1 pixel to make the border more visible
						canvas.drawRect(x * cellWidth + 1, y * cellHeight + 1, ((x + 1)
								* cellWidth) - 1, ((y + 1) * cellHeight) - 1,
								backgroundPaint);

						if (miniMapEnabled) {
							minePaint.setColor(getResources().getColor(R.color.mine_background_after));
							miniCanvas
									.drawRect((x * miniCellWidth) + 3, (y * miniCellHeight) + 3,
											((x + 1) * miniCellWidth) + 3,
											((y + 1) * miniCellHeight) + 3, minePaint);

						}

						// Values of 9 and above mean a mine and draw the bomb. 1 to 8 get their
						// own colours, and any other value below 9 uses the foreground colour.
						if (curVal < 9) {
							//set number color according to value
							switch (curVal) {
							case 1:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_1));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_1));
								}
								break;
							case 2:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_2));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_2));
								}
								break;
							case 3:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_3));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_3));
								}
								break;
							case 4:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_4));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_4));
								}
								break;
							case 5:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_5));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_5));
								}
								break;
							case 6:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_6));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_6));
								}
								break;
							case 7:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_7));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_7));
								}
								break;
							case 8:
								backgroundPaint.setColor(getResources().getColor(R.color.mine_8));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.mine_8));
								}
								break;
							default:
								backgroundPaint.setColor(getResources().getColor(R.color.puzzle_foreground));

								if (miniMapEnabled) {
									minePaint.setColor(getResources().getColor(R.color.puzzle_foreground));
								}
								break;
							}
							//drawing text
							canvas.drawText(activity.getCellLabel(x, y), x * cellWidth + centerX, y * cellHeight+ centerY, backgroundPaint);

							if (miniMapEnabled) {
								miniCanvas.drawText(activity.getCellLabel(x, y), x * miniCellWidth + miniCenterX + 3, y * miniCellHeight
												+ miniCenterY + 3, minePaint);
							}
						} else {
							//else draw bomb bitmap on each cell
							canvas.drawBitmap(scaledBomb, x * cellWidth, y * cellHeight,backgroundPaint);

							if (miniMapEnabled) {
								miniCanvas.drawBitmap(miniBomb, x * miniCellWidth + 3, y* miniCellHeight + 3, minePaint);
							}
						}
					}
					//adding flag bitmap at the corresponding positions
					if (activity.cells[x][y].flag == 1) {
						canvas.drawBitmap(
										scaledFlag,
										x * cellWidth
												+ ((scaledBlock.getWidth() - scaledFlag.getWidth()) / 2f),
										y * cellHeight
												+ ((scaledBlock.getHeight() - scaledFlag.getHeight()) / 2f),
										backgroundPaint);

						if (miniMapEnabled) {
							miniCanvas
									.drawBitmap(
											miniFlag,
											x * miniCellWidth
													+ ((miniBlock.getWidth() - miniFlag.getWidth()) / 2f)
													+ 3,
											y * miniCellHeight
													+ ((miniBlock.getHeight() - miniFlag
															.getHeight()) / 2f)
													+ 3, minePaint);
						}
					} else if (activity.cells[x][y].flag == 2) {
						if (!activity.cells[x][y].opened) {
							canvas.drawBitmap(
											scaledQuestion,
											x * cellWidth
													+ ((scaledBlock.getWidth() - scaledQuestion.getWidth()) / 2f),
											y * cellHeight
													+ ((scaledBlock.getHeight() - scaledQuestion.getHeight()) / 2f),
											backgroundPaint);

							if (miniMapEnabled) {
								miniCanvas
										.drawBitmap(
												miniQuestion,
												x * miniCellWidth
														+ ((miniBlock.getWidth() - miniQuestion.getWidth()) / 2f)
														+ 3,
												y * miniCellHeight
														+ ((miniBlock.getHeight() - miniQuestion
																.getHeight()) / 2f)
														+ 3, minePaint);
							}
						}
					}
				}
			}
			// The selection is drawn only after the first cell has been opened, on top of the
			// cells and under the minimap.
			if (activity.gameReady) {
				Paint selectedPaint = new Paint();
				selectedPaint.setColor(getResources().getColor(R.color.puzzle_selected));
				canvas.drawRect(selectionRect, selectedPaint);
			}
			// draw smaller version of full board screen
			if (miniMapEnabled) {

				// Places the minimap at the top right of the visible area, whatever the scroll.
				canvas.drawBitmap(miniBitmap, getWidth() - miniBitmap.getWidth()
						- scrollOffsetX, -scrollOffsetY, null);
				// draw map cursor
				Paint cursorPaint = new Paint();
				cursorPaint.setColor(smallFrameColor);
				cursorPaint.setStyle(Paint.Style.STROKE);
				cursorPaint.setStrokeWidth(2);

				// One view pixel is 1/zoom board pixel and a minimap pixel is 3 board pixels. So
				// the cursor spans getWidth() / 3 / zoom and moves by the scroll divided by the
				// same factor. Example: view 900 px at zoom 1.5 gives a 200 px wide cursor.
				float cursorLeft = 3
						+ (getWidth() - miniBitmap.getWidth() - scrollOffsetX - (scrollOffsetX / 3f / zoom));
				float cursorTop = 3 + (-scrollOffsetY - (scrollOffsetY / 3f / zoom));

				canvas.drawRect(cursorLeft, cursorTop, cursorLeft + getWidth() / 3f / zoom, cursorTop + getHeight() / 3f / zoom, cursorPaint);
			}
		}
	}

	// fling only works when scrolling is allowed and fling is enabled in the settings
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		// The fling setting is read on every fling, so a change takes effect without recreating
		// the view.
		if (!activity.locked && SettingsActivity.isSmoothEnabled(activity)) {
			int startX = this.getScrollX();
			int startY = this.getScrollY();

			// fling velocity, reduced to two thirds of the finger velocity
			int velX = (int) (-(velocityX * 2 / 3));
			int velY = (int) (-(velocityY * 2 / 3));

			// bounding borders from preventing overscroll big region
			int minX = (int) -(getWidth() - (cellWidth * 2));
			int maxX = (int) (((columns - 2) * cellWidth));
			int minY = (int) -(getHeight() - (cellHeight * 2));
			int maxY = (int) (((rows - 2) * cellHeight));

			scroller.fling(startX, startY, velX, velY, minX, maxX, minY, maxY);

			// redraw mine field
			invalidate();

			// initializing offset of scroll
			scrollOffsetX = this.getScrollX();
			scrollOffsetY = this.getScrollY();
		}
		return false;
	}

	/**
	 * A long press toggles the mark. On a revealed number it also tries a chord open.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		// grid blocks only can be longpressed when the game is not yet finished
		if (!activity.gameOver) {
			// event offsets regarding to scroll
			event.setLocation(event.getX() - scrollOffsetX, event.getY() - scrollOffsetY);
			// initializing the block x and y that was pressed
			int x = (int) (event.getX() / cellWidth);
			// The int cast truncates toward zero, so -0.5 maps to cell 0. The check below
			// therefore tests the raw coordinates, not the indexes.
			int y = (int) (event.getY() / cellHeight);
			// check if x-y is between the size of grid boards
			if ((0 <= event.getX() && event.getX() < columns * cellWidth)
					&& (0 <= event.getY() && event.getY() < rows * cellHeight)) {
				// changing the mark of the grid block
				activity.toggleFlag(x, y);
				// The mark is toggled first, so the chord counts flags after this change.
				boolean success = tryChordOpen(x, y);
				// vibrate when a hidden block was marked or the surrounding blocks were opened
				if (vibrateEnabled && (!activity.cells[x][y].opened || success)) {
					// vibrate triggger
					vibrator.vibrate(80);
				}
				// cursor position will reflect your latest action
				selX = Math.min(Math.max((int) (event.getX() / cellWidth), 0),columns);
				selY = Math.min(Math.max((int) (event.getY() / cellHeight), 0),rows);

				fillCellRect(selX, selY, selectionRect);
			}
			invalidate();
		}
	}

	// open a single cell; the first opened cell starts the game
	private void revealCell(int x, int y, boolean chord) {
		// A flagged cell (mark 1) is never opened, even by a chord; question-marked cells are.
		int mineCount = activity.bombCount;
		if (!activity.gameOver && activity.cells[x][y].flag != 1) {
			// The first opened cell places the mines with its position before openCell, so its
			// value below is already final. It also starts the timer and swaps the menu items.
			if (!activity.gameReady) {
				activity.placeBombs(x, y);
				activity.startTimer();
				activity.gameReady = true;
				activity.resumeItem.setVisible(false);
				activity.pauseItem.setVisible(true);
			}
			activity.openCell(x, y);
			if (activity.cells[x][y].value == 0) {
				// empty cell, open its surroundings too
				activity.floodOpen(x, y);
			} else if (activity.cells[x][y].value >= 9) {
				activity.mineHit = true;
				activity.revealBombs();
				// when opened by a chord, the caller ends the game
				if (!chord) {
					activity.showEndDialog(false);
					if (vibrateEnabled) {
						vibrator.vibrate(300);
					}
					if (soundPlayer != null) {
						soundPlayer.start();
					}
				}
			}
			selX = Math.min(Math.max(x, 0), columns);
			selY = Math.min(Math.max(y, 0), rows);
			fillCellRect(selX, selY, selectionRect);
			// all cells without a mine are open
			if (activity.openedCount == columns * rows - mineCount && activity.cells[x][y].value < 9) {
				activity.showEndDialog(true);
			}
		}
	}

	// method to open all entire blocks around number grid cell
	private boolean tryChordOpen(final int x, final int y) {
		// Chord open: when a revealed cell's value equals the number of flags among its up to 8
		// in-grid neighbours, every cell in the 3x3 block is opened. A revealed mine (value 9 or
		// more) can never match at most 8 flags.
		int closeBlock = 0;
		int closeFlag = 0;
		// initializing current value every time the method is called
		int curVal = activity.cells[x][y].value;

		// a value can't be 0 and a mine at once, so every value passes this check
		if (curVal == 0 && curVal >= 9) {
			return false;
		}

		// check if the number is already set
		if (!activity.cells[x][y].opened) {
			return false;
		}

		// offsets -1..1 around the cell, where 0,0 is the cell itself
		for (int dx = -1; dx <= 1; ++dx) {
			for (int dy = -1; dy <= 1; ++dy) {
				// avoiding 0,0 in the grid
				if (dx != 0 || dy != 0) {
					if (x + dx >= 0 && x + dx < columns && y + dy >= 0
							&& y + dy < rows) {
						// counting flag occurences in around 3x3 block of
						// current selected block
						if (activity.cells[x + dx][y + dy].flag == 1) {
							closeFlag++;
						}
						// counting unset blocks occurences in around 3x3 block
						// of current selected block
						if (!activity.cells[x + dx][y + dy].opened) {
							closeBlock++;
						}
					}
				}
			}
		}

		// showing all blocks around number block if number equals flag
		// occurances
		if (curVal == closeFlag) {
			// This loop also includes the centre cell; flagged cells are skipped by revealCell.
			for (int dx = -1; dx <= 1; ++dx) {
				for (int dy = -1; dy <= 1; ++dy) {
					if (x + dx >= 0 && x + dx < columns && y + dy >= 0
							&& y + dy < rows) {
						revealCell(x + dx, y + dy, true);
					}
				}
			}
			if (activity.mineHit) {
				// ends the game as lost
				activity.showEndDialog(false);
				if (vibrateEnabled) {
					// vibrate triggger
					vibrator.vibrate(300);
				}
				if (soundPlayer != null) {
					// play sound
					soundPlayer.start();
				}
			}
			// True when the hidden neighbours were not all flagged, meaning the chord opened
			// something. Example: value 2, 2 flags, 3 hidden gives true.
			return closeFlag != closeBlock;
		} else {
			return false;
		}
	}

	// restore the instance state after rotating from portrait to landscape mode
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the Bundle built in onSaveInstanceState. Only the selection comes
		// back; no cell is opened.
		Bundle bundle = (Bundle) state;
		selX = bundle.getInt("selX");
		selY = bundle.getInt("selY");
		fillCellRect(selX, selY, selectionRect);
		super.onRestoreInstanceState(bundle.getParcelable("viewState"));
	}

	// save the instance state before rotating from portrait to landscape mode
	// to reuse current cell position
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable p = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putInt("selX", selX);
		bundle.putInt("selY", selY);
		bundle.putParcelable("viewState", p);
		return bundle;
	}

	// scrolling the board, only when scrolling is allowed
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!activity.locked) {
			// bounding column around 2 blocks from preventing overscroll big
			// region
			if ((scrollOffsetX - distanceX) < -((columns - 2) * cellWidth)) {
				distanceX = (int) (scrollOffsetX + ((columns - 2) * cellWidth));
			} else if ((scrollOffsetX - distanceX) > (getWidth() - (cellWidth * 2))) {
				distanceX = (int) (scrollOffsetX - getWidth() + (cellWidth * 2));
			}

			// bounding row around 2 blocks from preventing overscroll big
			// region
			if ((scrollOffsetY - distanceY) < -((rows - 2) * cellHeight)) {
				distanceY = (int) (scrollOffsetY + ((rows - 2) * cellHeight));
			} else if ((scrollOffsetY - distanceY) > (getHeight() - (cellHeight * 2))) {
				distanceY = (int) (scrollOffsetY - getHeight() + (cellHeight * 2));
			}

			// scroll the block in current selected position
			scrollBy((int) distanceX, (int) distanceY);
			scrollOffsetX -= (int) distanceX;
			scrollOffsetY -= (int) distanceY;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	// triggered when tapping a block: opens it, changes its mark, or opens the
	// blocks around an opened number
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// grid blocks only can be touched when the game is not yet finished
		if (!activity.gameOver) {
			// event offsets regarding to scroll
			event.setLocation(event.getX() - scrollOffsetX, event.getY() - scrollOffsetY);
			// initializing the block x and y that needs to be revealed
			int x = (int) (event.getX() / cellWidth);
			int y = (int) (event.getY() / cellHeight);
			// check if x-y is between the size of grid boards
			if ((0 <= event.getX() && event.getX() < columns * cellWidth) && (0 <= event.getY() && event.getY() < rows * cellHeight)) {
				// reveal all nearby squares by tapping an opened number
				if (activity.cells[x][y].opened) {
					tryChordOpen(x, y);
					// cursor position will reflect your latest action
					selX = Math.min(Math.max((int) (event.getX() / cellWidth), 0),columns);
					selY = Math.min(Math.max((int) (event.getY() / cellHeight), 0),rows);
					fillCellRect(selX, selY, selectionRect);
					invalidate();
				} else if (activity.cells[x][y].flag == 1
						|| activity.cells[x][y].flag == 2) {
					activity.toggleQuestion(x, y);
					// cursor position will reflect your latest action
					selX = Math.min(Math.max((int) (event.getX() / cellWidth), 0),columns);
					selY = Math.min(Math.max((int) (event.getY() / cellHeight), 0),rows);
					fillCellRect(selX, selY, selectionRect);
				} else {
					// reveal the tapped cell
					revealCell((int) (event.getX() / cellWidth), (int) (event.getY() / cellHeight), false);
				}
				invalidate();
			}
		}
		return false;
	}

	// triggered to make sure all sizes already provided before playing around
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// every cell will be a square
		float xTileSize = (float) w / columns;
		float yTileSize = (float) h / rows;

		// the smaller of both tile sizes is used for width and height
		if (xTileSize < yTileSize) {
			baseCellWidth = xTileSize;
			baseCellHeight = baseCellWidth;
		} else {
			baseCellHeight = yTileSize;
			baseCellWidth = baseCellHeight;
		}

		// updating the zoom value based on current cell height width size
		// difference with reference cell width height
		updateZoom();

		// setting actual cell width height, by revealing actual zoom value and
		// multiply it with current state cell width height
		cellWidth = baseCellWidth * zoom;
		cellHeight = baseCellHeight * zoom;

		// rescale the tile bitmaps to the new cell size
		rescaleBitmaps();

		// resize all images to be used in minimap
		if (miniMapEnabled) {
			// initialize width and height of each individual mini cell
			float miniCellWidth = baseCellWidth / 3;
			float miniCellHeight = baseCellHeight / 3;

			// Minimap bitmaps are scaled from the source bitmaps, so this requires recycleBitmaps
			// not to have run.
			if (miniBomb != null) {
				miniBomb.recycle();
				miniBomb = null;
			}
			Matrix miniBombMatrix = new Matrix();
			miniBombMatrix.postScale(miniCellWidth / bombBitmap.getWidth(), miniCellHeight / bombBitmap.getHeight());
			miniBomb = Bitmap.createBitmap(bombBitmap, 0, 0, bombBitmap.getWidth(), bombBitmap.getHeight(), miniBombMatrix, true);
			
			if (miniFlag != null) {
				miniFlag.recycle();
				miniFlag = null;
			}
			Matrix miniFlagMatrix = new Matrix();
			miniFlagMatrix.postScale(miniCellWidth * .80f / flagBitmap.getWidth(), miniCellHeight * .80f / flagBitmap.getHeight());
			miniFlag = Bitmap.createBitmap(flagBitmap, 0, 0, flagBitmap.getWidth(), flagBitmap.getHeight(), miniFlagMatrix, true);
			
			if (miniBlock != null) {
				miniBlock.recycle();
				miniBlock = null;
			}
			Matrix miniBlockMatrix = new Matrix();
			miniBlockMatrix.postScale(miniCellWidth / blockBitmap.getWidth(), miniCellHeight / blockBitmap.getHeight());
			miniBlock = Bitmap.createBitmap(blockBitmap, 0, 0, blockBitmap.getWidth(), blockBitmap.getHeight(), miniBlockMatrix, true);
			
			if (miniQuestion != null) {
				miniQuestion.recycle();
				miniQuestion = null;
			}
			Matrix miniQuestionMatrix = new Matrix();
			miniQuestionMatrix.postScale(miniCellWidth * .80f / questionBitmap.getWidth(), miniCellHeight * .80f / questionBitmap.getHeight());
			miniQuestion = Bitmap.createBitmap(questionBitmap, 0, 0, questionBitmap.getWidth(), questionBitmap.getHeight(), miniQuestionMatrix, true);
			
			// the minimap is a third of the unzoomed board plus a 3 pixel border
			miniBitmap = Bitmap.createBitmap(((int) ((this.baseCellWidth * this.columns) / 3) + 6),
					((int) ((this.baseCellHeight * this.rows) / 3) + 6), Bitmap.Config.ARGB_4444);
			miniCanvas = new Canvas(miniBitmap);
		}

		fillCellRect(selX, selY, selectionRect);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	// to manipulate block around after touching
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reimplements GestureDetector's state machine on GestureTracker's fields and calls this
		// view's gesture callbacks. Events are consumed even while touch is disabled or the game
		// is paused.
		int pointerIndex = 0;
		// gestures are only tracked while touch is enabled and the game isn't paused
		if (activity.menuPrepared && !activity.paused) {
			GestureTracker tracker = this.gestureTracker;
			int action = event.getAction();
			float y = event.getY();
			float x = event.getX();
			// The velocity tracker is dropped on every up or cancel and obtained again on the next
			// event.
			if (tracker.velocityTracker == null) {
				tracker.velocityTracker = VelocityTracker.obtain();
			}
			tracker.velocityTracker.addMovement(event);
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				if (tracker.doubleTapListener != null) {
					boolean hadTapMessage = tracker.handler.hasMessages(GestureTracker.TAP);
					if (hadTapMessage) {
						tracker.handler.removeMessages(GestureTracker.TAP);
					}
					// A second down counts as a double tap only if a tap message from the previous
					// up is still pending. The first touch must also have stayed in the bigger tap
					// region, come within doubleTapTimeout of that up, and landed within the
					// double-tap slop.
					if (tracker.currentDownEvent != null && tracker.previousUpEvent != null && hadTapMessage) {
						MotionEvent firstDown = tracker.currentDownEvent;
						MotionEvent firstUp = tracker.previousUpEvent;
						boolean isDoubleTap;
						// a second tap close in time and place to the first one
						if (tracker.alwaysInBiggerTapRegion
								&& event.getEventTime() - firstUp.getEventTime() <= GestureTracker.doubleTapTimeout) {
							int deltaX = (int) firstDown.getX() - (int) event.getX();
							int deltaY = (int) firstDown.getY() - (int) event.getY();
							isDoubleTap = deltaY * deltaY + deltaX * deltaX < tracker.doubleTapSlopSquare;
						} else {
							isDoubleTap = false;
						}
						if (isDoubleTap) {
							tracker.isDoubleTapping = true;
							tracker.doubleTapListener.onDoubleTap(tracker.currentDownEvent);
							tracker.doubleTapListener.onDoubleTapEvent(event);
						} else {
							tracker.handler.sendEmptyMessageDelayed(GestureTracker.TAP, GestureTracker.doubleTapTimeout);
						}
					} else {
						tracker.handler.sendEmptyMessageDelayed(GestureTracker.TAP, GestureTracker.doubleTapTimeout);
					}
				}
				tracker.lastFocusX = x;
				tracker.lastFocusY = y;
				// The stored down event is a pooled copy, so the old one is recycled before being
				// replaced.
				if (tracker.currentDownEvent != null) {
					tracker.currentDownEvent.recycle();
				}
				tracker.currentDownEvent = MotionEvent.obtain(event);
				tracker.alwaysInTapRegion = true;
				tracker.alwaysInBiggerTapRegion = true;
				tracker.stillDown = true;
				tracker.inLongPress = false;
				if (tracker.longpressEnabled) {
					tracker.handler.removeMessages(GestureTracker.LONG_PRESS);
					// LONG_PRESS is due tapTimeout + longPressTimeout after the down and SHOW_PRESS
					// after tapTimeout. Both are removed on up, on leaving the tap region and on
					// cancel.
					tracker.handler.sendEmptyMessageAtTime(GestureTracker.LONG_PRESS, tracker.currentDownEvent.getDownTime()
							+ GestureTracker.tapTimeout + GestureTracker.longPressTimeout);
				}
				tracker.handler.sendEmptyMessageAtTime(GestureTracker.SHOW_PRESS, tracker.currentDownEvent.getDownTime() + GestureTracker.tapTimeout);
				tracker.listener.onDown(event);
				return true;
			}
			case MotionEvent.ACTION_UP: {
				tracker.stillDown = false;
				MotionEvent currentUpEvent = MotionEvent.obtain(event);
				// On lift, in order: continue a double tap, end a long press with no tap, report a
				// tap if the finger never left the tap region, otherwise check for a fling.
				if (tracker.isDoubleTapping) {
					tracker.doubleTapListener.onDoubleTapEvent(event);
				} else if (tracker.inLongPress) {
					tracker.handler.removeMessages(GestureTracker.TAP);
					tracker.inLongPress = false;
				} else if (tracker.alwaysInTapRegion) {
					tracker.listener.onSingleTapUp(event);
				} else {
					VelocityTracker velocityTracker = tracker.velocityTracker;
					// Velocity in pixels per second, capped at maximumFlingVelocity. A fling needs
					// either axis above minimumFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000, tracker.maximumFlingVelocity);
					float yVelocity = velocityTracker.getYVelocity();
					float xVelocity = velocityTracker.getXVelocity();
					if (Math.abs(yVelocity) > tracker.minimumFlingVelocity || Math.abs(xVelocity) > tracker.minimumFlingVelocity) {
						tracker.listener.onFling(tracker.currentDownEvent, event, xVelocity, yVelocity);
					}
				}
				if (tracker.previousUpEvent != null) {
					tracker.previousUpEvent.recycle();
				}
				// Kept for the double-tap check on the next down.
				tracker.previousUpEvent = currentUpEvent;
				tracker.velocityTracker.recycle();
				tracker.velocityTracker = null;
				tracker.isDoubleTapping = false;
				tracker.handler.removeMessages(GestureTracker.SHOW_PRESS);
				tracker.handler.removeMessages(GestureTracker.LONG_PRESS);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				// With ignoreMultitouch set, moves with more than one pointer do not scroll.
				if (!tracker.inLongPress && (!tracker.ignoreMultitouch || event.getPointerCount() <= 1)) {
					float scrollX = tracker.lastFocusX - x;
					float scrollY = tracker.lastFocusY - y;
					if (tracker.isDoubleTapping) {
						tracker.doubleTapListener.onDoubleTapEvent(event);
						return true;
					}
					if (tracker.alwaysInTapRegion) {
						int deltaX = (int) (x - tracker.currentDownEvent.getX());
						int deltaY = (int) (y - tracker.currentDownEvent.getY());
						int distance = deltaX * deltaX + deltaY * deltaY;
						// the finger left the tap region, so this is a scroll
						if (distance > tracker.touchSlopSquare) {
							tracker.listener.onScroll(tracker.currentDownEvent, event, scrollX, scrollY);
							tracker.lastFocusX = x;
							tracker.lastFocusY = y;
							tracker.alwaysInTapRegion = false;
							tracker.handler.removeMessages(GestureTracker.TAP);
							tracker.handler.removeMessages(GestureTracker.SHOW_PRESS);
							tracker.handler.removeMessages(GestureTracker.LONG_PRESS);
						}
						if (distance > tracker.biggerTouchSlopSquare) {
							tracker.alwaysInBiggerTapRegion = false;
						}
						return true;
					}
					// After that, moves under one pixel on both axes are ignored, and lastFocusX/Y
					// are not updated, so they add up.
					if (!(Math.abs(scrollX) >= 1.0f) && !(Math.abs(scrollY) >= 1.0f)) {
						return true;
					}
					tracker.listener.onScroll(tracker.currentDownEvent, event, scrollX, scrollY);
					tracker.lastFocusX = x;
					tracker.lastFocusY = y;
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// With ignoreMultitouch set, a second finger cancels the gesture like
				// ACTION_CANCEL.
				if (tracker.ignoreMultitouch) {
					break;
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// When one of two fingers lifts, tracking continues from the other one. The
				// velocity tracker is reset so the switch does not read as a fast move.
				if (tracker.ignoreMultitouch && event.getPointerCount() == 2) {
					// continue with the pointer that is still down
					if ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0) {
						pointerIndex = 1;
					}
					tracker.lastFocusX = event.getX(pointerIndex);
					tracker.lastFocusY = event.getY(pointerIndex);
					tracker.velocityTracker.recycle();
					tracker.velocityTracker = VelocityTracker.obtain();
				}
				return true;
			default:
				return true;
			}
			// cancel the running gesture
			tracker.handler.removeMessages(GestureTracker.SHOW_PRESS);
			tracker.handler.removeMessages(GestureTracker.LONG_PRESS);
			tracker.handler.removeMessages(GestureTracker.TAP);
			tracker.velocityTracker.recycle();
			tracker.velocityTracker = null;
			tracker.isDoubleTapping = false;
			tracker.stillDown = false;
			if (tracker.inLongPress) {
				tracker.inLongPress = false;
			}
		}
		return true;
	}
}
