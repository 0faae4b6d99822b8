/*
 * Supplies the blind count, the sideways tilt and the touched-blind count from app resources;
 * every other setting comes from StaticBlindsSettings.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.content.res.Resources;

import com.velnenor.mx.android.R;

public class ResourceBlindsSettings extends StaticBlindsSettings {
	private Resources mResources;
	public ResourceBlindsSettings(Resources resources) {
		super(resources.getDisplayMetrics());
		mResources = resources;
	}

	@Override
	public int getNumberOfBlinds() {
		return mResources.getInteger(R.integer.number_of_blinds);
	}

	@Override
	public float getMaxSidewaysRotationDegrees() {
		// With base and pbase both 1, getFraction returns the stored fraction unscaled.
		return mResources.getFraction(R.fraction.max_sideways_rotation_degrees, 1, 1);
	}

	@Override
	public int getBlindsAffectedByTouch() {
		return mResources.getInteger(R.integer.blinds_affected_by_touch);
	}

}
