/*
 * Renders a bitmap as a stack of horizontal blinds that tilt and push toward the viewer around a
 * touch point, and fades them out during an exit transition. A caller sets the press position and
 * pressed state, calls update with the current time to advance the depth spring, press
 * extrapolation and fades, then calls drawBlinds with the view's bitmap. Blinds inside the touched
 * band are each drawn with a Camera-built 3D transform, a lighting filter and an optional shadow,
 * while the rest are copied flat. Press coordinates, blind height and band size share one
 * normalized 0..1 space that calculateRect scales to pixels.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.animation.AnimationUtils;

public class RealBlindsDrawer implements BlindsDrawer {

	private static boolean DEBUG = false;

	/**
	 * Size of each precomputed filter table; rotation strength is scaled to an index 0..99, so 99
	 * is the strongest lightening or darkening.
	 */
	private static final int CACHED_FILTER_COUNTS = 100;
	private static final int CACHED_FILTER_STEP = 1;

	/**
	 * Touch point as fractions of bitmap width and height (0..1); drawing and the debug overlay
	 * multiply these by the bitmap size.
	 */
	private float mPressX;
	private float mPressY;
	/**
	 * Depth of the press effect, driven toward 1000 when pressed or 0 when released; drawing
	 * divides its position by 1000 to get a 0..1 strength.
	 */
	private SpringDynamics mAnimationDepthSpring;
	private Paint mStrokePaint;

	private BlindsDrawerListener mListener;
	private Paint mPaint;
	private Camera mCamera;
	private Matrix mDrawMatrix;
	private Matrix mTempMatrix;
	private Rect mSourceRect;

	private int mNumberOfBlinds;
	/**
	 * Height of one blind in the normalized space, 1 / mNumberOfBlinds.
	 */
	private float mBlindHeight;

	/**
	 * When set, update moves the press point from its start position at the given velocities, in
	 * press units per second.
	 */
	private boolean mApplySpeed;
	private float mPressXVel;
	private float mPressYVel;
	private float mStartPressX;
	private float mStartPressY;
	private long mSpeedStartTime;

	/**
	 * Whole-effect opacity multiplier that goes from 1 down to 0 once the simple fade runs.
	 */
	private float mAlpha = 1f;
	private float mAlphaDecreaseRate;

	/**
	 * Per-blind alpha on a 0..255 scale that can start above 255 during an exit transition;
	 * drawing clamps it to 255, so a blind stays opaque until its surplus is used up.
	 */
	private float[] mBlindAlpha;
	private float mAlphaPerBlindFadeDecreaseRate;
	private long mTimeOfLastTransitionCalc;
	private long mTimeOfTransitionStart;
	private boolean mUnlockTransitionStarted = false;
	/**
	 * Limits onExitTransitionFinished to one call per startExitTransition.
	 */
	private boolean mUnlockTransitionFinished = false;

	private final float mMaxSidewaysRotationDegrees;

	private final boolean mEnableDropShadow;
	private final float mMaxDropShadowHeight;
	private final int mShadowColor;
	private final float mLightingFactor;
	private final int mBackgroundLayerColor;

	private final boolean mUseSimpleAlpha;
	private final boolean mUseExpandingAlpha;
	private final int mTimeForSimpleFade;
	private final int mTimeForExpandingFade;
	private final int mTimeUntilExpandingFade;
	private final int mTimeUntilSimpleFade;
	private final int mUnlockTime;

	/**
	 * Height of the touched band in normalized units; for example, 5 of 17 blinds gives 5/17 ≈
	 * 0.294.
	 */
	private final float mBlindsAffectedSize;
	private final float mForwardRotationInDegrees;
	private final float mDepthOffset;
	private final boolean mDrawAreaOfEffect;
	private Paint mShadowRectPaint;

	private PorterDuffColorFilter[] mLighteningColorFilters;
	private LightingColorFilter[] mDarkeningColorFilters;
	private Paint mRedPaint;
	private BlindsSettings mBlindsSettings;



	private static final boolean DEBUG_HARDWARE_ACC = true;

	/**
	 * Class for calculating animation and relevant variables for drawing blinds
	 *
	 * @param settings
	 *            settings that configure the blinds effect
	 * @param listener
	 *            DrawerAnimatorListener who should receive animation callback methods
	 */
	public RealBlindsDrawer(BlindsSettings settings, final BlindsDrawerListener listener) {
		mListener = listener;
		mBlindsSettings = settings;
		// Must run before anything reads mBlindHeight or mBlindAlpha; it also sets every blind's
		// alpha to 255.
		setNumberOfBlinds(mBlindsSettings.getNumberOfBlinds());
		mTimeForSimpleFade = mBlindsSettings.getSimpleFadeDuration();
		// Per-millisecond drop of mAlpha, so it falls from 1 to 0 across the simple fade duration;
		// with the defaults that is 1/160 per ms.
		mAlphaDecreaseRate = 1f / mTimeForSimpleFade;
		mMaxSidewaysRotationDegrees = mBlindsSettings.getMaxSidewaysRotationDegrees();
		mEnableDropShadow = mBlindsSettings.getDropShadowEnabled();
		mMaxDropShadowHeight = mBlindsSettings.getMaximumDropShadowHeight();
		mShadowColor = mBlindsSettings.getShadowColor();
		mLightingFactor = mBlindsSettings.getLightingFactor();
		mBackgroundLayerColor = mBlindsSettings.getBackgroundLayerColor();

		mUseSimpleAlpha = mBlindsSettings.getSimpleFadeEnabled();
		mUseExpandingAlpha = mBlindsSettings.getExpandingFadeEnabled();
		mTimeForExpandingFade = mBlindsSettings.getExpandingFadeDuration();
		mTimeUntilExpandingFade = mBlindsSettings.getTimeUntilExpandingFade();
		mTimeUntilSimpleFade = mBlindsSettings.getTimeUntilSimpleFade();
		mUnlockTime = mBlindsSettings.getUnlockDuration();

		mBlindsAffectedSize = (float)mBlindsSettings.getBlindsAffectedByTouch() / mBlindsSettings.getNumberOfBlinds();

		mForwardRotationInDegrees = mBlindsSettings.getForwardRotation();
		mDepthOffset = mBlindsSettings.getDepthOffset();
		mDrawAreaOfEffect = mBlindsSettings.getDrawAreaOfEffect();

		mAnimationDepthSpring = new SpringDynamics();
		mAnimationDepthSpring.setSpring(mBlindsSettings.getSpringStiffness(), mBlindsSettings.getSpringDamping());
		// Called only after the spring exists; the spring starts out targeting depth 0.
		setPressed(false);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mCamera = new Camera();
		mDrawMatrix = new Matrix();
		mTempMatrix = new Matrix();
		mSourceRect = new Rect();

		mStrokePaint = new Paint();
		mStrokePaint.setColor(mBlindsSettings.getBlindStrokeColor());
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStrokeWidth(2);

		mShadowRectPaint = new Paint();
		mShadowRectPaint.setStyle(Paint.Style.FILL);
		mShadowRectPaint.setColor(Color.TRANSPARENT);
		mShadowRectPaint.setAntiAlias(true);

		if(DEBUG) {
			mRedPaint = new Paint();
			mRedPaint.setColor(Color.RED);
			mRedPaint.setTextSize(15);
		}

		mLighteningColorFilters = new PorterDuffColorFilter[CACHED_FILTER_COUNTS];
		mDarkeningColorFilters = new LightingColorFilter[CACHED_FILTER_COUNTS];

		// Precomputed filters: lightening by increasing white overlay, darkening by decreasing light multiplier
		for(int i = 0; i < (CACHED_FILTER_COUNTS); i++) {
			// Index i overlays white with alpha i, so index 0 changes nothing and 99 adds the most
			// light.
			mLighteningColorFilters[i] = new PorterDuffColorFilter(Color.argb(i * CACHED_FILTER_STEP, 255, 255, 255), PorterDuff.Mode.OVERLAY);
			// Multiplier 255 - i: index 0 leaves colors unchanged and index 99 scales each channel
			// by 156/255.
			final int colorValue = -i * CACHED_FILTER_STEP + 255;
			mDarkeningColorFilters[i] = new LightingColorFilter(Color.rgb(colorValue, colorValue, colorValue), 0);
		}
	}

	/**
	 * Starts the depth spring animation from its current state.
	 *
	 * @param time
	 *            time at start of animation
	 */
	@Override
	public void startAnimation(final long time) {
		// Re-seeds the spring with its own position and velocity at the given time, so the motion
		// continues with time counted from here.
		mAnimationDepthSpring.setState(mAnimationDepthSpring.getPosition(), mAnimationDepthSpring.getVelocity(), time);
	}

	/**
	 * Will calculate position, velocity of blinds to the given time
	 *
	 * @param time
	 *            current time in ms that is to be calculated to
	 * @return true if the animation (spring) is at rest, false if it is still in motion
	 */
	@Override
	public boolean update(final long time) {
		if(mApplySpeed) {
			// Linear extrapolation from the point stored by enableApplySpeed; for example, a start
			// of 0.5, a velocity of 0.2 per second and 500 ms elapsed give 0.6.
			final float secondsPassed = (time - mSpeedStartTime) / 1000f;
			mPressX = mStartPressX + mPressXVel * secondsPassed;
			mPressY = mStartPressY + mPressYVel * secondsPassed;
		}

		if(mUnlockTransitionStarted) {
			final float timeSinceStart = time - mTimeOfTransitionStart;
			// dT is the time since the previous update, so both fades step by real elapsed time
			// rather than per frame.
			final long dT = time - mTimeOfLastTransitionCalc;
			mTimeOfLastTransitionCalc = time;

			if(timeSinceStart > mTimeUntilExpandingFade) {
				calculateBlindAlpha(dT);
			}

			if(timeSinceStart > mTimeUntilSimpleFade) {
				// Clamped at 0; with the defaults this fade starts 40 ms in and reaches 0 160 ms
				// later.
				mAlpha = Math.max(0, mAlpha - mAlphaDecreaseRate * dT);
			}

			// Fires once per exit transition, on the first update past the unlock time.
			if(timeSinceStart >= mUnlockTime && !mUnlockTransitionFinished) {
				mUnlockTransitionFinished = true;
				if(DEBUG) Log.v("BlindsLockscreen", "Unlock transition finished");
				mListener.onExitTransitionFinished();
			}
		}

		mAnimationDepthSpring.update(time);

		// Only the depth spring is tested here; the fades and press extrapolation do not affect
		// the result.
		return mAnimationDepthSpring.isAtRest(0.1f, 10);
	}

	/**
	 * Every blind drops at the same rate, so blinds given a larger surplus by calculateDeficits
	 * stay at full opacity longer.
	 */
	private void calculateBlindAlpha(final float dT) {
		for(int i = 0; i < (mNumberOfBlinds); i++) {
			mBlindAlpha[i] = Math.max(0, mBlindAlpha[i] - mAlphaPerBlindFadeDecreaseRate * dT);
		}
	}

	/**
	 * Method that draws everything based on animation calculations, never call this when update has not been called.
	 *
	 * @param canvas
	 *            Canvas to draw on
	 * @param bitmap
	 *            bitmap of the respective views bitmap state in it's current state
	 */
	@Override
	public void drawBlinds(final Canvas canvas, final Bitmap bitmap) {
		// Nothing is drawn for a missing or recycled bitmap, not even the background color.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		canvas.drawColor(mBackgroundLayerColor);

		final float effectStart = (mPressY - mBlindsAffectedSize / 2);
		final float effectEnd = (mPressY + mBlindsAffectedSize / 2);
		// Rounds the band edges to the nearest blind boundary. With 17 blinds, a band of 5/17 and
		// mPressY 0.5, the start 6.0 + 0.5 floors to 6 and the end 11.0 - 0.5 ceils to 11, so
		// blinds 6 to 10 are transformed.
		int transformedBlindsStartIndex = (int)Math.floor(effectStart / mBlindHeight + 0.5f);
		transformedBlindsStartIndex = Math.max(transformedBlindsStartIndex, 0);
		transformedBlindsStartIndex = Math.min(transformedBlindsStartIndex, mNumberOfBlinds - 1);
		int transformedBlindsEndIndex = (int)Math.ceil(effectEnd / mBlindHeight - 0.5f);
		transformedBlindsEndIndex = Math.max(transformedBlindsEndIndex, 0);
		// The end index is exclusive, so unlike the start it may reach mNumberOfBlinds.
		transformedBlindsEndIndex = Math.min(transformedBlindsEndIndex, mNumberOfBlinds);

		int i = 0;
		// Draws from the middle blind down to the start, then from middle + 1 up to the end; in
		// the example the order is 8, 7, 6, 9, 10, and later blinds cover earlier ones where they
		// overlap.
		final int middleIndex = (transformedBlindsEndIndex - transformedBlindsStartIndex) / 2 + transformedBlindsStartIndex;
		for(i = middleIndex; i >= transformedBlindsStartIndex; i--) {
			drawAffectedBlind(canvas, bitmap, i);
		}

		for(i = middleIndex + 1; i < transformedBlindsEndIndex; i++) {
			drawAffectedBlind(canvas, bitmap, i);
		}

		// Flat blinds above and below the band are drawn last, so they paint over any transformed
		// blind that spills past its slot.
		drawUnaffectedBlinds(canvas, bitmap, 0, transformedBlindsStartIndex);
		drawUnaffectedBlinds(canvas, bitmap, transformedBlindsEndIndex, mNumberOfBlinds);
		if (DEBUG) {
			if (mDrawAreaOfEffect) {
				// Band edges and the press point are scaled from normalized to pixel coordinates
				// for the overlay.
				float y = effectStart * bitmap.getHeight();
				canvas.drawLine(0, y, bitmap.getWidth(), y, mRedPaint);
				y = effectEnd * bitmap.getHeight();
				canvas.drawLine(0, y, bitmap.getWidth(), y, mRedPaint);
				canvas.drawCircle(mPressX * bitmap.getWidth(), mPressY * bitmap.getHeight(), 40, mRedPaint);
			}
			int offset = canvas.getHeight() - 25;
			if(DEBUG_HARDWARE_ACC)
			{
				if(canvas.isHardwareAccelerated()) {
					canvas.drawText("Hardware accelerated", 15, offset, mRedPaint);
					offset -= 25;
				}
			}
		}
	}

	private void drawUnaffectedBlinds(final Canvas canvas, final Bitmap bitmap, final int startIndex,
			final int endIndex) {
		final Rect blindsRect = calculateRect(bitmap.getWidth(), bitmap.getHeight(), startIndex, endIndex);
		// Before the exit transition the whole range is copied in one draw with no paint, using
		// the same rect as source and destination; during the transition each blind needs its own
		// alpha, so the blinds are drawn one by one.
		if(!mUnlockTransitionStarted) {
			// An empty range (start equal to end) gives a zero-height rect and is skipped.
			if(blindsRect.height() > 0) {
				canvas.drawBitmap(bitmap, blindsRect, blindsRect, null);
			}
		} else {
			for(int i = startIndex; i < endIndex; i++) {
				drawUnAffectedTransitionBlind(canvas, bitmap, i);
			}
		}
	}

	private void drawAffectedBlind(final Canvas canvas, final Bitmap bitmap, final int i) {
		final Rect blindRect = calculateRect(bitmap.getWidth(), bitmap.getHeight(), i, i + 1);

		// normCenterDist is the blind center's offset from the press, scaled so the band edges sit
		// near -1 and 1; a blind one blind height below the press in a 5-blind band gives 2/5 =
		// 0.4.
		final float blindCenter = mBlindHeight * (i) + mBlindHeight / 2.0f;
		final float centerDist = blindCenter - mPressY;
		final float normCenterDist = 2 * centerDist / mBlindsAffectedSize;

		// Rotation follows sin(pi * d) times the spring depth / 1000: it is 0 at the press, peaks
		// at ±1 halfway to each band edge and has opposite signs above and below. At full depth, d
		// = 0.4 gives about 0.95, or about 16 degrees with the default 17.
		final float rotationAmount = mapToRotation(normCenterDist) * mAnimationDepthSpring.getPosition() / 1000;
		final float xRotDegrees = rotationAmount * mForwardRotationInDegrees;

		// Depth offset follows cos(pi * d) + 1: it is 2 at the press and 0 at the band edges; at
		// full depth, d = 0.4 gives about 1.31.
		final float offsetAmount = mapToDepthOffset(normCenterDist) * mAnimationDepthSpring.getPosition() / 1000;

		// Moves the blind's center to the origin because Camera rotates about the origin; the
		// later postTranslate moves it back.
		mDrawMatrix.setTranslate(-blindRect.centerX(), -blindRect.centerY());
		// The pivot is the blind's right edge in these centered coordinates when the press is on
		// the left half, and the left edge otherwise.
		final int pivotX = mPressX < 0.5f ? blindRect.centerX() : -blindRect.centerX();

		// The tilt grows as the press moves off center and with depth; mPressX 0, 3 degrees and an
		// offset of 2 give 3 degrees.
		final float zRotDegrees = (0.5f - mPressX) * mMaxSidewaysRotationDegrees * offsetAmount;
		mDrawMatrix.postRotate(zRotDegrees, pivotX, blindRect.width() / 2.0f);

		// save and restore keep each blind's camera moves from adding up across blinds.
		mCamera.save();
		mCamera.translate(0, 0, mDepthOffset * offsetAmount);
		mCamera.rotateX(xRotDegrees);
		mCamera.getMatrix(mTempMatrix);
		mCamera.restore();

		mDrawMatrix.postConcat(mTempMatrix);
		mDrawMatrix.postTranslate(blindRect.centerX(), blindRect.centerY());

		// Lighting is dropped during the exit transition; otherwise positive rotation picks a
		// lightening filter and zero or negative rotation a darkening one.
		if(mUnlockTransitionStarted) {
			mPaint.setColorFilter(null);
		} else if(rotationAmount > 0) {
			// Index = |rotation| * 99 * lighting factor, clamped to 0..99; a rotation of 0.3 with
			// factor 2 gives 59.
			final int filterIndex = Math.max(Math.min((int) (rotationAmount * (CACHED_FILTER_COUNTS - 1) * mLightingFactor),
					CACHED_FILTER_COUNTS - 1), 0);
			mPaint.setColorFilter(mLighteningColorFilters[filterIndex]);
		} else {
			final int filterIndex = Math.max(Math.min((int) (-rotationAmount * (CACHED_FILTER_COUNTS - 1) * mLightingFactor),
					CACHED_FILTER_COUNTS - 1), 0);
			mPaint.setColorFilter(mDarkeningColorFilters[filterIndex]);
		}

		// Saves the canvas matrix so restore undoes this blind's transform before the next blind
		// is drawn.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.concat(mDrawMatrix);
		if(mUseExpandingAlpha) {
			// Clamping at 255 keeps blinds that still have surplus fully opaque.
			mPaint.setAlpha((int) Math.min(mBlindAlpha[i], 255));
			mStrokePaint.setAlpha((int) Math.min(mBlindAlpha[i], 255));
		}
		if(mUseSimpleAlpha) {
			// Without the expanding fade mPaint still holds the previous blind's alpha, so the fade
			// starts from opaque.
			final int alpha = (int) ((mUseExpandingAlpha ? mPaint.getAlpha() : 255) * mAlpha);
			mPaint.setAlpha(alpha);
			mStrokePaint.setAlpha(alpha);
		}
		// The shadow appears only past half of the pressed depth of 1000. It is tallest at the
		// press and 0 at the band edges, fading from the shadow color at the blind's top to
		// transparent.
		if(mEnableDropShadow && mAnimationDepthSpring.getPosition() > 500) {
			final float dropShadowHeight = (1 - Math.abs(normCenterDist)) * mMaxDropShadowHeight;
			canvas.drawBitmap(bitmap, blindRect, blindRect, mPaint);
			final LinearGradient ld = new LinearGradient(blindRect.left, blindRect.top - 0.5f, blindRect.left, blindRect.top
					+ dropShadowHeight, mShadowColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			mShadowRectPaint.setColor(Color.BLACK);
			mShadowRectPaint.setShader(ld);
			final Rect shadeRect = new Rect(blindRect.left, (int) (blindRect.top - 0.5f), blindRect.right,
					(int) (blindRect.top + dropShadowHeight));
			canvas.drawRect(shadeRect, mShadowRectPaint);
		} else {
			canvas.drawBitmap(bitmap, blindRect, blindRect, mPaint);
		}
		// Edge strokes are drawn only once the blind is pushed forward past an offset of 0.1.
		if(offsetAmount > 0.1f) {
			canvas.drawLine(blindRect.left, blindRect.top - 1, blindRect.right, blindRect.top - 1, mStrokePaint);
			canvas.drawLine(blindRect.left, blindRect.bottom, blindRect.right, blindRect.bottom, mStrokePaint);
		}
		canvas.restore();

	}

	private void drawUnAffectedTransitionBlind(final Canvas canvas, final Bitmap bitmap, final int blindIndex) {
		final Rect blindRect = calculateRect(bitmap.getWidth(), bitmap.getHeight(), blindIndex, blindIndex + 1);
		// Unaffected blinds get no lighting during the transition, only the per-blind and overall
		// fades.
		mPaint.setColorFilter(null);
		if(mUseExpandingAlpha) {
			mPaint.setAlpha((int) Math.min(mBlindAlpha[blindIndex], 255));
			mStrokePaint.setAlpha((int) Math.min(mBlindAlpha[blindIndex], 255));
		}
		if(mUseSimpleAlpha) {
			// Without the expanding fade mPaint still holds the previous blind's alpha, so the fade
			// starts from opaque.
			final int alpha = (int) ((mUseExpandingAlpha ? mPaint.getAlpha() : 255) * mAlpha);
			mPaint.setAlpha(alpha);
			mStrokePaint.setAlpha(alpha);
		}
		canvas.drawBitmap(bitmap, blindRect, blindRect, mPaint);
	}

	private Rect calculateRect(final int bitmapWidth, final int bitmapHeight, final int startIndex, final int endIndexExclusive) {
		// Scales normalized blind boundaries to pixels, truncating toward zero; with a 1700 px
		// bitmap and 17 blinds, index 6 maps to about 600. The returned Rect is the shared
		// mSourceRect, so the next call overwrites it.
		final int sourceTop = (int) (startIndex * bitmapHeight* mBlindHeight);
		final int sourceRight = bitmapWidth;
		final int sourceBottom = (int) (endIndexExclusive * bitmapHeight * mBlindHeight);
		mSourceRect.set(0, sourceTop, sourceRight, sourceBottom);
		return mSourceRect;
	}

	private float mapToRotation(final float normalizedDistanceFromCenter) {
		return (float) Math.sin(normalizedDistanceFromCenter * Math.PI);
	}

	private float mapToDepthOffset(final float normalizedDistanceFromCenter) {
		return (float) (Math.cos(normalizedDistanceFromCenter * Math.PI) + 1);
	}

	public float getPressX() {
		return mPressX;
	}

	@Override
	public void setPressX(final float pressX) {
		mPressX = pressX;
	}

	public float getPressY() {
		return mPressY;
	}

	@Override
	public void setPressY(final float pressY) {
		mPressY = pressY;
	}

	private void setNumberOfBlinds(final int numberOfBlinds) {
		mNumberOfBlinds = numberOfBlinds;
		mBlindHeight = 1.0f / mNumberOfBlinds;

		mBlindAlpha = new float[mNumberOfBlinds];
		for(int i = 0; i < (mNumberOfBlinds); i++) {
			// 255 is full opacity; calculateDeficits later raises these values above 255.
			mBlindAlpha[i] = 255;
		}
	}

	/**
	 * @param pressed
	 *            whether the spring should move the blinds to the pressed depth or back to rest
	 */
	@Override
	public void setPressed(final boolean pressed) {
		// Min and max get the same value, so the spring's range collapses to this single target;
		// 1000 matches the /1000 scaling and the 500 shadow threshold in drawAffectedBlind.
		final float dest = pressed ? 1000 : 0;
		mAnimationDepthSpring.setMinPosition(dest);
		mAnimationDepthSpring.setMaxPosition(dest);
	}

	@Override
	public void disableApplySpeed() {
		// The press point keeps its last extrapolated value.
		mApplySpeed = false;
	}

	@Override
	public void enableApplySpeed(final float xVel, final float yVel, final long startTime) {
		mPressXVel = xVel;
		mPressYVel = yVel;
		mApplySpeed = true;
		mSpeedStartTime = startTime;
		// Captures the current press point as the origin for the extrapolation in update.
		mStartPressX = mPressX;
		mStartPressY = mPressY;
	}

	@Override
	public void startExitTransition(final boolean topToBottomDirection) {
		// update subtracts these timestamps from its time argument, so that argument has to come
		// from the same AnimationUtils clock.
		mTimeOfLastTransitionCalc = AnimationUtils.currentAnimationTimeMillis();
		mTimeOfTransitionStart = AnimationUtils.currentAnimationTimeMillis();
		mUnlockTransitionStarted = true;
		// Reset here so the finish callback fires again for this transition.
		mUnlockTransitionFinished = false;
		// Uses the current mPressY to set each blind's starting alpha.
		calculateDeficits();
	}

	private void calculateDeficits() {
		float blindCenter;
		final float[] dist = new float[mNumberOfBlinds];
		float maxDistance = 0;
		int i = 0;
		for(i = 0; i < mNumberOfBlinds; i++) {
			blindCenter = mBlindHeight * i + mBlindHeight / 2;
			final float centerDist = Math.abs(blindCenter - mPressY);
			maxDistance = Math.max(maxDistance, centerDist);
			dist[i] = centerDist;
		}
		final float alphaFactor = 1 / maxDistance;
		float maxBlindAlpha = 255;

		// Blinds farther from the touch start with a higher alpha surplus so they fade out later
		for(i = 0; i < mNumberOfBlinds; i++) {
			// alpha = 255 + 600 * dist / maxDistance, so the nearest blind starts near 255 and the
			// farthest at 855.
			mBlindAlpha[i] = 255 + alphaFactor * dist[i] * 600;
			maxBlindAlpha = Math.max(maxBlindAlpha, mBlindAlpha[i]);
		}

		// The largest alpha reaches 0 after exactly the expanding fade duration: with the default
		// 300 ms the rate is 855 / 300 = 2.85 per ms, so a blind at 255 is gone in about 89 ms,
		// while the farthest stays opaque for about 210 ms.
		mAlphaPerBlindFadeDecreaseRate = maxBlindAlpha / mTimeForExpandingFade;
		if(DEBUG) Log.v("BlindsLockscreen", "Blinds deficit calculated");
	}

}
