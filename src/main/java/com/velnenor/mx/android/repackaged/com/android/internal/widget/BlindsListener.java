/*
 * Receives the blinds layout's two outcomes: a finished exit transition, or a short tap.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

public interface BlindsListener {

  public abstract void onExitTransitionFinished();

  public abstract void onBlindsTapped();

}
