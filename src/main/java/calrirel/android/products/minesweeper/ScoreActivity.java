/*
 * Shows minesweeper records per difficulty in four swipeable tabs. Each page can show local
 * records read from a SQLite database, or online total and weekly rankings fetched by HTTP POST
 * and cached as XML files in the app's data directory. onCreate reads the difficulty and
 * custom-board extras, builds the pages with setupTabs and starts LocalLoadTask, whose completion
 * fills the lists through showLocalScores. It also starts a mode 0 ScoreLoadTask when the intent
 * carries a score to submit. Buttons and the update menu start further ScoreLoadTask runs, and the
 * show methods rebind the adapters and set the loaded and weeklyMode flags that
 * onPrepareOptionsMenu reads. All per-difficulty arrays use index 0 to 3 for easy, medium, hard
 * and very hard.
 */
package calrirel.android.products.minesweeper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.logging.l;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import calrirel.android.products.minesweeper.game.GameActivity;

public class ScoreActivity extends Activity implements View.OnClickListener, MinesweeperColumns {
	/**
	 * Custom board mine count and size, read in onCreate with defaults 10, 9 and 9. They are
	 * passed on to GameActivity only when difficulty is 4.
	 */
	private int customBom;
	private int customX;
	private int customY;

	/**
	 * Difficulty 0 to 3 picks the starting tab, the local page that gets the current score, the
	 * posted score field and the share text; 4 marks a custom board.
	 */
	private int difficulty;
	/**
	 * Score string from the "cur_scr_key" extra, set only when "acc_key" is true; the mode 0 load
	 * posts it.
	 */
	private String currentScore;
	/**
	 * Created during construction on the main thread, so runnables posted by the load tasks run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * True from LocalLoadTask.onPreExecute until its onPostExecute; onKeyDown swallows Back while
	 * it is set.
	 */
	private boolean loading = false;
	/**
	 * True only while an online list is shown; onPrepareOptionsMenu shows the update item only
	 * then.
	 */
	private boolean loaded;
	/**
	 * Copied from the "key" extra in setupTabs; decides whether the new-game menu item is visible.
	 */
	private boolean showNewGame;
	/**
	 * Tells which online list is on screen, so the update menu reloads weekly data when true and
	 * total data otherwise.
	 */
	private boolean weeklyMode = false;

	private DatabaseHelper dbHelper;
	private LocalLoadTask loadTask;
	private View progressView;
	/**
	 * Per-difficulty summary text (games, wins, rate or not-played line) built by LocalLoadTask
	 * and shown above each local list.
	 */
	private StringBuilder[] rankTexts = new StringBuilder[4];
	/**
	 * Three sets of per-difficulty lists: local records, total ranking capped at 100 and weekly
	 * ranking capped at 30, each filled by appending.
	 */
	private ArrayList<ScoreRecord>[] localEntries = new ArrayList[4];
	private ArrayList<ScoreRecord>[] totalEntries = new ArrayList[4];
	private ArrayList<ScoreRecord>[] weeklyEntries = new ArrayList[4];

	MenuItem menuUpdate;

	/**
	 * pending starts true and is cleared by the first click or by a finished load; cached turns
	 * true only after a load has finished. Together they make the first click start a load, make
	 * clicks during a load do nothing, and make later clicks redisplay the stored lists.
	 */
	boolean totalPending = true;
	boolean totalCached = false;
	boolean weeklyPending = true;
	boolean weeklyCached = false;
	/**
	 * Index in the matching entry list of the player's own record, or -1 when the server sent
	 * none; the parser stores the list size at the own_ranking tag.
	 */
	private int[] totalOwnRank = new int[4];
	private int[] weeklyOwnRank = new int[4];

	/**
	 * One button of each kind per page; every show method updates all four pages together so the
	 * pages never disagree.
	 */
	private Button[] localButtons = new Button[4];
	private Button[] onlineButtons = new Button[4];
	private Button[] totalButtons = new Button[4];
	private Button[] weeklyButtons = new Button[4];

	/**
	 * List and summary text views of each page, filled in setupTabs and rebound by the show
	 * methods.
	 */
	private ListView[] listViews = new ListView[4];
	private TextView[] rankViews = new TextView[4];

