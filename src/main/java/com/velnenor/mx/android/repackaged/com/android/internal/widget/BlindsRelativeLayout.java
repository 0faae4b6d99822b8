/*
 * Renders a RelativeLayout's children once into the view's drawing cache, then, during a touch and
 * the animation after it, hands that bitmap to a BlindsDrawer in place of the children. Touch
 * events feed the drawer normalized press positions and the release velocity. On release, drag
 * distance, vertical speed and the multitouch flag decide between starting the exit transition and
 * reporting a tap to the BlindsListener. dispatchDraw picks normal or blinds drawing from shared
 * flags. setBlindsSettings, setBlindsDrawer and setFrameRenderer must be called before touches,
 * blinds drawing or reenableBlinds, since those paths dereference them.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

/**
 * A relative layout that will either behave normally or draw the currently attached view on a bitmap.
 *
 * When running in "blinds mode" the drawer, {@link BlindsDrawer}, draws the layout from its drawing cache. When not
 * running in blinds mode the layout will behave, draw, and lay itself out exactly like a Relative Layout.
 *
 * The default state is to run as a normal layout.
 */
public class BlindsRelativeLayout extends RelativeLayout implements BlindsDrawerListener, BlindsManager {

  /**
   * Minimum time over which frames are accumulated before mFps is recomputed.
   */
  private static final int STATISTICS_SAMPLE_PERIOD = 500; // ms
  private static boolean DEBUG = false;
  private static boolean DEBUG_FPS = false;
  private static boolean DEBUG_DRAWING_CACHE = false;
  /** Used in debug mode to measure performance. */
  private float mFps;
  /** Used in debug mode to measure performance. {@link #STATISTICS_SAMPLE_PERIOD} */
  private int mFrameCounts;
  private long mAccumulatedTime;
  private long mLastFrameTime;
  /** Paint used to draw fps in debug mode. */
  private Paint mDebugTextPaint;

  /**
   * Bitmap of the children taken from the view's drawing cache; rebuilt whenever missing or
   * recycled.
   */
  private Bitmap mDrawingCache;

  private BlindsDrawer mBlindsDrawer;
  private BlindsListener mListener;
  private boolean mTouchingScreen;
  /**
   * True while frames go through the drawer; set on ACTION_DOWN and cleared only by drawBlindsMode
   * once the drawer is at rest.
   */
  private boolean mDrawingBlinds;
  private boolean mUnlockTransitionActive;
  private VelocityTracker mVelocityTracker;
  private float mTouchStartY;
  private long mMaxTimeForTap;
  /**
   * While true, dispatchDraw draws the children normally, so that buildDrawingCache captures real
   * content rather than blinds.
   */
  private boolean mForceDrawingCacheUpdate;
  private FrameRenderer mFrameRenderer;
  /**
   * Nesting depth of suppressBlinds calls; any value above zero forces normal drawing.
   */
  private int mBlindsSuppressCount;
  /**
   * Set once the exit transition ends; nothing in this class clears it, so the layout stays blank
   * afterwards.
   */
  private boolean mSkipDraw;
  private BlindsSettings mBlindsSettings;
  private boolean mAllowMultiTouch;
  private float mUnlockVelocity;
  private float mUnlockDistance;
  /**
   * Sticky for a whole gesture once a second pointer appears; reset on ACTION_UP or ACTION_CANCEL.
   */
  private boolean mDragHasBeenMultitouch;
  /**
   * Keeps normal drawing from the last reenableBlinds until a non-null cache bitmap is obtained.
   */
  private boolean mWaitingForDrawingCache;

  public BlindsRelativeLayout(final Context context) {
    this(context, null);
  }

  public BlindsRelativeLayout(final Context context, final AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public BlindsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    if (DEBUG) {
      mDebugTextPaint = new Paint();
      mDebugTextPaint.setColor(0xFFff3333);
      mDebugTextPaint.setTextSize(30.0f);
    }

    setPersistentDrawingCache(PERSISTENT_ALL_CACHES);
  }

  /**
   * Copies the four values used in touch handling; later changes inside the settings object are
   * not seen until this is called again.
   */
  public void setBlindsSettings(final BlindsSettings blindsSettings) {
    mBlindsSettings = blindsSettings;
    mAllowMultiTouch = mBlindsSettings.getMultiTouchAllowedInUnlock();
    mUnlockVelocity = mBlindsSettings.getVelocityToUnlock();
    mUnlockDistance = mBlindsSettings.getUnlockDistance();
    mMaxTimeForTap = mBlindsSettings.getBlindsTapTimeoutInMs();
  }

  public void setFrameRenderer(final FrameRenderer frameRenderer) {
    mFrameRenderer = frameRenderer;
  }

