/*
 * Plays the how-to video from the URL supplied by StudyClient, with standard media controls. The
 * playback position is saved with the instance state, so a rebuilt activity resumes at the same
 * point, paused.
 */
package org.calrovio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends DTBCompatActivity
{

    private VideoView videoView;
    private MediaController mediaController;
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DTBApplication.applyTheme(this);
        setContentView(R.layout.video_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        getSupportActionBar().setTitle(getString(R.string.howToTitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The controller is created once and attached to the video view only when there is a URL.
        if (mediaController == null)
        {
            mediaController = new MediaController(VideoActivity.this);
        }

        videoView = findViewById(R.id.video_view);
        final String vid = StudyClient.getInstance().getVideoUrl();

        // With an empty URL nothing is set up and the screen stays blank under the toolbar.
        if (!vid.equals("")) {
            try {
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.parse(vid));
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoView.requestFocus();
            // After loading, the video jumps to position. It starts on its own only from the
            // beginning; a restored position leaves it paused for the user to resume.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.seekTo(position);

                    mediaController.setAnchorView(videoView);
                    if (position == 0)
                        videoView.start();
                    else
                        videoView.pause();
                }
            });
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Runs after onCreate, so the stored position is read by the prepared listener when the
        // video finishes loading.
        position = state.getInt("Position");
        videoView.seekTo(position);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the current position in milliseconds and pauses, so nothing plays on while the
        // activity is being replaced.
        state.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

}
