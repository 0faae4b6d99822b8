package com.velnenor.mx.android.repackaged.com.android.internal.widget;

/**
 * Allows temporarily suppressing the blinds of a blinds enabled layout (e.g. while the contents of the layout are
 * updated) and re-enabling them afterwards.
 */
public interface BlindsManager {

  /**
   * Calls nest, and each one needs a matching reenableBlinds before blinds draw again.
   */
  public abstract void suppressBlinds();

  public abstract void reenableBlinds();
}
