/*
 * Tells the user that a newer version exists, listing newly added languages when the starting
 * intent carries them. Its button opens the app's store page and closes this screen.
 */
package org.calrovio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class UpgradeActivity extends DTBCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DTBApplication.applyTheme(this);
        super.onCreate(savedInstanceState);

        // The "newLanguages" extra holds the list of added languages; an empty value selects the
        // general new-version text.
        String newLanguages = getIntent().getStringExtra("newLanguages");

        setContentView(R.layout.update);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        Button button = findViewById(R.id.upgradeBtn);
        button.setText(getString(R.string.upgradeNow));

        DTBTextView tv = findViewById(R.id.tvTitle);
        tv.set(R.string.newVersionTitle);

        tv = findViewById(R.id.tvBody);
        if (newLanguages.equals(""))
            tv.set(R.string.newVersion);
        else
            tv.set(getString(R.string.newLanguages) + "<br><br>" + newLanguages);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.newVersionTitle));
    }

    public void upgradeClicked(View view)
    {
        // baseName is used as the store listing id for the app.
        String packageName = DTBApplication.baseName;
        try {
            // The market URI is tried first; when no app can handle it, ActivityNotFoundException
            // falls back to the store's web page in a browser.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(browserIntent);
        }
        // Finishes in both cases, so going back does not show this screen again.
        finish();
    }
}
