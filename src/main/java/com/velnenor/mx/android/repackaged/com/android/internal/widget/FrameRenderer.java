package com.velnenor.mx.android.repackaged.com.android.internal.widget;

/**
 * Runs work once the current frame has been rendered.
 */
public interface FrameRenderer {

  /**
   * BlindsRelativeLayout uses this to rebuild its drawing cache after the frame.
   */
  void runAfterCurrentFrameRendered(Runnable runnable);

}
