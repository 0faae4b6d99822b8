/*
 * Fixed default values for the blinds effect, with the fade timings derived from the 200 ms unlock
 * duration and the distances converted from dip to pixels through the given display metrics. With
 * these defaults, the expanding fade starts at once and lasts 300 ms, while the simple fade waits
 * 40 ms and then runs 160 ms, ending exactly at the unlock time.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.graphics.Color;
import android.util.DisplayMetrics;

public class StaticBlindsSettings implements BlindsSettings {

	private DisplayMetrics mDisplayMetrics;

	public StaticBlindsSettings(final DisplayMetrics displayMetrics) {
		mDisplayMetrics = displayMetrics;
	}

	@Override
	public int getNumberOfBlinds() {
		return 17;
	}

	@Override
	public float getMaxSidewaysRotationDegrees() {
		return 3f;
	}

	@Override
	public int getBlindsAffectedByTouch() {
		// With 17 blinds this makes the touched band 5/17 of the bitmap height in
		// RealBlindsDrawer.
		return 5;
	}

	@Override
	public int getForwardRotation() {
		return 17;
	}

	@Override
	public float getDepthOffset() {
		return 3f;
	}

	@Override
	public float getVelocityToUnlock() {
		return toPixels(150);
	}

	@Override
	public float getSpringStiffness() {
		return 400;
	}

	@Override
	public float getSpringDamping() {
		return 0.85f;
	}

	@Override
	public boolean getDrawAreaOfEffect() {
		return false;
	}

	@Override
	public boolean getDropShadowEnabled() {
		return true;
	}

	@Override
	public float getMaximumDropShadowHeight() {
		return 50f;
	}

	@Override
	public int getShadowColor() {
		return 0xBB000000;
	}

	@Override
	public float getLightingFactor() {
		return 2f;
	}

	@Override
	public int getBackgroundLayerColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public boolean getSimpleFadeEnabled() {
		return true;
	}

	@Override
	public boolean getExpandingFadeEnabled() {
		return true;
	}

	@Override
	public int getExpandingFadeDuration() {
		// 1.5 × 200 = 300 ms.
		return (int) (getUnlockDuration() * 1.5f);
	}

	@Override
	public int getSimpleFadeDuration() {
		// 0.8 × 200 = 160 ms.
		return (int) (getUnlockDuration() * 0.8f);
	}

	@Override
	public int getTimeUntilExpandingFade() {
		return 0;
	}

	@Override
	public int getTimeUntilSimpleFade() {
		// 0.2 × 200 = 40 ms.
		return (int) (getUnlockDuration() * 0.2f);
	}

	@Override
	public int getUnlockDuration() {
		return 200;
	}

	private float toPixels(final float dip) {
		// Uses the metrics passed to the constructor, so these pixel values change with screen
		// density.
		return MetricUtils.dipToPixels(mDisplayMetrics, dip);
	}

	@Override
	public float getUnlockDistance() {
		return toPixels(70);
	}

	@Override
	public boolean getMultiTouchAllowedInUnlock() {
		return false;
	}

	@Override
	public long getBlindsTapTimeoutInMs() {
		return 400;
	}

	@Override
	public int getBlindStrokeColor() {
		return 0xBB2B2B2B;
	}

}
