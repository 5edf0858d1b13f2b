/*
 * Checks the screens reached from the main menu and from the update notice: the how-to page and
 * its video, the paged Turkish how-to, the about page, and the upgrade notice. Every screen is
 * opened through Run. The notice tests depend on what TestApp.server serves as the update feed
 * when the application starts or when its onCreate is called again.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void howToAndItsVideo() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.howTo);
        GeneralActivity howTo = Run.next(main, GeneralActivity.class);
        assertEquals(howTo.getString(R.string.howToActivity), howTo.getSupportActionBar().getTitle());
        assertTrue(Run.text(howTo, R.id.tvBody).startsWith("Listen to the study, read it"));

        howTo.findViewById(R.id.videoBtn).performClick();
        Intent intent = shadowOf(howTo).getNextStartedActivity();
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.video_view);
        assertEquals("https://studies.calrovio.example/video/en.mp4", shadowOf(video).getVideoURIString());
        // The video view is seeked to 5000 ms and the controller recreated, as on a configuration
        // change, so the position must survive and read 5000 again.
        video.seekTo(5000);
        controller.recreate();
        assertEquals(5000, ((VideoView) controller.get().findViewById(R.id.video_view)).getCurrentPosition());
    }

    @Test
    public void turkishHowToPagesAndRemembersItsPage() {
        MainActivity main = Run.main("tr");
        shadowOf(main).clickMenuItem(R.id.howTo);
        TurkishHowTo howTo = Run.next(main, TurkishHowTo.class);
        assertEquals("1/3", Run.text(howTo, R.id.tvPageNo));
        // There are three pages, numbered from 1: next twice reaches 3/3, and back once lands on
        // 2/3.
        howTo.findViewById(R.id.nextPageBtn).performClick();
        howTo.findViewById(R.id.nextPageBtn).performClick();
        howTo.findViewById(R.id.prevPageBtn).performClick();
        assertEquals("2/3", Run.text(howTo, R.id.tvPageNo));
        // Opening the how-to again from the same main screen must restore the page last shown, not
        // start over at 1/3.
        shadowOf(main).clickMenuItem(R.id.howTo);
        assertEquals("2/3", Run.text(Run.next(main, TurkishHowTo.class), R.id.tvPageNo));
    }

    @Test
    public void aboutShowsVersionLinksAndTwitter() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Run.next(main, AboutActivity.class);
        assertEquals("Version 4.9", Run.text(about, R.id.tvVersion));
        for (int id : new int[]{R.id.tvFDCopyright, R.id.tvTRCopyright}) {
            Spanned note = (Spanned) ((TextView) about.findViewById(id)).getText();
            assertTrue(note.getSpans(0, note.length(), URLSpan.class)[0].getURL().startsWith("https://"));
        }
        about.findViewById(R.id.tvTwitter).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://twitter.com/"));
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(about.getPackageManager()).installPackage(twitter);
        about.findViewById(R.id.tvTwitter).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("twitter://user"));
    }

    private static NotificationManager manager() {
        return (NotificationManager) DTBApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        Run.idle();
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void newerVersionPostsANoticeThatOpensTheUpgrade() {
        // Relies on the application's onCreate at test start having fetched the feed and found a
        // newer version, so exactly one notice is already posted.
        assertEquals(1, notifications().size());
        // The notice's PendingIntent is unwrapped to the intent it would start, and
        // UpgradeActivity is built directly from that intent.
        Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        String body = Run.text(upgrade, R.id.tvBody);
        // The body opens with the newLanguages heading and names Kiswahili. Türkçe must not be
        // listed.
        assertTrue(body, body.startsWith(upgrade.getString(R.string.newLanguages)) && body.contains("Kiswahili"));
        assertFalse(body.contains("Türkçe"));
        upgrade.findViewById(R.id.upgradeBtn).performClick();
        // The upgrade button opens the store page for the app's package and finishes the notice
        // screen.
        assertEquals("market://details?id=org.calrovio", shadowOf(upgrade).getNextStartedActivity().getDataString());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void updateFeedRules() {
        // already offered: no second notice
        notifications();
        // Cancelling the posted notice and running onCreate again shows that the offered version
        // is remembered in prefs, not read from the notification list.
        manager().cancelAll();
        DTBApplication.instance.onCreate();
        assertEquals(0, notifications().size());
        // not newer than the installed version
        DTBApplication.prefs.edit().clear().commit();
        TestApp.server.feed = "<r><v>49</v><l v=\"50\">Kiswahili</l></r>";
        DTBApplication.instance.onCreate();
        assertEquals(0, notifications().size());
        // newer, with no new language: the generic text
        TestApp.server.feed = "<r><v>51</v><l v=\"40\">Türkçe</l></r>";
        DTBApplication.instance.onCreate();
        // The feed is reset right after onCreate so later tests get version.xml again. The fetch
        // has already run, because TestApp makes background tasks execute at once.
        TestApp.server.feed = null;
        // With no language newer than the installed version, the extra is an empty string rather
        // than absent. Version 51 is stored as LastUpdateOffered, which is what suppresses the
        // second notice in the first check above.
        assertEquals("", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("newLanguages"));
        assertEquals(51, DTBApplication.prefs.getInt("LastUpdateOffered", 0));
    }
}
