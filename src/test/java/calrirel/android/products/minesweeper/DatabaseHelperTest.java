/*
 * Checks how DatabaseHelper creates the minesweeper database and how it upgrades files written
 * under older schema versions. Each test either opens a fresh database, or first builds an
 * old-schema file with old(), closes it, and then opens it through DatabaseHelper so that its
 * create or upgrade path runs. rows() turns query results into pipe-joined strings so whole tables
 * can be compared as lists. Every helper opens the same file name, so a file left behind by one
 * step is what the next open sees.
 */
package calrirel.android.products.minesweeper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * The four difficulty names serve both as the diff keys of the summary rows and as the names
     * of the per-difficulty record tables.
     */
    private static final String[] RECORDS = { "Easy", "Medium", "Hard", "VeryHard" };
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads every column through getString, so numbers come back in SQLite's text form: a REAL
     * 12.5 gives "12.5" and an INTEGER 0 gives "0". For example, a row (Easy, 0, 9999.99) becomes
     * "Easy|0|9999.99".
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /** Leaves a database as an older version left it, with the tables that version had. */
    private SQLiteDatabase old(int version, int recordTables, boolean names) {
        // Opens the file directly instead of through DatabaseHelper, so no onCreate or onUpgrade
        // runs while the old layout is being built.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("minesweeper.db"), null);
        // Every old summary row gets count 10 and clear 7, so the tests can tell whether an
        // upgrade kept these values, corrected them or reset them.
        db.execSQL("CREATE TABLE minesweeper (_id INTEGER, diff TEXT PRIMARY KEY, count INTEGER, time REAL NOT NULL, date TEXT NOT NULL, clear INTEGER)");
        for (String diff : RECORDS) db.execSQL("INSERT INTO minesweeper VALUES (NULL, ?, 10, 0, '01/01/2020', 7)", new Object[] { diff });
        // Creates the first recordTables names from RECORDS, so 3 gives Easy, Medium and Hard
        // only. The names flag adds the name column that later schemas carry.
        for (int i = 0; i < recordTables; i++)
            db.execSQL("CREATE TABLE " + RECORDS[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, time REAL NOT NULL, date TEXT NOT NULL"
                    + (names ? ", name TEXT" : "") + ")");
        // Stamping the version makes the next DatabaseHelper open run onUpgrade from this number.
        db.setVersion(version);
        return db;
    }

    /**
     * The count query fails if a record table or its name column is missing. It therefore checks
     * that all four tables exist with the column, and that no row was left without a name.
     */
    private List<String> fresh() {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        List<String> summary = rows(db, "select diff, count, time, date, clear from minesweeper");
        for (String table : RECORDS) assertEquals(List.of("0"), rows(db, "select count(*) from " + table + " where name is null"));
        db.close();
        return summary;
    }

    @Test
    public void newInstallHasSummaryRowsAndFourRecordTables() {
        // In a new database each difficulty has zero games, best time 9999.99, date "-" and zero
        // clears.
        assertEquals(List.of("Easy|0|9999.99|-|0", "Medium|0|9999.99|-|0", "Hard|0|9999.99|-|0", "VeryHard|0|9999.99|-|0"), fresh());
    }

    @Test
    public void versionsOneToFourStartAfresh() {
        // Indexed by version, with index 0 unused: version 1 had no record tables, version 2 had
        // three, and versions 3 and 4 had all four.
        int[] tables = { 0, 0, 3, 4, 4 };
        for (int version = 1; version <= 4; version++) {
            old(version, tables[version], false).close();
            // An Easy row back at 0 games shows that the old count of 10 was thrown away and not
            // carried over.
            assertEquals("version " + version, "Easy|0|9999.99|-|0", fresh().get(0));
            // Without the delete, the next pass of old() would fail on CREATE TABLE because the
            // tables already exist.
            app.deleteDatabase("minesweeper.db");
        }
    }

    @Test
    public void versionFiveDropsZeroTimesCorrectsSummaryAndAddsNames() {
        SQLiteDatabase db = old(5, 4, false);
        // The two zero-time Easy rows should be dropped. That lowers count from 10 to 8 and clear
        // from 7 to 5, and 12.5 with its date becomes the best time.
        db.execSQL("INSERT INTO Easy (time, date) VALUES (0, '01/01/2020'), (0, '01/02/2020'), (12.5, '01/03/2020'), (20, '01/04/2020')");
        db.execSQL("INSERT INTO Hard (time, date) VALUES (0, '01/05/2020')");
        // Medium has no zero-time rows, so its summary stays exactly as stored, even though the
        // stored best time is not its 30 record.
        db.execSQL("INSERT INTO Medium (time, date) VALUES (30, '01/06/2020')");
        db.close();
        // The upgrade fills the new name column of surviving rows from this stored preference.
        app.getSharedPreferences("minekey", Context.MODE_PRIVATE).edit().putString("namekey", "Alice").commit();
        db = new DatabaseHelper(app).getReadableDatabase();
        // Hard lost its only record, so its count and clear each drop by one and its best time and
        // date return to 9999.99 and "-".
        assertEquals(List.of("Easy|8|12.5|01/03/2020|5", "Medium|10|0|01/01/2020|7", "Hard|9|9999.99|-|6"),
                rows(db, "select diff, count, time, date, clear from minesweeper where diff != 'VeryHard'"));
        assertEquals(List.of("12.5|Alice", "20|Alice"), rows(db, "select time, name from Easy"));
        assertEquals(List.of(), rows(db, "select * from Hard"));
        db.close();
    }

    @Test
    public void versionSixAddsTheDefaultName() {
        // At version 6, zero-time rows survive and the VeryHard counts stay at 10 and 7. Only the
        // name column is added, and it is filled from the default_name string.
        SQLiteDatabase db = old(6, 4, false);
        db.execSQL("INSERT INTO VeryHard (time, date) VALUES (0, '01/01/2020'), (99.5, '01/02/2020')");
        db.close();
        db = new DatabaseHelper(app).getReadableDatabase();
        String name = app.getString(R.string.default_name);
        assertEquals(List.of("0|" + name, "99.5|" + name), rows(db, "select time, name from VeryHard"));
        assertEquals(List.of("10|7"), rows(db, "select count, clear from minesweeper where diff = 'VeryHard'"));
        db.close();
    }
}
