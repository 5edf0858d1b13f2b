/*
 * Lists the studies of the current series from the StudyManager singleton and lets the user
 * download or delete them all at once or one by one. The activity registers itself as the
 * manager's ProgressListener before each download starts and updates rows and progress bars from
 * its three callbacks. Two flags, downloadingAll and downloadingItem, say which kind of download
 * is running, and the callbacks act on them. StudyManager numbers studies and series from 1, while
 * list rows and spinner positions start at 0, hence the +1 and -1 throughout.
 */
package org.calrovio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

public class DownloadManagerActivity extends DTBCompatActivity implements AdapterView.OnItemSelectedListener, ProgressListener {

	private ListView downloadList;
	private DownloadAdapter downloadAdapter;
	private StudyManager downloadController;
	private boolean downloadingAll = false;
	private boolean downloadingItem = false;

	/**
	 * The label has three states: allow downloads when storage permission is missing, delete when
	 * every item is downloaded, otherwise download all.
	 */
	private void updateDownloadButton() {
		Button button = findViewById(R.id.downloadAll);
		if(DTBApplication.hasStoragePermission()) {
			button.setText(downloadAdapter.allDownloaded() ? R.string.deleteDownloads : R.string.downloadAll);
		} else {
			button.setText(R.string.allowDownloads);
		}
	}

	/**
	 * Converts an adapter position to a child index of the visible rows, e.g. first visible 3 and
	 * position 5 gives child 2. For a row scrolled off screen the lookup returns null, and getView
	 * gets no existing view to reuse.
	 */
	private View getItemView(int position) {
		int first = downloadList.getFirstVisiblePosition();
		View v = downloadList.getChildAt(position - first);
		return downloadAdapter.getView(position, v, this.downloadList);
	}

	private void requestStoragePermission() {
		// Request code 1 is the value onRequestPermissionsResult checks.
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				1);
	}

	@Override
	public void onProgress(final int position) {
		// Completion of a single item; position is the 1-based study number. During download-all
		// no row is reset, but the list and button are still refreshed below.
		if (!downloadingAll) {
			downloadAdapter.clearSelection();
			View v = getItemView(position - 1);
			ProgressBar pb = v.findViewById(R.id.downloadItemProgress);
			if(pb != null) {
				pb.setVisibility(View.GONE);
			}
			((ImageButton) v.findViewById(R.id.downloadItemBtn)).setImageResource(R.drawable.ic_action_discard);
			downloadingItem = false;
		}
		downloadAdapter.setItems(downloadController.getStudyList(), DTBApplication.hasStoragePermission());
		updateDownloadButton();
	}

	@Override
	public void onProgress(final int progress, final int max) {
		if (downloadingAll) {
			ProgressBar fpb = findViewById(R.id.fileProgress);
			ProgressBar ipb = findViewById(R.id.itemProgress);
			// progress equal to max ends the download-all state, e.g. 12 of 12, and the bars are
			// hidden. Any lower value keeps them shown.
			if (progress == max) {
				fpb.setVisibility(View.GONE);
				ipb.setVisibility(View.GONE);
				downloadingAll = false;
				((Button) findViewById(R.id.downloadAll)).setText(R.string.deleteDownloads);
			} else {
				fpb.setVisibility(View.VISIBLE);
				ipb.setVisibility(View.VISIBLE);
				fpb.setMax(max);
				fpb.setProgress(progress);
			}
		}
	}

	@Override
	public void onProgress(int study, int progress, int max) {
		ProgressBar pb;
		// During download-all the shared item bar shows the current study. Otherwise that study's
		// row bar is used and the row is marked selected.
		if (downloadingAll) {
			pb = findViewById(R.id.itemProgress);
		} else {
			View v = getItemView(study - 1);
			pb = v.findViewById(R.id.downloadItemProgress);
			downloadAdapter.setSelectedPosition(study - 1);
		}
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
			pb.setMax(max);
			pb.setProgress(progress);
		}
	}

	public void downloadClicked(View view) {
		if(DTBApplication.hasStoragePermission()) {
			// In this state the button reads deleteDownloads, so this branch handles that action.
			if (downloadAdapter.allDownloaded()) {
				downloadController.preloadAll();
				downloadAdapter.setItems(downloadController.getStudyList(), DTBApplication.hasStoragePermission());
				updateDownloadButton();
			} else if (!downloadingItem) {
				// Taps while a single item downloads are ignored, as StudyManager ignores them.
				downloadingAll = true;
				downloadController.setListener(this);
				downloadController.downloadAll();
			}
		} else {
			// Without permission a tap only asks for it, and downloading waits for a later tap.
			requestStoragePermission();
		}
	}

	public void downloadItem(View current) {
		// The row's button carries its 0-based position as an Integer tag, and a view with any
		// other tag is ignored.
		Object o = current.getTag();
		int s = downloadController.getSeries();
		if (o instanceof Integer) {
			int item = (Integer) o;
			if (downloadAdapter.isDownloaded(item)) {
				downloadController.preloadStudy(s, item + 1);
				ImageButton ib = getItemView(item).findViewById(R.id.downloadItemBtn);
				ib.setImageResource(R.drawable.ic_download);
				downloadAdapter.setItems(downloadController.getStudyList(), DTBApplication.hasStoragePermission());
			} else {
				// A second item tap while one item downloads is dropped.
				if (!downloadingItem) {
					downloadingItem = true;
					downloadController.setListener(this);
					downloadController.startDownload(s, item + 1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DTBApplication.applyTheme(this);

		downloadController = StudyManager.getInstance();

		setContentView(R.layout.downloadmanager);
		downloadList = findViewById(R.id.downloadlistview);
		downloadAdapter = new DownloadAdapter(this,
				downloadController.getStudyList(), DTBApplication.hasStoragePermission());

		downloadList.setAdapter(downloadAdapter);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		DTBApplication.applyToolbarFont(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		updateDownloadButton();

		getSupportActionBar().setTitle(getString(R.string.downloadsActivity));
		Spinner spinner = findViewById(R.id.series_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.series_titles, android.R.layout.simple_spinner_item);
		// The series chooser appears only when more than one series title exists, and its
		// selection is the 1-based series minus one.
		if (adapter.getCount() > 1) {
			adapter.setDropDownViewResource(R.layout.dtb_spinner_item);
			spinner.setAdapter(adapter);
			spinner.getBackground().setColorFilter(ContextCompat.getColor(this,
					R.color.DTBHighlight), PorterDuff.Mode.SRC_ATOP);
			spinner.setSelection(downloadController.getSeries() - 1);
			spinner.setOnItemSelectedListener(this);
		} else {
			spinner.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download still running reports to no closed screen.
		downloadController.setListener(null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// The list and button are refreshed only when setSeries returns true.
		if (downloadController.setSeries(position + 1)) {
			downloadAdapter.setItems(downloadController.getStudyList(), DTBApplication.hasStoragePermission());
			updateDownloadButton();
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions,
										   int[] result) {
		if (reqCode == 1) {
			// An empty result array means the request ended without an answer, and it is handled
			// like a denial.
			if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
				DTBApplication.initStorage();
				downloadAdapter.setItems(downloadController.getStudyList(), true);
				updateDownloadButton();
			} else {
				// The explanation toast appears only when the system says a rationale should be
				// shown, so after a permanent denial nothing is shown.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DTBApplication.showToast(getString(R.string.downloadRational));
				}
			}
		}
	}
}
