package org.calrovio;

/**
 * Callback interface through which AudioPlayer
 * reports changes to the state of the player.
 */
interface PlaybackListener
{

    /**
     * current and total are media player position and duration, in milliseconds.
     */
    public void updateProgress(int current, int total);
    public void setReady(boolean ready);
    public void onPlaybackStopped();
}
