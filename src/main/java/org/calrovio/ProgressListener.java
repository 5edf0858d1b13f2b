package org.calrovio;

/**
 * Callback through which AudioPlayer and StudyManager report download progress.
 */
interface ProgressListener
{
    /**
     * A download of the study at this one-based position has ended.
     */
    public void onProgress(int position);

    /**
     * done of total queued segments have been handled.
     */
    public void onProgress(int done, int total);

    /**
     * progress of max bytes of the study at this one-based position have been downloaded.
     */
    public void onProgress(int position, int progress, int max);
}
