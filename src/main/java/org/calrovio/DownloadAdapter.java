/*
 * Shows each study row as its label and title, with one button whose icon means download or
 * delete; the button is hidden entirely when storage can't be written. The button carries the row
 * position as its tag, so a single listener can tell which row was tapped. The rows list is held
 * by reference and swapped through setItems. selectedPosition marks the one row whose progress bar
 * shows, and it only changes the screen when rows are bound again.
 */
package org.calrovio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * One row per String[6] from StudyManager.getStudyList, with a download or delete button tagged
 * with the row's position. A study counts as downloaded when its audio (field 4) is cached.
 */
class DownloadAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	/**
	 * Not final so that setItems can swap it; getCount is overridden so the count follows this
	 * list rather than the one handed to the superclass.
	 */
	private ArrayList<String[]> rows;
	private boolean canStore;
	/**
	 * The row whose download is running shows its progress bar; -1 for none.
	 */
	private int selectedPosition = -1;

	public DownloadAdapter(Context context, ArrayList<String[]> rows, boolean canStore) {
		super(context, R.layout.downloaditem, rows);
		this.context = context;
		this.rows = rows;
		this.canStore = canStore;
	}

	public void setItems(ArrayList<String[]> rows, boolean canStore) {
		this.rows = rows;
		this.canStore = canStore;
		notifyDataSetChanged();
	}

	public boolean isDownloaded(int position) {
		// Only an exact "Y" counts; any other value, "" included, reads as not downloaded.
		return rows.get(position)[4].equals("Y");
	}

	/**
	 * An empty list counts as all downloaded.
	 */
	public boolean allDownloaded() {
		for (int i = 0; i < rows.size(); i++) {
			if (!isDownloaded(i)) {
				return false;
			}
		}
		return true;
	}

	public void setSelectedPosition(int position) {
		// Does not redraw by itself; the bar appears when the row is next bound.
		selectedPosition = position;
	}

	public void clearSelection() {
		selectedPosition = -1;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.downloaditem, parent, false);
		}
		String[] row = rows.get(position);
		((DTBTextView) rowView.findViewById(R.id.listItemTitle)).set(row[0] + ": " + row[1]);
		ImageButton button = rowView.findViewById(R.id.downloadItemBtn);
		button.setTag(position);
		button.setImageResource(isDownloaded(position) ? R.drawable.ic_action_discard : R.drawable.ic_download);
		// Without storage access there is nowhere to download to.
		button.setVisibility(canStore ? View.VISIBLE : View.GONE);
		// Both states are set on every bind because a recycled row may still show an earlier bar.
		rowView.findViewById(R.id.downloadItemProgress)
				.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
		return rowView;
	}
}
