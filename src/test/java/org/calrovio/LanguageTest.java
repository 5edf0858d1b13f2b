/*
 * Checks language and display settings end to end. It covers switching language from the menu, the
 * welcome screen's picker, a settings change that recreates the main screen, right-to-left layout
 * and custom fonts for Pashto and Urdu, and the font scaling factors per size setting and
 * language.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void languageScreenSwitchesLanguageBackToStudyOne() {
        MainActivity main = Run.main("en");
        // Moves to study 2 so that the reset to study 1 after the switch can be seen.
        main.findViewById(R.id.nextBtn).performClick();
        shadowOf(main).clickMenuItem(R.id.action_language);
        // Pausing and stopping the main activity mimics the new screen covering it; restarting it
        // later is what makes it notice the change.
        Run.mainController.pause().stop();
        LanguageSelect select = Run.next(main, LanguageSelect.class);
        ((LinearLayout) select.findViewById(R.id.langlist)).getChildAt(11).performClick();
        // Child 11 of the list holds the Swahili code in the current languageCodes order, as the
        // code check below confirms; picking an entry closes the screen.
        assertTrue(select.isFinishing());
        Run.mainController.restart().start().resume();
        Run.idle();
        MainActivity recreated = Run.mainController.get();
        // A different instance proves the activity was recreated rather than resumed.
        assertNotSame(main, recreated);
        assertEquals("sw", DTBApplication.getLangCode());
        // The new language starts again at series 1, study 1.
        assertEquals("Creation", Run.text(recreated, R.id.tvTitle));
        assertTrue(Run.text(recreated, R.id.tvBody).startsWith("In the beginning"));
    }

    @Test
    public void welcomeScreenFromTheMenu() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.welcome);
        WelcomeActivity welcome = Run.next(main, WelcomeActivity.class);
        // When the screen is opened from the menu, the start button reads continue.
        assertEquals(welcome.getString(R.string.continueBtn), Run.text(welcome, R.id.getStartedBtn));
        ((LinearLayout) welcome.findViewById(R.id.langlist)).getChildAt(6).performClick();
        // The tap saves the picked code to the preferences.
        assertEquals("in", DTBApplication.prefs.getString("pref_language", ""));
        welcome.findViewById(R.id.getStartedBtn).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void settingsChangeRecreatesTheMainScreen() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Run.mainController.pause().stop();
        SettingsActivity settings = Run.next(main, SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settingsFrame);
        // The first preference row is the invert toggle; one tap turns it on.
        fragment.getListView().getChildAt(0).performClick();
        assertTrue(DTBApplication.isInvertEnabled());
        Run.mainController.restart().start().resume();
        Run.idle();
        MainActivity recreated = Run.mainController.get();
        assertNotSame(main, recreated);
        // With inversion on, the recreated screen resolves its text colour attribute to the dark
        // colour.
        assertEquals(ContextCompat.getColor(main, R.color.DTBTextDark),
                DTBApplication.resolveThemeAttr(R.attr.DTBTextColor, recreated));
    }

    @Test
    public void pashtoAndUrduGetRightToLeftCustomFonts() {
        MainActivity main = Run.main("ps");
        // Pashto lays out the whole window right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
        TextView body = main.findViewById(R.id.tvBody);
        // The body uses the very Typeface instance the app hands out.
        assertSame(DTBApplication.getFont(false), body.getTypeface());
        // menu titles take the font through TypefaceSizeSpan
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_about).getTitle() instanceof SpannableString);
        // By the third tap there is no further study, and the text of that toast uses the custom
        // font too.
        main.findViewById(R.id.nextBtn).performClick();
        main.findViewById(R.id.nextBtn).performClick();
        main.findViewById(R.id.nextBtn).performClick();
        TextView toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(main.getString(R.string.NoNextStudy), toast.getText().toString());
        assertSame(DTBApplication.getFont(false), toast.getTypeface());

        // Urdu counts as right to left with a custom font in Pakistan but not in India, so the
        // region part of the code decides.
        Run.main("ur_PK");
        assertTrue(DTBApplication.isRtlLocale() && DTBApplication.isCustomFontEnabled());
        Run.main("ur_IN");
        assertFalse(DTBApplication.isRtlLocale() || DTBApplication.isCustomFontEnabled());
    }

    @Test
    public void fontSizeScalesPerSettingAndLanguage() {
        DTBApplication.instance.saveLanguage("en");
        // Inputs are given in density-scaled units and results come back without density: with
        // setting 3 in English, 10 * density turns into 13.
        float density = DTBApplication.getScaledDensity();
        // The factors for settings 1 to 5 step by 0.2, and Pashto sits 0.4 above the plain ones.
        float[] plain = {0.9f, 1.1f, 1.3f, 1.5f, 1.7f};
        float[] pashto = {1.3f, 1.5f, 1.7f, 1.9f, 2.1f};
        for (int setting = 1; setting <= 5; setting++) {
            DTBApplication.prefs.edit().putString("pref_fontsize", "" + setting).commit();
            DTBApplication.instance.saveLanguage("en");
            assertEquals(10 * plain[setting - 1], DTBApplication.scaleFont(10 * density), 0.001);
            DTBApplication.instance.saveLanguage("ps");
            assertEquals(10 * pashto[setting - 1], DTBApplication.scaleFont(10 * density), 0.001);
            // Passing true gives the plain factor even while Pashto is active.
            assertEquals(10 * plain[setting - 1], DTBApplication.scaleFontSize(10 * density, true), 0.001);
        }
        // The language is still Pashto from the last loop pass; an unreadable setting falls back
        // to the second step, which is 1.5 here and 1.1 in English.
        DTBApplication.prefs.edit().putString("pref_fontsize", "x").commit();
        assertEquals(15, DTBApplication.scaleFont(10 * density), 0.001);
        DTBApplication.instance.saveLanguage("en");
        assertEquals(11, DTBApplication.scaleFont(10 * density), 0.001);
        // A setting outside 1 to 5 leaves the size unscaled, at 10.
        DTBApplication.prefs.edit().putString("pref_fontsize", "7").commit();
        assertEquals(10, DTBApplication.scaleFont(10 * density), 0.001);
    }
}
