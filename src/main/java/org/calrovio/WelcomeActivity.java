/*
 * Shows a welcome screen with a language picker and a continue button that closes it. Choosing a
 * language saves it, queues study 1 in the shared StudyManager, and rebuilds this screen so it
 * shows in the new language.
 */
package org.calrovio;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class WelcomeActivity extends DTBCompatActivity  implements LanguageListener
{
    @Override
    public void onLanguageSelected(String langCode) {
        DTBApplication.instance.saveLanguage(langCode);
        StudyManager manager = StudyManager.getInstance();
        // The first study is queued so that MainActivity loads study 1 in the new language when it
        // resumes.
        manager.setPendingStudy(1);
        recreate();
    }

    public void getStartedClicked(View view)
    {
        // Closing is all that is needed; MainActivity applies any language change when it resumes.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DTBApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        Button button = findViewById(R.id.getStartedBtn);
        button.setText(getString(R.string.continueBtn));

        getSupportActionBar().setTitle(R.string.welcomeTitle);
        LinearLayout langList = findViewById(R.id.langlist);
        // The picker fills the langlist container and reports the choice back through
        // onLanguageSelected.
        new LanguagePicker(this, langList, this);
    }

    @Override
    public void recreate() {
        super.recreate();
    }
}
