package calrirel.android.products.minesweeper;

/** One row of records shown by RecordAdapter */
public final class ScoreRecord {
	int rank;
    String date;
    String time;
    String name;

	/**
	 * Takes time before name, unlike the field order. A null date hides the date cell in
	 * RecordAdapter.
	 */
	public ScoreRecord(int rank, String time, String name, String date) {
    	this.rank = rank;
    	this.date = date;
    	this.time = time;
    	this.name = name;
    }
}
