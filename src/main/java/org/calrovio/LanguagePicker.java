/*
 * Builds one inflated text entry per language code and adds it to the given list, each with a
 * click listener that reports its own code.
 */
package org.calrovio;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fills a list with one entry per supported language. A tap reports the entry's tag to the
 * listener.
 */
class LanguagePicker {

    public LanguagePicker(Activity activity, LinearLayout list, LanguageListener listener) {
        this(activity, list, listener, null);
    }

    /**
     * With a localeTag, e.g. "en" or "arEG", the entry of the device's own language is marked.
     */
    public LanguagePicker(Activity activity, LinearLayout list, final LanguageListener listener, String localeTag) {
        // Codes and names are parallel by index; names needs at least as many entries as codes.
        String[] codes = activity.getResources().getStringArray(R.array.languageCodes);
        String[] names = activity.getResources().getStringArray(R.array.languageNames);
        for (int i = 0; i < codes.length; i++) {
            // Copied per iteration so that each listener reports its own code.
            final String code = codes[i];
            // Inflated with the list as parent only for layout parameters; the entry is attached
            // further down.
            DTBTextView item = (DTBTextView) activity.getLayoutInflater().inflate(R.layout.language_item, list, false);
            item.setText(names[i]);
            // Underscores are dropped before comparing, so "ar_EG" matches the tag "arEG"; a null
            // tag never matches.
            if (code.replace("_", "").equals(localeTag)) {
                item.setTextColor(ContextCompat.getColor(activity, R.color.DTBHighlight));
                item.setTypeface(item.getTypeface(), Typeface.BOLD);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLanguageSelected(code);
                }
            });
            list.addView(item);
        }
    }
}
