/*
 * Runs ScoreActivity for local records and online rankings against ScoreServer, which each test
 * starts on the port named by the http.proxyPort property. Local records are seeded through
 * DatabaseHelper with record(). Other players' online scores are sent with post(). The activity is
 * built with open(), and its private list and rank views are read by reflection through list(),
 * row() and rankText(). AsyncTasks run inline and the main looper is idled after each click or
 * menu choice, so every load has finished before the assertions read the views.
 */
package calrirel.android.products.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import calrirel.android.products.minesweeper.game.GameActivity;
import scoreserver.ScoreServer;

/** The score screen, local and online, against the score server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {
    /**
     * Scores are posted to this URL. The server started on the http.proxyPort port is expected to
     * receive the request.
     */
    static final String URL = "http://scores.example/guestbook";
    private final Context app = RuntimeEnvironment.getApplication();
    private ScoreServer server;
    private ScoreActivity scores;

    /**
     * Starts the score server's stand-in, gives the app its ranking folder with no cached ranking,
     * runs its loads in the caller's thread and names this phone "this-phone".
     */
    public static ScoreServer startServer(Context app) throws Exception {
        // The property must be set, because Integer.getInteger returns null otherwise and unboxing
        // it fails.
        ScoreServer server = ScoreServer.start(Integer.getInteger("http.proxyPort"));
        File dir = new File("/data/data/" + app.getPackageName());
        dir.mkdirs();
        // Deleting both cached ranking files makes the first online visit fetch from the server
        // instead of reading a file left by an earlier test.
        new File(dir, "WeeklyRanking.xml").delete();
        new File(dir, "Onlineing.xml").delete();
        // Running AsyncTasks on the calling thread makes each network load finish within the click
        // that starts it, so one idle() afterwards is enough.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The online test later posts as "this-phone" so that the activity can find its own row
        // and rank.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "this-phone");
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a score as another player's phone does. */
    public static void post(String phone, String name, String field, String time) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            // The form body names the phone, the player and one difficulty field, such as
            // EasyData_Param, followed by the time.
            out.write(("PhoneidData_Param=" + phone + "&NameData_Param=" + name + "&" + field + "=" + time
                    + "&RankingDate_Param=getdate&").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response waits until the server has stored the post before the test
        // goes on.
        connection.getInputStream().readAllBytes();
    }

    private ScoreActivity open(Intent intent) {
        // setup() runs create, start and resume, and idle() then runs any work the activity posted
        // while starting.
        scores = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
        idle();
        return scores;
    }

    private Menu menu() {
        return shadowOf(scores).getOptionsMenu();
    }

    private void select(int id) {
        scores.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private ListView list(int tab) {
        // The views are read from the private array, indexed by tab from 0 for Easy to 3 for
        // VeryHard.
        return ((ListView[]) ReflectionHelpers.getField(scores, "listViews"))[tab];
    }

    private String rankText(int tab) {
        return ((TextView[]) ReflectionHelpers.getField(scores, "rankViews"))[tab].getText().toString();
    }

    private ScoreRecord row(int tab, int position) {
        return (ScoreRecord) list(tab).getAdapter().getItem(position);
    }

    private int rowColor(int tab, int position) {
        // Builds a fresh row view for the position so its background colour can be read without a
        // layout pass.
        View row = list(tab).getAdapter().getView(position, null, list(tab));
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * Each call adds one record and raises count by 2 and clear by 1, so a single call stands for
     * two games with one clear.
     */
    private void record(String table, float time, String name, String date) {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("date", date);
        values.put("name", name);
        db.insert(table, null, values);
        db.execSQL("update minesweeper set count = count + 2, clear = clear + 1 where diff = ?", new Object[] { table });
        db.close();
    }

    /**
     * These are the extras ScoreActivity reads after a finished game: the difficulty index, the
     * clear flag, and the score and date of the row to highlight.
     */
    private Intent afterClear(int difficulty, String time, String date) {
        return new Intent(app, ScoreActivity.class).putExtra("key", true).putExtra("diff_key", difficulty)
                .putExtra("clear_key", true).putExtra("cur_scr_key", time).putExtra("date_key", date);
    }

    @Test
    public void localRecordsInFourTabsFollowingThePager() {
        record("Easy", 20.5f, "Bob", "12/01/2026");
        record("Easy", 12.25f, "Alice", "12/02/2026");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.score_button).performClick();
        open(shadowOf(home).getNextStartedActivity());
        TabHost tabs = scores.findViewById(android.R.id.tabhost);
        ViewPager pager = scores.findViewById(R.id.pager);
        assertNotNull(shadowOf(tabs).getSpecByTag("tab4"));
        assertNull(shadowOf(tabs).getSpecByTag("tab5"));
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(2, list(0).getAdapter().getCount());
        // Rows are sorted by time with ranks from 1, and times are shown with two decimals, so
        // 20.5 becomes "20.50".
        ScoreRecord first = row(0, 0);
        assertEquals(1, first.rank);
        assertEquals("12.25", first.time);
        assertEquals("Alice", first.name);
        assertEquals("12/02/2026", first.date);
        assertEquals("20.50", row(0, 1).time);
        // Two record() calls give 4 games and 2 clears, so the rank text shows 4 and 50.00%.
        assertTrue(rankText(0), rankText(0).contains("4") && rankText(0).contains("50.00%"));
        // Medium has no games, so its tab shows not_play_text in place of a rate.
        assertTrue(rankText(1).contains(app.getString(R.string.not_play_text)));
        // The tabs and the pager follow each other in both directions.
        tabs.setCurrentTab(2);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getCurrentTab());
        // Opened without clear extras, the share and new-game items are hidden.
        assertFalse(menu().findItem(R.id.menu_share).isVisible());
        assertFalse(menu().findItem(R.id.menu_new_game).isVisible());

        record("Hard", 99.1f, "Carol", "12/03/2026");
        record("Hard", 80.5f, "Dave", "12/04/2026");
        // Hard's records sort as 80.5 then 99.1. The cleared score 99.10 dated 12/03/2026 is
        // therefore at position 1 and shown orange, while position 0 keeps the tab's colour.
        open(afterClear(2, "99.10", "12/03/2026"));
        assertEquals(2, ((TabHost) scores.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(2, ((ViewPager) scores.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(app.getColor(R.color.orange), rowColor(2, 1));
        assertEquals(app.getColor(R.color.tabcolor2), rowColor(2, 0));
    }

    @Test
    public void deleteRecordsEmptiesEveryTableAfterConfirmation() {
        record("Easy", 20.5f, "Bob", "12/01/2026");
        record("VeryHard", 200.5f, "Bob", "12/01/2026");
        open(new Intent(app, ScoreActivity.class));
        // Deletion only happens after the dialog's positive button is clicked, and the screen then
        // finishes.
        select(R.id.menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scores.isFinishing());
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        for (String table : new String[] { "Easy", "Medium", "Hard", "VeryHard" }) {
            Cursor c = db.rawQuery("select count(*) from " + table, null);
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
            c.close();
        }
        // After deletion all four summary rows are back to zero games, zero clears, a time above
        // 9999 and date "-".
        Cursor c = db.rawQuery("select count(*) from minesweeper where count = 0 and clear = 0 and time > 9999 and date = '-'", null);
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
        c.close();
    }

    @Test
    public void afterAClearShareTweetNewGameAndUp() {
        // Difficulty 1 is Medium, so both the shared text and the tweet URL must carry the Medium
        // label and the time 33.40.
        open(afterClear(1, "33.40", "12/16/2026"));
        assertTrue(menu().findItem(R.id.menu_share).isVisible());
        assertTrue(menu().findItem(R.id.menu_twitter).isVisible());
        select(R.id.menu_share);
        Intent chooser = shadowOf(scores).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(R.string.medium_label)) && text.contains("33.40"));
        select(R.id.menu_twitter);
        Intent tweet = shadowOf(scores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?"));
        assertTrue(tweet.getDataString().contains(app.getString(R.string.medium_label)) && tweet.getDataString().contains("33.40"));
        select(R.id.menu_new_game);
        Intent game = shadowOf(scores).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("difficulty", -1));
        open(afterClear(1, "33.40", "12/16/2026"));
        // The Up item, android.R.id.home, goes back to HomeActivity.
        scores.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(scores).getNextStartedActivity().getComponent().getClassName());
        // Difficulty 4, a custom board, hides sharing.
        open(afterClear(4, "33.40", "12/16/2026"));
        assertFalse(menu().findItem(R.id.menu_share).isVisible());
    }

    @Test
    public void onlineRankingWeeklyTotalUpdateAndLocal() throws Exception {
        // Thirty-five phones post Easy times from 10.5 to 44.5. The fourth posts under an
        // @-prefixed name so that its row links to a profile.
        for (int i = 0; i < 35; i++) post("phone" + i, i == 3 ? "@alice" : "player" + i, "EasyData_Param", (10 + i) + ".5");
        record("Easy", 20.5f, "Bob", "12/01/2026");
        open(new Intent(app, ScoreActivity.class));
        scores.findViewById(R.id.online_button).performClick();
        idle();
        // The weekly view shows the best 30 of the 35 scores. This phone has not posted, so its
        // rank text uses outsiderank.
        assertEquals(30, list(0).getAdapter().getCount());
        assertEquals("10.50", row(0, 0).time);
        assertTrue(rankText(0).contains(app.getString(R.string.outsiderank)));
        assertTrue(menu().findItem(R.id.menu_update).isVisible());
        // Position 3 is the @-named player. Clicking the row opens a profile URL built from the
        // name without the "@".
        list(0).performItemClick(null, 3, 3);
        assertEquals("http://twitter.com/#!/alice", shadowOf(scores).getNextStartedActivity().getDataString());
        ((View[]) ReflectionHelpers.getField(scores, "totalButtons"))[0].performClick();
        idle();
        // The total view lists all 35 scores.
        assertEquals(35, list(0).getAdapter().getCount());
        // After this phone posts 9.5 and an update is run, it leads a list of 36 and its rank text
        // shows 1.
        post("this-phone", "Me", "EasyData_Param", "9.5");
        select(R.id.menu_update);
        assertEquals(36, list(0).getAdapter().getCount());
        assertEquals("Me", row(0, 0).name);
        assertTrue(rankText(0), rankText(0).contains(app.getString(R.string.your_rank) + "\t1"));
        ((View[]) ReflectionHelpers.getField(scores, "weeklyButtons"))[0].performClick();
        idle();
        // Returning to the weekly view caps the list at 30 again.
        assertEquals(30, list(0).getAdapter().getCount());
        ((View[]) ReflectionHelpers.getField(scores, "localButtons"))[0].performClick();
        idle();
        // The local view shows only the single database record, and the update item is hidden
        // outside the online views.
        assertEquals(1, list(0).getAdapter().getCount());
        assertEquals("Bob", row(0, 0).name);
        assertFalse(menu().findItem(R.id.menu_update).isVisible());
    }

    @Test
    public void rowsWithoutADateHideOnlyTheirOwnAndAreNotHighlighted() {
        open(new Intent(app, ScoreActivity.class));
        // The first record has no date, and the second has one.
        List<ScoreRecord> records = new ArrayList<>(List.of(new ScoreRecord(1, "10.50", "Bob", null),
                new ScoreRecord(2, "11.50", "Ann", "12/01/2026")));
        // A highlight index of -1 highlights no row.
        RecordAdapter adapter = new RecordAdapter(scores, records, -1);
        View row = adapter.getView(0, null, list(0));
        assertEquals(View.GONE, row.findViewById(R.id.date_text).getVisibility());
        // Reusing the same row view for a dated record must make the date visible again, so hiding
        // applies only to the undated row.
        row = adapter.getView(1, row, list(0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_text).getVisibility());
        // Even with a matching time, the undated row is not highlighted and keeps tabcolor2.
        row = new RecordAdapter(scores, records, "10.50", "12/01/2026").getView(0, null, list(0));
        assertEquals(app.getColor(R.color.tabcolor2), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void aFailedFirstOnlineLoadCachesNothingSoTheNextVisitFetches() throws Exception {
        server.stop();
        // The port is taken by a server that answers every request with 503, so the first online
        // load fails.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort")), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        open(new Intent(app, ScoreActivity.class));
        scores.findViewById(R.id.online_button).performClick();
        idle();
        down.stop(0);
        // The failed load must not write a cached ranking.
        assertFalse(new File("/data/data/" + app.getPackageName() + "/WeeklyRanking.xml").exists());
        server = ScoreServer.start(Integer.getInteger("http.proxyPort"));
        post("phone1", "Ann", "EasyData_Param", "10.5");
        open(new Intent(app, ScoreActivity.class));
        scores.findViewById(R.id.online_button).performClick();
        idle();
        // With no cache, the next visit fetches again and sees the one score posted since.
        assertEquals(1, list(0).getAdapter().getCount());
    }
}
