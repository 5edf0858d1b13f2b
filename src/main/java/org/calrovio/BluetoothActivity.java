/*
 * Lets the user share the study files for the chosen series over Bluetooth as one zip, install
 * such a zip received from another device, and share the app itself. Sharing zips the files that
 * StudyManager lists into zipPath on a background task and hands the zip to the Bluetooth package;
 * that zip is reused while the series is unchanged and deleted when the activity finishes.
 * Installing looks for DTBLanguageFiles.zip in fixed folders and unpacks it into dtbPath on a
 * background task, with progress shown through onSizeChanged. Storage permission is requested
 * first when missing, and the waiting action is resumed in onRequestPermissionsResult.
 */
package org.calrovio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BluetoothActivity extends DTBCompatActivity implements AdapterView.OnItemSelectedListener, SizeListener {
    /**
     * Set when a zip or unzip starts; cleared when the share returns with request code 2, when
     * zipping fails, or when the unzip ends. Only the share button checks it.
     */
    private boolean busy = false;
    /**
     * Used both as the read-buffer length and as the size of the buffered streams.
     */
    private final int bufferSize = 8096;
    private ProgressBar progressBar;
    private DTBTextView progressText;
    private boolean studiesEnabled;
    /**
     * These two flags record which action asked for storage permission, so the permission result
     * can run it.
     */
    private boolean pendingBluetoothShare = false;
    private boolean pendingInstall = false;
    /**
     * Null means there is nothing to share, and updateShareState disables the share controls.
     */
    private ArrayList<String> sharedFileNames;
    private final String zipPath = DTBApplication.dtbPath + "/DTBLanguageFiles.zip";
    /**
     * Set to this only on devices with Bluetooth; zipFiles and unzipLanguageFiles report progress
     * through it.
     */
    private SizeListener progressListener;
    /**
     * Series of the zip last handed to Bluetooth; it stays 0 until a share has been started.
     */
    private int zippedSeries = 0;
    /**
     * Set by updateInstallState to the first zip found, or null; startUnzip and UnzipTask read it.
     */
    private File languageZip;

    /**
     * Re-reads the required file list each time, so a change of series can enable or disable
     * sharing.
     */
    private void updateShareState() {
        sharedFileNames = StudyManager.getInstance().getRequiredFiles();

        ImageButton shareBtn = findViewById(R.id.shareFilesBtn);
        LinearLayout shareLayout = findViewById(R.id.shareFilesLayout);
        DTBTextView shareText = findViewById(R.id.shareProgressText);

        boolean enable = sharedFileNames != null;
        if (enable) {
            shareText.setTextColor(DTBApplication.resolveThemeAttr(R.attr.DTBTextColor, this));
        } else {
            shareText.setTextColor(ContextCompat.getColor(DTBApplication.instance, R.color.DTBDisabled));
        }

        shareBtn.setClickable(enable);
        shareBtn.setEnabled(enable);
        shareLayout.setClickable(enable);
    }

    /**
     * A missing file is silently ignored; request code 2 is what lets onActivityResult clear busy.
     */
    private void shareFile(File file) {
        if (file.exists()) {
            String packageName = "com.android.bluetooth";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivityForResult(intent, 2);
        }
    }

    /**
     * showMessage is only used for the toast when no zip is found, as in the refresh menu action.
     */
    private void updateInstallState(boolean showMessage) {
        DTBTextView installText = findViewById(R.id.installStudiesText);
        ImageButton installBtn = findViewById(R.id.installStudiesBtn);
        LinearLayout installLayout = findViewById(R.id.installStudiesLayout);

        languageZip = findLanguageZip();
        if (languageZip != null) {
            installText.setTextColor(DTBApplication.resolveThemeAttr(R.attr.DTBTextColor, this));
            installBtn.setClickable(true);
            installBtn.setEnabled(true);
            installLayout.setClickable(true);
        } else {
            installText.setTextColor(ContextCompat.getColor(DTBApplication.instance, R.color.DTBDisabled));
            installBtn.setClickable(false);
            installBtn.setEnabled(false);
            installLayout.setClickable(false);
            if (showMessage) {
                DTBApplication.showToast(getString(R.string.noSharedStudies));
            }
        }
    }

    /**
     * Entries are named after their path relative to dtbPath. Progress is reported before each
     * file and once at the end, e.g. with 3 files: 0/3, 1/3, 2/3, then 3/3. Any exception, such as
     * a listed file that does not exist, yields false.
     */
    private boolean zipFiles(ArrayList<String> fileNames) {
        try {
            final int total = fileNames.size();
            FileOutputStream out = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out));
            byte[] data = new byte[bufferSize];
            for (int i = 0; i < total; i++) {
                this.progressListener.onSizeChanged(i, total);
                String fileName = fileNames.get(i);
                FileInputStream fis = new FileInputStream(DTBApplication.dtbPath + "/" + fileName);
                BufferedInputStream origin = new BufferedInputStream(fis, bufferSize);
                ZipEntry entry = new ZipEntry(fileName);
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, bufferSize)) != -1) {

                    zos.write(data, 0, count);
                }
                origin.close();
            }
            this.progressListener.onSizeChanged(total, total);

            try {
                zos.close();
            } catch (Exception e) {
                // the zip is incomplete without its closing entries
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Relies on languageZip having been set non-null by updateInstallState; the install button is
     * only enabled when it was.
     */
    private void startUnzip() {
        if (languageZip.exists()) {
            busy = true;
            progressBar = findViewById(R.id.unzipProgress);
            progressBar.setVisibility(View.VISIBLE);
            progressText = findViewById(R.id.installStudiesText);
            progressText.set(R.string.unpackingFiles);
            new UnzipTask().execute();
            updateShareState();
        }
    }

    /**
     * Progress is reported in thousandths: bytes written out so far divided by the zip's length on
     * disk. For a zip of 2,000,000 bytes with 500,000 bytes written, (500000 / 2000000) * 1000
     * gives 250 of 1000.
     */
    private boolean unzipLanguageFiles() {
        long fileSize = languageZip.length();
        progressListener.onSizeChanged(0, 1000);
        try {
            FileInputStream fis = new FileInputStream(languageZip);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze;
            long sizeTotal = 0;
            // The trailing separator stops a sibling folder that shares the name prefix from
            // passing the startsWith check: with a root of /x/dtb, the path /x/dtb2/f is compared
            // with /x/dtb/ and rejected.
            String targetRoot = new File(DTBApplication.dtbPath + "/").getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                byte[] buffer = new byte[bufferSize];
                File target = new File(DTBApplication.dtbPath + "/" + ze.getName());
                // skip entries that would be written outside the target folder
                if (!target.getCanonicalPath().startsWith(targetRoot)) {
                    zis.closeEntry();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(target);
                BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
                int sizeRead;
                while ((sizeRead = zis.read(buffer, 0, buffer.length)) != -1) {
                    bufferOut.write(buffer, 0, sizeRead);
                    sizeTotal += sizeRead;
                    progressListener.onSizeChanged((int) (((double) sizeTotal / fileSize) * 1000), 1000);
                }
                //close buffer
                bufferOut.flush();
                bufferOut.close();
                fout.flush();
                fout.close();
                zis.closeEntry();
            }

            //we are done with all the files
            //close the zip file
            zis.close();
            return true;
        } catch (Exception ignored) {
            // e.g. an entry in a subfolder or a damaged zip: the install did not complete
            return false;
        }
    }

    /**
     * Checks the external storage root, then the public downloads folder, then the other spelling
     * of the downloads folder, each with and without a bluetooth or Bluetooth subfolder; the first
     * existing file wins, and null means none was found.
     */
    private File findLanguageZip() {
        String externalDir = Environment.getExternalStorageDirectory().toString();
        File langFile = new File(externalDir + "/bluetooth/DTBLanguageFiles.zip");
        if (langFile.exists()) {
            return langFile;
        }
        File langFile2 = new File(externalDir + "/Bluetooth/DTBLanguageFiles.zip");
        if (langFile2.exists()) {
            return langFile2;
        }
        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File downloadFile = new File(downloadDir + "/DTBLanguageFiles.zip");
        if (downloadFile.exists()) {
            return downloadFile;
        }
        File downloadFile2 = new File(downloadDir + "/bluetooth/DTBLanguageFiles.zip");
        if (downloadFile2.exists()) {
            return downloadFile2;
        }
        File downloadFile3 = new File(downloadDir + "/Bluetooth/DTBLanguageFiles.zip");
        if (downloadFile3.exists()) {
            return downloadFile3;
        }
        // also try the other spelling of the downloads folder
        String alternativeDir = Environment.DIRECTORY_DOWNLOADS.equals("Download") ? externalDir + "/downloads" : externalDir + "/Download";
        File downloadFile4 = new File(alternativeDir + "/DTBLanguageFiles.zip");
        if (downloadFile4.exists()) {
            return downloadFile4;
        }
        File downloadFile5 = new File(alternativeDir + "/bluetooth/DTBLanguageFiles.zip");
        if (downloadFile5.exists()) {
            return downloadFile5;
        }
        File downloadFile6 = new File(alternativeDir + "/Bluetooth/DTBLanguageFiles.zip");
        if (downloadFile6.exists()) {
            return downloadFile6;
        }
        return null;
    }

    /**
     * Request code 1 is the one that onRequestPermissionsResult handles.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    /**
     * The maximum is set first because ProgressBar clamps progress to its current maximum; a
     * progress of 250 would otherwise be cut to an old maximum of, say, 3.
     */
    @Override
    public void onSizeChanged(int done, int total) {
        this.progressBar.setMax(total);
        this.progressBar.setProgress(done);
    }

    public void loadLanguageFiles(@SuppressWarnings("unused") View view) {
        if (!DTBApplication.hasStoragePermission()) {
            pendingInstall = true;
            requestStoragePermission();
        } else {
            startUnzip();
        }
    }

    /**
     * Only the Bluetooth file share uses code 2; the app share uses code 1 and leaves busy as it
     * is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) { // return from file sharing
            busy = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        DTBApplication.applyTheme(this);
        super.onCreate(savedInstanceState);

        studiesEnabled = DTBApplication.hasBluetooth();



        // Without Bluetooth no layout is set at all and progressListener stays null.
        if (studiesEnabled) {
            progressListener = this;
            setContentView(R.layout.share_activity);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            DTBApplication.applyToolbarFont(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //noinspection ConstantConditions
            getSupportActionBar().setTitle(getString(R.string.share));
            Spinner seriesSpinner = findViewById(R.id.series_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.series_titles, android.R.layout.simple_spinner_item);
            // The series picker is only shown when there is more than one series title.
            if (adapter.getCount() > 1) {
                adapter.setDropDownViewResource(R.layout.dtb_spinner_item);
                seriesSpinner.setAdapter(adapter);
                seriesSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.DTBHighlight),
                        PorterDuff.Mode.SRC_ATOP);
                // Series numbers start at 1 and spinner positions at 0, so series 2 is position 1;
                // onItemSelected adds the 1 back.
                seriesSpinner.setSelection(StudyManager.getInstance().getSeries() - 1);
                seriesSpinner.setOnItemSelectedListener(this);
            } else {
                seriesSpinner.setVisibility(View.GONE);
            }
            updateShareState();
            updateInstallState(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth, menu);
        return true;
    }

    /**
     * isFinishing() is false when the activity is only being recreated, e.g. on rotation, so the
     * zip survives that and is deleted only on a real exit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            File toDelete = new File(zipPath);
            if (toDelete.exists()) {
                toDelete.delete();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A new series changes the required files, and since it no longer matches zippedSeries,
        // the next share rebuilds the zip.
        StudyManager.getInstance().setSeries(pos + 1);
        updateShareState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_refresh) {
            updateInstallState(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (pendingBluetoothShare) {
                        shareFilesByBluetooth();
                        pendingBluetoothShare = false;
                    }
                    if (pendingInstall) {
                        startUnzip();
                        pendingInstall = false;
                    }
                } else {
                    // permission denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The toast appears only when the system says a rationale should be shown.
                        DTBApplication.showToast(getString(R.string.downloadRational));
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends the share text and store link as plain text to any app that accepts it.
     */
    public void shareAppLink(@SuppressWarnings("unused") View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + "\n\n" + getString(R.string.playURL));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * publicSourceDir is the installed APK, exposed through a FileProvider whose authority is
     * built from the package name; request code 1 leaves busy unchanged.
     */
    public void shareAppViaBluetooth(@SuppressWarnings("unused") View view) {
        File originalApk = new File(getApplicationInfo().publicSourceDir);
        if (originalApk != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.setPackage("com.android.bluetooth");
            Uri apkUri = FileProvider.getUriForFile(this, DTBApplication.packageName + ".provider", originalApk);
            intent.putExtra(Intent.EXTRA_STREAM, apkUri);
            startActivityForResult(Intent.createChooser(intent, "Share App"), 1);
        }
    }

    /**
     * Checks neither busy nor permission; the button handler and the permission result call it
     * after their own checks.
     */
    public void shareFilesByBluetooth() {
        File zipFile = new File(zipPath);
        // if resources required for series are unchanged and zip file exists, share zip file directly
        if ((StudyManager.getInstance().getSeries() == zippedSeries) && zipFile.exists()) {
            shareFile(zipFile);
        } else { // some changes occurred, recreate zip then share
            busy = true;
            progressBar = findViewById(R.id.shareProgress);
            progressBar.setVisibility(View.VISIBLE);
            progressText = findViewById(R.id.shareProgressText);
            progressText.set(R.string.preparingFiles);
            new ZipShareTask().execute();
        }
    }

    /**
     * Ignores taps while a zip or share is under way, and on devices without Bluetooth.
     */
    public void shareFilesByBluetooth(@SuppressWarnings("unused") View view) {
        if (!busy) {
            if (!studiesEnabled) {
                return;
            }
            if (!DTBApplication.hasStoragePermission()) {
                pendingBluetoothShare = true;
                requestStoragePermission();
            } else {
                shareFilesByBluetooth();
            }
        }

    }

    /**
     * Unpacks on a background thread; onPostExecute runs on the UI thread and updates the views.
     */
    private class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return unzipLanguageFiles();
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            progressBar.setVisibility(View.GONE);
            progressText.set(R.string.installStudies);
            busy = false;
            // a zip that could not be unpacked whole is kept and can be tried again
            if (!installed) {
                return;
            }
            // delete zip file
            if (languageZip.exists()) {
                languageZip.delete();
            }
            ImageButton installBtn = findViewById(R.id.installStudiesBtn);
            DTBTextView installText = findViewById(R.id.installStudiesText);
            installText.setTextColor(ContextCompat.getColor(DTBApplication.instance, R.color.DTBDisabled));

            installBtn.setClickable(false);
            installBtn.setEnabled(false);
            DTBApplication.showToast(getString(R.string.studiesInstalled));
        }
    }

    /**
     * Yields the zip file on success, or null when there is no file list or zipping failed.
     */
    private class ZipShareTask extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... params) {
            if ((sharedFileNames != null) && zipFiles(sharedFileNames)) {
                return new File(zipPath);
            } else {
                return null;
            }
        }

        /**
         * On success busy stays true until onActivityResult sees request code 2; the series
         * recorded here lets the next share reuse this zip.
         */
        protected void onPostExecute(File zipFile) {
            progressBar.setVisibility(View.GONE);
            progressText.set(R.string.studyBluetooth);
            if (zipFile != null) {
                shareFile(zipFile);
                zippedSeries = StudyManager.getInstance().getSeries();
            } else {
                // nothing is being shared, so a later tap may try again
                busy = false;
            }
        }

    }
}
