/*
 * Exercises the Bluetooth share screen: sending the store link, sending the app itself, zipping
 * downloaded series files into one archive, and unpacking a received archive into the study
 * folder. open() grants storage access and reaches the screen from the main menu. The tests create
 * and delete files in DTBApplication.dtbDir and in the external bluetooth folder to control which
 * buttons are enabled. Zip work is checked only after Run.idle(), because its result reaches the
 * screen through the main looper.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static BluetoothActivity open() {
        // Granted before the screen opens so that the storage-dependent actions below can run.
        shadowOf(DTBApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Run.main("en");
        shadowOf(main).clickMenuItem(R.id.action_share);
        return Run.next(main, BluetoothActivity.class);
    }

    @Test
    public void sharesTheAppLinkAndTheAppFile() {
        BluetoothActivity share = open();
        share.findViewById(R.id.shareAppLinkBtn).performClick();
        Intent link = shadowOf(share).getNextStartedActivity();
        // The shared text ends with the store address taken from the playURL string.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith(share.getString(R.string.playURL)));
        share.findViewById(R.id.shareAppViaBluetoothBtn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // one share screen, not a second one beside the chooser
        assertNull(shadowOf(share).getNextStartedActivity());
        // The chooser wraps the actual send intent. That intent targets the Bluetooth package and
        // carries a content URI under the org.calrovio.provider authority.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.bluetooth", sent.getPackage());
        assertEquals("org.calrovio.provider", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void zipsTheSeriesFilesAndSendsThem() throws Exception {
        BluetoothActivity share = open();
        // With no series files on disk yet, the share-files button starts disabled.
        assertFalse(share.findViewById(R.id.shareFilesBtn).isEnabled());
        List<String> names = new ArrayList<>();
        for (int study = 1; study <= 3; study++) {
            for (String kind : new String[]{".txt", ".mp3"}) {
                // Six names in creation order, studies 1 to 3 of series 1, each as .txt then .mp3:
                // 1s1-0-en.txt, 1s1-0-en.mp3, 1s2-0-en.txt and so on. The zip must list its
                // entries in this same order.
                names.add("1s" + study + "-0-en" + kind);
                new File(DTBApplication.dtbDir, names.get(names.size() - 1)).createNewFile();
            }
        }
        // The screen is then opened afresh and must find all six files, which enables the button.
        shadowOf(share).clickMenuItem(R.id.action_refresh);
        share = open();
        assertTrue(share.findViewById(R.id.shareFilesBtn).isEnabled());
        // a file goes missing after the screen opened: nothing is sent, and a later tap tries again
        File missing = new File(DTBApplication.dtbDir, names.get(0));
        assertTrue(missing.delete());
        share.findViewById(R.id.shareFilesBtn).performClick();
        Run.idle();
        // No send intent follows the failed attempt. After the file is recreated, a second tap on
        // the same screen goes through.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(missing.createNewFile());
        share.findViewById(R.id.shareFilesBtn).performClick();
        Run.idle();
        // Progress counts the files added, so it reads 6 once all six are in the zip.
        assertEquals(6, ((ProgressBar) share.findViewById(R.id.shareProgress)).getProgress());
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.android.bluetooth", sent.getPackage());
        // The stream URI's path is the zip file on disk, so it is opened directly to read back its
        // entry names.
        File zip = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> entries.add(entry.getName()));
        }
        assertEquals(names, entries);
    }

    /**
     * Writes a zip at received in which each entry holds its own name as bytes. For example,
     * "2s1-0-en.txt" gives a 12-byte entry, which the length check below relies on.
     */
    private static void receive(File received, String... names) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(received))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
    }

    @Test
    public void installsReceivedStudiesSkippingEntriesOutsideTheFolder() throws Exception {
        BluetoothActivity share = open();
        // Nothing has been received yet, so install is disabled and a refresh reports that there
        // are no shared studies.
        assertFalse(share.findViewById(R.id.installStudiesBtn).isEnabled());
        shadowOf(share).clickMenuItem(R.id.action_refresh);
        assertEquals(share.getString(R.string.noSharedStudies), Run.toast());

        // The external-storage path the screen checks for received archives. mkdirs must return
        // true here, since the emulated storage starts without that folder.
        File received = new File(Environment.getExternalStorageDirectory(), "bluetooth/DTBLanguageFiles.zip");
        assertTrue(received.getParentFile().mkdirs());
        // a zip that can't be unpacked whole is not reported installed, and is kept
        receive(received, "2s1-0-en.txt", "sub/2s2-0-en.txt");
        shadowOf(share).clickMenuItem(R.id.action_refresh);
        share.findViewById(R.id.installStudiesBtn).performClick();
        Run.idle();
        // A failed install shows the same toast as an empty folder, and it keeps both the archive
        // and the enabled button for another try.
        assertEquals(share.getString(R.string.noSharedStudies), Run.toast());
        assertTrue(received.exists());
        assertTrue(share.findViewById(R.id.installStudiesBtn).isEnabled());

        // The entry "../outside.txt" is skipped rather than failing the install. The valid entry
        // lands in dtbDir, and nothing is written to its parent folder.
        receive(received, "2s1-0-en.txt", "../outside.txt");
        shadowOf(share).clickMenuItem(R.id.action_refresh);
        assertTrue(share.findViewById(R.id.installStudiesBtn).isEnabled());
        share.findViewById(R.id.installStudiesBtn).performClick();
        Run.idle();
        assertEquals(share.getString(R.string.studiesInstalled), Run.toast());
        assertEquals(12, new File(DTBApplication.dtbDir, "2s1-0-en.txt").length());
        assertFalse(new File(DTBApplication.dtbDir.getParentFile(), "outside.txt").exists());
        // A successful install deletes the received archive, and with nothing left to install the
        // button is disabled.
        assertFalse(received.exists());
        assertFalse(share.findViewById(R.id.installStudiesBtn).isEnabled());
    }
}
