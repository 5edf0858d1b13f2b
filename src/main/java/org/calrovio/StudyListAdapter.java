/*
 * Turns each six-field String[] row, the shape StudyManager.getStudyList builds, into a list item
 * showing title, study name, optional reference and a completion mark. The count and rows come
 * from the adapter's own studies field, so setStudies can swap the whole list and trigger a
 * redraw.
 */
package org.calrovio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

class StudyListAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	/**
	 * Read by getCount and getView; setStudies replaces this reference, so the list handed to the
	 * superclass no longer drives the display after a swap.
	 */
	private ArrayList<String[]> studies;

	public StudyListAdapter(Context context, ArrayList<String[]> studies) {
		super(context, R.layout.studylist, studies);
		this.context = context;
		this.studies = studies;
	}

	public void setStudies(ArrayList<String[]> studies) {
		this.studies = studies;
		// Makes the attached list re-query getCount and getView against the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return studies.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Evaluated fields:
		// 0: Item title
		// 1: Item (study name)
		// 2: Reference
		// 3: Text cached
		// 4: Audio cached
		// 5: Completion status
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row view is inflated for each position.
		View rowView = inflater.inflate(R.layout.studylistitem, parent, false);

		DTBTextView titleText = rowView.findViewById(R.id.listItemTitle);
		DTBTextView itemText = rowView.findViewById(R.id.listItemBody);
		DTBTextView referenceText = rowView.findViewById(R.id.listItemRef);
		ImageView completeImg = rowView.findViewById(R.id.studyCompleteImg);

		// The row must hold at least six entries; only indexes 0, 1, 2 and 5 are read here.
		String[] row = studies.get(position);

		titleText.set(row[0]);
		itemText.set(row[1]);
		// An empty reference hides the view, so rows from getStudyList with references off, or a
		// blank reference, show no reference line.
		if (row[2].equals(""))
			referenceText.setVisibility(View.GONE);
		else
			referenceText.set(row[2]);
		// Scale the text
		titleText.updateTextSize();
		itemText.updateTextSize();
		referenceText.updateTextSize();

		// Set status image
		if (row[5].equals("N")) {
			// Only "N" hides the mark; any other value, such as "Y", leaves it as the layout sets
			// it.
			completeImg.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}
}
