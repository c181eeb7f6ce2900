/*
 * Plays GameActivity the way a player does, sending touch events to its GameView at cell centres
 * computed from the view's cell size and scroll offset. Games start either from the home screen's
 * difficulty list with fromHome(), or with an explicit difficulty intent through start(). Fixed
 * generator seeds set before each test make every mine layout repeat. Time moves only when wait()
 * idles the main looper for a duration, so timer text and long-press thresholds follow exactly the
 * milliseconds the test advances. Results are read from game fields, text views, dialogs, toasts
 * and the database's summary table.
 */
package calrirel.android.products.minesweeper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import calrirel.android.products.minesweeper.DatabaseHelper;
import calrirel.android.products.minesweeper.GestureTracker;
import calrirel.android.products.minesweeper.HomeActivity;
import calrirel.android.products.minesweeper.R;
import calrirel.android.products.minesweeper.ScoreActivity;
import calrirel.android.products.minesweeper.ScoreActivityTest;
import scoreserver.ScoreServer;

/** The game, played as a player plays it: from the home screen, with touches on the board. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private GameView view;

    @Before
    public void seed() {
        // Setting all four static generator fields before each test gives every test the same mine
        // placement on every run.
        GameActivity.RandomGenerator.x = 123456789;
        GameActivity.RandomGenerator.y = 362436069;
        GameActivity.RandomGenerator.z = 521288629;
        GameActivity.RandomGenerator.w = 88675123;
        // Giving every source a 200 ms duration lets the media player shadow prepare any sound.
        // The create listener keeps the newest player for the sound test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        // idleFor moves the looper's clock forward, so SystemClock advances and posted timer
        // updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Checkbox preferences are stored as booleans, and list preferences as strings such as
        // "0.5".
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Picks a row of the home screen's difficulty list and returns what it starts, if anything. */
    private Intent fromHome(int row) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.start_button).performClick();
        // The list rows are 0 Easy, 1 Medium, 2 Hard, 3 VeryHard, 4 custom and 5 continue a saved
        // game. The result is null when the row only shows a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        return shadowOf(home).getNextStartedActivity();
    }

    private GameActivity start(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
        idle();
        view = game.gameView;
        return game;
    }

    private GameActivity start(int difficulty) {
        return start(new Intent(app, GameActivity.class).putExtra("difficulty", difficulty));
    }

    private void touch(int action, long downTime, float px, float py) {
        // Every event of one gesture shares the same downTime, so the view treats them as a single
        // touch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, px, py, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private float px(int x) {
        // Column x is centred at (x + 0.5) * cellWidth + scrollOffsetX. With cellWidth 40 and
        // offset -60, column 2 lies at 40.
        return (x + 0.5f) * view.cellWidth + view.scrollOffsetX;
    }

    private float py(int y) {
        return (y + 0.5f) * view.cellHeight + view.scrollOffsetY;
    }

    private void tap(int x, int y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, px(x), py(y));
        touch(MotionEvent.ACTION_UP, down, px(x), py(y));
        idle();
    }

    /**
     * The delay between down and up is looper time, so it decides whether GestureTracker reports a
     * tap or a long press.
     */
    private void press(int x, int y, int millis) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, px(x), py(y));
        wait(millis);
        touch(MotionEvent.ACTION_UP, down, px(x), py(y));
        idle();
    }

    private void longPress(int x, int y) {
        // Holding past the tap timeout plus the long-press timeout, with 10 ms to spare, makes the
        // press count as a long press.
        press(x, y, GestureTracker.tapTimeout + GestureTracker.longPressTimeout + 10);
    }

    private void drag(float dx, float dy, int steps, int millisPerStep) {
        long down = SystemClock.uptimeMillis();
        // The drag starts at the view's centre and moves in equal steps of dx * i / steps, so -60
        // over 6 steps moves 10 px each time.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= steps; i++) {
            wait(millisPerStep);
            touch(MotionEvent.ACTION_MOVE, down, x + dx * i / steps, y + dy * i / steps);
        }
        touch(MotionEvent.ACTION_UP, down, x + dx, y + dy);
        idle();
    }

    private boolean mine(int x, int y) {
        // A value of 9 or more marks a mine. Lower values are neighbour counts.
        return game.cells[x][y].value >= 9;
    }

    /**
     * count(true) counts mines. count(false) counts only opened safe cells.
     */
    private int count(boolean mines) {
        int n = 0;
        for (int x = 0; x < view.columns; x++)
            for (int y = 0; y < view.rows; y++)
                if (mine(x, y) == mines && (mines || game.cells[x][y].opened)) n++;
        return n;
    }

    private void openAllSafe() {
        for (int x = 0; x < view.columns; x++)
            for (int y = 0; y < view.rows; y++)
                if (!mine(x, y) && !game.cells[x][y].opened && !game.gameOver) tap(x, y);
    }

    private int[] firstMine() {
        for (int x = 0; x < view.columns; x++)
            for (int y = 0; y < view.rows; y++)
                if (mine(x, y)) return new int[] { x, y };
        return null;
    }

    private int[] closedSafe() {
        for (int x = 0; x < view.columns; x++)
            for (int y = 0; y < view.rows; y++)
                if (!mine(x, y) && !game.cells[x][y].opened) return new int[] { x, y };
        return null;
    }

    private String counter() {
        return ((TextView) game.findViewById(R.id.bom)).getText().toString();
    }

    private String timer() {
        return ((TextView) game.findViewById(R.id.timer)).getText().toString();
    }

    private Menu menu() {
        return shadowOf(game).getOptionsMenu();
    }

    private void select(int id) {
        game.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private long summary(String diff, String column) {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        Cursor c = db.query("minesweeper", new String[] { column }, "diff = ?", new String[] { diff }, null, null, null);
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    private List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records every string passed to drawText, so tests can check for
        // on-board text without reading pixels.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void newGameFromHomeListHasTheDifficultysSize() {
        // Each row lists columns, rows and mines for Easy, Medium and Hard.
        int[][] expected = { { 9, 9, 10 }, { 16, 16, 40 }, { 16, 30, 99 } };
        int[] titles = { R.string.easy_label, R.string.medium_label, R.string.hard_label };
        for (int row = 0; row < 3; row++) {
            start(fromHome(row));
            assertEquals(app.getString(titles[row]), game.getTitle().toString());
            assertEquals(expected[row][0], view.columns);
            assertEquals(expected[row][1], view.rows);
            assertEquals(String.valueOf(expected[row][2]), counter());
            // Mines are only placed on the first tap, so they are counted after tapping the far
            // corner.
            tap(view.columns - 1, view.rows - 1);
            assertEquals(expected[row][2], count(true));
        }
        // VeryHard stays locked with a toast until playveryhard is set, and then it starts a 30 by
        // 30 board with 200 mines.
        assertNull(fromHome(3));
        assertEquals(app.getString(R.string.not_condition), ShadowToast.getTextOfLatestToast());
        pref("playveryhard", true);
        start(fromHome(3));
        assertEquals(app.getString(R.string.veryhard_label), game.getTitle().toString());
        assertEquals(30, view.columns);
        assertEquals(30, view.rows);
        assertEquals("200", counter());
    }

    @Test
    public void customDialogKeepsItsBoundsAndStartsThatBoard() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.start_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        TextView valueX = dialog.findViewById(R.id.dialog_valueX);
        TextView valueBom = dialog.findViewById(R.id.dialog_valueBom);
        // X is clamped to the range 10 to 30, so 25 presses in either direction stop at the bound.
        for (int i = 0; i < 25; i++) dialog.findViewById(R.id.dialog_plusX_button).performClick();
        assertEquals("30", valueX.getText().toString());
        for (int i = 0; i < 25; i++) dialog.findViewById(R.id.dialog_minusX_button).performClick();
        assertEquals("10", valueX.getText().toString());
        SeekBar barY = dialog.findViewById(R.id.dialog_seekbarY);
        barY.setProgress(15);
        // Setting progress from code does not reach the dialog, so the listener is called
        // directly. Progress 15 gives Y 25, which means Y is progress plus 10.
        home.onProgressChanged(barY, 15, true);
        assertEquals("25", ((TextView) dialog.findViewById(R.id.dialog_valueY)).getText().toString());
        dialog.findViewById(R.id.dialog_plusX_button).performClick();
        dialog.findViewById(R.id.dialog_plusX_button).performClick();
        // 12 x 25 = 300 cells: 30 to 240 mines
        assertEquals("30", ((TextView) dialog.findViewById(R.id.dialog_textviewMinBom)).getText().toString());
        assertEquals("240", ((TextView) dialog.findViewById(R.id.dialog_textviewMaxBom)).getText().toString());
        // Minus at the minimum stays at 30, and plus at the maximum stays at 240. The final minus
        // leaves 239, which is the mine count the started board must have.
        dialog.findViewById(R.id.dialog_minusBom_button).performClick();
        assertEquals("30", valueBom.getText().toString());
        SeekBar barBom = dialog.findViewById(R.id.dialog_seekbarBom);
        barBom.setProgress(barBom.getMax());
        home.onProgressChanged(barBom, barBom.getMax(), true);
        dialog.findViewById(R.id.dialog_plusBom_button).performClick();
        assertEquals("240", valueBom.getText().toString());
        dialog.findViewById(R.id.dialog_minusBom_button).performClick();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // showDialog(0) shows the same dialog instance again, which is why the held reference
        // still works.
        home.showDialog(0);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        home.showDialog(0);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        start(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.custom_label), game.getTitle().toString());
        assertEquals(12, view.columns);
        assertEquals(25, view.rows);
        tap(11, 24);
        assertEquals(239, count(true));
    }

    @Test
    public void firstTapPlacesMinesAwayStartsTimerAndFloods() {
        start(0);
        assertFalse(game.gameReady);
        tap(4, 4);
        assertTrue(game.gameReady);
        // The first tap's 3 by 3 neighbourhood is kept free of mines, so the tapped cell is a 0
        // and opens a flood.
        for (int x = 3; x <= 5; x++)
            for (int y = 3; y <= 5; y++)
                assertFalse(mine(x, y));
        assertEquals(0, game.cells[4][4].value);
        // Every opened zero must have all of its in-bounds neighbours opened.
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if (game.cells[x][y].opened && game.cells[x][y].value == 0)
                    for (int i = Math.max(0, x - 1); i <= Math.min(8, x + 1); i++)
                        for (int j = Math.max(0, y - 1); j <= Math.min(8, y + 1); j++)
                            assertTrue(game.cells[i][j].opened);
        assertEquals(count(false), game.openedCount);
        assertTrue(game.openedCount > 9);
        // About 2.5 s after the first tap, the timer reads "2.".
        wait(2500);
        assertTrue(timer(), timer().startsWith("2."));
    }

    @Test
    public void longPressFlagsAndTapsCycleFlagAndQuestion() {
        // The preference "0.5" must set GestureTracker.longPressTimeout to 500 ms when the game
        // starts.
        pref("longpress_time", "0.5");
        start(0);
        assertEquals(500, GestureTracker.longPressTimeout);
        tap(4, 4);
        int[] m = firstMine();
        int[] safe = closedSafe();
        // A hold of tapTimeout plus 300 ms stays under the 500 ms long press, so it still opens
        // the cell.
        press(safe[0], safe[1], GestureTracker.tapTimeout + 300);
        assertEquals(0, game.cells[safe[0]][safe[1]].flag);
        assertTrue(game.cells[safe[0]][safe[1]].opened);
        // A long press toggles the flag between 0 and 1 and moves the counter between 10 and 9.
        longPress(m[0], m[1]);
        assertEquals(1, game.cells[m[0]][m[1]].flag);
        assertEquals("9", counter());
        longPress(m[0], m[1]);
        assertEquals(0, game.cells[m[0]][m[1]].flag);
        assertEquals("10", counter());
        longPress(m[0], m[1]);
        // Taps on a marked cell cycle it from flag 1 to question 2 and back, without opening it. A
        // question mark does not lower the counter.
        tap(m[0], m[1]);
        assertEquals(2, game.cells[m[0]][m[1]].flag);
        assertEquals("10", counter());
        tap(m[0], m[1]);
        assertEquals(1, game.cells[m[0]][m[1]].flag);
        assertEquals("9", counter());
        assertFalse(game.gameOver);
    }

    /** An opened number with a closed safe neighbour, or null. */
    private int[] chordCell() {
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++) {
                if (!game.cells[x][y].opened || game.cells[x][y].value == 0) continue;
                for (int i = Math.max(0, x - 1); i <= Math.min(8, x + 1); i++)
                    for (int j = Math.max(0, y - 1); j <= Math.min(8, y + 1); j++)
                        if (!game.cells[i][j].opened && !mine(i, j)) return new int[] { x, y, i, j };
            }
        return null;
    }

    @Test
    public void chordOpensNeighboursAndAWrongFlagLoses() {
        start(0);
        tap(4, 4);
        int[] c = chordCell();
        // Flagging every real mine around the number makes the flags match its value, so tapping
        // the number opens its other neighbours.
        for (int i = c[0] - 1; i <= c[0] + 1; i++)
            for (int j = c[1] - 1; j <= c[1] + 1; j++)
                if (i >= 0 && j >= 0 && i < 9 && j < 9 && mine(i, j)) longPress(i, j);
        tap(c[0], c[1]);
        assertTrue(game.cells[c[2]][c[3]].opened);
        assertFalse(game.gameOver);

        start(0);
        tap(4, 4);
        c = chordCell();
        // The second game flags the safe neighbour plus value - 1 real mines. The flag total then
        // matches the number but one flag is wrong, so chording with a long press opens a mine and
        // loses.
        int flags = game.cells[c[0]][c[1]].value;
        longPress(c[2], c[3]);
        for (int i = c[0] - 1; i <= c[0] + 1 && flags > 1; i++)
            for (int j = c[1] - 1; j <= c[1] + 1 && flags > 1; j++)
                if (i >= 0 && j >= 0 && i < 9 && j < 9 && mine(i, j)) {
                    longPress(i, j);
                    flags--;
                }
        longPress(c[0], c[1]);
        assertTrue(game.gameOver);
        assertEquals(app.getString(R.string.over_title), shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void clearShowsDialogSavesRecordAndOpensScores() {
        start(0);
        tap(4, 4);
        // A 3.5 s wait makes both the time and the best time in the clear message start with "3.".
        wait(3500);
        openAllSafe();
        assertTrue(game.gameOver);
        AlertDialog dialog = latestAlert();
        assertEquals(app.getString(R.string.clear_title), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(app.getString(R.string.time_text) + " 3.")
                && message.contains(app.getString(R.string.high_score_text) + " 3.") && message.contains("/20"));
        // A win counts one game and one clear for Easy.
        assertEquals(1, summary("Easy", "count"));
        assertEquals(1, summary("Easy", "clear"));
        ((EditText) shadowOf(dialog).getView()).setText("Alice");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent scores = shadowOf(game).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), scores.getComponent().getClassName());
        assertTrue(scores.getBooleanExtra("clear_key", false));
        assertTrue(scores.getStringExtra("cur_scr_key").startsWith("3."));
        assertEquals("Alice", app.getSharedPreferences("minekey", 0).getString("namekey", null));
        Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("select name, time from Easy", null);
        assertTrue(c.moveToFirst());
        assertEquals("Alice", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(game.isFinishing());
        ScoreActivity screen = Robolectric.buildActivity(ScoreActivity.class, scores).setup().get();
        idle();
        ListView easy = ((ListView[]) ReflectionHelpers.getField(screen, "listViews"))[0];
        // On the score screen, the new record is the top Easy row and is shown orange.
        assertEquals(app.getColor(R.color.orange), ((ColorDrawable) easy.getAdapter().getView(0, null, easy).getBackground()).getColor());
    }

    @Test
    public void onlyThirtyBestRecordsAreKept() {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // The thirty stored times run from 100 to 129. A clear under 3 s pushes out 129, which
        // leaves 30 rows with a maximum of 128.
        for (int i = 0; i < 30; i++) {
            ContentValues values = new ContentValues();
            values.put("time", 100f + i);
            values.put("date", "01/01/2026");
            values.put("name", "old" + i);
            db.insert("Easy", null, values);
        }
        db.close();
        start(0);
        tap(4, 4);
        wait(2000);
        openAllSafe();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("select max(time), count(*), min(time) from Easy", null);
        c.moveToFirst();
        assertEquals(30, c.getInt(1));
        assertEquals(128f, c.getFloat(0), 0.01);
        assertTrue(c.getFloat(2) < 3);
        c.close();
    }

    @Test
    public void hittingAMineLosesShowsMinesAndCountsAGame() {
        start(0);
        tap(4, 4);
        int[] m = firstMine();
        tap(m[0], m[1]);
        assertTrue(game.gameOver);
        AlertDialog dialog = latestAlert();
        assertEquals(app.getString(R.string.over_title), shadowOf(dialog).getTitle().toString());
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if (mine(x, y)) assertTrue(game.cells[x][y].opened);
        assertEquals(1, summary("Easy", "count"));
        assertEquals(0, summary("Easy", "clear"));
        int opened = game.openedCount;
        tap(0, 0);
        assertEquals(opened, game.openedCount);
    }

    @Test
    public void fiveClearsEachUnlockVeryHard() {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Medium and Hard already have 5 clears and Easy has 4, so a single Easy win gives five
        // clears at every level. That sets playveryhard and shows the unlock toast.
        db.execSQL("update minesweeper set count = 5, clear = 5 where diff in ('Medium', 'Hard')");
        db.execSQL("update minesweeper set count = 4, clear = 4 where diff = 'Easy'");
        db.close();
        start(0);
        tap(4, 4);
        wait(1000);
        openAllSafe();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("playveryhard", false));
        assertEquals(app.getString(R.string.play_veryhard_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customGameShowsOnlyItsTime() {
        // Difficulty 4 uses the custom extras for a 10 by 10 board with 10 mines.
        start(new Intent(app, GameActivity.class).putExtra("difficulty", 4).putExtra("customX", 10)
                .putExtra("customY", 10).putExtra("customBom", 10));
        tap(4, 4);
        wait(1500);
        openAllSafe();
        AlertDialog dialog = latestAlert();
        String message = shadowOf(dialog).getMessage().toString();
        // A custom clear shows only the clear text and a time of 1.5x s, with no best time. Its
        // neutral button starts a new game, and nothing is counted under Easy.
        assertTrue(message, message.matches(app.getString(R.string.clear_text) + "\n" + app.getString(R.string.time_text) + " 1\\.5\\d"));
        assertEquals(app.getString(R.string.new_game_label), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(0, summary("Easy", "count"));
    }

    @Test
    public void pauseStopsTheTimerAndResumeGoesOn() {
        start(0);
        tap(4, 4);
        wait(1500);
        // While paused, the board draws the pause label, the timer stays frozen and taps open
        // nothing.
        select(R.id.menu_pause);
        assertTrue(game.paused);
        assertTrue(drawnTexts().contains(app.getString(R.string.pause_label)));
        String stopped = timer();
        wait(3000);
        assertEquals(stopped, timer());
        int opened = game.openedCount;
        tap(0, 0);
        assertEquals(opened, game.openedCount);
        select(R.id.menu_resume);
        assertFalse(game.paused);
        assertFalse(drawnTexts().contains(app.getString(R.string.pause_label)));
        wait(1000);
        // The timer stood at about 1.5 s when paused, so one more second after resuming gives
        // "2.".
        assertTrue(timer(), timer().startsWith("2."));
    }

    @Test
    public void backDuringPlayPausesAndAsks() {
        start(0);
        tap(4, 4);
        // Back during play pauses the game and asks: negative keeps playing, and positive
        // finishes.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.paused);
        AlertDialog dialog = latestAlert();
        assertEquals(app.getString(R.string.finish_label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.save_label), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void saveAndContinueBringTheBoardBack() {
        // With no saved game, the continue row only shows a toast.
        Intent none = fromHome(5);
        assertNull(none);
        assertEquals(app.getString(R.string.nosavedata_message), ShadowToast.getTextOfLatestToast());
        start(1);
        tap(8, 8);
        int[] m = firstMine();
        // One mine is flagged, and the first closed unflagged cell is given a question mark by a
        // long press and then a tap. The counter reads 40 - 1 = 39.
        longPress(m[0], m[1]);
        int[] q = { -1, -1 };
        for (int x = 0; x < 16 && q[0] < 0; x++)
            for (int y = 0; y < 16; y++)
                if (!game.cells[x][y].opened && game.cells[x][y].flag == 0) {
                    q = new int[] { x, y };
                    break;
                }
        longPress(q[0], q[1]);
        tap(q[0], q[1]);
        wait(4000);
        GameState[][] before = game.cells;
        // Saving finishes the activity.
        select(R.id.menu_save);
        assertTrue(game.isFinishing());

        // Continuing restores the Medium board paused, with the timer near 4 s and every cell's
        // value, opened state and mark unchanged.
        start(fromHome(5));
        assertEquals(app.getString(R.string.medium_label), game.getTitle().toString());
        assertTrue(game.paused);
        assertTrue(timer(), timer().startsWith("4."));
        assertEquals("39", counter());
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++) {
                assertEquals(before[x][y].value, game.cells[x][y].value);
                assertEquals(before[x][y].opened, game.cells[x][y].opened);
                assertEquals(before[x][y].flag, game.cells[x][y].flag);
            }
        assertEquals(2, game.cells[q[0]][q[1]].flag);
        select(R.id.menu_resume);
        assertFalse(game.paused);
        wait(1000);
        assertTrue(timer(), timer().startsWith("5."));
        // The save is used up once it has been continued.
        assertNull(fromHome(5));
    }

    @Test
    public void zoomBarScalesAroundTheCentreAndLocks() {
        start(0);
        // This is the column under the view's horizontal centre, (width / 2 - scrollOffsetX) /
        // cellWidth. It must stay the same after zooming in.
        int centre = (int) ((view.getWidth() / 2f - view.scrollOffsetX) / view.cellWidth);
        float cell = view.cellWidth;
        SeekBar bar = game.findViewById(R.id.zoombar);
        bar.setProgress(60);
        assertTrue(view.cellWidth > cell * 1.5f);
        assertEquals(centre, (int) ((view.getWidth() / 2f - view.scrollOffsetX) / view.cellWidth));
        // The zoom image toggles whether the bar can be used.
        game.findViewById(R.id.zoomimg).performClick();
        assertFalse(bar.isEnabled());
        game.findViewById(R.id.zoomimg).performClick();
        assertTrue(bar.isEnabled());
    }

    @Test
    public void saveProgressKeepsZoomAndLockPerDifficulty() {
        // With save_progress on, zoom progress and lock survive a restart of the same difficulty,
        // while Medium starts back at 0.
        pref("save_progress", true);
        start(0);
        ((SeekBar) game.findViewById(R.id.zoombar)).setProgress(40);
        game.findViewById(R.id.zoomimg).performClick();
        controller.pause().stop().destroy();
        start(0);
        SeekBar bar = game.findViewById(R.id.zoombar);
        assertEquals(40, bar.getProgress());
        assertFalse(bar.isEnabled());
        start(1);
        assertEquals(0, ((SeekBar) game.findViewById(R.id.zoombar)).getProgress());
    }

    @Test
    public void dragScrollsWithinBoundsFlingAndLock() {
        pref("lock", true);
        start(0);
        // A slow drag does not fling, and the offsets follow the finger to within 12 px.
        drag(-60, -40, 6, 10);
        assertTrue(view.scroller.isFinished());
        assertEquals(-60, view.scrollOffsetX, 12);
        assertEquals(-40, view.scrollOffsetY, 12);
        // A very large drag is clamped at seven cell widths to the left.
        drag(-5000, 0, 10, 10);
        assertEquals(-(int) (7 * view.cellWidth), view.scrollOffsetX, 2);
        // Locking through the menu freezes drags, and unlocking lets them move the board again.
        select(R.id.menu_lock);
        assertTrue(game.locked);
        int x = view.scrollOffsetX;
        drag(100, 0, 5, 10);
        assertEquals(x, view.scrollOffsetX);
        select(R.id.menu_unlock);
        drag(100, 0, 5, 10);
        assertNotEquals(x, view.scrollOffsetX);

        // With smooth on, a quick two-step drag leaves a fling running, and a frame one second
        // later has moved more than 20 px further.
        pref("smooth", true);
        start(0);
        drag(40, 40, 2, 5);
        int afterDrag = view.scrollOffsetX;
        wait(1000);
        view.computeScroll(); // as the next frame does
        assertTrue(view.scrollOffsetX > afterDrag + 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsShowOnTheBoard() {
        pref("back_color", "White");
        pref("blocks_color", "Green");
        pref("small_frame_color", "Red");
        start(0);
        assertEquals(Color.WHITE, ((ColorDrawable) game.findViewById(R.id.background).getBackground()).getColor());
        Bitmap board = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(board));
        // The mini-map is a third of the board's base width plus 6 px. Its outer frame follows
        // blocks_color, and 3 px inside it follows small_frame_color.
        int miniWidth = (int) (view.baseCellWidth * 9 / 3) + 6;
        assertEquals(app.getColor(R.color.frame_green), board.getPixel(view.getWidth() - miniWidth, 50));
        assertEquals(app.getColor(R.color.small_frame_red), board.getPixel(view.getWidth() - miniWidth + 3, 50));
        assertEquals(Color.rgb(40, 150, 60), board.getPixel((int) px(0), (int) py(8)));
        pref("map", false);
        start(0);
        board.eraseColor(0);
        view.draw(new Canvas(board));
        // With the map off, the block colour reaches the view's right edge on row 0.
        assertEquals(Color.rgb(40, 150, 60), board.getPixel(view.getWidth() - 4, (int) py(0)));
    }

    @Test
    public void lostGameVibratesAndPlaysTheChosenSound() {
        pref("bomSound", true);
        pref("soundNumber", "bomsound3");
        start(0);
        tap(4, 4);
        int[] m = firstMine();
        tap(m[0], m[1]);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A loss vibrates for 300 ms and starts the chosen sound, and destroying the activity
        // releases the player.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        ShadowMediaPlayer player = shadowOf(lastPlayer);
        assertEquals(R.raw.bomsound3, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /**
     * Set by the create listener registered in seed().
     */
    private static android.media.MediaPlayer lastPlayer;

    @Test
    public void menuNewGameFinishAndBackAfterTheEnd() {
        start(new Intent(app, GameActivity.class).putExtra("difficulty", 4).putExtra("customX", 14)
                .putExtra("customY", 11).putExtra("customBom", 20));
        tap(0, 0);
        select(R.id.menu_new_game);
        Intent again = shadowOf(game).getNextStartedActivity();
        // A new game from the menu carries over all the custom extras.
        assertEquals(4, again.getIntExtra("difficulty", -1));
        assertEquals(14, again.getIntExtra("customX", -1));
        assertEquals(11, again.getIntExtra("customY", -1));
        assertEquals(20, again.getIntExtra("customBom", -1));
        start(0);
        select(R.id.menu_finish);
        assertTrue(game.isFinishing());
        // Finishing before the game ends opens nothing. After a loss, both finishing and Back open
        // ScoreActivity.
        assertNull(shadowOf(game).getNextStartedActivity());
        start(0);
        tap(4, 4);
        int[] m = firstMine();
        tap(m[0], m[1]);
        select(R.id.menu_finish);
        assertEquals(ScoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        start(0);
        tap(4, 4);
        m = firstMine();
        tap(m[0], m[1]);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ScoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningTheDeviceKeepsBoardTimeAndMarks() {
        start(2);
        tap(4, 4);
        int[] m = firstMine();
        longPress(m[0], m[1]);
        wait(2500);
        int opened = game.openedCount;
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change keeps the same instance, so the Hard board, its opened cells,
        // the flag, the counter of 99 - 1 = 98 and the running timer all carry over.
        controller.configurationChange(landscape);
        idle();
        assertTrue(game == controller.get());
        view = game.gameView;
        assertEquals(16, view.columns);
        assertEquals(30, view.rows);
        assertEquals(opened, game.openedCount);
        assertEquals(1, game.cells[m[0]][m[1]].flag);
        assertEquals("98", counter());
        assertTrue(timer(), timer().startsWith("2."));
        wait(1000);
        assertTrue(timer(), timer().startsWith("3."));
    }

    @Test
    public void sendScoreAfterAClearPostsItAndShowsTheWeeklyRanking() throws Exception {
        ScoreServer server = ScoreActivityTest.startServer(app);
        try {
            // Another phone's 1.5 s beats this clear of about 2 s. The neutral button sends the
            // score and opens the weekly ranking with two rows, with this player ranked second.
            ScoreActivityTest.post("other-phone", "Zed", "EasyData_Param", "1.5");
            start(0);
            tap(4, 4);
            wait(2000);
            openAllSafe();
            AlertDialog dialog = latestAlert();
            ((EditText) shadowOf(dialog).getView()).setText("Alice");
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            ScoreActivity scores = Robolectric.buildActivity(ScoreActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            idle();
            ListView easy = ((ListView[]) ReflectionHelpers.getField(scores, "listViews"))[0];
            assertEquals(2, easy.getAdapter().getCount());
            TextView name = easy.getAdapter().getView(1, null, easy).findViewById(R.id.name_text);
            assertEquals("Alice", name.getText().toString());
            String rank = ((TextView[]) ReflectionHelpers.getField(scores, "rankViews"))[0].getText().toString();
            assertTrue(rank, rank.contains(app.getString(R.string.your_rank) + "\t2"));
        } finally {
            server.stop();
        }
    }
}
