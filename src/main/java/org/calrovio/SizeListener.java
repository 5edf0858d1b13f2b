package org.calrovio;

/**
 * Callback for size changes.
 */
public interface SizeListener {


  /**
   * Receives the previous width and height.
   */
  void onSizeChanged(int wOld, int hOld);
}
