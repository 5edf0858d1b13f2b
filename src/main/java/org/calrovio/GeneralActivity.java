package org.calrovio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class GeneralActivity extends DTBCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DTBApplication.applyTheme(this);
		Intent intent = getIntent();
		// Load the layout with defaults
		int layout = intent.getIntExtra("layoutId", R.layout.blank);
		int title = intent.getIntExtra("titleId", R.string.blankActivity);
		// -1 means no body id was given, so the layout's own body text stays.
		int content = intent.getIntExtra("bodyId", -1);
		// Set the layout for this activity
		setContentView(layout);
		// Set up the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		DTBApplication.applyToolbarFont(toolbar);
		getSupportActionBar().setTitle(getString(title));
		// Give us a back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DTBTextView tvTitle = findViewById(R.id.tvTitle);
		DTBTextView tvBody = findViewById(R.id.tvBody);
		// The title view is optional in the layout, while a body id assumes tvBody exists.
		if (tvTitle != null) {
			tvTitle.set(title);
		}
		if (content != -1) {
			tvBody.set(content);
		}
	}

	// The how-to layout's video button
	public void videoClicked(View view) {
		startActivity(new Intent(this, VideoActivity.class));
	}

}
