package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Implemented by the blinds renderer. BlindsRelativeLayout calls update and then drawBlinds once
 * per frame in blinds mode. Press positions and fling speeds it passes are divided by the view's
 * width and height.
 */
public interface BlindsDrawer {
  /**
   * Draws the blinds from the given bitmap. Note: The given bitmap might be recycled during this call, the caller will
   * perform necessary action to work around that.
   *
   * @param canvas The canvas to draw on.
   * @param bitmap The bitmap to draw.
   */
  void drawBlinds(Canvas canvas, Bitmap bitmap);

  /**
   * Has the animation finished after this call?
   *
   * @return true if the animation is done and nothing changed during this frame
   */
  boolean update(long animationTime);

  /**
   * Represent a finger being dragged across the drawer.
   */
  void setPressed(boolean active);

  /**
   * Callback must be called when the exit transition has finished.
   */
  void startExitTransition(boolean onlyVerticalTransition);

  /**
   * The horizontal location of the finger, given by 0.0-1.0.
   */
  void setPressX(float press);

  /**
   * The vertical location of the finger, given by 0.0-1.0.
   */
  void setPressY(float press);

  /**
   * Set the speed given to the drawer (fling).
   */
  void enableApplySpeed(float x, float y, long eventTimeMS);

  /**
   * Clear the speed currently given to the drawer.
   */
  void disableApplySpeed();

  /**
   * Starts the animation at the given animation time.
   */
  void startAnimation(long animationTime);
}
