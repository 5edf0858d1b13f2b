package org.calrovio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class handles playback of audio files and also
 * handles downloading of audio files
 * to the application directory on the external drive
 */
public class AudioPlayer implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener
{
    /**
     * Single shared player. Every getInstance call replaces the listener, so only the most recent
     * caller receives callbacks.
     */
    private static AudioPlayer instance = null;
    private PlaybackListener listener;
    private MediaPlayer mediaPlayer;
    private String errorMessage = "";
    /**
     * Player state: 0 nothing prepared, 1 prepared, 2 playing, 3 paused, 4 paused by
     * pauseIfPlaying and resumed by attachListener.
     */
    private int state = 0;
    private String currentPath = "";
    private boolean offlineAllowed = false;
    private Handler handler = new Handler();
    private ProgressListener downloadListener = null;
    private int pendingIndex = -1;
    private boolean lastLoadOk = false;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every 500 ms only while audio is playing, so it stops on its own
            // after a pause or completion.
            if (mediaPlayer.isPlaying())
            {
                listener.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Singleton accessor
     *
     * @return an instance of the audio player
     */
    public static AudioPlayer getInstance(PlaybackListener listener)
    {
        if (instance == null)
        {
            instance = new AudioPlayer();
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * initializes the audio player and
     * sets the audio stream type to music
     */
    private AudioPlayer()
    {
        createPlayer();
    }

    private void createPlayer()
    {
        mediaPlayer = new MediaPlayer();
        // The stream type is set only on releases before P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * used to start playback of the loaded audio file.
     */
    private void play()
    {
        // From state 0 nothing has been prepared, so the call does nothing.
        if (state == 1 || state == 3 || state == 4)
        {
            // Asking for audio focus lets onAudioFocusChange pause for other players.
            ((AudioManager) DTBApplication.instance.getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Restore volume to maximum
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.start();
            // State moves to 2 and the progress updater starts only if the start actually took
            // effect.
            if (mediaPlayer.isPlaying())
            {
                state = 2;
                handler.postDelayed(progressUpdater, 500);
            }
        }
    }

    /**
     * pauses the playing audio file.
     */
    private void pause()
    {
        // Pausing from state 4 turns it into an ordinary pause, so attachListener will no longer
        // resume it.
        if (state == 2 || state == 4)
        {
            state = 3;
            mediaPlayer.pause();
        }
    }

    /**
     * stops and releases the playing audio file
     * and marks the player as uninitialized.
     */
    private void release()
    {
        // isPlaying checks the state field, not the media player. After this, mediaPlayer stays
        // null until AUDIOFOCUS_GAIN or stop creates a new one, and the controls are hidden.
        if (isPlaying())
        {
            mediaPlayer.stop();
        }
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
        mediaPlayer = null;
        state = 0;
        notifyUnavailable();
    }

    /**
     * Returns the playing state after the toggle.
     */
    public Boolean togglePlayback()
    {
        if (state == 2 || state == 4)
        {
            pause();
        }
        else
        {
            play();
        }
        return isPlaying();
    }

    public void seekTo(int position)
    {
        mediaPlayer.seekTo(position);
    }

    public void setDownloadListener(ProgressListener downloadListener)
    {
        this.downloadListener = downloadListener;
    }

    public void download(StudySegment segment)
    {
        // The index is recorded even when offline. It is what the download listener is given as
        // the segment index, also when the download ends at once for want of a connection.
        pendingIndex = segment.study;
        if (DTBApplication.isNetworkAvailable())
        {
            DownloadTask download = new DownloadTask();
            download.execute(segment);
        }
        else
        {
            DTBApplication.showToast("Cannot download file. Not connected to the Internet");
            if (downloadListener != null)
            {
                downloadListener.onProgress(pendingIndex);
            }
        }
    }

    public boolean playFromSdCard(String path)
    {
        boolean doPlay = false;
        if (DTBApplication.isStorageMounted())
        {
            // The path is relative to the application directory. loadFile clears lastLoadOk, so it
            // is set again after the call.
            doPlay = loadFile(DTBApplication.dtbPath + "/" + path, true);
        }
        else
        {
            listener.setReady(false);
        }
        lastLoadOk = doPlay;
        return doPlay;
    }

    public boolean loadFile(String path, boolean offlineOk)
    {
        lastLoadOk = false;
        Boolean doPlay = false;
        // An empty path, or a network-only load without a connection, clears currentPath and
        // fails.
        if (path.equals("") || (!offlineOk && !DTBApplication.isNetworkAvailable()))
        {
            currentPath = "";
            return doPlay;
        }
        // The same path is reported ready at once, without preparing it again.
        if (currentPath.equals(path))
        {
            listener.setReady(true);
            doPlay = true;
        }
        else if (state == 0)
        {
            try
            {
                mediaPlayer.setDataSource(path);
            }
            catch (IllegalArgumentException e)
            {
                errorMessage = e.getMessage();
            }
            catch (SecurityException e)
            {
                errorMessage = e.getMessage();
            }
            catch (IllegalStateException e)
            {
                errorMessage = e.getMessage();
            }
            catch (IOException e)
            {
                errorMessage = e.getMessage();
            }
            // Errors from setDataSource are only recorded. Success depends on prepareAsync not
            // throwing, and readiness arrives later in onPrepared.
            try
            {
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                doPlay = true;
            }
            catch (IllegalStateException e)
            {
                errorMessage = e.getMessage();
            }
            if (doPlay)
            {
                currentPath = path;
                // Remembered so that a reload after regaining audio focus applies the same network
                // rule.
                offlineAllowed = offlineOk;
            }
            else
            {
                currentPath = "";
            }
        }
        return doPlay;
    }

    public void pauseIfPlaying()
    {
        if (state == 2)
        {
            // State 4 marks a pause that attachListener will undo.
            state = 4;
            mediaPlayer.pause();
        }
    }

    public void attachListener(PlaybackListener listener)
    {
        this.listener = listener;
        // A newly attached listener gets the current position at once whenever a file is loaded.
        if (state != 0)
        {
            this.listener.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
        if (state == 4)
        {
            play();
        }
    }

    /**
     * Notifies only if the player was playing. reset returns the player to idle so a new data
     * source can be set; a player released on focus loss is created again. currentPath is kept.
     */
    public void stop()
    {
        if (state == 2)
        {
            listener.onPlaybackStopped();
        }
        if (mediaPlayer == null)
        {
            createPlayer();
        }
        mediaPlayer.reset();
        state = 0;
    }

    public Boolean isPlaying()
    {
        return state == 2;
    }

    public void clearPendingIndex()
    {
        pendingIndex = -1;
    }

    public void notifyUnavailable()
    {
        // The listener may not have been attached yet.
        if (listener != null)
        {
            listener.setReady(false);
        }
    }

    public boolean isLoaded()
    {
        return lastLoadOk;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // After a full focus loss the player was released. Create a new one and reload the
                // last path with its original offline rule; currentPath is cleared first, or
                // loadFile would take the path as already loaded.
                if (mediaPlayer == null)
                {
                    createPlayer();
                    if (!currentPath.equals(""))
                    {
                        String path = currentPath;
                        currentPath = "";
                        loadFile(path, offlineAllowed);
                    }
                }
                else if (state == 3)
                {
                    play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                release();
                break;
            // A transient loss pauses into state 3, so regaining focus resumes playback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pause();
                break;
        }
    }

    /**
     * Called when the audio has stopped playing
     *
     * @param mp the media player
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Rewinds to the start and moves to state 3, so the next toggle plays from the beginning.
        if (state == 2)
        {
            state = 3;
            mediaPlayer.seekTo(0);
            listener.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            listener.onPlaybackStopped();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        state = 1;
        // Preparation may finish before any listener has been attached.
        if (listener != null)
        {
            listener.setReady(true);
            listener.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
    }

    public void restartClicked()
    {
        boolean playing = false;
        // Checks the media player itself rather than the state field. If it was playing, it
        // pauses, rewinds, then resumes through togglePlayback.
        if (mediaPlayer.isPlaying())
        {
            playing = true;
            pause();
        }
        mediaPlayer.seekTo(0);
        listener.updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        if (playing) togglePlayback();
    }

    /**
     * a helper class to assist in downloading
     * audio files.
     */
    class DownloadTask extends AsyncTask<StudySegment, Integer, Integer>
    {
        /**
         * Taken from Content-Length. It is -1 when the server does not send one.
         */
        private int totalSize = 0;
        /**
         * The segment index when this download started; a later download does not change it.
         */
        private final int index = pendingIndex;

        @Override
        protected Integer doInBackground(StudySegment... params)
        {
            return downloadFile(params);
        }

        protected Integer downloadFile(StudySegment... params)
        {
            Integer count = 0;
            String urlStr = StudyManager.getSourceUrl(params[0]);
            File output = new File(DTBApplication.dtbDir, params[0].fileName);
            OutputStream out = null;
            try
            {
                if (!DTBApplication.isStorageMounted())
                {
                    DTBApplication.showToast("Cannot download File. SD Card is not mounted");
                    return count;
                }
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // HttpURLConnection does not follow redirects that change protocol. Only a single
                // 301 is followed here, by hand.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
                {
                    urlConnection.getInputStream().close();
                    urlConnection.disconnect();
                    url = new URL(urlConnection.getHeaderField("Location"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                }

                // Any status other than 200 returns null to onPostExecute.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    urlConnection.getInputStream().close();
                    urlConnection.disconnect();
                    return null;
                }
                totalSize = urlConnection.getContentLength();
                InputStream input = new BufferedInputStream(urlConnection.getInputStream(), 4096);
                out = new FileOutputStream(output);
                byte[] buffer = new byte[4096];
                int size;

                while ((size = input.read(buffer)) != -1)
                {
                    count += size;
                    out.write(buffer, 0, size);
                    // Reports the running byte total, e.g. 4096, 8192, and so on.
                    publishProgress(count);
                }
                out.flush();
                out.close();
                input.close();
                urlConnection.disconnect();
            }
            catch (Exception e)
            {
                // A download that breaks off leaves no partial file to be taken as complete.
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                    output.delete();
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            // Reports only the segment index, whatever the download's outcome.
            if (downloadListener != null)
            {
                downloadListener.onProgress(index);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            if (downloadListener != null)
            {
                // Reports the segment index, bytes so far and the expected total.
                downloadListener.onProgress(index, progress[0], totalSize);
            }
        }

    }

}
