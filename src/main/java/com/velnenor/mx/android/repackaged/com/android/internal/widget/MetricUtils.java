package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Provides helper functionality for metrics and dimensions.
 */
public class MetricUtils {
  /**
   * Throws so that even reflective instantiation fails.
   */
  private MetricUtils() {
    throw new UnsupportedOperationException("Only provides static methods");
  }

  /**
   * Converts the given amount of dips to pixels using the density characteristics of the given context.
   */
  public static float dipToPixels(final Context context, final float dips) {
    return dipToPixels(context.getResources().getDisplayMetrics(), dips);
  }

  /**
   * Converts the given amount of dips to pixels using the density characteristics of the given metrics.
   */
  public static float dipToPixels(final DisplayMetrics metrics, final float dips) {
    // Example: at density 2.0, 16 dips become 32 pixels.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
  }
}
