/*
 * Runs one Minesweeper round. It sizes a board from the launching intent's difficulty, or, when
 * that value is 5, rebuilds an encrypted saved board from shared preferences, and holds it in the
 * shared cells grid. Public methods such as placeBombs, openCell, floodOpen, toggleFlag and
 * showEndDialog change that grid and its counters. Time runs as a countdown from 100000000 ms, so
 * elapsed time is that constant minus remainingTime; pauseTimer and startTimer split and resume
 * the count. At game end a dialog updates per-difficulty statistics in the "minesweeper" table,
 * and openScoreScreen stores the time and starts ScoreActivity.
 */
package calrirel.android.products.minesweeper.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.logging.l;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import calrirel.android.products.minesweeper.DatabaseHelper;
import calrirel.android.products.minesweeper.MinesweeperColumns;
import calrirel.android.products.minesweeper.R;
import calrirel.android.products.minesweeper.ScoreActivity;
import calrirel.android.products.minesweeper.SettingsActivity;

public class GameActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MinesweeperColumns {

	/**
	 * Returned by Difficulty for difficulty 4; onCreate reads custom sizes from intent extras or
	 * preferences instead, so those paths do not use these fields.
	 */
	private static int customWidth;
	private static int customHeight;
	private static int customMines;

	/**
	 * Set only by the send-score button; openScoreScreen then adds the acc_key extra.
	 */
	private boolean scoreSent;
	/**
	 * Loaded from the "namekey" preference and the end dialog's input; openScoreScreen falls back
	 * to the default_name string when it is null or empty.
	 */
	private String playerName = "";
	/**
	 * Today's date as MM/DD/YYYY, set by buildScoreText and saveScore on a clear and passed to
	 * ScoreActivity as date_key.
	 */
	private String date;
	private boolean cleared;
	/**
	 * Zoom seek bar position; onPause captures it so a later setUpViews restores it, and
	 * setUpViews overwrites it from preferences when saving is enabled.
	 */
	private int savedProgress;
	/**
	 * Indexed by difficulty, so only values 0 to 4 have a key.
	 */
	private static final String[] progressPrefKeys = { "lastProgress_easy",
			"lastProgress_medium", "lastProgress_hard", "lastProgress_veryhard",
			"lastProgress_custom" };

	private boolean zoomLocked;
	private boolean saveEnabled;
	/**
	 * Indexed by difficulty in the same order as progressPrefKeys.
	 */
	private static final String[] zoomLockPrefKeys = { "zoomLock_easy",
			"zoomLock_medium", "zoomLock_hard", "zoomLock veryhard",
			"zoomLock_custom" };
	/**
	 * buildScoreText and unlockVeryHard read these columns by position 0 to 5, so the order must
	 * stay as listed.
	 */
	private static final String[] scoreColumns = { _ID, DIFFICULTY, COUNT,
			TIME, DATE, CLEAR };
	/**
	 * saveScore reads position 0 as the row id when trimming.
	 */
	private static final String[] timeColumns = { _ID, TIME, DATE };
	private DatabaseHelper dbHelper;
	protected int rows;
	protected int columns;
	protected int bombCount;
	private long startTime;
	/**
	 * Milliseconds left on a countdown that starts at 100000000. Example: 99987650 left means
	 * 12350 ms elapsed, shown by updateTimerText as "12.3" and by formatElapsed as "12.35".
	 */
	private long remainingTime = 100000000;
	/**
	 * Mines minus cells flagged 1; it can go below zero when more cells are flagged than there are
	 * mines.
	 */
	private int remainingBombs;
	private TextView bombText;
	private TextView timerText;
	/**
	 * 0 Easy, 1 Medium, 2 Hard, 3 VeryHard, 4 custom; 5 in the intent means restore a saved game
	 * and is replaced by the stored value; 6 and 7 pick the preset layouts in placeBombs.
	 */
	private int difficulty;
	private MenuItem lockItem, unlockItem, newGameItem;
	MenuItem resumeItem;
	MenuItem pauseItem;
	/**
	 * Replaced by each startTimer call; null until the first one.
	 */
	private GameTimer timer;

	/**
	 * Marks cells floodOpen has already visited so its recursion ends; initBoard resets it.
	 */
	private boolean[][] revealed;

	private boolean lockAllowed;
	Typeface typeface;
	private ImageView zoomImage;
	private SeekBar zoomBar;

	/**
	 * Indexed [row][column]. A value of 0 to 8 counts adjacent mines; a mine holds 9 or more,
	 * because mines placed next to it, and for random placement the mine itself, each add one.
	 */
	protected GameState[][] cells;

	int openedCount;
	GameView gameView;
	/**
	 * initBoard clears it and a restored game sets it at once; pause, save and new game menu
	 * actions need it.
	 */
	boolean gameReady;
	boolean gameOver;
	boolean mineHit;
	boolean paused;
	boolean locked;
	boolean menuPrepared;

	/**
	 * Ticks every 100 ms. Each tick records the remaining time and stamps startTime, so pauseTimer
	 * only has to subtract the time since the last tick. onFinish fires when the count reaches
	 * zero and ends the game as a loss.
	 */
	public final class GameTimer extends CountDownTimer {
		public GameTimer(long max) {
			super(max, 100L);
		}

		@Override
		public final void onFinish() {
			showEndDialog(false);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			remainingTime = millisUntilFinished;
			startTime = System.currentTimeMillis();
			updateTimerText(remainingTime);
		}
	}

