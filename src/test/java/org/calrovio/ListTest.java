/*
 * Exercises the study list and the download manager against the in-process test server. It covers
 * picking a study and switching series; downloading one study, then all, then deleting them;
 * failures from a cut connection, a lost network and a closed screen; the storage permission
 * request; and audio from each language's source. Downloaded files land in DTBApplication.dtbDir,
 * for example "1s2-0-en.mp3" for series 1, study 2 in English, with a matching .txt file for the
 * text.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * Binds a fresh row view straight from the adapter, so the check does not depend on which rows
     * the ListView has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads which drawable resource the button's icon was created from, which tells the download
     * icon from the delete icon.
     */
    private static int icon(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.downloadItemBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void studyListPicksAStudyAndSwitchesSeries() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.action_list);
        // The main activity is paused and stopped as a covered screen would be, so restarting it
        // later makes it pick up the chosen study.
        Run.mainController.pause().stop();
        StudyListActivity studies = Run.next(main, StudyListActivity.class);
        ListView list = studies.findViewById(R.id.studylistview);
        // English series 1 has three studies, and row 2 is the third of them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("The Flood", Run.text(row(list, 2).findViewById(R.id.listItemBody)));
        assertEquals("(Genesis 6:9-11)", Run.text(row(list, 2).findViewById(R.id.listItemRef)));
        // study 1 is open, so it is marked done
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.studyCompleteImg).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.studyCompleteImg).getVisibility());
        // Reset clears the done marks, the open study's included.
        studies.findViewById(R.id.resetStudiesBtn).performClick();
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.studyCompleteImg).getVisibility());

        // Position 5 lies past the three rows, so the screen reports the study as not found and
        // stays open.
        list.performItemClick(null, 5, 5);
        assertEquals(studies.getString(R.string.studyNotFound), Run.toast());
        list.performItemClick(null, 2, 2);
        assertTrue(studies.isFinishing());
        Run.mainController.restart().start().resume();
        Run.idle();
        assertEquals("The Flood", Run.text(main, R.id.tvTitle));
        // The title joins the series name with the one-based study number, so position 2 is study
        // 3.
        assertEquals("Beginnings 3", main.getSupportActionBar().getTitle());

        shadowOf(main).clickMenuItem(R.id.action_list);
        studies = Run.next(main, StudyListActivity.class);
        ((Spinner) studies.findViewById(R.id.series_spinner)).setSelection(1);
        // Selecting the second series reloads the list, whose first row is then that series' first
        // study.
        Run.idle();
        list = studies.findViewById(R.id.studylistview);
        assertEquals("New Birth", Run.text(row(list, 0).findViewById(R.id.listItemBody)));
    }

    @Test
    public void downloadsOneStudyThenAllThenDeletes() {
        // Storage permission is granted first so that the download buttons are shown.
        shadowOf(DTBApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.downloadManager);
        DownloadManagerActivity downloads = Run.next(main, DownloadManagerActivity.class);
        ListView list = downloads.findViewById(R.id.downloadlistview);
        assertEquals(downloads.getString(R.string.downloadAll), Run.text(downloads, R.id.downloadAll));
        // list.getChildAt reads the rows the ListView has actually laid out, unlike row().
        assertEquals(R.drawable.ic_download, icon(list.getChildAt(0)));

        list.getChildAt(0).findViewById(R.id.downloadItemBtn).performClick();
        // Running exactly one main-thread task lets the progress bar appear before the download
        // completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        View progress = list.getChildAt(0).findViewById(R.id.downloadItemProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The maximum equals the audio length in bytes, the same 4044 the saved file ends up with.
        assertEquals(4044, ((android.widget.ProgressBar) progress).getMax());
        Run.idle();
        File audio = new File(DTBApplication.dtbDir, "1s1-0-en.mp3");
        assertEquals(4044, audio.length());
        // The study text is stored next to the audio.
        assertTrue(new File(DTBApplication.dtbDir, "1s1-0-en.txt").exists());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.downloadItemProgress).getVisibility());
        assertEquals(R.drawable.ic_action_discard, icon(list.getChildAt(0)));
        assertEquals(R.drawable.ic_download, icon(list.getChildAt(1)));

        // A second tap on a downloaded row deletes at once: the file is gone before the looper
        // runs.
        list.getChildAt(0).findViewById(R.id.downloadItemBtn).performClick();
        assertFalse(audio.exists());
        Run.idle();
        assertEquals(R.drawable.ic_download, icon(list.getChildAt(0)));

        downloads.findViewById(R.id.downloadAll).performClick();
        Run.idle();
        // Six files means audio and text for each of the three studies.
        assertEquals(6, DTBApplication.dtbDir.list().length);
        // With everything downloaded the button turns into delete-all, and the overall progress
        // bar is hidden again.
        assertEquals(downloads.getString(R.string.deleteDownloads), Run.text(downloads, R.id.downloadAll));
        assertEquals(View.GONE, downloads.findViewById(R.id.fileProgress).getVisibility());
        // Deleting everything happens synchronously, and the label switches back.
        downloads.findViewById(R.id.downloadAll).performClick();
        assertEquals(0, DTBApplication.dtbDir.list().length);
        assertEquals(downloads.getString(R.string.downloadAll), Run.text(downloads, R.id.downloadAll));

        ((Spinner) downloads.findViewById(R.id.series_spinner)).setSelection(1);
        Run.idle();
        // Each row shows its first field, a colon and the title, here for the second series.
        assertEquals("Meeting Jesus 1: New Birth", Run.text(row(list, 0).findViewById(R.id.listItemTitle)));
    }

    @Test
    public void failedDownloadsLeaveTheScreenUsable() {
        shadowOf(DTBApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.downloadManager);
        // The controller is kept so that the screen can be destroyed partway through a download
        // later.
        ActivityController<DownloadManagerActivity> controller = Robolectric.buildActivity(
                DownloadManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DownloadManagerActivity downloads = controller.get();
        ListView list = downloads.findViewById(R.id.downloadlistview);
        File audio = new File(DTBApplication.dtbDir, "1s1-0-en.mp3");

        // the connection drops halfway: no part of the file is kept
        TestApp.server.cutAudio = true;
        try {
            list.getChildAt(0).findViewById(R.id.downloadItemBtn).performClick();
            Run.idle();
        } finally {
            // Reset in finally so that later downloads get whole files.
            TestApp.server.cutAudio = false;
        }
        assertFalse(audio.exists());
        // The row keeps its download icon after the failure.
        assertEquals(R.drawable.ic_download, icon(list.getChildAt(0)));

        // offline: a toast, and once online the next tap downloads
        ConnectivityManager connectivity = (ConnectivityManager) downloads.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.downloadItemBtn).performClick();
        Run.idle();
        assertEquals("Cannot download file. Not connected to the Internet", Run.toast());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The same tap with the network restored downloads the whole file.
        list.getChildAt(0).findViewById(R.id.downloadItemBtn).performClick();
        Run.idle();
        assertEquals(4044, audio.length());

        // the screen closes while the next study downloads: the download ends, the closed screen is left alone
        list.getChildAt(1).findViewById(R.id.downloadItemBtn).performClick();
        // The screen is destroyed while row 1 is still downloading.
        controller.pause().stop().destroy();
        Run.idle();
        // The download still completes in full.
        assertEquals(4044, new File(DTBApplication.dtbDir, "1s2-0-en.mp3").length());
        // The destroyed screen's row is not updated, so it keeps the download icon.
        assertEquals(R.drawable.ic_download, icon(list.getChildAt(1)));
    }

    @Test
    public void downloadsAskForStorageAccess() {
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.downloadManager);
        DownloadManagerActivity downloads = Run.next(main, DownloadManagerActivity.class);
        // Without the permission the button asks for access instead of downloading.
        assertEquals(downloads.getString(R.string.allowDownloads), Run.text(downloads, R.id.downloadAll));
        downloads.findViewById(R.id.downloadAll).performClick();
        // A tap requests write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(downloads).getLastRequestedPermission().requestedPermissions[0]);
        // denied, with the rationale to show
        shadowOf(downloads.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Request code 1 is passed directly, as the system would pass it after the dialog; a
        // denial while a rationale should be shown produces the explaining toast.
        downloads.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(downloads.getString(R.string.downloadRational), Run.toast());
        shadowOf(DTBApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once access is granted the button offers to download all.
        downloads.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(downloads.getString(R.string.downloadAll), Run.text(downloads, R.id.downloadAll));
    }

    @Test
    public void audioDownloadsFromEachSource() {
        shadowOf(DTBApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Arabic: NS host, Swahili: Digital Bible Toolkit, Turkish: the study server
        for (String lang : new String[]{"ar", "sw", "tr"}) {
            // Each pass restarts the app in the language and downloads series 1, study 2 directly
            // through StudyManager, without the screen.
            Run.main(lang);
            StudyManager.getInstance().startDownload(1, 2);
            Run.idle();
            // The language is the assertion message, so a failure names the source.
            assertEquals(lang, 4044, new File(DTBApplication.dtbDir, "1s2-0-" + lang + ".mp3").length());
        }
        // Arabic series 2 takes the study server (audiosrcmulti)
        Run.main("ar");
        // Series 2 in the same language downloads too, from a different source than series 1.
        StudyManager.getInstance().startDownload(2, 1);
        Run.idle();
        assertEquals(4044, new File(DTBApplication.dtbDir, "2s1-0-ar.mp3").length());
    }
}
