package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.view.Choreographer;

/**
 * Runs work on the next frame callback of a Choreographer, which comes once the current frame has
 * been rendered.
 */
public class ChoreographerFrameRenderer implements FrameRenderer {

  private final Choreographer mChoreographer;

  public ChoreographerFrameRenderer(Choreographer choreographer) {
    mChoreographer = choreographer;
  }

  @Override
  public void runAfterCurrentFrameRendered(final Runnable runnable) {
    mChoreographer.postFrameCallback(new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        runnable.run();
      }
    });
  }
}
