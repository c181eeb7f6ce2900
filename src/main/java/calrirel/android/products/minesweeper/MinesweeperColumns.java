package calrirel.android.products.minesweeper;

import android.provider.BaseColumns;

/** Column names of the score tables; the unique difficulty title is the primary key of the summary table */
public interface MinesweeperColumns extends BaseColumns {
	/**
	 * These values are the SQL column names used by DatabaseHelper. Changing one needs a matching
	 * database upgrade step.
	 */
	public static final String DIFFICULTY = "diff"; //TEXT
	public static final String COUNT = "count"; //INTEGER
    public static final String TIME = "time"; //REAL
    public static final String DATE = "date"; //TEXT
    public static final String CLEAR = "clear"; //INTEGER
    
    /**
     * Exists only in the per-difficulty record tables. Older databases get it in the version 5/6
     * upgrade.
     */
    public static final String NAME = "name"; //TEXT
}