	/**
	 * Takes the cursor on one difficulty's statistics row, opened by showEndDialog, and reads its
	 * first row. It updates play count, clear count, best time and best date, writes them back,
	 * and builds the time, best-time and date text for the dialog. The cursor is closed here, so
	 * callers must not reuse it.
	 */
	private StringBuilder buildScoreText(Cursor c) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		c.moveToNext();
		long id = c.getLong(0);
		String diff = c.getString(1);
		long count = c.getLong(2);
		float time = c.getFloat(3);
		String date = c.getString(4);
		long clear = c.getLong(5);
		c.close();
		String lastFormat = formatElapsed();
		// A clear with an elapsed time of "0.00" leaves the statistics unchanged; a loss, or a
		// clear with real time, counts as a play.
		if (!cleared || !lastFormat.equals("0.00")) {
			count++;
			if (cleared) {
				clear++;
				Calendar calendar = Calendar.getInstance();
				StringBuilder dateString = new StringBuilder();
				// Calendar.MONTH is zero-based, so values 0 to 8 are months 1 to 9 and get a
				// leading zero, e.g. March gives "03/".
				if (calendar.get(Calendar.MONTH) < 9)
					dateString.append("0");
				dateString.append(calendar.get(Calendar.MONTH) + 1 + "/");
				if (calendar.get(Calendar.DATE) < 10)
					dateString.append("0");
				dateString.append(calendar.get(Calendar.DATE) + "/");
				dateString.append(calendar.get(Calendar.YEAR));

				// The field always gets today's date for the score screen, while the local date,
				// which shadows it, changes only on a new best time.
				this.date = dateString.toString();
				// Best time is kept as the smaller value, e.g. a stored 45.2 and a new "38.75"
				// store 38.75 with today's date.
				if (time > Float.parseFloat(lastFormat)) {
					time = Float.parseFloat(lastFormat);
					date = dateString.toString();
				}
			}
			ContentValues values = new ContentValues();
			values.put(_ID, id);
			values.put(DIFFICULTY, diff);
			values.put(COUNT, count);
			values.put(TIME, time);
			values.put(DATE, date);
			values.put(CLEAR, clear);
			db.update("minesweeper", values, DIFFICULTY + " = '" + diff + "'", null);

			boolean playVeryHard = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"playveryhard", false);
			// Five or more clears on a difficulty other than VeryHard triggers the unlock check,
			// unless VeryHard is already unlocked.
			if (clear >= 5 && !diff.equals("VeryHard") && !playVeryHard)
				unlockVeryHard(db);
		}
		StringBuilder textBuilder = new StringBuilder(getResources().getText(
				R.string.time_text)
				+ " " + lastFormat + "\n\n");
		textBuilder.append(getResources().getText(R.string.high_score_text)
				+ " " + time);
		// Pads a time that shows only one decimal, e.g. 12.5 gives (int)12500 % 100 == 0, so
		// "12.5" becomes "12.50".
		if ((int) (time * 1000) % 100 == 0)
			textBuilder.append("0");
		textBuilder.append("\n"
				+ getResources().getText(R.string.date_text).toString() + " "
				+ date);
		return textBuilder;
	}

	/**
	 * Needs zoomBar, which setUpViews assigns.
	 */
	private void saveLastProgress(int which) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(progressPrefKeys[which], zoomBar.getProgress())
				.commit();
	}

	/**
	 * Shows whole seconds and tenths, e.g. t = 99987650 gives 12350 ms elapsed, so "12" + "." +
	 * "3".
	 */
	private void updateTimerText(long t) {
		timerText.setText((((100000000L - t) / 1000) + ".")
				+ ((100000000L - t) % 1000 / 100));

	}

	/**
	 * Counts difficulties with at least five clears and stores the "playveryhard" preference as
	 * true when there are three or more, otherwise as false.
	 */
	private void unlockVeryHard(SQLiteDatabase db) {
		Cursor c = db.query("minesweeper", scoreColumns, null, null, null,
				null, null);
		int allClears = 0;
		// Counting stops at the first VeryHard row, so only rows returned before it are counted.
		while (c.moveToNext()
				&& !c.getString(1).equalsIgnoreCase("VeryHard"))
			if (c.getLong(5) >= 5)
				allClears++;

		if (allClears >= 3) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("playveryhard", true).commit();
			Toast.makeText(
					this,
					getResources().getText(R.string.play_veryhard_label)
							.toString(), Toast.LENGTH_LONG).show();
		} else
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("playveryhard", false).commit();

		c.close();
	}

	/**
	 * Inserts the elapsed time, date and name into the table named after the difficulty; custom
	 * and other values fall to the default "Easy" table. The table is then cut back to its 30
	 * fastest times.
	 */
	private void saveScore(String name) {
		dbHelper = new DatabaseHelper(this);
		Calendar calendar = Calendar.getInstance();

		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			final String score;
			switch (difficulty) {
			case 0:
				score = "Easy";
				break;
			case 1:
				score = "Medium";
				break;
			case 2:
				score = "Hard";
				break;
			case 3:
				score = "VeryHard";
				break;
			default:
				score = "Easy";
				break;
			}
			ContentValues values = new ContentValues();
			values.put(TIME, Float.parseFloat(formatElapsed()));

			StringBuilder dateText = new StringBuilder();
			if (calendar.get(Calendar.MONTH) < 9)
				dateText.append("0");
			dateText.append(calendar.get(Calendar.MONTH) + 1 + "/");
			if (calendar.get(Calendar.DATE) < 10)
				dateText.append("0");
			dateText.append(calendar.get(Calendar.DATE) + "/");
			dateText.append(calendar.get(Calendar.YEAR));

			date = dateText.toString();
			values.put(DATE, dateText.toString());
			values.put(NAME, name);

			db.insert(score, null, values);

			Cursor c = db.rawQuery("select count(*) from " + score, null);
			c.moveToNext();
			long rowCount = c.getLong(0);
			c.close();

			// Keep only the 30 best times
			if (rowCount > 30) {
				c = db.query(score, timeColumns, null, null, null, null,
						TIME + " ASC");
				int count = 0;
				while (c.moveToNext()) {
					if (count < 30) {
						count++;
					} else
						db.delete(score, _ID + " = " + c.getLong(0), null);
				}
				c.close();
			}
			db.close();
		} finally {
			dbHelper.close();
		}
	}

	private void saveZoomLock(int which) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(zoomLockPrefKeys[which], zoomLocked).commit();
	}

	/**
	 * Builds the layout again from scratch; onCreate and onConfigurationChanged both call it, so
	 * every view reference is looked up anew here.
	 */
	private void setUpViews() {
		// The old view's bitmaps are released before the layout is replaced.
		if (gameView != null) {
			gameView.recycleBitmaps();
		}
		setContentView(R.layout.game);
		switch (difficulty) {
		case 0:
			setTitle(getResources().getString(R.string.easy_label));
			break;
		case 1:
			setTitle(getResources().getString(R.string.medium_label));
			break;
		case 2:
			setTitle(getResources().getString(R.string.hard_label));
			break;
		case 3:
			setTitle(getResources().getString(R.string.veryhard_label));
			break;
		case 4:
			setTitle(getResources().getString(R.string.custom_label));
			break;
		default:
			break;
		}
		View background = findViewById(R.id.background);
		switch (SettingsActivity.getBackColor(this)) {
		case "Black":
			background.setBackgroundColor(Color.BLACK);
			break;
		case "White":
			background.setBackgroundColor(Color.WHITE);
			break;
		case "Gray":
			background.setBackgroundColor(Color.GRAY);
			break;
		case "Red":
			background.setBackgroundColor(Color.RED);
			break;
		case "Green":
			background.setBackgroundColor(Color.GREEN);
			break;
		case "Blue":
			background.setBackgroundColor(Color.BLUE);
			break;
		case "Yellow":
			background.setBackgroundColor(Color.YELLOW);
			break;
		default:
			background.setBackgroundColor(Color.BLACK);
			break;
		}

		AdView adView = (AdView) findViewById(R.id.adView);
		// Requests a banner ad through the Google Mobile Ads AdView.
		adView.loadAd(new AdRequest.Builder().build());
		// Per-difficulty zoom position and lock override the in-memory values only when saving
		// progress is enabled.
		if (saveEnabled) {
			int progressKeyIndex = difficulty;
			savedProgress = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt(progressPrefKeys[progressKeyIndex], -1);
			int zoomLockKeyIndex = difficulty;
			zoomLocked = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(zoomLockPrefKeys[zoomLockKeyIndex], false);
		}

		timerText = (TextView) findViewById(R.id.timer);

		bombText = (TextView) findViewById(R.id.bom);
		// Shows remainingBombs, which a restored game has already reduced by its flags.
		bombText.setText(Integer.toString(remainingBombs));

		zoomBar = (SeekBar) findViewById(R.id.zoombar);
		zoomBar.setOnSeekBarChangeListener(this);
		zoomBar.setProgress(savedProgress);

		zoomImage = (ImageView) findViewById(R.id.zoomimg);
		// Only the locked state needs changes here; when unlocked the bar and icon keep their
		// layout defaults.
		if (zoomLocked) {
			zoomImage.setImageResource(R.drawable.ic_lock_lock);
			zoomBar.setEnabled(!zoomLocked);
		}
		zoomImage.setOnClickListener(this);
	}

	/**
	 * Toggles the zoom lock. setEnabled gets the old value, so a locked bar becomes enabled and an
	 * unlocked one disabled, and the flag flips afterwards.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.zoomimg:
			zoomBar.setEnabled(zoomLocked);
			if (zoomLocked)
				((ImageView) view)
						.setImageResource(android.R.drawable.ic_menu_zoom);
			else
				((ImageView) view).setImageResource(R.drawable.ic_lock_lock);

			zoomLocked = !zoomLocked;
			break;
		default:
			break;
		}
	}

	/**
	 * The new layout has a fresh timer TextView, so the current time is written into it again.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		setUpViews();

		updateTimerText(remainingTime);
	}

	/**
	 * A value of 5 restores a saved game; any other value starts a fresh board. Both paths call
	 * initBoard before setUpViews, because the views read remainingBombs.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lockAllowed = SettingsActivity.isLockEnabled(this);
		saveEnabled = SettingsActivity.isSaveProgressEnabled(this);
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Droid_Robot.otf");

		difficulty = getIntent().getIntExtra("difficulty", 0);
		// 5: continue the saved game
		if (difficulty == 5) {
			// Must match the key saveGame encrypts with, or decryption fails and the catch leaves
			// field null.
			SecretKeySpec keySpec = new SecretKeySpec(
					"PLACEHOLDER_KEY!".getBytes(), "AES");
			String field = null;
			String open = null;
			String flag = null;
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// saveGame writes the CBC IV to this private file, and every value it saved was
				// encrypted under that one IV.
				FileInputStream fis = openFileInput("IV");
				byte[] buffArray = new byte[fis.available()];
				fis.read(buffArray);
				fis.close();
				AlgorithmParameterSpec spec = new IvParameterSpec(buffArray);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
				String[] diffTime = new String[] {
						PreferenceManager.getDefaultSharedPreferences(this)
								.getString("difficulty", null),
						PreferenceManager.getDefaultSharedPreferences(this)
								.getString("time", null) };
				for (int i = 0; i < 2; i++)
					if (diffTime[i] == null)
						finish();

				// Each stored value is a comma-separated list of signed byte values, e.g.
				// "-12,45,7", turned back into ciphertext with Byte.parseByte.
				String[][] stringNums = new String[2][];
				byte[][] byteNums = new byte[2][];
				for (int i = 0; i < 2; i++) {
					stringNums[i] = diffTime[i].split(",");
					byteNums[i] = new byte[stringNums[i].length];
					for (int j = 0, length = stringNums[i].length; j < length; j++)
						byteNums[i][j] = Byte.parseByte(stringNums[i][j]);
				}

				// Decrypted plaintext is decimal text, so it parses straight into the difficulty
				// and the remaining milliseconds.
				difficulty = Integer.parseInt(new String(
						cipher.doFinal(byteNums[0])));
				remainingTime = Long.parseLong(new String(
						cipher.doFinal(byteNums[1])));
				// Custom board sizes come from the preferences that saveGame writes for difficulty
				// 4.
				if (difficulty == 4) {
					bombCount = PreferenceManager.getDefaultSharedPreferences(
							this).getInt("customBom", -1);
					rows = PreferenceManager.getDefaultSharedPreferences(this)
							.getInt("customX", -1);
					columns = PreferenceManager.getDefaultSharedPreferences(
							this).getInt("customY", -1);
					if (bombCount == -1 || rows == -1 || columns == -1)
						finish();
				} else {
					rows = Difficulty.widthFor(difficulty);
					columns = Difficulty.heightFor(difficulty);
					bombCount = Difficulty.minesFor(difficulty);
				}
				// Builds an empty grid with full counters, which the restored cells then
				// overwrite.
				initBoard();
				String[] fieldInfo = new String[] {
						PreferenceManager.getDefaultSharedPreferences(this)
								.getString("field", null),
						PreferenceManager.getDefaultSharedPreferences(this)
								.getString("fieldOpen", null),
						PreferenceManager.getDefaultSharedPreferences(this)
								.getString("fieldFlag", null) };
				String[][] stringNum = new String[3][];
				for (int i = 0; i < 3; i++)
					stringNum[i] = fieldInfo[i].split(",");

				byte[][] byteNum = new byte[3][];
				for (int i = 0; i < 3; i++) {
					byteNum[i] = new byte[stringNum[i].length];
					for (int j = 0, length = stringNum[i].length; j < length; j++) {
						byteNum[i][j] = Byte.parseByte(stringNum[i][j]);
					}
				}
				field = new String(cipher.doFinal(byteNum[0]));
				open = new String(cipher.doFinal(byteNum[1]));
				flag = new String(cipher.doFinal(byteNum[2]));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (field != null && open != null && flag != null) {
				// Rows are separated by "/" and cells by ","; field holds cell values, open holds
				// true or false, flag holds 0, 1 or 2.
				String[] fieldRows = field.split("/");
				String[] openRows = open.split("/");
				String[] flagRows = flag.split("/");

				if (fieldRows.length != rows || openRows.length != rows || flagRows.length != rows) {
					finish();
				} else {
					for (int i = 0; i < rows; i++) {
						String[] fieldCells = fieldRows[i].split(",");
						String[] openCells = openRows[i].split(",");
						String[] flagCells = flagRows[i].split(",");

						if (fieldCells.length != columns || openCells.length != columns
								|| flagCells.length != columns)
							finish();
						else {
							for (int j = 0; j < columns; j++) {
								cells[i][j].value = Integer.parseInt(fieldCells[j]);
								cells[i][j].opened = Boolean.parseBoolean(openCells[j]);
								cells[i][j].flag = Integer.parseInt(flagCells[j]);
								if (cells[i][j].opened)
									openedCount++;
								// Restored flags lower the mine counter just as toggleFlag does.
								if (cells[i][j].flag == 1)
									remainingBombs--;
							}
						}
					}
				}
			} else {
				finish();
			}
			// A restored game is ready but paused, so its timer starts only on resume.
			gameReady = true;
			paused = true;
			// Clears the continue flag that saveGame sets.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("continue", false).commit();
			setUpViews();
			updateTimerText(remainingTime);
		} else {
			if (difficulty == 4) {
				// A custom game with missing extras falls back to 9 by 9 with 10 mines.
				rows = getIntent().getIntExtra("customX", 9);
				columns = getIntent().getIntExtra("customY", 9);
				bombCount = getIntent().getIntExtra("customBom", 10);

			} else {
				rows = Difficulty.widthFor(difficulty);
				columns = Difficulty.heightFor(difficulty);
				bombCount = Difficulty.minesFor(difficulty);
			}
			initBoard();
			setUpViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The lock-enabled setting picks which menu resource is inflated.
		if (lockAllowed)
			inflater.inflate(R.menu.game_menu_lock, menu);
		else
			inflater.inflate(R.menu.game_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Persists the zoom position and lock for this difficulty when saving is enabled.
		if (saveEnabled) {
			saveLastProgress(difficulty);
			saveZoomLock(difficulty);
		}
		if (gameView != null)
			gameView.recycleBitmaps();
	}

	/**
	 * After game over, Back opens the score screen. During a game it pauses a running timer and
	 * asks whether to finish, cancel or, once the game is ready, save and finish.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && gameOver) {
			openScoreScreen();
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !gameOver) {
			if (!paused) {
				if (gameReady) {
					paused = true;
					resumeItem.setVisible(true);
					pauseItem.setVisible(false);
					pauseTimer();
				}
				gameView.invalidate();
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setPositiveButton(R.string.finish_label,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										final DialogInterface di, final int i) {
									finish();
								}
							})
					.setNegativeButton(R.string.cancel_label,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										final DialogInterface di, final int i) {
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Any key event sets backPressed, so a Back event after any earlier key
						// event closes the dialog and the activity; returning true consumes every
						// key.
						boolean backPressed;

						@Override
						public final boolean onKey(final DialogInterface di,
								final int keyCode, final KeyEvent event) {

							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (backPressed) {
									di.dismiss();
									finish();
								}
							}
							backPressed = true;
							return true;
						}
					}).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.caution_label)
					.setMessage(R.string.finish_message);

			// Saving is offered only once the board is ready.
			if (gameReady) {
				builder.setNeutralButton(R.string.save_label,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface di, final int i) {
								saveGame();
								finish();
							}
						});
			}
			builder.create();
			builder.show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_game:
			// A new game is offered only once the board is ready; restartGame relaunches this
			// activity.
			if (gameReady)
				restartGame();
			break;
		case R.id.menu_pause:
			if (!gameOver && !paused && gameReady) {
				resumeItem.setVisible(true);
				pauseItem.setVisible(false);
				paused = true;
				pauseTimer();
				gameView.invalidate();
			}
			break;
		case R.id.menu_resume:
			// Resume restarts the timer only when the board is ready, so resuming before that only
			// redraws.
			if (!gameOver && paused) {
				resumeItem.setVisible(false);
				pauseItem.setVisible(true);
				paused = false;
				if (gameReady)
					startTimer();
				gameView.invalidate();
			}
			break;
		case R.id.menu_lock:
			if (lockAllowed) {
				lockItem.setVisible(false);
				unlockItem.setVisible(true);
				locked = true;
			}
			break;
		case R.id.menu_unlock:
			if (lockAllowed) {
				lockItem.setVisible(true);
				unlockItem.setVisible(false);
				locked = false;
			}
			break;
		case R.id.menu_save:
			if (!gameOver && gameReady) {
				saveGame();
				finish();
			}
			break;
		case R.id.menu_finish:
			// After game over this opens ScoreActivity with the difficulty only, without saving a
			// score as openScoreScreen does.
			if (gameOver) {
				Intent intent = new Intent(this, ScoreActivity.class);
				intent.putExtra("key", true);
				intent.putExtra("diff_key", difficulty);
				if (difficulty == 4) {
					intent.putExtra("customX", rows);
					intent.putExtra("customY", columns);
					intent.putExtra("customBom", bombCount);
				}
				startActivity(intent);
				finish();
			} else
				finish();
			break;
		}
		return true;
	}

	/**
	 * Captures the zoom position for a later setUpViews and pauses a running game so time does not
	 * pass while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savedProgress = zoomBar.getProgress();
		if (gameReady && !gameOver) {
			if (!paused && timer != null)
				pauseTimer();
			paused = true;
			resumeItem.setVisible(true);
			pauseItem.setVisible(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu pauses a running game.
		if (!gameOver && !paused && gameReady) {
			paused = true;
			pauseTimer();
			gameView.invalidate();
		}

		// Item references are refreshed on every call; other methods use them, so showEndDialog
		// and the pause and resume actions need the menu prepared first.
		resumeItem = menu.findItem(R.id.menu_resume);
		pauseItem = menu.findItem(R.id.menu_pause);
		if (lockAllowed) {
			lockItem = menu.findItem(R.id.menu_lock);
			unlockItem = menu.findItem(R.id.menu_unlock);
		}
		newGameItem = menu.findItem(R.id.menu_new_game);
		MenuItem saveItem = menu.findItem(R.id.menu_save);
		if (gameReady && !gameOver) {
			if (gameReady) {
				if (paused) {
					resumeItem.setVisible(true);
					pauseItem.setVisible(false);
				} else {
					resumeItem.setVisible(false);
					pauseItem.setVisible(true);
				}
				saveItem.setVisible(true);
			}
		} else {
			resumeItem.setVisible(false);
			pauseItem.setVisible(false);
			saveItem.setVisible(false);
		}
		if (lockAllowed) {
			if (locked) {
				lockItem.setVisible(false);
				unlockItem.setVisible(true);
			} else {
				lockItem.setVisible(true);
				unlockItem.setVisible(false);
			}
		}
		menuPrepared = true;
		return true;
	}

	/**
	 * Rescales the board around the cell at the view's centre so it stays in place. Example:
	 * cellWidth 40 grows to 60, offset 0, width 400: centerX 200 gives cellX 5, oldX 200 and new x
	 * 300, so the delta is 100 and the offset becomes -100, inside the lower bound of -420 for 9
	 * columns.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		GameView view = gameView;
		int zoomLevel = seekBar.getProgress();

		// Stop any running scroll before zooming
		if (!view.scroller.isFinished()) {
			view.scroller.forceFinished(true);
		}

		view.zoomLevel = zoomLevel;
		view.updateZoom();

		// Find the cell at the centre of the view
		int centerX = view.getWidth() / 2 - view.scrollOffsetX;
		int centerY = view.getHeight() / 2 - view.scrollOffsetY;

		// cellWidth and cellHeight still hold the old size here; they are replaced below after
		// updateZoom sets the new zoom.
		int cellX = (int) (centerX / view.cellWidth);
		int cellY = (int) (centerY / view.cellHeight);

		// Pixel position of that cell at the old cell size
		int currentY = (int) (cellY * view.cellHeight);
		int oldY = currentY;
		int currentX = (int) (cellX * view.cellWidth);
		int oldX = currentX;

		// Scale the cell size to the new zoom
		view.cellWidth = view.baseCellWidth * view.zoom;
		view.cellHeight = view.baseCellHeight * view.zoom;

		// Pixel position of that cell at the new cell size
		currentX = (int) (cellX * view.cellWidth);
		currentY = (int) (cellY * view.cellHeight);

		// Scroll by the difference, kept within the board
		int scrollDeltaX = currentX - oldX;
		int scrollDeltaY = currentY - oldY;

		// The new offset is kept between -(columns-2)*cellWidth and getWidth()-2*cellWidth, so
		// at least two columns stay on screen at either edge; past a bound, the delta is set so
		// the offset lands exactly on it.
		if (view.scrollOffsetX - scrollDeltaX < -((view.columns - 2) * view.cellWidth)) {
			scrollDeltaX = (int) (view.scrollOffsetX + ((view.columns - 2) * view.cellWidth));
		} else if (view.scrollOffsetX - scrollDeltaX > (view.getWidth() - (view.cellWidth * 2))) {
			scrollDeltaX = (int) ((view.scrollOffsetX - view.getWidth()) + (view.cellWidth * 2));
		}
		if (view.scrollOffsetY - scrollDeltaY < -((view.rows - 2) * view.cellHeight)) {
			scrollDeltaY = (int) (view.scrollOffsetY + ((view.rows - 2) * view.cellHeight));
		} else if (view.scrollOffsetY - scrollDeltaY > (view.getHeight() - (view.cellHeight * 2))) {
			scrollDeltaY = (int) ((view.scrollOffsetY - view.getHeight()) + (view.cellHeight * 2));
		}
		view.scrollBy(scrollDeltaX, scrollDeltaY);

		// scrollOffsetX and scrollOffsetY are kept in step with the scroll by subtracting the same delta.
		view.scrollOffsetX -= scrollDeltaX;
		view.scrollOffsetY -= scrollDeltaY;

		view.rescaleBitmaps();
		view.invalidate();
	}

	/**
	 * Redraws the board when the activity returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		gameView.invalidate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		l.a((Context) this).a(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		l.a((Context) this).a();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Tables of board width, height and mine count per difficulty; any value without a case, such
	 * as 5, 6 or 7, keeps the starting 9, 9 and 10.
	 */
	public static final class Difficulty {
		public static int widthFor(final int d) {
			int result = 9;

			switch (d) {
			case 0:
				result = 9;
				break;
			case 1:
				result = 16;
				break;
			case 2:
				result = 16;
				break;
			case 3:
				result = 30;
				break;
			case 4:
				result = customWidth;
				break;
			default:
				break;
			}

			return result;
		}

		public static int heightFor(final int d) {
			int result = 9;

			switch (d) {
			case 0:
				result = 9;
				break;
			case 1:
				result = 16;
				break;
			case 2:
				result = 30;
				break;
			case 3:
				result = 30;
				break;
			case 4:
				result = customHeight;
				break;
			default:
				break;
			}

			return result;
		}

		public static int minesFor(final int d) {
			int result = 10;

			switch (d) {
			case 0:
				result = 10;
				break;
			case 1:
				result = 40;
				break;
			case 2:
				result = 99;
				break;
			case 3:
				result = 200;
				break;
			case 4:
				result = customMines;
				break;
			default:
				break;
			}

			return result;
		}
	}

	/**
	 * Accepts input made only of letters, digits, "_" and "@". A chunk ending in one whitespace
	 * character keeps its text and drops that space, e.g. "abc " becomes "abc". Anything else is
	 * rejected by returning "".
	 */
	final class NameFilter implements InputFilter {
		@Override
		public final CharSequence filter(CharSequence source, int start,
				int end, Spanned dest, int dstart, int dend) {
			if (source.toString().matches("^[A-Za-z0-9_@]+$")) {
				return source;
			} else if (source.toString().matches("^[A-Za-z0-9_@]+[\\s]$")) {
				return source.toString().subSequence(start, end - 1);
			} else {
				return "";
			}
		}

	}

	/**
	 * Four state words, all seeded from the current time, are shifted and XORed on each call.
	 */
	public static final class RandomGenerator {
		static long x = System.currentTimeMillis(), y = System.currentTimeMillis(),
				z = System.currentTimeMillis(), w = System.currentTimeMillis();

		/**
		 * Returns an index from 0 to num - 1. The remainder of a negative w is negative, e.g. -7 %
		 * 5 is -2, which Math.abs turns into 2.
		 */
		static int nextRandom(int num) {
			final int t = (int) (x ^ x << 11);
			x = y;
			y = z;
			z = w;
			w = t ^ t >> 8 ^ (w ^ w >> 19);
			// The state may be negative; keep the index within 0..num-1
			return (int) Math.abs(w % num);
		}

	}

	/**
	 * Serialises the board, encrypts the difficulty, the remaining time and three grids, and
	 * stores them in shared preferences for onCreate's difficulty 5 path. The order of values and
	 * their separators must match what onCreate parses.
	 */
	private void saveGame() {

		if (difficulty == 4) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt("customBom", bombCount).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt("customX", rows).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt("customY", columns).commit();
		}

		StringBuilder[] board = new StringBuilder[3];

		for (int i = 0; i < 3; i++)
			board[i] = new StringBuilder();

		// Example for a 2 by 2 board: values "0,1/9,1", opened "true,false/false,false", flags
		// "0,0/1,0"; "/" goes only between rows.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (j == 0) {
					board[0].append(String.valueOf(cells[i][j].value));
					board[1].append(String.valueOf(cells[i][j].opened));
					board[2].append(String.valueOf(cells[i][j].flag));
				} else {
					board[0].append("," + String.valueOf(cells[i][j].value));
					board[1].append("," + String.valueOf(cells[i][j].opened));
					board[2].append("," + String.valueOf(cells[i][j].flag));
				}
			}
			if (i < rows - 1) {
				board[0].append("/");
				board[1].append("/");
				board[2].append("/");
			}
		}

		try {
			SecretKeySpec keySpec = new SecretKeySpec(
					"PLACEHOLDER_KEY!".getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Initialising without parameters makes the cipher generate a new IV. Each doFinal
			// resets the cipher to that same state, so one stored IV decrypts all five values.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			FileOutputStream fos = openFileOutput("IV", MODE_PRIVATE);
			fos.write(cipher.getIV());
			fos.close();
			byte[][] diffTimeByte = new byte[][] {
					cipher.doFinal(String.valueOf(difficulty).getBytes()),
					cipher.doFinal(String.valueOf(remainingTime).getBytes()) };
			StringBuilder[] diffTime = new StringBuilder[2];
			for (int i = 0; i < 2; i++) {
				diffTime[i] = new StringBuilder();
				// Each ciphertext byte is written as a signed decimal, comma-separated, e.g. bytes
				// 0xF4 and 0x2D become "-12,45".
				for (int j = 0, length = diffTimeByte[i].length; j < length; j++) {
					diffTime[i].append(diffTimeByte[i][j]);
					if (j < length - 1)
						diffTime[i].append(",");
				}
			}

			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("difficulty", diffTime[0].toString()).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("time", diffTime[1].toString()).commit();

			byte[][] boardByte = new byte[3][];
			for (int i = 0; i < 3; i++) {
				boardByte[i] = cipher.doFinal(board[i].toString().getBytes());
			}

			for (int i = 0; i < 3; i++)
				board[i] = new StringBuilder();

			for (int i = 0; i < 3; i++)
				for (int j = 0, length = boardByte[i].length; j < length; j++) {
					board[i].append(boardByte[i][j]);
					if (j < length - 1)
						board[i].append(",");
				}

			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("field", board[0].toString()).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("fieldOpen", board[1].toString()).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("fieldFlag", board[2].toString()).commit();

		} catch (Exception e) {
			e.printStackTrace();
		}

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("continue", true).commit();
	}

	/**
	 * Starts ScoreActivity with the difficulty and result. A clear with real time also saves the
	 * score under the player's name and remembers that name. A custom game adds its sizes so the
	 * next game can be repeated.
	 */
	private void openScoreScreen() {
		if (playerName == null || playerName.length() == 0) {
			playerName = getResources().getText(R.string.default_name)
					.toString();
		}
		Intent intent = new Intent(this, ScoreActivity.class);
		intent.putExtra("key", true);
		intent.putExtra("diff_key", difficulty);
		String text = formatElapsed();
		// Same rule as buildScoreText: a clear timed "0.00" is reported as not cleared and is not
		// saved.
		if (!cleared || !text.equals("0.00")) {
			intent.putExtra("clear_key", cleared);
			if (cleared) {
				intent.putExtra("date_key", date);
				intent.putExtra("cur_scr_key", text);
				saveScore(playerName);
				getSharedPreferences("minekey", MODE_PRIVATE).edit()
						.putString("namekey", playerName).commit();
				if (scoreSent)
					intent.putExtra("acc_key", true);
			}
		} else
			intent.putExtra("clear_key", false);

		if (difficulty == 4) {
			intent.putExtra("customX", rows);
			intent.putExtra("customY", columns);
			intent.putExtra("customBom", bombCount);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Needs rows, columns and bombCount set first, since it sizes both grids and the mine counter
	 * from them.
	 */
	private void initBoard() {
		gameReady = false;
		gameOver = false;
		mineHit = false;

		cleared = false;
		scoreSent = false;

		locked = false;
		menuPrepared = false;

		revealed = new boolean[rows][columns];

		openedCount = 0;
		remainingBombs = bombCount;

		cells = new GameState[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cells[i][j] = new GameState();
			}
		}
		date = null;
	}

	/**
	 * Subtracts the time since the last tick or start, e.g. 60 ms after a tick at 99990000 leaves
	 * 99989940. Needs timer set by startTimer.
	 */
	private void pauseTimer() {
		long currentTime = System.currentTimeMillis();
		remainingTime -= currentTime - startTime;
		timer.cancel();
		updateTimerText(remainingTime);

	}

	/**
	 * Elapsed seconds with two decimals: 12350 ms gives "12.35", 12050 gives hundredths 5 padded
	 * to "12.05".
	 */
	private String formatElapsed() {
		StringBuilder elapsed = new StringBuilder();
		elapsed.append((100000000 - remainingTime) / 1000 + ".");

		long hundredths = (100000000 - remainingTime) % 1000 / 10;
		if (hundredths > 9)
			elapsed.append(hundredths);
		else
			elapsed.append("0" + hundredths);
		return elapsed.toString();
	}

	/**
	 * Opens every mine cell so the board shows all of them.
	 */
	public final void revealBombs() {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (cells[i][j].value >= 9)
					cells[i][j].opened = true;
			}
		}
	}

	/**
	 * Runs for the first click. Random mines avoid the 3 by 3 block around the clicked cell, so
	 * that cell and its neighbours are mine-free. The loop ends only if at least bombCount cells
	 * lie outside that block.
	 */
	public final void placeBombs(int clickedRow, int clickedColumn) {
		int placedBombs = 0;

		// 6 and 7: preset boards
		if (difficulty == 6) {
			// This layout is 9x9, so it assumes rows and columns of at most 9, which widthFor and
			// heightFor give for this value. It holds all its 10 bombs, so the random loop below
			// adds none.
			int[][] bombs = { { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 1, 1 },
					{ 2, 3, 3, 3, 3, 3, 3, 4, 9 }, { 9, 9, 9, 9, 9, 9, 9, 9, 9 } };
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					cells[i][j].value = bombs[i][j];
				}
			}
			placedBombs = bombCount;
		}

		if (difficulty == 7) {
			int[][] bombs = { { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 1, 1 },
					{ 2, 3, 3, 3, 3, 3, 3, 4, 9 }, { 9, 9, 9, 9, 9, 9, 9, 9, 9 },
					{ 2, 3, 3, 3, 3, 3, 3, 3, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					cells[i][j].value = bombs[i][j];
				}
			}
			placedBombs = bombCount;
		}

		while (placedBombs < bombCount) {
			int i = RandomGenerator.nextRandom(rows);
			int j = RandomGenerator.nextRandom(columns);

			// Skip cells that already hold a bomb or touch the first click
			if (cells[i][j].value >= 9
					|| (i >= clickedRow - 1 && i <= clickedRow + 1
							&& j >= clickedColumn - 1 && j <= clickedColumn + 1))
				continue;
			cells[i][j].value = 9;

			// All nine cells around the new mine gain one, the mine included, so a random mine
			// ends at 10 or more and never looks like a count.
			for (int x = -1; x <= 1; x++) {
				int newI = i + x;
				for (int y = -1; y <= 1; y++) {
					int newJ = j + y;
					if (newI >= 0 && newI < rows && newJ >= 0
							&& newJ < columns) {
						cells[newI][newJ].value++;
					}
				}
			}
			placedBombs++;
		}
	}

	/**
	 * result is true for a win. Marks the game over, stops the timer and hides menu items, so the
	 * options menu must already be prepared. It then shows a dialog with the time and, except for
	 * custom games, the stored statistics.
	 */
	public final void showEndDialog(final boolean result) {
		cleared = result;
		gameOver = true;
		pauseTimer();
		newGameItem.setVisible(false);
		resumeItem.setVisible(false);
		pauseItem.setVisible(false);

		// Input is limited to the name filter's characters and 16 of them, prefilled with the last
		// saved name.
		final EditText nameInput = new EditText(this);
		nameInput.setFilters(new InputFilter[] { new NameFilter(),
				new InputFilter.LengthFilter(16) });
		nameInput.setMaxLines(1);
		playerName = getSharedPreferences("minekey", MODE_PRIVATE).getString(
				"namekey", null);
		nameInput.setText(playerName);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(false);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getText(R.string.ok_label),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface di,
							final int which) {
						playerName = nameInput.getText().toString();
						openScoreScreen();
					}
				});
		// This button only keeps the typed name on a clear; the dialog closes and the board stays
		// on screen.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getText(R.string.display_label),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface di,
							final int which) {
						if (cleared)
							playerName = nameInput.getText().toString();
					}
				});

		String lastTime = formatElapsed();

		// Custom games, losses and zero-time clears offer a new game; a timed clear on a fixed
		// difficulty offers sending the score and shows the name box.
		if (difficulty == 4 || !cleared
				|| lastTime.equals("0.00")) {
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getText(R.string.new_game_label),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface di,
								final int which) {
							restartGame();
						}
					});
		} else {

			dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getText(R.string.send_score),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface di,
								final int which) {
							playerName = nameInput.getText().toString();
							scoreSent = true;
							openScoreScreen();
						}
					});
			dialog.setView(nameInput);
		}
		String score = null;
		if (difficulty != 4) {
			dbHelper = new DatabaseHelper(this);
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				StringBuilder key = new StringBuilder(DIFFICULTY + " = '");

				switch (difficulty) {
				case 0:
					key.append("Easy'");
					break;
				case 1:
					key.append("Medium'");
					break;
				case 2:
					key.append("Hard'");
					break;
				case 3:
					key.append("VeryHard'");
					break;
				default:
					key.append("Easy'");
					break;
				}
				Cursor c = db.query("minesweeper", scoreColumns,
						key.toString(), null, null, null, null);

				if (cleared) {
					score = getResources().getText(R.string.clear_text) + "\n"
							+ buildScoreText(c);
					dialog.setTitle(R.string.clear_title);
					dialog.setMessage(score);

				} else {
					score = getResources().getText(R.string.over_text) + "\n"
							+ buildScoreText(c);
					dialog.setTitle(R.string.over_title);
					dialog.setMessage(score);
				}
			} finally {
				dbHelper.close();
			}
		} else {
			if (cleared) {
				score = getResources().getText(R.string.clear_text) + "\n"
						+ getResources().getText(R.string.time_text) + " "
						+ lastTime;

				dialog.setTitle(R.string.clear_title);
				dialog.setMessage(score);
			} else {
				score = getResources().getText(R.string.over_text) + "\n"
						+ getResources().getText(R.string.time_text) + " "
						+ lastTime;

				dialog.setTitle(R.string.over_title);
				dialog.setMessage(score);
			}
		}

		dialog.show();

	}

	/**
	 * Blank for 0, otherwise the number, so a mine shows its stored value of 9 or more.
	 */
	protected final String getCellLabel(final int i, final int j) {
		String result = "";
		int value = cells[i][j].value;

		if (value == 0) {
			result = "";
		} else {
			result = String.valueOf(value);
		}

		return result;
	}

	/**
	 * Saves zoom settings, then relaunches this activity with the same difficulty, and custom
	 * sizes for difficulty 4, for a fresh board.
	 */
	public final void restartGame() {
		if (saveEnabled) {
			saveLastProgress(difficulty);
			saveZoomLock(difficulty);
		}
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("difficulty", difficulty);
		if (difficulty == 4) {
			intent.putExtra("customX", rows);
			intent.putExtra("customY", columns);
			intent.putExtra("customBom", bombCount);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Counts down from whatever remains, so a resumed game continues the elapsed time.
	 */
	public final void startTimer() {
		timer = new GameTimer(remainingTime);
		startTime = System.currentTimeMillis();
		timer.start();
	}

	/**
	 * Opens only cells that are still closed and not flagged 1; a question mark (2) does not block
	 * opening. openedCount grows once per cell.
	 */
	public final void openCell(int row, int column) {
		if (!cells[row][column].opened
				&& (cells[row][column].flag == 0 || cells[row][column].flag == 2)) {
			cells[row][column].opened = true;
			openedCount++;
		}
	}

	/**
	 * Cycles a closed cell: none to flag, flag to none, question mark to none. Only changes
	 * involving flag 1 move the counter, which is redrawn every time.
	 */
	public final void toggleFlag(int row, int column) {
		if (!cells[row][column].opened) { // Cell is not already opened
			switch (cells[row][column].flag) {
			case 0: // Not flagged
				cells[row][column].flag = 1;
				remainingBombs--;
				break;
			case 1: // Flagged
				cells[row][column].flag = 0;
				remainingBombs++;
				break;
			case 2: // Question
				cells[row][column].flag = 0;
				break;
			default:
				break;
			}
		}
		bombText.setText(Integer.toString(remainingBombs));
	}

	/**
	 * A flag becomes a question mark and gives its mine back to the counter; any other state
	 * becomes a flag.
	 */
	public final void toggleQuestion(int row, int column) {
		if (cells[row][column].flag == 1) {
			cells[row][column].flag = 2;
			remainingBombs++;
		} else {
			cells[row][column].flag = 1;
			remainingBombs--;
		}
		bombText.setText(Integer.toString(remainingBombs));
	}

	/**
	 * Opens the cell and all eight neighbours, recursing into each unvisited zero-valued
	 * neighbour. The revealed grid stops a cell from being expanded twice, and recursion depth can
	 * grow with the number of connected zero cells.
	 */
	final void floodOpen(int row, int column) {
		openCell(row, column);
		revealed[row][column] = true;
		for (int i = row - 1; i <= row + 1; i++) {
			for (int j = column - 1; j <= column + 1; j++) {
				if (i < 0 || i >= rows || j < 0 || j >= columns) {
				} else {
					if (cells[i][j].value == 0 && !revealed[i][j]) {
						floodOpen(i, j);
					}
					openCell(i, j);
				}
			}
		}
	}

}
