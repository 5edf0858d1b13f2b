/*
 * Runs the main screen: a two-tab pager with the current study's text and its questions, plus
 * audio controls (play, restart, seek, share, previous and next) bound to a shared AudioPlayer and
 * a StudyManager that tracks the current study. On a first launch, or when the saved state says
 * the welcome screen was showing, it shows the language-picker welcome layout instead and returns
 * before any tab or player setup, so the menu methods and onResume check isFirstRun before
 * touching those views. Moving to another study first updates the study fragment, then a
 * LoadStudyTask fetches the study text off the UI thread and puts it into the fragment with the
 * title. Preference changes set needsRecreate, and onResume turns that into a recreate of the
 * activity.
 */
package org.calrovio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends DTBCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        SeekBar.OnSeekBarChangeListener, LanguageListener, PlaybackListener
{
    /**
     * Set at the start of onCreate, so it refers to the most recently created instance;
     * onPrepareOptionsMenu uses it as the context for the menu title span.
     */
    public static MainActivity instance;

    /**
     * Maps menu item ids to their title strings so onPrepareOptionsMenu can restyle titles; an
     * item with no entry, such as action_language, reads as 0 and keeps its title.
     */
    private static final SparseIntArray menuTitleIds = new SparseIntArray();

    static {
        menuTitleIds.append(R.id.action_list, R.string.action_list);
        menuTitleIds.append(R.id.downloadManager, R.string.downloadsActivity);
        menuTitleIds.append(R.id.howTo, R.string.howToActivity);
        menuTitleIds.append(R.id.contactUs, R.string.contactusActivity);
        menuTitleIds.append(R.id.action_share, R.string.share);
        menuTitleIds.append(R.id.action_settings, R.string.action_settings);
        menuTitleIds.append(R.id.welcome, R.string.welcomeActivity);
        menuTitleIds.append(R.id.action_about, R.string.action_about);
    }

    private ActionBar actionBar;
    /**
     * Stays null while the welcome layout is shown, because onCreate returns before initViews;
     * onStop checks for that.
     */
    private AudioPlayer player;
    private SectionsPagerAdapter pagerAdapter;
    private ImageButton playBtn;
    private ImageButton restartBtn;
    private ImageButton shareBtn;
    private SeekBar seekBar;
    /**
     * Also null on the welcome layout; selectFirstTab, onResume and the study navigation methods
     * use it only after initViews has run.
     */
    private StudyManager study;
    /**
     * True while the welcome layout is showing; saved in onSaveInstanceState so that a rebuilt
     * activity, for example after rotation, shows the welcome layout again.
     */
    private boolean isFirstRun = false;
    /**
     * Set when a preference or the language changes; onResume turns it into a recreate, and the
     * recreate override clears it.
     */
    private boolean needsRecreate = false;
    /**
     * Direction remembered when next or previous is pressed during playback; onStepAdvanced reads
     * it to choose nextStudy or previousStudy once the dialog is done. Defaults to forward.
     */
    private boolean forward = true;

    /**
     * Must run before initViews: selectFirstTab needs the TabLayout bound to the pager, and
     * refreshStudy and LoadStudyTask need pagerAdapter and actionBar.
     */
    private void setupTabs()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        DTBApplication.applyToolbarFont(toolbar);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Scale tab item text size
        if (DTBApplication.isCustomFontEnabled())
        {
            // The casts expect child 0 of the TabLayout to be a ViewGroup holding one ViewGroup
            // per tab; each tab's TextView children get the custom font and a scaled size.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();

            for (int j = 0; j < tabsCount; j++)
            {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildCount = vgTab.getChildCount();

                for (int i = 0; i < tabChildCount; i++)
                {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView)
                    {
                        TextView textView = (TextView)(tabViewChild);
                        textView.setTypeface(DTBApplication.getDefaultFont());
                        textView.setTextSize(DTBApplication.scaleFontSize(textView.getTextSize(), true));
                    }
                }
            }
        }
    }

    /**
     * Registers this activity as the preference listener, which onDestroy undoes, then collects
     * the controls and shared singletons. study has to be assigned before selectFirstTab reads its
     * selectStudyTab flag.
     */
    private void initViews()
    {
        DTBApplication.prefs.registerOnSharedPreferenceChangeListener(this);
        playBtn = findViewById(R.id.playBtn);
        restartBtn = findViewById(R.id.restartBtn);
        shareBtn = findViewById(R.id.shareBtn);

        player = AudioPlayer.getInstance(this);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        study = StudyManager.getInstance(player);

        selectFirstTab();

        updateShareButton();
    }

    private void updateShareButton()
    {
        // The share button shows only while the player reports a loaded file, the file that
        // shareClicked sends.
        shareBtn.setVisibility(player.isLoaded() ?  View.VISIBLE : View.GONE);
    }

    private void nextStudy()
    {
        // nextStudy on the StudyManager returns false when there is no next study; then only a
        // toast appears and the screen is left as it is.
        boolean hasNext = study.nextStudy();
        if (hasNext)
            refreshStudy();
        else
            DTBApplication.showToast(getString(R.string.NoNextStudy));
    }

    private void previousStudy()
    {
        // Mirrors nextStudy: a false return from previousStudy leaves everything unchanged apart
        // from a toast.
        boolean hasPrevious = study.previousStudy();
        if (hasPrevious)
            refreshStudy();
        else
            DTBApplication.showToast(getString(R.string.NoPreviousStudy));
    }

    /**
     * Shows the study at once with the R.string.body placeholder, then LoadStudyTask sets the
     * title, puts the fragment into its loading state and later replaces the text. When the study
     * page has not been instantiated the fragment is null and only the task runs, which does its
     * own null checks.
     */
    private void refreshStudy()
    {
        StudyFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment != null)
            fragment.showStudy(study, getString(R.string.body));

        new LoadStudyTask().execute();
        updateShareButton();
    }

    private void updatePlayButton()
    {
        // The screen is kept on only while audio plays, and the icon shows the action the next tap
        // performs.
        if (player.isPlaying()) {
            findViewById(R.id.content).setKeepScreenOn(true);
            playBtn.setImageResource(R.drawable.ic_pause_white_36dp);
        } else {
            findViewById(R.id.content).setKeepScreenOn(false);
            playBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
    }

    private void hideControls() {
        seekBar.setVisibility(View.GONE);
        playBtn.setVisibility(View.GONE);
        restartBtn.setVisibility(View.GONE);
    }

    private void showControls() {
        // runOnUiThread applies the change at once when called on the UI thread and posts it
        // otherwise, so setReady can reach this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.VISIBLE);
                restartBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    private void selectFirstTab() {

        // selectStudyTab is a one-shot flag that StudyListActivity sets when a study is picked.
        // Consuming it here returns the user to the study tab once.
        if (study.selectStudyTab)
        {
            // Tab 0 is the study page; see getPageTitle and SectionsPagerAdapter.getItem.
            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.getTabAt(0).select();
            study.selectStudyTab = false;
        }
    }

    /**
     * Completes a move that nextClicked or prevClicked deferred during playback, in the direction
     * stored in forward, then refreshes the play icon because the playback state may have changed.
     */
    public void onStepAdvanced() {
        if (forward)
            nextStudy();
        else
            previousStudy();

        updatePlayButton();
    }

    @Override
    public void updateProgress(int position, int total) {
        // The max is set before the progress so the new position is not clamped to an old max;
        // with an old max of 10, a position of 30 would otherwise show as 10.
        seekBar.setMax(total);
        seekBar.setProgress(position);
    }

    @Override
    public void onLanguageSelected(String language) {
        // Saves the chosen language and, when a StudyManager exists, queues study 1 and resets the
        // current study, so the rebuilt activity starts on the first study in the new language.
        DTBApplication.instance.saveLanguage(language);
        StudyManager manager = StudyManager.getInstance();
        if (manager != null) {
            manager.setPendingStudy(1);
            manager.resetStudy();
        }
        needsRecreate = true;
        recreate();
    }

    @Override
    public void setReady(boolean isReady) {
        // Hides the seek bar, play and restart buttons until the player reports it is ready; the
        // share button is handled separately by updateShareButton.
        if (isReady) showControls(); else hideControls();
    }

    @Override
    public void onPlaybackStopped() {
        updatePlayButton();
    }

    public void getStartedClicked(View view)
    {
        // Button on the welcome layout. Clearing isFirstRun before recreate makes the rebuilt
        // activity, which receives the saved false value, load the main layout. For "tr" the
        // Turkish how-to guide is started first, and this activity is rebuilt behind it.
        isFirstRun = false;
        if (DTBApplication.getLangCode().equals("tr"))
        {
            Intent intent = new Intent(this, TurkishHowTo.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        recreate();
    }

    public void nextClicked(View view) {
        // During playback the move is not made here: the direction is stored and a confirmation
        // dialog is shown, and the move happens later through onStepAdvanced.
        if (player.isPlaying()) {
            forward = true;
            DialogFragment dialogFragment = new PlayingDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "Alert");
            return;
        }

        nextStudy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = this;

        // When started with a "bundle" extra and no saved state, that bundle is read as if it were
        // saved state, so a caller can pass in a title and the first-run flag.
        if (getIntent().hasExtra("bundle") && savedInstanceState == null)
            savedInstanceState = getIntent().getExtras().getBundle("bundle");

        CharSequence restoredTitle = null;
        if (savedInstanceState != null){
            restoredTitle = savedInstanceState.getCharSequence("studyTitle");
            isFirstRun = savedInstanceState.getBoolean("isFirstRun");
        }
        // The theme is applied before super.onCreate so that the window is built with it.
        DTBApplication.applyTheme(this);

        super.onCreate(savedInstanceState);

        // A first launch reported by DTBApplication, or a restored first-run flag, shows the
        // welcome layout. isFirstRun is set so that it is saved and the menu stays empty.
        if (DTBApplication.consumeFirstLaunch() || isFirstRun) {
            isFirstRun = true;
            setContentView(R.layout.welcome_main);
            LinearLayout langList = findViewById(R.id.langlist);
            // The picker is built only when the layout has the language list container.
            if (langList != null)
                new LanguagePicker(this, langList, this, DTBApplication.getLocaleTag());
            // Returning here skips setupTabs and initViews, so player, study, actionBar and the
            // controls all stay null on this layout.
            return;
        }

        // Makes the hardware volume keys adjust the music stream, the stream the study audio uses,
        // while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);

        setupTabs();
        initViews();

        // Done after setupTabs because actionBar is only assigned there.
        if (restoredTitle != null){
            actionBar.setTitle(restoredTitle.toString());
        }

        // RTL layout support starts at API 17; in a right-to-left locale the previous and next
        // arrows are swapped so that they point the right way.
        if (Build.VERSION.SDK_INT >= 17)
            if ( DTBApplication.isRtlLocale()) {
                ImageButton btnPrev = findViewById(R.id.prevBtn);
                if (btnPrev != null) btnPrev.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
                ImageButton btnNext = findViewById(R.id.nextBtn);
                if (btnNext != null) btnNext.setImageResource(R.drawable.ic_keyboard_arrow_left_white_36dp);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The welcome layout gets no menu items. The contactUsForm string set to "N" hides Contact
        // us, and Share is hidden when there is no Bluetooth, since it opens the Bluetooth
        // activity.
        if (!isFirstRun) {
            getMenuInflater().inflate(R.menu.main, menu);

            if (getString(R.string.contactUsForm).equals("N"))
                menu.findItem(R.id.contactUs).setVisible(false);

            if (!DTBApplication.hasBluetooth())
                menu.findItem(R.id.action_share).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each known item is mapped to an Intent; an item left null falls through to the
        // superclass, which handles items such as Up navigation.
        Intent intent = null;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_list:
                intent = new Intent(this, StudyListActivity.class);
                break;
            case R.id.downloadManager:
                intent = new Intent(this, DownloadManagerActivity.class);
                break;
            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                intent.putExtra("layoutId", R.layout.about);
                intent.putExtra("titleId", R.string.action_about);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.action_language:
                intent = new Intent(this, LanguageSelect.class);
                break;
            case R.id.howTo:
                // The Turkish how-to has its own paged activity; other languages get
                // GeneralActivity, which receives the layout, title and body resource ids as
                // extras.
                if (DTBApplication.getLangCode().equals("tr"))
                    intent = new Intent(this, TurkishHowTo.class);
                else {
                    intent = new Intent(this, GeneralActivity.class);
                    intent.putExtra("layoutId", R.layout.howto);
                    intent.putExtra("titleId", R.string.howToActivity);
                    intent.putExtra("bodyId", R.string.howToBody);
                    break;
                }
                break;
            case R.id.contactUs:
                intent = new Intent(this, ContactUsActivity.class);
                break;
            case R.id.action_share:
                intent = new Intent(this, BluetoothActivity.class);
                break;
            case R.id.welcome:
                intent = new Intent(this, WelcomeActivity.class);
                break;

        }
        if (intent != null){
            // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and
            // closes the activities above it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before each display of the menu; when the custom font is on, each mapped title is
        // rebuilt as a span with the custom typeface at size 22.
        if (DTBApplication.isCustomFontEnabled()) {
            TypefaceSizeSpan typefaceSizeSpan = new TypefaceSizeSpan(instance, 22);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                int titleId = menuTitleIds.get(menuItem.getItemId());
                if (titleId != 0) {
                    CharSequence styledMenuItem = typefaceSizeSpan.applyTo(getString(titleId));
                    menuItem.setTitle(styledMenuItem);
                }
            }
        }

        // The welcome screen has no menu items.
        if (!isFirstRun && getString(R.string.contactUsForm).equals("N"))
            menu.findItem(R.id.contactUs).setVisible(false);

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek the player; the setProgress calls in updateProgress report
        // fromUser as false, so they cause no seek back into the player.
        if (fromUser)
            player.seekTo(progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFirstRun) {
            // The recreate is posted with a zero delay so it runs after onResume has returned
            // rather than inside the lifecycle callback. Returning skips the study refresh for the
            // instance about to be replaced.
            if (needsRecreate) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        recreate();
                    }}, 0);
                return;
            }

            // A true result from commitPendingStudy, for example after a study was picked in
            // StudyListActivity, reloads the study; otherwise this activity is attached to the
            // player as its listener.
            if (study.commitPendingStudy())
                refreshStudy();
            else
                player.attachListener(this);

            updatePlayButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the study title and the first-run flag
        super.onSaveInstanceState(savedInstanceState);

        // actionBar is null on the welcome layout, so the title is saved only from the main
        // layout.
        if (actionBar!=null)
            savedInstanceState.putCharSequence("studyTitle", actionBar.getTitle());

        savedInstanceState.putBoolean("isFirstRun", isFirstRun);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both keys defer the rebuild to onResume, which runs when the user comes back from
        // settings. A language change also reloads the language and resets the study at once.
        if (key.equals("pref_invert")) {
            needsRecreate = true;
        }
        if (key.equals("pref_language")) {
            DTBApplication.reloadLanguage();
            study.resetStudy();
            needsRecreate = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses playback once the activity is no longer visible; player is null when only the
        // welcome layout was built.
        if (player != null)
            player.pauseIfPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // initViews registered it; a rebuilt activity registers itself.
        DTBApplication.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void playClicked(View view) {
        // The icon is refreshed right after the toggle so that it matches the new state.
        player.togglePlayback();
        updatePlayButton();
    }

    public void prevClicked(View view) {
        // Same deferral as nextClicked, but the stored direction is backward.
        if (player.isPlaying()) {
            forward = false;
            DialogFragment dialogFragment = new PlayingDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "Alert");
            return;
        }

        previousStudy();
    }

    @Override
    public void recreate() {
        // Every recreate path, including onLanguageSelected and the one posted by onResume, clears
        // the flag first, so the flag cannot start another rebuild.
        needsRecreate = false;
        super.recreate();
    }

    public void restartClicked(View view) {
        player.restartClicked();
    }

    public void shareClicked(View view)
    {
        // Shares the study's audio file; with no file the click does nothing.
        File file = study.getStudyFile();
        if (file != null)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            String via = getString(R.string.sharingVia) + " https://audio-studies.example";
            // The shared text is the current study body, then the three step headers and bodies,
            // the four questions as a dashed list, and the "sharing via" line.
            String preamble =   pagerAdapter.getCurrentFragment().getBodyText() + "\n\n" +
                                getString(R.string.Step1Hdr) + "\n\n" +
                                getString(R.string.Step1Body) + "\n\n" +
                                getString(R.string.Step2Hdr) + "\n\n" +
                                getString(R.string.Step2Body) + "\n\n" +
                                getString(R.string.Step3Hdr) + "\n\n" +
                                getString(R.string.Step3Body) + "\n\n" +
                                " - " + getString(R.string.Question1) + "\n" +
                                " - " + getString(R.string.Question2) + "\n" +
                                " - " + getString(R.string.Question3) + "\n" +
                                " - " + getString(R.string.Question4) + "\n\n" + via;

            intent.putExtra(Intent.EXTRA_TITLE, via);
            intent.putExtra(Intent.EXTRA_SUBJECT, via);
            intent.putExtra(Intent.EXTRA_TEXT, preamble);

            // The authority is the package name plus ".provider" and must match the FileProvider
            // declared for the app, otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, DTBApplication.packageName + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            intent.setType("audio/mpeg");

            // Grants the receiving app read access to the content URI so that it can open the
            // audio file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }
    }

    /**
     * The constructor runs on the thread that creates the task, here the UI thread, and sets the
     * title and loading state before any background work. doInBackground loads the study text off
     * the UI thread and onPostExecute shows it back on the UI thread.
     */
    private class LoadStudyTask extends AsyncTask<Void, Void, String>
    {
        public LoadStudyTask()
        {
            StudyFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null){
                actionBar.setTitle(study.getTitle());
                fragment.showLoading();
            }
        }

        protected String loadInBackground(Void... params)
        {
            // Passes the storage permission flag so the StudyManager knows whether it may read the
            // study from storage.
            return study.getStudyText(DTBApplication.hasStoragePermission());
        }

        protected void showStudy(String body)
        {
            StudyFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null)
            {
                fragment.showStudy(study, body);
                actionBar.setTitle(study.getTitle());
                // Loading a study ends by consuming the selectStudyTab flag, so a study picked
                // from the list lands on the study tab.
                selectFirstTab();
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String body)
        {
            showStudy(body);
        }
    }

    /**
     * Two pages: the study at position 0 and the questions at position 1. fragments keeps the live
     * fragment for each position, filled in instantiateItem and emptied in destroyItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        SparseArray<Fragment> fragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public StudyFragment getCurrentFragment()
        {
            // Always looks up position 0, the study page, whatever tab is selected; it returns
            // null while that page is not instantiated.
            return (StudyFragment)fragments.get(0);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removing the entry makes getCurrentFragment return null instead of a destroyed
            // fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() { return 2; }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
            {
                StudyFragment fragment = StudyFragment.newInstance();
                // getItem runs only when the FragmentManager has no fragment for this position. At
                // this point the new fragment is not yet in fragments, so the task's constructor
                // finds none, and onPostExecute, which runs after instantiateItem has stored it,
                // fills it in.
                new LoadStudyTask().execute();
                return fragment;
            }
            else if (position == 1)
                return QuestionsFragment.newInstance();
            else
                return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position) {
                case 0:
                    return getString(R.string.title_section1);
                case 1:
                    return getString(R.string.title_section2);
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super.instantiateItem returns the fragment the FragmentManager already holds, for
            // example after rotation, or a new one from getItem; either way it is recorded for
            // getCurrentFragment.
            Fragment fragment = (Fragment) super.instantiateItem(container,position);
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
