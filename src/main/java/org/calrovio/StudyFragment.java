/*
 * Shows one study's title, body text and optional reference, with a progress bar in their place
 * while loading. onCreateView looks up the views and refills them from the saved bundle when the
 * fragment is recreated. showStudy then fills them from a StudyManager, and onSaveInstanceState
 * writes their text back under the same keys. The showReference field is shared state: showStudy
 * sets it or the bundle restores it, and showContent and onSaveInstanceState read it. Every method
 * except newInstance and showLoading uses the view fields, so it must run after onCreateView.
 */
package org.calrovio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class StudyFragment extends Fragment {
	/**
	 * Whether the reference view is shown; it is saved under "showRef" so a recreated fragment
	 * keeps the same choice.
	 */
	private boolean showReference = false;
	private DTBTextView titleView;
	private DTBTextView bodyView;
	private DTBTextView referenceView;
	private View rootView;
	private ProgressBar progressBar;

	public static StudyFragment newInstance() {
		return new StudyFragment();
	}

	private void showContent() {
		// Swaps the spinner for the content; the reference view follows showReference rather than
		// always appearing.
		progressBar.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		bodyView.setVisibility(View.VISIBLE);
		if (showReference) {
			referenceView.setVisibility(View.VISIBLE);
		} else {
			referenceView.setVisibility(View.GONE);
		}
	}

	// Displays the loading spinner
	public void showLoading() {
		// Before onCreateView the view fields are still null, so this call then does nothing.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			bodyView.setVisibility(View.GONE);
			referenceView.setVisibility(View.GONE);
		}
	}

	public void showStudy(StudyManager study, String text) {
		// The title view is looked up again from rootView if missing, so rootView must already be
		// inflated.
		if (titleView == null) {
			titleView = rootView.findViewById(R.id.tvTitle);
		}
		titleView.set(study.getStudyName());
		bodyView.set(text);
		// The reference text is only replaced when references are on; otherwise the old text stays
		// but is hidden by showContent.
		if (study.isShowingReferences()) {
			showReference = true;
			referenceView.set(study.getReference());
		} else {
			showReference = false;
		}
		showContent();
	}

	public String getBodyText() {
		return bodyView.getText().toString();
	}

	// -----Fragment overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, as Fragment.onCreateView requires; the fragment manager adds
		// it to the container.
		rootView = inflater.inflate(R.layout.study, container, false);

		titleView = rootView.findViewById(R.id.tvTitle);
		bodyView = rootView.findViewById(R.id.tvBody);
		referenceView = rootView.findViewById(R.id.tvReference);
		progressBar = rootView.findViewById(R.id.progressBar);
		// Extra line spacing for these languages
		if (DTBApplication.getCurrentLang().equals("tr")
				|| DTBApplication.getCurrentLang().equals("in")) {
			// No extra pixels, a 1.2 multiplier on line height, for the two listed language codes
			// only.
			bodyView.setLineSpacing(0, 1.2f);
		}
		if (savedInstanceState != null) {
			CharSequence savedTitle = savedInstanceState
					.getCharSequence("studyName");
			if (savedTitle != null) {
				titleView.set(savedTitle.toString());
			}
			// getBoolean returns false when the key is absent, so references stay hidden unless
			// they were saved as shown.
			showReference = savedInstanceState.getBoolean("showRef");
			if (showReference) {
				CharSequence savedRef = savedInstanceState
						.getCharSequence("studyReference");
				if (savedRef != null) {
					referenceView.set(savedRef.toString());
				}
			}
			CharSequence savedBody = savedInstanceState
					.getCharSequence("studyBody");
			// showContent runs only when a body was saved, so without one the layout's own
			// visibility is kept.
			if (savedBody != null) {
				bodyView.set(savedBody);
				showContent();
			}
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("studyLanguage", DTBApplication.getLangCode());
		// These keys match those read in onCreateView; the reference is saved only when shown,
		// mirroring the restore, which reads it only if "showRef" is true.
		outState.putCharSequence("studyName", titleView.getText());
		outState.putCharSequence("studyBody", bodyView.getText());
		outState.putBoolean("showRef", showReference);
		if (showReference) {
			outState.putCharSequence("studyReference", referenceView.getText());
		}
	}
}
