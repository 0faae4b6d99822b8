package com.velnenor.mx.android.repackaged.com.android.internal.widget;

/**
 * Settings source for all Blinds related GUI attributes.
 */
public interface BlindsSettings {
	/**
	 * Log tag used by BlindsRelativeLayout. That layout reads getUnlockDistance,
	 * getVelocityToUnlock, getMultiTouchAllowedInUnlock and getBlindsTapTimeoutInMs only in
	 * setBlindsSettings, so later changes apply only after setting the settings again. An unlock
	 * needs a vertical drag of at least getUnlockDistance pixels and a vertical speed strictly
	 * above getVelocityToUnlock pixels per second. A release strictly shorter than the tap
	 * timeout, measured from the down event, counts as a tap.
	 */
	static final String TAG = "BlindsLockscreen";

	/**
	 * Controls the color of the background layer. The alpha component of the color can be used to determine how much
	 * the background layer should be shown. 0 (transparent) shows the actual background while 255 (opaque) shows no
	 * background.
	 *
	 * @return A {@link Color}.
	 */
	int getBackgroundLayerColor();

	/**
	 * @return How many blinds should be drawn. Minimum value is 1.
	 */
	int getNumberOfBlinds();

	/**
	 * @return A {@link Color}.
	 */
	int getShadowColor();

	/**
	 * @return A {@link Color}.
	 */
	int getBlindStrokeColor();

	/**
	 * @return How much forward rotation (pixels) the pointer should add to the touched blinds.
	 */
	int getForwardRotation();

	/**
	 * @return The leftmost blind's right side must not rotate more than this number of degrees. Must be positive.
	 */
	float getMaxSidewaysRotationDegrees();

	/**
	 * The amount of pixels applied to the y-translation base on the z depth of each blind. ie how much the blinds
	 * overlap if no force is applied.
	 *
	 * @return The amount of y-translation pixels applied to the bottom. Must be either 0 or negative.
	 */
	float getDepthOffset();

	/**
	 * @return The spring stiffness . Must be negative.
	 */
	float getSpringStiffness();

	/**
	 * @return The spring damping (friction). Must be negative.
	 */
	float getSpringDamping();

	/**
	 * @return The height of the dropshadow. Must be a positive.
	 */
	float getMaximumDropShadowHeight();

	/**
	 * @return Get the amount of lighting effect to apply to each blind. 1 means entirely lit and 0 means no light effect
	 *         at all. Must be positive or 0.
	 */
	float getLightingFactor();

	/**
	 * @return Whether the drop shadow effect is applied to each separate blind.
	 */
	boolean getDropShadowEnabled();

	/**
	 * @return The number of ms to wait between a touch event and starting the simple delayed fade animation.
	 */
	int getTimeUntilSimpleFade();

	/**
	 * @return The duration is ms for the simple delayed fade animation.
	 */
	int getSimpleFadeDuration();

	/**
	 * @return Whether to smoothly fade out the blinds when there has been no interaction for some time.
	 */
	boolean getSimpleFadeEnabled();

	/**
	 * @return Whether to apply an expanding radial fade effect around the area of effect when there has been no
	 *         interaction for some time.
	 */
	boolean getExpandingFadeEnabled();

	/**
	 * @return The number of ms to wait between a touch event and starting the expanding fade animation.
	 */
	int getTimeUntilExpandingFade();

	/**
	 * @return The duration is ms for the expanding delayed fade animation.
	 */
	int getExpandingFadeDuration();

	/**
	 * The amount of movement to initiate an unlock.
	 *
	 * @return The unlock distance in pixels.
	 */
	float getUnlockDistance();

	/**
	 * The duration of the exit-transition into the unlock.
	 *
	 * @return The duration in milliseconds.
	 */
	int getUnlockDuration();

	/**
	 * How fast the blinds must be moved to be unlocked on release. Used in BlindsRelativeLayout.
	 *
	 * @return Units per second.
	 */
	float getVelocityToUnlock();

	/**
	 * Used to determine whether two or more pointers can be used to drag the blinds and later unlock when released on
	 * the blinds.
	 *
	 * @return whether multiple pointers can be used to unlock (true), or we should ignore all but the first pointer
	 *         once two or more pointers interact with the blinds (false)
	 */
	boolean getMultiTouchAllowedInUnlock();

	/**
	 * Whether the area of effect should be visualized for testing purposes.
	 *
	 * @return true if the area of effect should be drawn.
	 */
	boolean getDrawAreaOfEffect();

	/**
	 * The maximum duration to be considered a tap.
	 *
	 * @return the maximum time in ms to be considered a tap
	 */
	long getBlindsTapTimeoutInMs();

	/**
	 * Determines how many blinds will be affected (visual effect and animations) from any given press.
	 *
	 * @return the setting for the area affected by a press
	 */
	int getBlindsAffectedByTouch();
}
