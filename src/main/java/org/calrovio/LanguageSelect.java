/*
 * Shows the language list through LanguagePicker and acts as its listener. Picking a language
 * saves it, resets StudyManager to series 1 with study 1 pending, then closes the screen. Unlike
 * the other screens, the theme is applied before super.onCreate.
 */
package org.calrovio;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.LinearLayout;

public class LanguageSelect extends DTBCompatActivity implements
		LanguageListener {

	@Override
	public void onLanguageSelected(String lang) {
		DTBApplication.instance.saveLanguage(lang);
		StudyManager sm = StudyManager.getInstance();
		// The reset is skipped when getInstance returns null.
		if(sm != null) {
			sm.setSeries(1);
			sm.setPendingStudy(1);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DTBApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.languageselect);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		DTBApplication.applyToolbarFont(toolbar);
		Log.e("ls", "Title is " + getString(R.string.pref_language));
		Log.e("ls", "Contact is " + getString(R.string.contactusActivity));
		Log.e("ls", "language is " + DTBApplication.getLanguageName());

		final LinearLayout container = findViewById(R.id.langlist);
		// Without the langlist container no picker is built and the screen shows only its toolbar.
		if (container != null) {
			new LanguagePicker(this, container, this);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.pref_language));
	}

}
