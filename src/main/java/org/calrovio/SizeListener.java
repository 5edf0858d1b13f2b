package org.calrovio;

/**
 * Callback for the progress of a zip or unzip.
 */
public interface SizeListener {


  /**
   * done of total steps have been handled.
   */
  void onSizeChanged(int done, int total);
}
