/*
 * LanguagePicker calls it once per tap, from the tapped entry's click handler.
 */
package org.calrovio;

/**
 * Callback through which LanguagePicker reports the language tag that was picked, e.g. "ar_EG".
 */
interface LanguageListener
{
    public void onLanguageSelected(String language);
}