  public void setBlindsDrawer(final BlindsDrawer blindsDrawer) {
    mBlindsDrawer = blindsDrawer;
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    if (DEBUG) {
      sampleStatistics();
    }

    // After the exit transition, draws a fully transparent color instead of the children.
    if (mSkipDraw) {
      canvas.drawARGB(0, 0, 0, 0);
    } else if (mBlindsSuppressCount > 0 || !mDrawingBlinds || mForceDrawingCacheUpdate || mWaitingForDrawingCache) {
      drawNormalMode(canvas);
    } else {
      drawBlindsMode(canvas);
    }

  }

  private void drawBlindsMode(final Canvas canvas) {
    // Clearing mDrawingBlinds and forcing an update makes the nested draw during buildDrawingCache
    // take the normal branch.
    if (mDrawingCache == null || mDrawingCache.isRecycled()) {
      mForceDrawingCacheUpdate = true;
      mDrawingBlinds = false; // Ensure that we render once to a cache.
      updateDrawingCache();
      mDrawingBlinds = true;
      mForceDrawingCacheUpdate = false;
    }

    // update advances the drawer to the current animation time before drawing, and reports whether
    // it came to rest.
    final boolean isAtRest = mBlindsDrawer.update(AnimationUtils.currentAnimationTimeMillis());
    mBlindsDrawer.drawBlinds(canvas, mDrawingCache);

    if (DEBUG && DEBUG_FPS) {
      canvas.drawText("fps: " + mFps, 10, 25, mDebugTextPaint);
    }

    // Leave blinds mode only when the animation is idle, the finger is up (tracker cleared on
    // release) and no unlock is running.
    if (isAtRest && mVelocityTracker == null && !mUnlockTransitionActive) {
      if (DEBUG) {
        Log.d(BlindsSettings.TAG, "is at rest");
      }

      mDrawingBlinds = false;
    }
    // Keeps requesting frames while animating or after release. A resting finger needs no frames,
    // because ACTION_MOVE invalidates on its own.
    if (!mTouchingScreen || !isAtRest) {
      invalidate();
    }
  }

  private void drawNormalMode(final Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  private void updateDrawingCache() {
    if (DEBUG_DRAWING_CACHE) {
    }
    mForceDrawingCacheUpdate = true;
    invalidate();
    buildDrawingCache();
    mDrawingCache = getDrawingCache();
    // A null cache, for example before the view has a size, leaves mWaitingForDrawingCache set and
    // schedules another draw to retry.
    if (mDrawingCache == null) {
      invalidate();
    } else {
      mWaitingForDrawingCache = false;
    }
    mForceDrawingCacheUpdate = false;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent ev) {
    super.onTouchEvent(ev);

    boolean returnValue = false;

    final float yPos = ev.getY(0);
    final float xPos = ev.getX(0);
    // Only pointer 0's coordinates are used below; the pointer count only feeds this flag.
    mDragHasBeenMultitouch = mDragHasBeenMultitouch | ev.getPointerCount() > 1;

    if (DEBUG && mDragHasBeenMultitouch) {
      Log.d(BlindsSettings.TAG, "Multitouch found");
    }

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        setDrawingBlinds(true);
        mTouchStartY = yPos;

        if (DEBUG) {
          final int[] loc = new int[2];
          getLocationOnScreen(loc);
          Log.d(BlindsSettings.TAG, "drag start - blindsrelativelayout: " + (loc[1] + yPos));
        }

        if (mVelocityTracker != null) {
          mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);

        // Press position is normalized to 0..1. For example, x = 270 on a 540-pixel-wide view
        // gives 0.5.
        mBlindsDrawer.setPressX(xPos / getWidth());
        mBlindsDrawer.setPressY(yPos / getHeight());

        mBlindsDrawer.startAnimation(AnimationUtils.currentAnimationTimeMillis());
        mBlindsDrawer.disableApplySpeed();

        mTouchingScreen = true;
        invalidate();
        returnValue = true;
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        setDrawingBlinds(false);

        float xVel = 0f;
        float yVel = 0f;
        if (mVelocityTracker != null) {
          // A unit of 1000 makes the velocities pixels per second.
          mVelocityTracker.computeCurrentVelocity(1000);

          xVel = mVelocityTracker.getXVelocity();
          yVel = mVelocityTracker.getYVelocity();
          mVelocityTracker.recycle();
        } else if (DEBUG) {
          Log.e(BlindsSettings.TAG, "mVelocityTracker == null, unexpected, can't unlock");
        }

        if (DEBUG) {
          final int[] loc = new int[2];
          getLocationOnScreen(loc);
          Log.d(BlindsSettings.TAG,
              "Released touch - start:" + (loc[1] + mTouchStartY) + " end: " + (loc[1] + yPos) + " distance: "
                  + Math.abs(yPos - mTouchStartY) + " speed: " + yVel);
        }

        // All three checks must pass. For example, a drag from y = 100 to 400 covers 300 px and
        // unlocks if the distance setting is 200, the velocity setting is 1000 and the release
        // speed is 1500 px/s.
        final boolean passesDistance = Math.abs(yPos - mTouchStartY) >= mUnlockDistance;
        final boolean passesSpeed = Math.abs(yVel) > mUnlockVelocity;
        final boolean Ok = mAllowMultiTouch || !mDragHasBeenMultitouch;
        if (!Ok || !passesDistance || !passesSpeed) {
          // The tap check runs only when unlock fails. It compares the gesture's total duration
          // with the configured timeout, so a quick short swipe also counts as a tap.
          final boolean isTap = (ev.getEventTime() - ev.getDownTime()) < mMaxTimeForTap;
          if (isTap && mListener != null) {
            mListener.onBlindsTapped();
          }
        } else {
          if (DEBUG) {
            Log.d(BlindsSettings.TAG, "Unlocked with distance: " + (yPos - mTouchStartY));
          }

          startUnlockTransition();
          mBlindsDrawer.disableApplySpeed();
        }

        // Without an unlock, the release speed is normalized by view size and handed to the
        // drawer, so the blinds spring back with that speed.
        if (!mUnlockTransitionActive) {
          mBlindsDrawer.enableApplySpeed(xVel / getWidth(), yVel / getHeight(),
              AnimationUtils.currentAnimationTimeMillis());
        }

        mTouchingScreen = false;
        mVelocityTracker = null;
        mDragHasBeenMultitouch = false;
        invalidate();
        returnValue = true;
        break;

      case MotionEvent.ACTION_MOVE:

        if (DEBUG) {
          final int[] loc = new int[2];
          getLocationOnScreen(loc);
          Log.d(BlindsSettings.TAG, "drag move - blindsrelativelayout: " + (loc[1] + yPos));
        }

        mVelocityTracker.addMovement(ev);

        mBlindsDrawer.setPressX(xPos / getWidth());
        mBlindsDrawer.setPressY(yPos / getHeight());

        invalidate();
        returnValue = true;
        break;
    }

    return returnValue;
  }

