/*
 * Creates and migrates the game's score database. The summary table "minesweeper" has one row per
 * difficulty, keyed by the difficulty title, holding the record count, best time, its date and a
 * clear count. Each difficulty also gets a record table of the same name, holding individual times
 * with date and player name. onCreate builds everything and seeds the summary rows, and onUpgrade
 * either rebuilds from scratch or repairs older data in place depending on the stored version.
 */
package calrirel.android.products.minesweeper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class for database stuff
 */
public final class DatabaseHelper extends SQLiteOpenHelper implements MinesweeperColumns {
	
	/**
	 * Raising this number makes the platform call onUpgrade with the stored version; the branches
	 * there cover old versions 1 through 6.
	 */
	private static final int DATABASE_VERSION = 7; 
	private static final String DATABASE_NAME = "minesweeper.db";

	/**
	 * onUpgrade reads these by index, so the order matters: 0 is the row id, 1 the time and 2 the
	 * date.
	 */
	private static String[] recordColumns = new String[]{_ID, TIME, DATE};
	/**
	 * The version 5 repair reads index 1 as COUNT and index 4 as CLEAR, so this order must stay as
	 * it is.
	 */
	private static String[] summaryColumns = new String[]{DIFFICULTY, COUNT, TIME, DATE, CLEAR};
    
	/**
	 * Needed only during upgrade, to read the saved player name and the default name resource.
	 */
	private Context context;
	
