package org.calrovio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

public class AboutActivity extends GeneralActivity {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        DTBTextView text = findViewById(R.id.tvVersion);
        String version = "Version " + DTBApplication.getAppVersionName();
        text.setText(version);

        // Set up FD copyright note
        DTBTextView fdCopyright = findViewById(R.id.tvFDCopyright);
        // Without a movement method, links in the HTML text do not respond to taps.
        fdCopyright.setMovementMethod(LinkMovementMethod.getInstance());
        fdCopyright.setText(Html.fromHtml(getString(R.string.about_FDCopyright)));

        // Set up TR copyright note
        DTBTextView trCopyright = findViewById(R.id.tvTRCopyright);
        trCopyright.setMovementMethod(LinkMovementMethod.getInstance());
        trCopyright.setText(Html.fromHtml(getString(R.string.about_TRCopyright)));

        // Set up Twitter link
        DTBTextView infoLink = findViewById(R.id.tvTwitter);
        infoLink.setText(Html.fromHtml(getString(R.string.about_twitter)));
    }

    /**
     * getPackageInfo throws NameNotFoundException when the Twitter app is absent, which selects
     * the web address instead.
     */
    public void twitterClicked(View view) {
        Intent intent;
        try {
            this.getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000000000000")); // app installed
            // The new-task flag is added only on the branch that opens the Twitter app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount")); // app not installed
        }
        startActivity(intent);
    }
}
