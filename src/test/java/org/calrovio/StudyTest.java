/*
 * Covers the main study screen: where each language's study text comes from, the local text cache,
 * the audio controls and audio focus, stepping between studies, sharing, and the naming rules of
 * StudySegment and StudyManager. Text and audio come from TestApp.server, so titles such as
 * Creation, The Fall and The Flood follow from the files it reads. Most steps are followed by
 * Run.idle() because loading finishes on the main looper.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    private static String body(MainActivity main) {
        return Run.text(main, R.id.tvBody);
    }

    @Test
    public void studyTextComesThroughEachSource() {
        // English: ESV passage API
        MainActivity main = Run.main("en");
        // Series 1, study 1 opens by default, with Genesis 1:1-3 as its passage.
        assertEquals("Creation", Run.text(main, R.id.tvTitle));
        assertEquals("Genesis 1:1-3", Run.text(main, R.id.tvReference));
        assertTrue(body(main), body(main).contains("In the beginning, God created"));
        assertEquals("Beginnings 1", main.getSupportActionBar().getTitle());
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        Run.idle();
        // The pager's second page holds the questions.
        assertEquals(main.getString(R.string.Question1), Run.text(main, R.id.Question1));
        // the usage report reached the stats server
        assertTrue(TestApp.server.stats.get(TestApp.server.stats.size() - 1).contains("language=en&series=1&study=1"));
    }

    @Test
    public void studyTextFromDbtAndStudyServerAndAssets() {
        // Each language's text reaches the screen from a different source, so each launch checks
        // only the opening or a known phrase of the verses it shows.
        assertTrue(body(Run.main("sw")).startsWith("In the beginning, God created"));
        MainActivity main = Run.main("tr");
        // Turkish is moved on one study, to The Fall, before its text is checked.
        main.findViewById(R.id.nextBtn).performClick();
        Run.idle();
        assertTrue(body(main).contains("Now the serpent"));
        assertTrue(body(Run.main("ar")).startsWith("وكانت الحية"));
    }

    @Test
    public void studyShowsNotConnectedWithoutServer() throws Exception {
        // Stopping the shared static server makes every fetch fail. The finally block restarts it
        // so that later tests still get replies.
        TestApp.server.stop();
        try {
            MainActivity main = Run.main("en");
            assertEquals(main.getString(R.string.NotConnected), body(main));
        } finally {
            TestApp.startServer();
        }
    }

    @Test
    public void textIsCachedWithStorageAccessAndReadBack() throws Exception {
        // With storage access, the fetched text is written to dtbDir as 1s1-0-en.txt.
        shadowOf(DTBApplication.instance).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Run.main("en");
        File cached = new File(DTBApplication.dtbDir, "1s1-0-en.txt");
        assertTrue(cached.exists());
        try (FileWriter out = new FileWriter(cached)) {
            out.write("cached text");
        }
        // Overwriting the cached file proves that getStudyText(true) returns the file's content
        // rather than the server's.
        assertEquals("cached text", StudyManager.getInstance().getStudyText(true));
    }

    @Test
    public void playerControlsFollowTheAudio() {
        MainActivity main = Run.main("en");
        ImageButton play = main.findViewById(R.id.playBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(AudioPlayer.getInstance(main).isPlaying());
        // While the audio plays, the play button shows the pause icon.
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        // The maximum is 60000 because TestApp's media info provider gives every source a duration
        // of 60000 ms.
        assertEquals(60000, seekBar.getMax());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // After 5 s of looper time the bar must have moved to at least 4000 ms.
        assertTrue(seekBar.getProgress() >= 4000);
        main.findViewById(R.id.restartBtn).performClick();
        // Restart rewinds to the start, so 600 ms later the progress is still under 1000.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(seekBar.getProgress() < 1000);
        // another player takes the audio focus for a while
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf((android.media.AudioManager)
                DTBApplication.instance.getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the gain that follows resumes it without the user
        // pressing play.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(AudioPlayer.getInstance(main).isPlaying());
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AudioPlayer.getInstance(main).isPlaying());
        // leaving the screen pauses, coming back resumes
        Run.mainController.pause().stop();
        assertFalse(AudioPlayer.getInstance(main).isPlaying());
        Run.mainController.restart().start().resume();
        assertTrue(AudioPlayer.getInstance(main).isPlaying());
        // A tap while the audio is playing pauses it, and the icon turns back to play.
        play.performClick();
        assertFalse(AudioPlayer.getInstance(main).isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // another player takes the focus for good while this one plays: the controls hide
        play.performClick();
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, play.getVisibility());
        // the focus comes back: the study is loaded again and plays
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        Run.idle();
        // Regaining focus reloads the study, so playback starts only after play is pressed again.
        play.performClick();
        assertTrue(AudioPlayer.getInstance(main).isPlaying());
        // lost for good again, then the next study: it loads and plays
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        // Even after a permanent loss, next still loads study 2, The Fall, and its audio plays.
        main.findViewById(R.id.nextBtn).performClick();
        Run.idle();
        assertEquals("The Fall", Run.text(main, R.id.tvTitle));
        play.performClick();
        assertTrue(AudioPlayer.getInstance(main).isPlaying());
    }

    @Test
    public void nextAndPreviousStudyWithToastsAtTheEnds() {
        MainActivity main = Run.main("en");
        // Study 1 is the first, so previous only shows a toast.
        main.findViewById(R.id.prevBtn).performClick();
        assertEquals(main.getString(R.string.NoPreviousStudy), Run.toast());
        main.findViewById(R.id.nextBtn).performClick();
        // the controls hide until the new study's audio is ready
        assertEquals(View.GONE, main.findViewById(R.id.playBtn).getVisibility());
        Run.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.playBtn).getVisibility());
        assertEquals("The Fall", Run.text(main, R.id.tvTitle));
        // From The Fall (study 2), the first tap moves on to The Flood and the second finds no
        // next study. The toast appears at once, while the title changes only after idle.
        main.findViewById(R.id.nextBtn).performClick();
        main.findViewById(R.id.nextBtn).performClick();
        assertEquals(main.getString(R.string.NoNextStudy), Run.toast());
        Run.idle();
        assertEquals("The Flood", Run.text(main, R.id.tvTitle));
    }

    @Test
    public void leavingAPlayingStudyAsksFirst() {
        MainActivity main = Run.main("en");
        // Leaving while audio plays raises the "Alert" dialog instead of switching. The title
        // stays Creation until the positive button confirms, and playback then stops.
        main.findViewById(R.id.playBtn).performClick();
        main.findViewById(R.id.nextBtn).performClick();
        Run.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Alert");
        assertEquals("Creation", Run.text(main, R.id.tvTitle));
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Run.idle();
        assertEquals("The Fall", Run.text(main, R.id.tvTitle));
        assertFalse(AudioPlayer.getInstance(main).isPlaying());
    }

    @Test
    public void shareSendsTheStudyWithItsAudioFile() throws Exception {
        // The mp3 is created before launch so that the screen shows the share button for the
        // study's audio.
        File audio = new File(DTBApplication.dtbDir, "1s1-0-en.mp3");
        assertTrue(audio.createNewFile());
        MainActivity main = Run.main("en");
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareBtn).getVisibility());
        main.findViewById(R.id.shareBtn).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Genesis 1:1-3"));
        // The shared text starts with the reference and also carries the study's steps and
        // questions.
        assertTrue(text.contains(main.getString(R.string.Step3Body)) && text.contains(main.getString(R.string.Question4)));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.calrovio.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/1s1-0-en.mp3"));
    }

    @Test
    public void studyRules() {
        Run.main("en");
        StudyManager study = StudyManager.getInstance();
        // The third number appears only in audio names, and text names always use 0. For example,
        // (2, 5, 3, 0) gives 2s5-3-en.mp3 and (2, 5, 3, 1) gives 2s5-0-en.txt.
        assertEquals("2s5-3-en.mp3", StudySegment.getFileName(2, 5, 3, 0));
        assertEquals("2s5-0-en.txt", StudySegment.getFileName(2, 5, 3, 1));
        assertEquals("series2_study5_ln_en_complete", StudySegment.getCompleteKey(2, 5));
        // The label "John 3 16 18" becomes 3:16-18. When both verse numbers are zero, only the
        // chapter is kept.
        assertEquals("3:16-18", new StudySegment(1, 1, "John 3 16 18", 1, 0).label);
        assertEquals("3", new StudySegment(1, 1, "John 3 0 0", 1, 0).label);
        // an empty label made at run time, as resources give it
        assertEquals("", new StudySegment(1, 1, new String(""), 1, 0).book);
        // With three studies in series 1, both 0 and 4 are refused.
        assertFalse(study.setPendingStudy(0));
        assertFalse(study.setPendingStudy(4));
        assertNull(study.getRequiredFiles());
        // a series with no data falls back to series 1
        assertTrue(study.setSeries(3));
        assertEquals(1, study.getSeries());
        assertEquals(3, study.getStudyList().size());
        // With a regional language code, text names use only the language part (ar), while audio
        // names keep the full code (ar_MA).
        DTBApplication.instance.saveLanguage("ar_MA");
        assertEquals("2s5-0-ar.txt", StudySegment.getFileName(2, 5, 0, 1));
        assertEquals("2s5-0-ar_MA.mp3", StudySegment.getFileName(2, 5, 0, 0));
    }
}