  private void startUnlockTransition() {
    mUnlockTransitionActive = true;
    mBlindsDrawer.startExitTransition(false);
  }

  private void setDrawingBlinds(final boolean active) {
    // Only switches blinds mode on; switching off is left to drawBlindsMode, so the release
    // animation keeps drawing.
    if (active) {
      mDrawingBlinds = true;
    }
    mBlindsDrawer.setPressed(active);
  }

  public void setListener(final BlindsListener listener) {
    mListener = listener;
  }

  /**
   * Measures the current fps and sets {@link #mFps}. Only designed for lockscreen development.
   */
  private void sampleStatistics() {
    final long newFrameTime = SystemClock.elapsedRealtime();

    // The first frame only records its time. For example, 31 frames over 510 ms give 31 / 0.51 ≈
    // 60.8 fps.
    if (mLastFrameTime > 0) {
      final long diff = newFrameTime - mLastFrameTime;
      mFrameCounts++;
      mAccumulatedTime += diff;

      if (mAccumulatedTime > STATISTICS_SAMPLE_PERIOD) {
        mFps = mFrameCounts / (mAccumulatedTime / 1000.0f);
        mAccumulatedTime = 0;
        mFrameCounts = 0;
      }
    }

    mLastFrameTime = newFrameTime;
  }

  @Override
  public void onExitTransitionFinished() {
    // Blanks further drawing and ends the unlock state before notifying the listener.
    mSkipDraw = true;
    mUnlockTransitionActive = false;

    if (mListener != null) {
      mListener.onExitTransitionFinished();
    } else {
      Log.e(BlindsSettings.TAG, "Listener for exit transition not set in BlindsRelativeLayout");
    }
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);

    // Rebuilds the bitmap after every layout so that it matches the new size and content.
    updateDrawingCache();
  }

  @Override
  public void suppressBlinds() {
    mBlindsSuppressCount++;
    if (DEBUG_DRAWING_CACHE) {
    }
  }

  /**
   * Must not be called without first calling {@link #suppressBlinds()}.
   */
  @Override
  public void reenableBlinds() {
    if (DEBUG_DRAWING_CACHE) {
    }
    // A call when the count is already zero is ignored, so the count never goes negative.
    if (mBlindsSuppressCount != 0) {
      mBlindsSuppressCount--;
      if (mBlindsSuppressCount == 0) {
        // Rebuild the drawing cache once the current frame has been rendered.
        mFrameRenderer.runAfterCurrentFrameRendered(mUpdateDrawingCacheRunnable);
        // Normal drawing continues until the scheduled rebuild stores a non-null bitmap.
        mWaitingForDrawingCache = true;
      }
    }
  }

  /**
   * Deferred through FrameRenderer so the cache captures content that the current frame has
   * already rendered.
   */
  private final Runnable mUpdateDrawingCacheRunnable = new Runnable() {

    @Override
    public void run() {
      updateDrawingCache();
    }
  };
}
