/*
 * Turns a list of ScoreRecord items into rows of the item_row layout. Rows alternate between two
 * background colours, and one row is painted orange. The first constructor picks that row by list
 * position, and the second picks the row whose time and date both match given strings. Row views
 * are reused through a holder kept in each view's tag.
 */
package calrirel.android.products.minesweeper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter class to show records
 */
public final class RecordAdapter extends ArrayAdapter<ScoreRecord> {

	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Decides which highlight fields getView uses: highlightRank when true, or highlightTime and
	 * highlightDate when false.
	 */
	private boolean byPosition;
	private int highlightRank;
	private String highlightTime;
	private String highlightDate;

	/**
	 * highlight by position in recent record
	 * @param context activity showing the records
	 * @param records [(rank, time, name, date), ...]
	 */
	public RecordAdapter(Context context, List<ScoreRecord> records, int rank) {
		// A resource id of 0 is passed because getView inflates its own layout and never uses the
		// default one.
		super(context, 0, records);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an Activity or this cast throws; it is used to look up colours.
		activity = (Activity) context;
		byPosition = true;
		highlightRank = rank;
	}
	
	/**
	 * highlight by time in best record
	 * @param context activity showing the records
	 * @param records [(rank, time, name, date), ...]
	 */
	public RecordAdapter(Context context, List<ScoreRecord> records, String time, String date) {
		super(context, 0, records);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = (Activity) context;
		highlightTime = time;
		highlightDate = date;
		byPosition = false;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// row
		RowViews views;
		// A recycled view already carries its RowViews in the tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_row, parent, false);
			views = new RowViews();
			views.rankText = (TextView) convertView.findViewById(R.id.rank_text);
			views.dateText = (TextView) convertView.findViewById(R.id.date_text);
			views.timeText = (TextView) convertView.findViewById(R.id.time_text);
			views.nameText = (TextView) convertView.findViewById(R.id.name_text);
			convertView.setTag(views);
		} else { 
			views = (RowViews) convertView.getTag();
		}

		// set correct contents
		ScoreRecord item = getItem(position);
		views.rankText.setText(item.rank+"");
		views.rankText.setTextColor(Color.WHITE);
		views.timeText.setText(item.time);
		views.timeText.setTextColor(Color.WHITE);
		views.nameText.setText(item.name);
		views.nameText.setTextColor(Color.WHITE);
		// A null date sets the date field to GONE, which removes the column's space instead of
		// showing an empty one.
		if(item.date != null) {
			views.dateText.setText(item.date);
			views.dateText.setTextColor(Color.WHITE);
			views.dateText.setVisibility(View.VISIBLE);
		}
		else {
			views.dateText.setVisibility(View.GONE);
		}

		// alternating background for even and odd row numbers
		int rowNumber = position + 1;
		// Example: position 0 is row 1, which is odd, so it gets tabcolor2; position 1 is row 2
		// and gets tabcolor1. Because the background is always set here, a recycled view never
		// keeps a stale orange highlight.
		if(rowNumber % 2 == 0) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.tabcolor1));
		} else {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.tabcolor2));
		}
		
		// highlight row for win record
		if(byPosition) { //position -> int
			// The comparison uses the 0-based list position, not the record's rank field, so a
			// value of 0 highlights the first row.
			if(highlightRank == position) {
				convertView.setBackgroundColor(activity.getResources().getColor(R.color.orange));
			}
		}
		else { //time -> string
			// TextUtils.equals treats two null dates as equal. For example, time "12.34" with a
			// null highlight date matches a row showing 12.34 that has no date.
			if(item.time.equals(highlightTime) && TextUtils.equals(item.date, highlightDate)) {
				convertView.setBackgroundColor(activity.getResources().getColor(R.color.orange));
			}
		}

		return convertView;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Every row reports itself as enabled, whatever its position.
		return true;
	}

	/**
	 * Holder stored in each row's tag so recycled rows skip the view lookups.
	 */
	final class RowViews {
		TextView rankText;
		TextView dateText;
		TextView timeText;
		TextView nameText;
	}
}