	/**
	 * Builds the layout and fills the per-page view arrays. Because setContentView replaces the
	 * whole view tree, calling it again (as onConfigurationChanged does) rebinds every array to
	 * the new views, which then need a show method to get their adapters back.
	 */
	private void setupTabs() {
		setContentView(R.layout.score_tabs_pager);

		View[] scorePages = new View[4];
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < 4; i++) {
			// Inflated without a parent; TabPagerAdapter.instantiateItem attaches each page to the
			// pager when it is needed.
			scorePages[i] = inflater.inflate(R.layout.score_page, null);
			localButtons[i] = ((Button) scorePages[i].findViewById(R.id.local_button));
			localButtons[i].setOnClickListener(this);
			onlineButtons[i] = ((Button) scorePages[i].findViewById(R.id.online_button));
			onlineButtons[i].setOnClickListener(this);
			totalButtons[i] = ((Button) scorePages[i].findViewById(R.id.total_button));
			totalButtons[i].setOnClickListener(this);
			weeklyButtons[i] = ((Button) scorePages[i].findViewById(R.id.weekly_button));
			weeklyButtons[i].setOnClickListener(this);

			listViews[i] = ((ListView) scorePages[i].findViewById(R.id.score_list));
			rankViews[i] = ((TextView) scorePages[i].findViewById(R.id.statetext));
		}

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this, tabHost, viewPager);

		// Tabs must be added in array order, because TabPagerAdapter maps tab index, pager
		// position and difficulty index one to one.
		tabPagerAdapter.addTab(tabHost.newTabSpec("tab1").setIndicator(new TabIndicatorView(this, getResources().getText(R.string.easy_label).toString())), scorePages[0]);
		tabPagerAdapter.addTab(tabHost.newTabSpec("tab2").setIndicator(new TabIndicatorView(this, getResources().getText(R.string.medium_label).toString())), scorePages[1]);
		tabPagerAdapter.addTab(tabHost.newTabSpec("tab3").setIndicator(new TabIndicatorView(this, getResources().getText(R.string.hard_label).toString())), scorePages[2]);
		tabPagerAdapter.addTab(tabHost.newTabSpec("tab4").setIndicator(new TabIndicatorView(this, getResources().getText(R.string.veryhard_label).toString())), scorePages[3]);

		// The total and weekly toggles stay hidden until an online list is first shown.
		for (int i = 0; i < 4; i++) {
			totalButtons[i].setVisibility(View.GONE);
			weeklyButtons[i].setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		showNewGame = intent.getBooleanExtra("key", false);

		((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());

		// Custom games (4) have no tab of their own and open on the easy tab; values outside 0 to
		// 4 leave the tab TabHost selected on setup.
		if ((difficulty == 0) || (difficulty == 4))
			tabHost.setCurrentTab(0);
		else if (difficulty == 1) {
			tabHost.setCurrentTab(1);
		} else if (difficulty == 2) {
			tabHost.setCurrentTab(2);
		} else if (difficulty == 3) {
			tabHost.setCurrentTab(3);
		}
		// Inflated once and set as the update item's action view while a refresh runs;
		// ScoreLoadTask.onPostExecute removes it.
		progressView = getLayoutInflater().inflate(R.layout.progress, null);
	}

	/**
	 * Gives each difficulty an empty total list and no own rank. parseScores numbers records by
	 * list size, so emptying restarts ranks at 1 and keeps a reload from appending after old
	 * entries.
	 */
	private void resetTotalLists() {
		for (int i = 0; i < 4; i++) {
			totalEntries[i] = new ArrayList<>();
			totalOwnRank[i] = -1;
		}
	}

	/**
	 * Same reset for the weekly lists, used before a weekly download and in onCreate.
	 */
	private void resetWeeklyLists() {
		for (int i = 0; i < 4; i++) {
			weeklyEntries[i] = new ArrayList<>();
			weeklyOwnRank[i] = -1;
		}
	}

	/**
	 * Rebinds every page to the weekly ranking and passes each page's own-rank index to its
	 * adapter. Tapping an entry whose name starts with "@" opens a viewer on a URL built from the
	 * rest of the name. It then marks an online list as loaded and switches the buttons so weekly
	 * is disabled and local and total are enabled.
	 */
	final void showWeeklyScores() {
		RecordAdapter easyAdapter = new RecordAdapter(this, weeklyEntries[0], weeklyOwnRank[0]);
		listViews[0].setAdapter(easyAdapter);
		listViews[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is looked up in the array when the tap happens, not when the listener
				// is made.
				ScoreRecord record = weeklyEntries[0].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		// The bound 30 matches the weekly cap in parseScores. Example: weeklyOwnRank[0] = 4 shows
		// the rank of the fifth stored record, 5; -1 shows the outside-rank text.
		if ((weeklyOwnRank[0] >= 0) && (weeklyOwnRank[0] < 30))
			rankViews[0].setText("	" + getText(R.string.your_rank).toString() + "	" + weeklyEntries[0].get(weeklyOwnRank[0]).rank + "\n");
		else {
			rankViews[0].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter mediumAdapter = new RecordAdapter(this, weeklyEntries[1], weeklyOwnRank[1]);
		listViews[1].setAdapter(mediumAdapter);
		listViews[1].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = weeklyEntries[1].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((weeklyOwnRank[1] >= 0) && (weeklyOwnRank[1] < 30))
			rankViews[1].setText("	" + getText(R.string.your_rank).toString() + "	" + weeklyEntries[1].get(weeklyOwnRank[1]).rank + "\n");
		else {
			rankViews[1].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter hardAdapter = new RecordAdapter(this, weeklyEntries[2], weeklyOwnRank[2]);
		listViews[2].setAdapter(hardAdapter);
		listViews[2].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = weeklyEntries[2].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((weeklyOwnRank[2] >= 0) && (weeklyOwnRank[2] < 30))
			rankViews[2].setText("	" + getText(R.string.your_rank).toString() + "	" + weeklyEntries[2].get(weeklyOwnRank[2]).rank + "\n");
		else {
			rankViews[2].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter veryhardAdapter = new RecordAdapter(this, weeklyEntries[3], weeklyOwnRank[3]);
		listViews[3].setAdapter(veryhardAdapter);
		listViews[3].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = weeklyEntries[3].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((weeklyOwnRank[3] >= 0) && (weeklyOwnRank[3] < 30))
			rankViews[3].setText("	" + getText(R.string.your_rank).toString() + "	" + weeklyEntries[3].get(weeklyOwnRank[3]).rank + "\n");
		else {
			rankViews[3].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		// loaded makes the update item visible once invalidateOptionsMenu rebuilds the menu.
		this.loaded = true;
		this.weeklyMode = true;

		// The online button is disabled because an online list is already on screen; the weekly
		// button is disabled as the current choice.
		for (int i = 0; i < 4; i++) {
			this.localButtons[i].setEnabled(true);
			this.onlineButtons[i].setEnabled(false);
			this.totalButtons[i].setVisibility(View.VISIBLE);
			this.weeklyButtons[i].setVisibility(View.VISIBLE);
			this.totalButtons[i].setEnabled(true);
			this.weeklyButtons[i].setEnabled(false);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Same rebinding as showWeeklyScores but over the total lists. It leaves weeklyMode false so
	 * the update menu reloads total data, and disables the total button instead of the weekly one.
	 */
	final void showTotalScores() {
		RecordAdapter easyAdapter = new RecordAdapter(this, totalEntries[0], totalOwnRank[0]);
		listViews[0].setAdapter(easyAdapter);
		listViews[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = totalEntries[0].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		// Bound 100 matches the cap parseScores uses for total lists.
		if ((totalOwnRank[0] >= 0) && (totalOwnRank[0] < 100))
			rankViews[0].setText("	" + getText(R.string.your_rank).toString() + "	" + totalEntries[0].get(totalOwnRank[0]).rank + "\n");
		else {
			rankViews[0].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter mediumAdapter = new RecordAdapter(this, totalEntries[1], totalOwnRank[1]);
		listViews[1].setAdapter(mediumAdapter);
		listViews[1].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = totalEntries[1].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((totalOwnRank[1] >= 0) && (totalOwnRank[1] < 100))
			rankViews[1].setText("	" + getText(R.string.your_rank).toString() + "	" + totalEntries[1].get(totalOwnRank[1]).rank + "\n");
		else {
			rankViews[1].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter hardAdapter = new RecordAdapter(this, totalEntries[2], totalOwnRank[2]);
		listViews[2].setAdapter(hardAdapter);
		listViews[2].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = totalEntries[2].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((totalOwnRank[2] >= 0) && (totalOwnRank[2] < 100))
			rankViews[2].setText("	" + getText(R.string.your_rank).toString() + "	" + totalEntries[2].get(totalOwnRank[2]).rank + "\n");
		else {
			rankViews[2].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		RecordAdapter veryhardAdapter = new RecordAdapter(this, totalEntries[3], totalOwnRank[3]);
		listViews[3].setAdapter(veryhardAdapter);
		listViews[3].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = totalEntries[3].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		if ((totalOwnRank[3] >= 0) && (totalOwnRank[3] < 100))
			rankViews[3].setText("	" + getText(R.string.your_rank).toString() + "	" + totalEntries[3].get(totalOwnRank[3]).rank + "\n");
		else {
			rankViews[3].setText("	" + getText(R.string.your_rank).toString() + "	" + getText(R.string.outsiderank).toString() + "\n");
		}
		this.loaded = true;
		this.weeklyMode = false;

		for (int i = 0; i < 4; i++) {
			this.localButtons[i].setEnabled(true);
			this.onlineButtons[i].setEnabled(false);
			this.totalButtons[i].setVisibility(View.VISIBLE);
			this.weeklyButtons[i].setVisibility(View.VISIBLE);
			this.totalButtons[i].setEnabled(false);
			this.weeklyButtons[i].setEnabled(true);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Binds each page to its local records. Only the page of the just-played difficulty gets the
	 * current score and date from the intent, so RecordAdapter receives nulls on the other pages;
	 * a custom game (4) passes nulls everywhere.
	 */
	final void showLocalScores() {
		Intent intent = getIntent();
		String currentScore = intent.getStringExtra("cur_scr_key");
		String currentDate = intent.getStringExtra("date_key");

		RecordAdapter easyAdapter = difficulty == 0 ? new RecordAdapter(this, localEntries[0], currentScore, currentDate) : new RecordAdapter(this, localEntries[0], null, null);
		listViews[0].setAdapter(easyAdapter);
		listViews[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = localEntries[0].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		// The text was built by LocalLoadTask, so a call before that load finishes shows an empty
		// summary.
		rankViews[0].setText(rankTexts[0]);
		RecordAdapter mediumAdapter = difficulty == 1 ? new RecordAdapter(this, localEntries[1], currentScore, currentDate) : new RecordAdapter(this, localEntries[1], null, null);
		listViews[1].setAdapter(mediumAdapter);
		listViews[1].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = localEntries[1].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		rankViews[1].setText(rankTexts[1]);
		RecordAdapter hardAdapter = difficulty == 2 ? new RecordAdapter(this, localEntries[2], currentScore, currentDate) : new RecordAdapter(this, localEntries[2], null, null);
		listViews[2].setAdapter(hardAdapter);
		listViews[2].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = localEntries[2].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		rankViews[2].setText(rankTexts[2]);
		RecordAdapter veryhardAdapter = difficulty == 3 ? new RecordAdapter(this, localEntries[3], currentScore, currentDate) : new RecordAdapter(this, localEntries[3], null, null);
		listViews[3].setAdapter(veryhardAdapter);
		listViews[3].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreRecord record = localEntries[3].get(position);
				if (record.name.startsWith("@")) {
					String name = record.name.substring(1);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/" + name));
					ScoreActivity.this.startActivity(intent);
				}
			}
		});
		rankViews[3].setText(rankTexts[3]);

		// Clearing loaded hides the update item, since local data is not refreshed from the
		// network.
		this.loaded = false;
		this.weeklyMode = false;

		// Hides the total/weekly toggles and enables the online button, which leads back to the
		// weekly ranking.
		for (int i = 0; i < 4; i++) {
			this.localButtons[i].setEnabled(false);
			this.onlineButtons[i].setEnabled(true);
			this.totalButtons[i].setVisibility(View.GONE);
			this.weeklyButtons[i].setVisibility(View.GONE);
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.local_button:
			showLocalScores();
			break;
		case R.id.total_button:
			// On the first total click, a cached Onlineing.xml is read with mode 1 and otherwise
			// downloaded with mode 2. Later clicks redisplay the stored lists once a load has
			// finished, and do nothing while it is still running.
			if (this.totalPending) {
				this.totalPending = false;
				if (this.totalCached)
					break;
				// Same path that the mode 1 and mode 2 loads read and write.
				File onlineFile = new File("/data/data/" + getPackageName() + "/Onlineing.xml");
				if (!onlineFile.exists())
					new ScoreLoadTask(2).execute(new String[] { "http://scores.example/guestbook" });
				else
					new ScoreLoadTask(1).execute(new String[] { "http://scores.example/guestbook" });
			} else {
				if (!this.totalCached)
					break;
				showTotalScores();
			}
			break;
		case R.id.weekly_button:
			if (this.weeklyPending) {
				this.weeklyPending = false;
				if (this.weeklyCached)
					break;
				File weeklyFile = new File("/data/data/" + getPackageName() + "/WeeklyRanking.xml");
				if (!weeklyFile.exists())
					new ScoreLoadTask(4).execute(new String[] { "http://scores.example/guestbook" });
				else
					new ScoreLoadTask(3).execute(new String[] { "http://scores.example/guestbook" });
			} else {
				if (!this.weeklyCached)
					break;
				showWeeklyScores();
			}
			break;
		// The online button goes through the weekly flags, so leaving the local view always shows
		// the weekly ranking first.
		case R.id.online_button:
			if (this.weeklyPending) {
				this.weeklyPending = false;
				if (this.weeklyCached)
					break;
				File weeklyFile = new File("/data/data/" + getPackageName() + "/WeeklyRanking.xml");
				if (!weeklyFile.exists())
					new ScoreLoadTask(4).execute(new String[] { "http://scores.example/guestbook" });
				else
					new ScoreLoadTask(3).execute(new String[] { "http://scores.example/guestbook" });
			} else {
				if (!this.weeklyCached)
					break;
				showWeeklyScores();
			}
			break;
		// Starts a new game at the same difficulty, adding the custom board size only for
		// difficulty 4.
		case R.id.new_game_button:
			Intent intent = new Intent(this, GameActivity.class);
			intent.putExtra("difficulty", this.difficulty);
			if (this.difficulty == 4) {
				intent.putExtra("customX", this.customX);
				intent.putExtra("customY", this.customY);
				intent.putExtra("customBom", this.customBom);
			}
			startActivity(intent);

			// Finishing removes this screen, so Back from the new game does not return to the old
			// scores.
			finish();
		}
	}

	/**
	 * Rebuilds the views for the new configuration and shows the local lists. Downloaded lists and
	 * their flags stay in memory, so a later toggle redisplays them without loading.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupTabs();
		showLocalScores();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The custom-board defaults are 9 by 9 with 10 mines when the intent carries none.
		this.difficulty = intent.getIntExtra("diff_key", 0);
		this.customX = intent.getIntExtra("customX", 9);
		this.customY = intent.getIntExtra("customY", 9);
		this.customBom = intent.getIntExtra("customBom", 10);

		setupTabs();

		// Online stays disabled until showLocalScores enables it after the local load.
		for (int i = 0; i < 4; i++) {
			this.onlineButtons[i].setEnabled(false);
		}
		resetTotalLists();
		resetWeeklyLists();

		// These lists and builders must exist before LocalLoadTask starts, because it appends to
		// them rather than replacing them.
		for (int i = 0; i < 4; i++) {
			this.rankTexts[i] = new StringBuilder();
			this.localEntries[i] = new ArrayList<>();
		}

		// Closes any earlier helper before making a new one; on a first create it is null.
		if (this.dbHelper != null) {
			this.dbHelper.close();
		}
		this.dbHelper = new DatabaseHelper(this);
		this.loadTask = new LocalLoadTask();
		this.loadTask.execute(new String[0]);

		// When the game passed a score to submit, a mode 0 load posts it and shows the weekly
		// ranking it returns.
		if (intent.getBooleanExtra("acc_key", false)) {
			this.currentScore = intent.getStringExtra("cur_scr_key");
			new ScoreLoadTask(0).execute(new String[] { "http://scores.example/guestbook" });
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.score_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back is consumed only while the local database load runs; otherwise the default handling
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_BACK) && (this.loading) ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the action bar and menu items; unknown items go to the superclass and its result is
	 * returned, known ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		// Up navigation returns to HomeActivity, clearing activities above it from the task.
		case android.R.id.home:
			Intent upIntent = new Intent(this, HomeActivity.class);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
			finish();
			break;
		// Shows the progress view on the update item, empties the lists of the online view on
		// screen and always downloads (mode 2 or 4), so the cached file is refreshed.
		case R.id.menu_update:
			this.menuUpdate.setActionView(this.progressView);
			if (!this.weeklyMode) {
				resetTotalLists();
				new ScoreLoadTask(2).execute(new String[] { "http://scores.example/guestbook" });
			} else {
				resetWeeklyLists();
				new ScoreLoadTask(4).execute(new String[] { "http://scores.example/guestbook" });
			}
			break;
		case R.id.menu_new_game:
			Intent gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra("difficulty", this.difficulty);
			if (this.difficulty == 4) {
				gameIntent.putExtra("customX", this.customX);
				gameIntent.putExtra("customY", this.customY);
				gameIntent.putExtra("customBom", this.customBom);
			}
			startActivity(gameIntent);
			finish();
			break;
		// Builds a query string of text, url and hashtags fields by plain concatenation, with the
		// difficulty label and the score from the intent, and opens it as a tweet-intent URL.
		case R.id.menu_twitter:
			StringBuilder tweet = new StringBuilder(" ");
			tweet.append("&text= [" + getText(R.string.app_name) + "] ");
			tweet.append(getText(R.string.new_game_title).toString() + ":");
			// Difficulty 4 adds no label, but onPrepareOptionsMenu hides this item for custom
			// games.
			switch (this.difficulty) {
			default:
				break;
			case 0:
				tweet.append(getText(R.string.easy_label).toString());
				break;
			case 1:
				tweet.append(getText(R.string.medium_label).toString());
				break;
			case 2:
				tweet.append(getText(R.string.hard_label).toString());
				break;
			case 3:
				tweet.append(getText(R.string.veryhard_label).toString());
			}

			tweet.append(", ").append(getText(R.string.time_text).toString());
			tweet.append(getIntent().getStringExtra("cur_scr_key"));
			tweet.append("&url=http://links.example/minesweeper");
			tweet.append("&hashtags=" + getText(R.string.app_name) + ",minesweeper");

			Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?" + tweet));
			startActivity(twitterIntent);
			break;
		// Sends the same message as plain text through the system chooser.
		case R.id.menu_share:
			StringBuilder share = new StringBuilder();
			share.append(" [" + getText(R.string.app_name) + "] ");
			share.append(getText(R.string.new_game_title).toString() + ":");
			switch (this.difficulty) {
			default:
				break;
			case 0:
				share.append(getText(R.string.easy_label).toString());
				break;
			case 1:
				share.append(getText(R.string.medium_label).toString());
				break;
			case 2:
				share.append(getText(R.string.hard_label).toString());
				break;
			case 3:
				share.append(getText(R.string.veryhard_label).toString());
			}

			share.append(", ").append(getText(R.string.time_text).toString());
			share.append(getIntent().getStringExtra("cur_scr_key") + " ");
			share.append("http://links.example/minesweeper");
			share.append(" #" + getText(R.string.app_name));
			share.append(" #minesweeper");

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, share.toString());
			startActivity(Intent.createChooser(shareIntent, getText(R.string.share_label)));
			break;
		// Asks for confirmation first. OK empties each difficulty's record table, resets that
		// difficulty's summary row in the minesweeper table and finishes the activity. Cancel does
		// nothing.
		case R.id.menu_delete:
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (ScoreActivity.this.dbHelper != null) {
						ScoreActivity.this.dbHelper.close();
					}
					ScoreActivity.this.dbHelper = new DatabaseHelper(ScoreActivity.this);
					try {
						SQLiteDatabase db = ScoreActivity.this.dbHelper.getWritableDatabase();
						String[] tableNames = { "Easy", "Medium", "Hard", "VeryHard" };

						String tempDiff = "";
						String tempTable = "";

						// Each pass uses the same string as the table name and as the difficulty
						// value of its summary row.
						for (int i = 0; i < tableNames.length; i++) {
							switch (i) {
							case 0:
								tempDiff = "Easy";
								tempTable = "Easy";
								break;
							case 1:
								tempDiff = "Medium";
								tempTable = "Medium";
								break;
							case 2:
								tempDiff = "Hard";
								tempTable = "Hard";
								break;
							default:
								tempDiff = "VeryHard";
								tempTable = "VeryHard";
							}

							db.delete(tempTable, null, null);
							ContentValues values = new ContentValues();
							values.put(DIFFICULTY, tempDiff);
							values.put(COUNT, 0);
							// Game and win counts go back to zero, and the time and date go to
							// fixed reset values.
							values.put(TIME, 9999.99F);
							values.put(DATE, "-");
							values.put(CLEAR, 0);
							db.update("minesweeper", values, DIFFICULTY + " = '" + tempDiff + "'", null);
						}
					} finally {
						ScoreActivity.this.dbHelper.close();
					}
					// Finishing drops the lists on screen, which still hold the deleted records.
					ScoreActivity.this.finish();
				}
			}).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
				}
			});
			deleteDialog.setTitle(R.string.menu_delete);
			deleteDialog.setMessage(R.string.dialog_message);
			deleteDialog.create();
			deleteDialog.show();
		}
		return ret;
	}

	/**
	 * Runs after each invalidateOptionsMenu call from the show methods, so item visibility follows
	 * the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Kept so the update handler and ScoreLoadTask can set and clear its action view.
		this.menuUpdate = menu.findItem(R.id.menu_update);
		MenuItem menuNewGame = menu.findItem(R.id.menu_new_game);
		MenuItem menuShare = menu.findItem(R.id.menu_share);
		MenuItem menuTwitter = menu.findItem(R.id.menu_twitter);
		if (!this.loaded)
			this.menuUpdate.setVisible(false);
		else {
			this.menuUpdate.setVisible(true);
		}
		if (!this.showNewGame)
			menuNewGame.setVisible(false);
		else {
			menuNewGame.setVisible(true);
		}
		// Share and tweet appear only when the intent's "clear_key" extra is true and the board is
		// not custom.
		if ((!getIntent().getBooleanExtra("clear_key", false)) || (this.difficulty == 4)) {
			menuShare.setVisible(false);
			menuTwitter.setVisible(false);
		} else {
			menuShare.setVisible(true);
			menuTwitter.setVisible(true);
		}
		return true;
	}

	/**
	 * Enables the up arrow, whose press arrives as android.R.id.home in onOptionsItemSelected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		l.a((Context) this).a(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		l.a((Context) this).a();
	}

	/**
	 * Tab label view: inflates custom_tabwidget into itself and puts the given text in its text
	 * view.
	 */
	public final class TabIndicatorView extends FrameLayout {
		LayoutInflater inflater = (LayoutInflater) ScoreActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public TabIndicatorView(Context context, String labelText) {
			super(context);

			View tabView = this.inflater.inflate(R.layout.custom_tabwidget, this);
			TextView tabTitle = (TextView) tabView.findViewById(R.id.textview);
			tabTitle.setText(labelText);
			// Horizontal padding of 2 pixels on each side.
			setPadding(2, 0, 2, 0);
		}
	}

	/**
	 * Keeps a TabHost and a ViewPager in step. A tab change moves the pager, and a swipe selects
	 * the tab. Each TabHost tab gets an empty placeholder content view, because the real pages
	 * live in the pager.
	 */
	public final class TabPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
		private final Context context;
		private final ViewPager pager;
		private final ArrayList<View> tabViews = new ArrayList<>();
		private final TabHost tabHost;

		public TabPagerAdapter(Context context, TabHost tabHost, ViewPager viewPager) {
			this.context = context;
			this.tabHost = tabHost;
			this.pager = viewPager;
			// Registers itself with both widgets in the constructor; later addTab calls then
			// notify the pager directly.
			tabHost.setOnTabChangedListener(this);
			this.pager.setAdapter(this);
			this.pager.setOnPageChangeListener(this);
		}

		@Override
		public final int getCount() {
			return this.tabViews.size();
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			ViewPager pagerView = (ViewPager) container;
			View tabView = this.tabViews.get(position);
			// The page view itself serves as the key object, which isViewFromObject compares by
			// identity.
			pagerView.addView(tabView, 0);
			return tabView;
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
		}

		/**
		 * Selects the tab for the swiped page while blocking focus on the tab widget's children,
		 * then restores the previous focus setting.
		 */
		@Override
		public final void onPageSelected(int position) {
			TabWidget widget = this.tabHost.getTabWidget();
			int focusType = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			this.tabHost.setCurrentTab(position);
			widget.setDescendantFocusability(focusType);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * Adds a page and its tab at the same index. notifyDataSetChanged tells the pager about
		 * the new count.
		 */
		public final void addTab(TabHost.TabSpec tabSpec, View tabView) {
			tabSpec.setContent(new DummyTabFactory(this.context));
			this.tabViews.add(tabView);
			this.tabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		/**
		 * Moves the pager to the tab's index; tab and page positions share the same order.
		 */
		@Override
		public final void onTabChanged(String tabTag) {
			int position = this.tabHost.getCurrentTab();
			this.pager.setCurrentItem(position);
		}

		/**
		 * Gives TabHost an empty zero-size content view for each tab.
		 */
		final class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context context;

			public DummyTabFactory(Context context) {
				this.context = context;
			}

			@Override
			public final View createTabContent(String tag) {
				View v = new View(this.context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}
	}

	/**
	 * Reads local records on a background thread into localEntries and rankTexts, then posts
	 * showLocalScores to the UI thread.
	 */
	final class LocalLoadTask extends AsyncTask {
		private String[] columnNames = { _ID, DIFFICULTY, COUNT, TIME, DATE, CLEAR };

		private String[] rankColumnNames = { _ID, TIME, DATE, NAME };

		public LocalLoadTask() {
		}

		/**
		 * Always returns null; results reach the activity only through the shared arrays. Each row
		 * of the minesweeper summary table selects the difficulty's list and summary text. The
		 * difficulty's own table is read only when its game count is non-zero.
		 */
		private ArrayList<ScoreRecord> loadLocalScores() {
			try {
				Cursor summary = ScoreActivity.this.dbHelper.getReadableDatabase().query("minesweeper", this.columnNames, null, null, null, null, null);

				int counter;
				ArrayList<ScoreRecord> list = null;
				StringBuilder rankText = null;
				String tableName = "Easy";

				while (summary.moveToNext()) {
					String difficulty = summary.getString(1);
					long count = summary.getLong(2);
					long clear = summary.getLong(5);

					// Matching is exact on the stored difficulty strings, the same ones the delete
					// handler writes.
					if (difficulty.equals("Easy")) {
						list = ScoreActivity.this.localEntries[0];
						rankText = ScoreActivity.this.rankTexts[0];
						tableName = "Easy";
					}

					else if (difficulty.equals("Medium")) {
						list = ScoreActivity.this.localEntries[1];
						rankText = ScoreActivity.this.rankTexts[1];
						tableName = "Medium";
					}

					else if (difficulty.equals("Hard")) {
						list = ScoreActivity.this.localEntries[2];
						rankText = ScoreActivity.this.rankTexts[2];
						tableName = "Hard";
					}

					else if (difficulty.equals("VeryHard")) {
						list = ScoreActivity.this.localEntries[3];
						rankText = ScoreActivity.this.rankTexts[3];
						tableName = "VeryHard";
					}

					// A count of zero gives the not-played line and skips that difficulty's record
					// table.
					if (count == 0L) {
						rankText.append("	" + ScoreActivity.this.getResources().getText(R.string.not_play_text) + "\n");
					} else {
						rankText.append("	" + ScoreActivity.this.getResources().getText(R.string.game_count_text).toString() + "	" + count + "\n");
						// Win rate is wins / games × 100 with two decimals; for example, 3 wins in
						// 12 games gives 25.00%.
						rankText.append("	" + ScoreActivity.this.getResources().getText(R.string.win_count_text).toString() + "	" + clear + "		" + ScoreActivity.this.getResources().getText(R.string.rate_text) + "	" + String.format("%.2f", (float) clear * 100.0D / (float) count) + "%");
						// Sorted by time ascending, so the counter gives rank 1 to the fastest
						// time.
						Cursor records = ScoreActivity.this.dbHelper.getReadableDatabase().query(tableName, this.rankColumnNames, null, null, null, null, TIME + " ASC");

						for (counter = 1; records.moveToNext(); counter++) {
							float top = records.getFloat(1);
							String topDate = records.getString(2);
							String topName = records.getString(3);
							// Appends a 0 when the thousandths and hundredths are zero, so that
							// times show two decimals. For example, 12.5 gives 12500, 12500 % 100
							// = 0, and the text is "12.50". 12.34 gives 12340, which leaves 40, so
							// it stays "12.34".
							if (((int) (1000.0f * top) % 100) == 0) {
								list.add(new ScoreRecord(counter, String.valueOf(top) + "0", topName, topDate));
							} else {
								list.add(new ScoreRecord(counter, String.valueOf(top), topName, topDate));
							}
						}
						records.close();
					}
				}
				summary.close();
			}

			finally {
				// Closes the helper even when a query throws; a later getReadableDatabase call
				// opens it again.
				ScoreActivity.this.dbHelper.close();
			}
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return loadLocalScores();
		}

		@Override
		protected final void onPostExecute(Object result) {
			ScoreActivity.this.loading = false;
			// Runs on the UI thread; posting defers the list binding to the next pass of the
			// message queue.
			ScoreActivity.this.handler.post(new Runnable() {
				@Override
				public final void run() {
					ScoreActivity.this.showLocalScores();
				}
			});
		}

		/**
		 * Set on the UI thread before the background work starts, so Back is blocked for the whole
		 * load.
		 */
		@Override
		protected final void onPreExecute() {
			ScoreActivity.this.loading = true;
		}
	}

	/**
	 * Fetches or reads online rankings by mode. Mode 0 posts the player's score and downloads the
	 * weekly ranking. Mode 1 reads the cached total file and mode 2 downloads it. Mode 3 reads the
	 * cached weekly file and mode 4 downloads it. Results go into the weekly lists for modes 0, 3
	 * and 4 and into the total lists otherwise.
	 */
	final class ScoreLoadTask extends AsyncTask {
		ProgressDialog progressDialog;
		int mode;

		public ScoreLoadTask(int mode) {
			this.mode = mode;
		}

		/**
		 * Picks the target list from the mode, not from the response; the same mode test also
		 * chooses the own-rank array and the cap in parseScores.
		 */
		private ArrayList<ScoreRecord> getEntryList(int difficulty) {
			if ((this.mode == 4) || (this.mode == 3) || (this.mode == 0))
				return ScoreActivity.this.weeklyEntries[difficulty];

			return ScoreActivity.this.totalEntries[difficulty];
		}

		/**
		 * Always returns null; parsed records go into the activity's arrays. I/O failures are
		 * printed and swallowed, so the lists keep whatever was parsed before the failure.
		 */
		private ArrayList<ScoreRecord> fetchScores(String... params) {
			switch (this.mode) {
			default:
				break;
			case 0: // 自分のゲーム後
				try {
					// Posts form fields separated by &: the device's ANDROID_ID, the URL-encoded
					// saved name, the current score under the field for its difficulty, then the
					// date and weekly flags.
					HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
					String phoneID = Settings.Secure.getString(ScoreActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
					SharedPreferences settings = ScoreActivity.this.getSharedPreferences("minekey", Context.MODE_PRIVATE);
					String username = settings.getString("namekey", null);
					outputStream.write("PhoneidData_Param=" + phoneID + "&");
					outputStream.write("NameData_Param=" + (username == null ? null : URLEncoder.encode(username, "UTF-8")) + "&");
					switch (ScoreActivity.this.difficulty) {
					default:
					case 0:
						outputStream.write("EasyData_Param=" + ScoreActivity.this.currentScore + "&");

						break;
					case 1:
						outputStream.write("MediumData_Param=" + ScoreActivity.this.currentScore + "&");

						break;
					case 2:
						outputStream.write("HardData_Param=" + ScoreActivity.this.currentScore + "&");

						break;
					case 3:
						outputStream.write("VeryhardData_Param=" + ScoreActivity.this.currentScore + "&");
						break;
					}
					// These two fields ask for the ranking date and the weekly list; the reply is
					// saved to the file that mode 3 reads later.
					outputStream.write("RankingDate_Param=getdate&");
					outputStream.write("get_weeklyRanking=getweekly&");
					outputStream.close();
					File file = new File("/data/data/" + ScoreActivity.this.getPackageName() + "/WeeklyRanking.xml");
					downloadToFile(connection, file);
					connection.disconnect();
					// Parses from the saved file rather than from the connection, so the same
					// parser serves the cached-file modes.
					parseScores(new FileReader(file));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// Like mode 0 without the name, score or weekly field; the reply is the total ranking,
			// saved to Onlineing.xml.
			case 2:
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
					String phoneID = Settings.Secure.getString(ScoreActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

					outputStream.write("PhoneidData_Param=" + phoneID + "&");

					outputStream.write("RankingDate_Param=getdate&");
					outputStream.close();
					File file = new File("/data/data/" + ScoreActivity.this.getPackageName() + "/Onlineing.xml");
					downloadToFile(connection, file);
					connection.disconnect();
					parseScores(new FileReader(file));
				}

				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// Reads the total ranking saved by an earlier mode 2 run. A missing file is printed
			// and leaves the lists unchanged.
			case 1:
				try {
					Reader reader = new FileReader(new File("/data/data/" + ScoreActivity.this.getPackageName() + "/Onlineing.xml"));
					parseScores(reader);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			// Same request as mode 0 without the name and score fields, so it only downloads the
			// weekly ranking.
			case 4:
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
					String phoneID = Settings.Secure.getString(ScoreActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

					outputStream.write("PhoneidData_Param=" + phoneID + "&");
					outputStream.write("RankingDate_Param=getdate&");
					outputStream.write("get_weeklyRanking=getweekly&");
					outputStream.close();
					File file = new File("/data/data/" + ScoreActivity.this.getPackageName() + "/WeeklyRanking.xml");
					downloadToFile(connection, file);
					connection.disconnect();
					parseScores(new FileReader(file));
				}

				catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// Reads the weekly ranking saved by an earlier mode 0 or 4 run.
			case 3:
				try {
					Reader reader = new FileReader(new File("/data/data/" + ScoreActivity.this.getPackageName() + "/WeeklyRanking.xml"));
					parseScores(reader);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Walks the XML events once. A difficulty tag switches the target list; time, name and
		 * date tags store their text; own_ranking records the player's index; each closing item
		 * tag appends a record built from the stored values. The stored values carry over between
		 * items, so an item without one of these tags reuses the previous item's value.
		 */
		private void parseScores(Reader reader) {
			// The reader is closed when parsing ends, on success or error.
			try (reader) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);

				int type = parser.getEventType();
				int difficulty = 0;
				ArrayList<ScoreRecord> list = null;
				String name = null;
				String time = null;
				String date = null;
				// Any parse or number error ends the walk; records already appended stay in the
				// list.
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equals("EasyData_Param")) {
							difficulty = 0;
							list = getEntryList(0);
						} else if (tag.equals("MediumData_Param")) {
							difficulty = 1;
							list = getEntryList(1);
						} else if (tag.equals("HardData_Param")) {
							difficulty = 2;
							list = getEntryList(2);
						} else if (tag.equals("VeryhardData_Param")) {
							difficulty = 3;
							list = getEntryList(3);
						} else if (tag.equals("time")) {
							time = parser.nextText();
						} else if (tag.equals("NameData_Param")) {
							name = parser.nextText();
						} else if (tag.equals("RankingDate_Param")) {
							date = parser.nextText();
						} else if (tag.equals("own_ranking")) {
							// The list size at this tag is the index the next appended record will
							// get. For example, with 4 records stored it is 4, and the next record
							// is rank 5.
							if ((this.mode == 4) || (this.mode == 3) || (this.mode == 0)) {
								ScoreActivity.this.weeklyOwnRank[difficulty] = list.size();
							} else
								ScoreActivity.this.totalOwnRank[difficulty] = list.size();
						}
						break;
					// Only the closing item tag triggers a record, so items before any difficulty
					// tag would find no list.
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("item")) {
							// Same padding rule as the local list: "9.5" gives 9500, 9500 % 100 =
							// 0, and the text is "9.50". A time that is not a number throws
							// NumberFormatException and stops the parse.
							float result = Float.parseFloat(time) * 1000.0F;
							ScoreRecord record = null;
							if (((int) result % 100) == 0) {
								record = new ScoreRecord(list.size() + 1, time + "0", name, date);
							} else {
								record = new ScoreRecord(list.size() + 1, time, name, date);
							}
							// Weekly lists stop at 30 records and total lists at 100; later items
							// are parsed but dropped.
							if ((this.mode == 4) || (this.mode == 3) || (this.mode == 0)) {
								if (list.size() < 30) {
									list.add(record);
								}
							} else if (list.size() < 100) {
								list.add(record);
							}
						}
						break;
					}

					// next() moves to the following event even after nextText has consumed a tag's
					// text.
					type = parser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies the response body one byte at a time, replacing any earlier content because
		 * append is false. An IOException is printed and swallowed, so the caller then parses
		 * whatever file is on disk.
		 */
		private static void downloadToFile(HttpURLConnection connection, File file) {
			// The output stream makes the file only once the server answers, so a failed load leaves
			// no cached ranking.
			try (InputStream stream = connection.getInputStream();
					FileOutputStream fileStream = new FileOutputStream(file, false)) {
				while (true) {
					int b = stream.read();
					if (b == -1)
						break;
					fileStream.write(b);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * execute is called with a String[], so the varargs array really is a String[] and the
		 * cast holds; element 0 is the request URL.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			return fetchScores((String[]) params);
		}

		/**
		 * Runs on the UI thread and posts the display step. Marking the data as cached and no
		 * longer pending lets later button clicks redisplay it without another load.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			ScoreActivity.this.handler.post(new Runnable() {
				@Override
				public final void run() {
					progressDialog.dismiss();
					// Modes 0, 3 and 4 filled the weekly lists; every other mode falls to the
					// default and shows the total lists.
					switch (mode) {
					default:
						ScoreActivity.this.showTotalScores();
						ScoreActivity.this.totalCached = true;
						ScoreActivity.this.totalPending = false;
						break;
					case 0:
					case 3:
					case 4:
						ScoreActivity.this.showWeeklyScores();
						ScoreActivity.this.weeklyCached = true;
						ScoreActivity.this.weeklyPending = false;
					}

					// The menu may not exist yet when a load started from onCreate ends.
					if (ScoreActivity.this.menuUpdate != null)
						ScoreActivity.this.menuUpdate.setActionView(null);
				}
			});
		}

		/**
		 * The dialog is created in a posted runnable. Because onPostExecute posts to the same
		 * handler later, the dialog exists before the runnable that dismisses it runs.
		 */
		@Override
		protected final void onPreExecute() {
			ScoreActivity.this.handler.post(new Runnable() {
				@Override
				public final void run() {
					progressDialog = new ProgressDialog(ScoreActivity.this);
					progressDialog.setMessage(ScoreActivity.this.getText(R.string.load_text));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			});
		}
	}
}
