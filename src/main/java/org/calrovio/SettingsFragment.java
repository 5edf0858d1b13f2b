/*
 * Loads the preference screen from an XML resource and, only when the custom font is enabled,
 * replaces titles, summaries, list dialog titles, negative button text and list entries with
 * styled text. Two TypefaceSizeSpan objects, size 26 for titles and 20 for summaries and entries,
 * are built once from the activity and shared by every preference.
 */
package org.calrovio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The Settings dialog
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Assigned only in the custom font branch, before any styling call, because createStylers
     * builds the spans from it.
     */
    private Activity activity;
    private TypefaceSizeSpan titleStyler;
    private TypefaceSizeSpan summaryStyler;

    /**
     * Each span is created only once, so later preferences reuse the same two stylers.
     */
    private void createStylers()
    {
        if (titleStyler == null)
        {
            titleStyler = new TypefaceSizeSpan(activity, 26.0f);
        }
        if (summaryStyler == null)
        {
            summaryStyler = new TypefaceSizeSpan(activity, 20.0f);
        }
    }

    private void stylePreference(String prefName)
    {
        createStylers();
        Preference pref = findPreference(prefName);
        pref.setTitle(titleStyler.applyTo(pref.getTitle()));
        pref.setSummary(summaryStyler.applyTo(pref.getSummary()));
    }

    private void styleListPreference(String prefName)
    {
        createStylers();
        ListPreference listPref = (ListPreference) findPreference(prefName);
        listPref.setDialogTitle(titleStyler.applyTo(listPref.getDialogTitle()));
        listPref.setNegativeButtonText(titleStyler.applyTo(listPref.getNegativeButtonText()));
        // Only the shown labels are restyled; the entry values that are saved stay unchanged.
        CharSequence [] labels = listPref.getEntries();
        for (int idx = 0; idx < labels.length; idx++)
        {
            labels[idx] = summaryStyler.applyTo(labels[idx]);
        }
        listPref.setEntries(labels);
    }

    /**
     * Loads the preferences and styles them when the custom font is enabled.
     *
     * @param savedInstanceState the data used to recreate this class
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences);
        if (DTBApplication.isCustomFontEnabled())
        {
            activity = getActivity();
            // The two list preferences get styled twice, here for title and summary and below for
            // dialog and entries.
            stylePreference("pref_invert");
            stylePreference("pref_fontsize");
            stylePreference("pref_language");
            styleListPreference("pref_fontsize");
            styleListPreference("pref_language");
        }
    }
}