	public DatabaseHelper(Context _context) {
		super(_context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = _context;
	}

	/**
	 * create database tables and fill with default values
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {        
		//create summary table
        db.execSQL("CREATE TABLE " + "minesweeper" + " (" + 
                _ID + " INTEGER," +
                DIFFICULTY + " TEXT PRIMARY KEY, " + 
                COUNT + " INTEGER," +
                TIME + " REAL NOT NULL," + 
                DATE + " TEXT NOT NULL," +
                CLEAR + " INTEGER" + ");");
        
        //insert default
        ContentValues contentValues;
        // Seeds one summary row per difficulty; the default branch covers i = 3. The titles must
        // match the record table names created below, because the upgrade uses one string for
        // both.
        for(int i = 0; i < 4; i++) {
        	contentValues = new ContentValues();
        	switch(i) {
        	case 0 :
        		contentValues.put(DIFFICULTY, "Easy");
        		break;
        	case 1 :
        		contentValues.put(DIFFICULTY, "Medium");
        		break;
        	case 2 :
        		contentValues.put(DIFFICULTY, "Hard");
        		break;
        	default :
        		contentValues.put(DIFFICULTY, "VeryHard");
        		break;
        	}
    		
    		contentValues.put(COUNT, 0); //no records yet
    		// The same placeholder time and "-" date are written back by the version 5 repair when
    		// a difficulty has no valid record left.
    		contentValues.put(TIME, 9999.99f); //use maximum value
    		contentValues.put(DATE, "-");
    		contentValues.put(CLEAR, 0);
    		db.insert("minesweeper", null, contentValues);
        }

        //create record tables for each difficulty
        db.execSQL("CREATE TABLE " + "Easy" + " (" +
        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
        		TIME + " REAL NOT NULL," +
                DATE + " TEXT NOT NULL," +
                NAME + " TEXT NOT NULL" + ");");
        db.execSQL("CREATE TABLE " + "Medium" + " (" +
        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
        		TIME + " REAL NOT NULL," +
                DATE + " TEXT NOT NULL," +
                NAME + " TEXT NOT NULL" + ");");
        db.execSQL("CREATE TABLE " + "Hard" + " (" +
        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
        		TIME + " REAL NOT NULL," +
                DATE + " TEXT NOT NULL," +
                NAME + " TEXT NOT NULL" + ");");
        db.execSQL("CREATE TABLE " + "VeryHard" + " (" +
        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + 
        		TIME + " REAL NOT NULL," +
                DATE + " TEXT NOT NULL," +
                NAME + " TEXT NOT NULL" + ");");
	}
	
	/**
	 * Old versions 1 to 4 are handled by one exclusive chain that drops tables and rebuilds
	 * through onCreate, which already includes the name column. Version 1 drops only the summary
	 * table, version 2 also drops three record tables, and versions 3 and 4 drop all four.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion == 1) {
			db.execSQL("drop table minesweeper");
			onCreate(db);
		}
		
		else if(oldVersion == 2) {
			db.execSQL("drop table minesweeper");
			db.execSQL("drop table Easy");
			db.execSQL("drop table Medium");
			db.execSQL("drop table Hard");
			onCreate(db);
		}
		
		else if(oldVersion == 3 || oldVersion == 4) { //same upgrade method
			db.execSQL("drop table minesweeper");
			db.execSQL("drop table Easy");
			db.execSQL("drop table Medium");
			db.execSQL("drop table Hard");
			db.execSQL("drop table VeryHard");
			onCreate(db);
		} 
		
		//remove corrupted records with zero time and correct the summary
		else if(oldVersion == 5) {
			// Each pass handles one difficulty, and the table name and summary key are the same
			// title.
			for(int i = 0; i < 4 ; i++) {
				String tableName = null;
				String difficulty = null;
				switch(i) {
				case 0 : tableName = "Easy"; difficulty = "Easy"; break;
				case 1 : tableName = "Medium"; difficulty = "Medium"; break;
				case 2 : tableName = "Hard"; difficulty = "Hard"; break;
				case 3 : tableName = "VeryHard"; difficulty = "VeryHard"; break;
				}
				
				int delCount = 0;
				float tempTime;
				String tempDate;
				// Sorting by ascending time puts zero-time rows first. The loop deletes them until
				// it reaches the first nonzero time, which becomes the new best. Example: times 0,
				// 0, 12.5 delete two rows, so delCount is 2 and tempTime is 12.5 with its date. An
				// empty or all-zero table falls through to the placeholder values.
				Cursor cursor = db.query(tableName, recordColumns, null, null, null, null, TIME + " ASC");
				while(true) {
					if(!cursor.moveToNext()) { //no valid record left
						tempDate = "-";
						tempTime = 9999.99f;
						break;
					}
					long id = cursor.getLong(0);
					tempTime = cursor.getFloat(1);
					tempDate = cursor.getString(2);
					if(tempTime != 0) break;
					db.delete(tableName, _ID + " = " + id, null);
					delCount ++;
				}
				cursor.close();
				
				// The summary row is rewritten only if rows were deleted. Both count and clear
				// drop by the number removed.
				if(delCount != 0) { //at least one corrupted
					// The filter is on the primary key, so at most one row comes back.
					Cursor cursor2 = db.query("minesweeper", summaryColumns, DIFFICULTY + "= '" + difficulty + "'", null, null, null, null);
					cursor2.moveToNext(); //we just need the first 
					int count = cursor2.getInt(1);
					int clear = cursor2.getInt(4);
							
					ContentValues cv = new ContentValues();
					cv.put(DIFFICULTY, difficulty);
					cv.put(COUNT, count - delCount);
					cv.put(TIME, tempTime);
					cv.put(DATE, tempDate);
					cv.put(CLEAR, clear - delCount);
					db.update("minesweeper", cv, DIFFICULTY + " = '" + difficulty + "'", null);
					cursor2.close();
				}
			}
		}
		
		// This is a separate if, not part of the chain above, so version 5 gets the zero-time
		// repair and then the name column. Version 6 gets only the name column.
		if(oldVersion == 5 || oldVersion == 6) {
			db.execSQL("alter table Easy ADD name TEXT;");
			db.execSQL("alter table Medium ADD name TEXT;");
			db.execSQL("alter table Hard ADD name TEXT;");
			db.execSQL("alter table VeryHard ADD name TEXT;");
			
			//name
			String namekey = context.getSharedPreferences("minekey", Context.MODE_PRIVATE).getString("namekey", null);
			if(namekey == null) namekey = context.getResources().getText(R.string.default_name).toString();
			
			for(int i = 0; i < 4 ; i++) {
				String tableName = null;
				switch(i) {
				case 0 : tableName = "Easy"; break;
				case 1 : tableName = "Medium"; break;
				case 2 : tableName = "Hard"; break;
				case 3 : tableName = "VeryHard"; break; 
				}
				
				// Every existing row is rewritten with its own id, time and date plus the chosen
				// name, so the only real change is filling the new column.
				Cursor cursor = db.query(tableName, recordColumns, null, null, null, null, TIME + " ASC");
				while(cursor.moveToNext()) { 
					long id = cursor.getLong(0);
					float tempTime = cursor.getFloat(1);
					String tempDate = cursor.getString(2);
					
					ContentValues cv = new ContentValues();
					cv.put(_ID, id);
					cv.put(TIME, tempTime);
					cv.put(DATE, tempDate);
					cv.put(NAME, namekey);
					db.update(tableName, cv, _ID + " = " + id, null);
				}
				cursor.close();
			}
		}
	}
}
