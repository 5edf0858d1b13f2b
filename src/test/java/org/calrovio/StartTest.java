/*
 * Follows a first launch. MainActivity opens on the language list rather than the study pager. A
 * tap on a language saves its code and recreates the activity. Get Started then opens the Turkish
 * how-to and leaves the pager showing on the main screen.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchPicksALanguageThenGetsStarted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity welcome = controller.get();
        LinearLayout list = welcome.findViewById(R.id.langlist);
        // Twelve language rows, and no pager exists before a language is chosen.
        assertEquals(12, list.getChildCount());
        assertNull(welcome.findViewById(R.id.pager));
        // the device's own language (en-US) is marked
        assertEquals(ContextCompat.getColor(welcome, R.color.DTBHighlight), ((TextView) list.getChildAt(0)).getCurrentTextColor());

        // Row 8 is the Turkish entry, as the saved code "tr" shows.
        list.getChildAt(8).performClick();
        Run.idle();
        assertEquals("tr", DTBApplication.prefs.getString("pref_language", ""));
        assertEquals("tr", DTBApplication.getLangCode());
        // Choosing a language recreates the activity under the same controller. The new instance
        // still shows the list until Get Started is tapped.
        MainActivity recreated = controller.get();
        assertNotSame(welcome, recreated);
        assertNotNull(recreated.findViewById(R.id.langlist));

        recreated.findViewById(R.id.getStartedBtn).performClick();
        Run.idle();
        assertEquals(TurkishHowTo.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(controller.get().findViewById(R.id.pager));
    }
}
