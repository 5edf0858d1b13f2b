/*
 * FeedbackEmail calls it on the UI thread; 0 means no answer came.
 */
package org.calrovio;

/**
 * Callback that receives the outcome of a request as an HTTP status.
 */
interface SelectionListener
{
    public void onSelected(int status);
}
