package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.velnenor.mx.android.R;

/**
 * This class provides SEMC common SlidingTab.
 */
public class SlidingTabSemc extends ViewGroup {

    // Protects against user flicking the finger to the side by accepting
    // finger movements 20 px before it recognizes finger is moving.
    private static final int FINGER_FLICKERING_THRESHOLD = 20;

    // Vibration on tab selection.
    private static final int VIBRATE_ON_TOUCH_MS = 30;

    // Delay before the ghost animation starts.
    private static final int GHOST_START_AFTER = 600;

    // Part of the cross axis in which touches are ignored.
    private static final double NONE_TOUCH_PART_VERTICALLY = 0.0;

    // 30% of the touch part for dragging a button to the edge to trigger.
    private static final double THRESHOLD_VAL_PART_OF_SCREEN = 0.3;

    // The slider moving animation time.
    private static final int ANIMATE_MOVE_TIME = 300;

    // The expanded-to-disabled fade animation time.
    private static final int EXP_TO_DIS_ANIM_TIME = 400;

    // Animation time of one ghost move.
    private static final int GHOST_ANIM_MOVE_TIME = 850;

    // Number of ghost animation runs after a quick tap.
    private static final int GHOST_ANIM_TIMES = 2;

    // For layout we need some numbers to identify the Views
    private static final int GHOST_BUTTON_ID = 1002;
    private static final int EXPANDED_BUTTON_ID = 1001;
    private static final int DISABLED_FIRST_BUTTON_ID = 1003;
    private static final int DISABLED_SECOND_BUTTON_ID = 1004;
    private static final int BACKGROUND_ID = 1005;

    private static final int NO_POINTER_ID = -1;

    // Current slider mode.
    private static final byte SLIDER_STATE_NONE = 0;
    private static final byte SLIDER_STATE_FIRST = 1;
    private static final byte SLIDER_STATE_SECOND = 2;


    /**
     * The views making up the slider
     */
    private ImageView mBackground;
    private ImageView mGhostButton;
    private ImageView mDisabledFirstButton;
    private ImageView mDisabledSecondButton;
    private ImageView mExpandedButton;

    /*
     * States, positions, pressed timestamp, pressed x coordinates, and xOff.
     */
    private boolean mPastActionPoint = false;
    private boolean mAbortGhostAnimation = false;
    private boolean mLongpressGhostStarted = false;
    private boolean mResetAfterGhost = false;
    private long mPressTimestamp = 0;

    private boolean mIsAnimating = false;
    private boolean mIsGhostAnimating = false;

    private boolean mFingerFlickerDone = false;

    private boolean mPortrait = true;

    private int mFirstActivatePoint;
    private int mSecondActivatePoint;
    private float mLastMovePos = -1;

    private int mFirstBtnPosition;
    private int mSecondBtnPosition;
    private int mFirstTouchablePart;
    private int mSecondTouchablePart;

    private int mFingerStartPos;
    private int mNoneTouchPart = 10;

    private int mFingerOff;

    private TranslateAnimation mGhostMoveAnimationAfter;
    /**
     * SlidingTabSemc callback
     */
    private OnTriggerListener mOnTriggerListener;

    private int mActivePointerId = NO_POINTER_ID;

    /*
     * Resource id for images
     */
    private int mDrawableFirstDisabledId = R.drawable.semc_sliding_tab_open_normal;
    private int mDrawableFirstExpandedId = R.drawable.semc_sliding_tab_open_pressed;
    private int mDrawableFirstGotoId = R.drawable.semc_sliding_tab_open_goto;
    private int mDrawableFirstGhostId = R.drawable.semc_sliding_tab_open_ghost;

    private int mDrawableSecondDisabledId = R.drawable.semc_sliding_tab_sound_on_normal;
    private int mDrawableSecondExpandedId = R.drawable.semc_sliding_tab_sound_on_pressed;
    private int mDrawableSecondGotoId = R.drawable.semc_sliding_tab_sound_on_goto;
    private int mDrawableSecondGhostId = R.drawable.semc_sliding_tab_sound_on_ghost;

    private int mSliderNormalId = R.drawable.slider_bg;
    private int mSliderRightId = R.drawable.slider_bg_right;

    private int mSliderHeight;
    private int mSliderWidth;

    private boolean mHapticsEnabled;
    private Vibrator mVibrator;

    // Which button is currently grabbed.
    private byte mSliderState = SLIDER_STATE_NONE;

    // Defined in resource
    private double mButtonPosition = getResources().getDimension(R.dimen.button_position);

    public SlidingTabSemc(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set view to be either portrait or landscape.
        if ("Portrait".equals(this.getTag())) {
            mPortrait = true;
        } else {
            mPortrait = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
        }

        // These are added below in the order background, ghost, first, second, expanded. That is
        // also their drawing order, so the expanded button is drawn over the disabled ones and the
        // ghost under them.
        mBackground = new ImageView(context);
        mGhostButton = new ImageView(context);
        mDisabledFirstButton = new ImageView(context);
        mDisabledSecondButton = new ImageView(context);
        mExpandedButton = new ImageView(context);

        mHapticsEnabled = Settings.System.getInt(context.getContentResolver(),
                "haptic_feedback_enabled", 0) != 0;

        // Init ImageView
        initiateImageView(mBackground,
                getResources().getDrawable(mSliderNormalId),
                true, BACKGROUND_ID);
        initiateImageView(mGhostButton,
                getResources().getDrawable(mDrawableFirstDisabledId),
                false, GHOST_BUTTON_ID);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dispSize = new Point();

        //getSize(dispSize) requires API 13
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            dispSize.x = display.getWidth();
            dispSize.y = display.getHeight();
        } else {
            display.getSize(dispSize);
        }

        // The slider spans the whole display width in portrait and the display height in
        // landscape. In landscape the disabled images are swapped, matching the swapped handles in
        // the dispatch methods.
        if (mPortrait) {
            mSliderHeight = getResources().getDrawable(mSliderNormalId).getIntrinsicHeight();
            mSliderWidth = dispSize.x;
            initiateImageView(mDisabledFirstButton,
                    getResources().getDrawable(mDrawableFirstDisabledId),
                    true, DISABLED_FIRST_BUTTON_ID);
            initiateImageView(mDisabledSecondButton,
                    getResources().getDrawable(mDrawableSecondDisabledId),
                    true, DISABLED_SECOND_BUTTON_ID);
        } else {
            mSliderWidth = getResources().getDrawable(mSliderNormalId).getIntrinsicWidth();
            mSliderHeight = dispSize.y;
            initiateImageView(mDisabledFirstButton,
                    getResources().getDrawable(mDrawableSecondDisabledId),
                    true, DISABLED_FIRST_BUTTON_ID);
            initiateImageView(mDisabledSecondButton,
                    getResources().getDrawable(mDrawableFirstDisabledId),
                    true, DISABLED_SECOND_BUTTON_ID);
        }

        initiateImageView(mExpandedButton,
                getResources().getDrawable(mDrawableFirstExpandedId),
                false, EXPANDED_BUTTON_ID);

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Clear animations so sliders don't continue to animate when we show the widget again.
        resetSlider(false);
    }

    /**
     * This help method will initiate the ImageView and add it
     * to this view.
     *
     * @param view       the ImageView to initiate.
     * @param drawable   the drawable to associate the ImageView.
     * @param visibility the view's visibility.
     * @param id         the view's id for findViewById.
     */
    private void initiateImageView(ImageView view, Drawable drawable, boolean visibility, int id) {
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        view.setId(id);
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the background and the two rest buttons are placed here. Skipping unchanged passes
        // keeps the expanded and ghost buttons where setLayout and moveControl put them.
        if (changed) {
            setBackgroundLayout();
            setLayout(mDisabledFirstButton, mFirstBtnPosition);
            setLayout(mDisabledSecondButton, mSecondBtnPosition);
        }
    }

    /**
     * Set the correct layout for the ImageView of the buttons.
     *
     * @param view     the ImageView that the layout parameters will be applied to.
     * @param position the center of the view along the slider axis.
     */
    private void setLayout(ImageView view, int position) {
        // Centers the view on position along the slider axis; across it the view starts at 0 at
        // its intrinsic size. Odd sizes lose a pixel: a width of 75 is laid out 74 wide.
        if (mPortrait) {
            int halfWidth = view.getDrawable().getIntrinsicWidth() / 2;
            view.layout(position - halfWidth,
                    0,
                    position + halfWidth,
                    view.getDrawable().getIntrinsicHeight());
        } else {
            int halfHeight = view.getDrawable().getIntrinsicHeight() / 2;
            view.layout(0,
                    position - halfHeight,
                    view.getDrawable().getIntrinsicWidth(),
                    position + halfHeight);
        }
    }

    /**
     * Set the correct layout for the background ImageView.
     */
    private void setBackgroundLayout() {
        if (mPortrait)
            mBackground.layout(0, 0, getWidth(), mSliderHeight);
        else
            mBackground.layout(0, 0, mSliderWidth, getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = measureDimension(widthMeasureSpec, mSliderWidth);
        final int height = measureDimension(heightMeasureSpec, mSliderHeight);
        // Layout min/max handles.
        final int touchableLength = mPortrait ? width : height;
        // With a length of 480 and a factor of 0.1, the buttons center at 48 and 432. The grab
        // zones are below 96 and above 384, and the activation points are 144 and 336.
        mFirstBtnPosition = (int) (touchableLength * mButtonPosition);
        mSecondBtnPosition = touchableLength - mFirstBtnPosition;
        mFirstTouchablePart = mFirstBtnPosition * 2;
        mSecondTouchablePart = touchableLength - mFirstTouchablePart;
        mFirstActivatePoint = (int) (touchableLength * THRESHOLD_VAL_PART_OF_SCREEN);
        mSecondActivatePoint = touchableLength - mFirstActivatePoint;
        // Cross-axis size times the factor; see the touch-down check in sliderTouchEvent.
        mNoneTouchPart = (int) ((mPortrait ? height : width) * NONE_TOUCH_PART_VERTICALLY);

        setMeasuredDimension(width, height);
    }


    /**
     * Determine the measured size of this view in one dimension.
     *
     * @param measureSpec A measureSpec packed into an int
     * @param wantedSize  The size of the image for the current handle will take.
     */
    private int measureDimension(int measureSpec, int wantedSize) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // AT_MOST caps the wanted size, EXACTLY imposes the given size, and UNSPECIFIED returns
        // the wanted size.
        if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(size, wantedSize);
        } else if (mode
                == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = wantedSize;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // Drop the touch events until the slider has finished it's current operations.
        if (mIsAnimating) {
            result = true;

        } else {
            final int action = event.getAction();
            final int pointerIndex = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);


            // If the user is already using one pointer and the second pointer gets
            // involved, drop the second one.
            final int pointerId = event.getPointerId(pointerIndex);
            // Only the pointer that grabbed a button drives the slider. A MOVE from another
            // pointer is redirected to the active pointer's coordinates, and that pointer's other
            // events are dropped. If the active pointer is missing from the event,
            // findPointerIndex returns -1 and the slider resets.
            if (mActivePointerId != NO_POINTER_ID && mActivePointerId != pointerId) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int actualPointerIndex = event.findPointerIndex(mActivePointerId);
                    if (actualPointerIndex != NO_POINTER_ID) {
                        // ACTION_MOVE carries no pointer index bits, so the unmasked action is
                        // ACTION_MOVE itself here.
                        result = sliderTouchEvent(event.getAction(),
                                event.getX(actualPointerIndex),
                                event.getY(actualPointerIndex),
                                mActivePointerId);
                    } else {
                        resetSlider(false);
                    }
                }
            } else {
                // Masking strips the pointer index so that ACTION_POINTER_DOWN and
                // ACTION_POINTER_UP match the cases in sliderTouchEvent.
                result = sliderTouchEvent(event.getAction() & MotionEvent.ACTION_MASK,
                        event.getX(pointerIndex), event.getY(pointerIndex), pointerId);
            }
        }
        return result;
    }

    /**
     * This method will together with onTouchEvent decide what to do
     * with the current event.
     *
     * @see #onTouchEvent
     */
    private boolean sliderTouchEvent(int action, float eventX, float eventY, int pointerId) {

        float event_place = eventX;
        if (!mPortrait) {
            event_place = eventY;
        }

        switch (action) {
            // First finger down, select tab or return.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Touches in the cross-axis band below mNoneTouchPart are consumed but ignored.
                // With NONE_TOUCH_PART_VERTICALLY at 0.0 the band is 0 px wide.
                if ((mPortrait ? eventY : eventX) < mNoneTouchPart) {
                    return true;
                }
                mFingerStartPos = (int) event_place;
                // Only touches near either end grab a button. A touch in the middle leaves
                // mSliderState at NONE, so the following moves and ups do nothing.
                if (event_place < mFirstTouchablePart) {
                    if (mIsGhostAnimating) {
                        resetSlider(false);
                    }
                    mSliderState = SLIDER_STATE_FIRST;
                    disableButtonPress();
                    // Keeps the finger's distance from the button's center so the button does not
                    // jump under the finger on the first move.
                    mFingerOff = mFingerStartPos - mFirstBtnPosition;
                    mActivePointerId = pointerId;
                } else if (event_place > mSecondTouchablePart) {
                    if (mIsGhostAnimating) {
                        resetSlider(false);
                    }
                    mSliderState = SLIDER_STATE_SECOND;
                    disableButtonPress();
                    mFingerOff = mFingerStartPos - mSecondBtnPosition;
                    mActivePointerId = pointerId;
                }
                break;
            }
            // Finger up, snap to current position if past point of activation, else snap back.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (mSliderState != SLIDER_STATE_NONE) {
                    mActivePointerId = NO_POINTER_ID;
                    if (mPastActionPoint) {
                        sliderButtonReleaseAfter((int) event_place);
                    } else {
                        sliderButtonReleaseBefore();
                    }
                }
                break;
            }
            // Move the grabbed button.
            case MotionEvent.ACTION_MOVE: {
                // Make sure a key has been pressed before doing anything
                if (mSliderState != SLIDER_STATE_NONE) {
                    // Prevent the ACTION_MOVE from doing anything before
                    // it has actually moved away from the last position.
                    if (event_place < mLastMovePos + 1 && event_place > mLastMovePos - 1) {
                        return false;
                    } else {
                        mLastMovePos = event_place;
                    }
                    // The first handle activates only when dragged past mSecondActivatePoint, and
                    // the second only before mFirstActivatePoint. Activation is cleared only after
                    // moving 10 px back, which keeps it from flickering at the edge. With a length
                    // of 480 it activates at 336 and 144 and clears below 326 and above 154.
                    if (!mPastActionPoint
                            && ((mSliderState == SLIDER_STATE_FIRST
                            && event_place > mSecondActivatePoint)
                            || (mSliderState == SLIDER_STATE_SECOND
                            && event_place < mFirstActivatePoint))) {
                        sliderPastActivatePoint();
                    } else if (mPastActionPoint
                            && ((mSliderState == SLIDER_STATE_FIRST
                            && event_place < mSecondActivatePoint - 10)
                            || (mSliderState == SLIDER_STATE_SECOND
                            && event_place > mFirstActivatePoint + 10))) {
                        mPastActionPoint = false;
                    }
                    // Finger flickering - recover position at offset and wait for skip threshold.
                    if (mFingerOff != 0) {
                        if (mFingerOff > 0) {
                            mFingerOff--;
                        } else {
                            mFingerOff++;
                        }
                    }
                    // Prevent accidental skipping by keeping track of threshold skipping.
                    // Weird flickering effects could occur otherwise.
                    if (!mFingerFlickerDone) {
                        if (event_place > (mFingerStartPos + FINGER_FLICKERING_THRESHOLD)
                                || event_place < (mFingerStartPos - FINGER_FLICKERING_THRESHOLD)) {
                            mFingerFlickerDone = true;
                        } else {
                            break;
                        }
                    }
                    moveControl(event_place - mFingerOff);
                }
                break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Marks the slider as moved past its activation point.
     */
    private void sliderPastActivatePoint() {
        mPastActionPoint = true;
    }

    /**
     * Initiate variables when a button is pressed.
     */
    private void disableButtonPress() {
        // Starts the clock for the quick-tap check and re-enables ghost runs for this grab.
        mPressTimestamp = System.currentTimeMillis();
        mAbortGhostAnimation = false;
        dispatchGrabbedStateChangeEvent(mSliderState);
        updateExpandable();
        vibrate(VIBRATE_ON_TOUCH_MS);
    }

    /**
     * Called when the finger is released before the activation point.
     */
    private void sliderButtonReleaseBefore() {
        // Called with the still-grabbed state, so the listener gets the same handle on release as
        // on grab.
        dispatchGrabbedStateChangeEvent(mSliderState);
        // A quick tap cancels the delayed ghost and plays two ghost runs at once as a hint. A
        // quick tap here is a release within GHOST_START_AFTER ms that never left the 20 px
        // flicker band. Otherwise mResetAfterGhost makes the delayed first ghost run reset the
        // slider when it ends, instead of looping.
        if (!mFingerFlickerDone
                && System.currentTimeMillis() - mPressTimestamp < GHOST_START_AFTER) {
            // User pressed and released before we really started the animation,
            // therefore start it immediately.
            mGhostButton.clearAnimation();
            mGhostMoveAnimationAfter = null;
            animateGhostMore(GHOST_ANIM_TIMES, mSliderState); // Only 2 times.
        } else { // User untouched!
            mResetAfterGhost = true; // Tell ghost to reset after.
        }
        // Reset button.
        moveAnimation(mExpandedButton,
                mSliderState == SLIDER_STATE_FIRST ? mFirstBtnPosition : mSecondBtnPosition);
    }

    /**
     * Called when the finger is released past the activation point.
     * Dispatches the trigger event and resets the slider.
     *
     * @param pos the release position
     */
    private void sliderButtonReleaseAfter(int pos) {
        // A trigger resets the slider at once, with no snap-back animation.
        if (mSliderState == SLIDER_STATE_FIRST) {
            dispatchTriggerEvent(OnTriggerListener.LEFT_HANDLE);
        } else if (mSliderState == SLIDER_STATE_SECOND) {
            dispatchTriggerEvent(OnTriggerListener.RIGHT_HANDLE);
        }
        resetSlider(false);
    }

    /**
     * Move the pass in handle to to parameter newPos.
     *
     * @param newPos new position for handle.
     */
    private void moveControl(float newPos) {
        // Stop ghost animation.
        if (mIsGhostAnimating) {
            // Any drag cancels the ghost. mAbortGhostAnimation stops ghost runs that are still
            // queued from starting or chaining.
            mGhostButton.clearAnimation();
            mGhostButton.setVisibility(View.INVISIBLE);
            mGhostMoveAnimationAfter = null;
            mAbortGhostAnimation = true;
            mIsGhostAnimating = false;
        }
        // Clamps the button center between the two rest positions, so it can't be dragged past
        // either button.
        newPos = Math.min(Math.max(newPos, mFirstBtnPosition), mSecondBtnPosition);
        if (mPortrait) {
            int center = mExpandedButton.getLeft() + mExpandedButton.getWidth() / 2;
            mExpandedButton.offsetLeftAndRight((int) newPos - center);
        } else {
            int center = mExpandedButton.getTop() + mExpandedButton.getHeight() / 2;
            mExpandedButton.offsetTopAndBottom((int) newPos - center);
        }
    }

    /**
     * Update the layout to the correct use.
     */
    private void updateExpandable() {
        mDisabledFirstButton.clearAnimation();
        mDisabledSecondButton.clearAnimation();

        if (mSliderState == SLIDER_STATE_FIRST) {
            mBackground.setImageDrawable(getResources().getDrawable(mSliderRightId));
            mDisabledFirstButton.setVisibility(View.INVISIBLE);
            if (mPortrait) {
                mDisabledSecondButton
                        .setImageDrawable(getResources().getDrawable(mDrawableFirstGotoId));
                mExpandedButton
                        .setImageDrawable(getResources().getDrawable(mDrawableFirstExpandedId));
            } else {
                mDisabledSecondButton
                        .setImageDrawable(getResources().getDrawable(mDrawableSecondGotoId));
                mExpandedButton
                        .setImageDrawable(getResources().getDrawable(mDrawableSecondExpandedId));
            }
            setLayout(mExpandedButton, mFirstBtnPosition);
        } else if (mSliderState == SLIDER_STATE_SECOND) {
        }

        mExpandedButton.setVisibility(View.VISIBLE);
        // Schedules the delayed ghost hint; a drag before it starts cancels it.
        animateGhost(GHOST_START_AFTER);
    }

    /**
     * Common resetSlider method, ideally used when the slider is done animating.
     *
     * @param showcase whether only the button of the grabbed side fades back in
     */
    private void resetSlider(boolean showcase) {
        // Must run before mSliderState is cleared below, because the choice of which disabled
        // button fades in depends on it.
        animateExpandedToDisabled(showcase);
        mGhostButton.clearAnimation();
        mGhostButton.setVisibility(View.INVISIBLE);
        mResetAfterGhost = false;
        mIsAnimating = false;
        mIsGhostAnimating = false;
        mFingerFlickerDone = false;
        mPastActionPoint = false;
        mLongpressGhostStarted = false;
        mLastMovePos = -1;
        mSliderState = SLIDER_STATE_NONE;
        mActivePointerId = NO_POINTER_ID;
    }

    /**
     * Restores the disabled buttons and fades them in. The expanded button
     * is hidden when the fade ends, or at once if not animating.
     *
     * @param animate if true, only the button opposite the grabbed one fades in
     */
    private void animateExpandedToDisabled(boolean animate) {
        // With animate false, one instance is shared by both disabled buttons. Its end hides the
        // expanded button, so with animate true the expanded button stays visible until the fade
        // finishes.
        AlphaAnimation goneToDispAnim = new AlphaAnimation(0.0f, 1.0f);
        goneToDispAnim.setDuration(EXP_TO_DIS_ANIM_TIME);
        goneToDispAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mExpandedButton.setVisibility(View.INVISIBLE);
            }
        });

        if (mPortrait) {
            mDisabledFirstButton
                    .setImageDrawable(getResources().getDrawable(mDrawableFirstDisabledId));
            mDisabledSecondButton
                    .setImageDrawable(getResources().getDrawable(mDrawableSecondDisabledId));
        } else {
            mDisabledFirstButton
                    .setImageDrawable(getResources().getDrawable(mDrawableSecondDisabledId));
            mDisabledSecondButton
                    .setImageDrawable(getResources().getDrawable(mDrawableFirstDisabledId));
        }
        mBackground.setImageDrawable(getResources().getDrawable(mSliderNormalId));

        mGhostButton.setVisibility(View.INVISIBLE);
        mDisabledFirstButton.setVisibility(View.VISIBLE);
        mDisabledSecondButton.setVisibility(View.VISIBLE);

        if (animate) {
            if (mSliderState == SLIDER_STATE_FIRST) {
                mDisabledSecondButton.startAnimation(goneToDispAnim);
            } else if (mSliderState == SLIDER_STATE_SECOND) {
                mDisabledFirstButton.startAnimation(goneToDispAnim);
            }
        } else {
            // Hide the expanded button right away
            mExpandedButton.setVisibility(View.INVISIBLE);
            mDisabledFirstButton.startAnimation(goneToDispAnim);
            mDisabledSecondButton.startAnimation(goneToDispAnim);
        }
    }

    /**
     * Animate the ghost button from the opposite side towards the grabbed button.
     *
     * @param startOffset delay between button activation and the ghost animation.
     */
    private void animateGhost(long startOffset) {
        if (mAbortGhostAnimation || mSliderState == SLIDER_STATE_NONE) {
            return;
        }
        mIsGhostAnimating = true;
        int animLength = 0;

        if (mSliderState == SLIDER_STATE_FIRST) {
            if (mPortrait) {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableFirstGhostId));
            } else {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableSecondGhostId));
            }
            setLayout(mGhostButton, mSecondBtnPosition);
            // The ghost is laid out at the opposite button and starts offset back by the full
            // distance. It is therefore drawn moving from the grabbed button to the opposite one:
            // with buttons at 48 and 432, it starts at 48 and ends at 432.
            animLength = mFirstBtnPosition - mSecondBtnPosition;
        } else if (mSliderState == SLIDER_STATE_SECOND) {
            if (mPortrait) {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableSecondGhostId));
            } else {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableFirstGhostId));
            }
            setLayout(mGhostButton, mFirstBtnPosition);
            animLength = mSecondBtnPosition - mFirstBtnPosition;
        }

        mGhostButton.setVisibility(View.VISIBLE);
        int fromXDelta = mPortrait ? animLength : 0;
        int fromYDelta = mPortrait ? 0 : animLength;
        mGhostMoveAnimationAfter = new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
        mGhostMoveAnimationAfter.setDuration(GHOST_ANIM_MOVE_TIME);
        // The first run waits GHOST_START_AFTER ms after the grab.
        mGhostMoveAnimationAfter.setStartOffset(startOffset);
        mGhostMoveAnimationAfter.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If released during the first run, reset. Otherwise keep hinting while the button
                // is held, with up to 400 further runs.
                if (mResetAfterGhost) {
                    resetSlider(true);
                } else {
                    mLongpressGhostStarted = true;
                    animateGhostMore(400, mSliderState);
                }
            }
        });
        mGhostButton.startAnimation(mGhostMoveAnimationAfter);
    }

    /**
     * Animate ghost button some more.
     *
     * @param animCount     number of animations to do.
     * @param animByOrState the slider state passed on to further runs
     */
    private void animateGhostMore(final int animCount, final int animByOrState) {
        // A drag, or a release after the looping started, set this flag: stop the chain and reset.
        if (mAbortGhostAnimation) {
            resetSlider(true);
            return;
        }
        mIsGhostAnimating = true;
        int animLength = 0;

        // Reads the current mSliderState; animByOrState is only passed on to the next run.
        if (mSliderState == SLIDER_STATE_FIRST) {
            if (mPortrait) {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableFirstGhostId));
            } else {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableSecondGhostId));
            }
            setLayout(mGhostButton, mSecondBtnPosition);
            animLength = mFirstBtnPosition - mSecondBtnPosition;
        } else if (mSliderState == SLIDER_STATE_SECOND) {
            if (mPortrait) {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableSecondGhostId));
            } else {
                mGhostButton.setImageDrawable(getResources().getDrawable(mDrawableFirstGhostId));
            }
            setLayout(mGhostButton, mFirstBtnPosition);
            animLength = mSecondBtnPosition - mFirstBtnPosition;
        }

        mGhostButton.setVisibility(View.VISIBLE);
        int fromXDelta = mPortrait ? animLength : 0;
        int fromYDelta = mPortrait ? 0 : animLength;
        TranslateAnimation ghostMoveAnimation = new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
        ghostMoveAnimation.setDuration(GHOST_ANIM_MOVE_TIME);
        ghostMoveAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each run chains the next from its end listener until the count reaches 1 or the
                // chain is aborted. The last run resets the slider.
                if (animCount > 1 && !mAbortGhostAnimation) {
                    animateGhostMore(animCount - 1, animByOrState);
                } else {
                    mIsGhostAnimating = false;
                    mGhostButton.setVisibility(View.INVISIBLE);
                    resetSlider(true);
                }
            }
        });

        mIsGhostAnimating = true;
        mGhostButton.startAnimation(ghostMoveAnimation);
    }

    private void moveAnimation(View view, int getToPos) {
        // Show the disabled image of the grabbed side on the expanded button
        // while it moves back.
        if ((mPortrait && mSliderState == SLIDER_STATE_FIRST)
                || (!mPortrait && mSliderState == SLIDER_STATE_SECOND)) {
            mExpandedButton.setImageDrawable(getResources().getDrawable(mDrawableFirstDisabledId));
        } else {
            mExpandedButton
                    .setImageDrawable(getResources().getDrawable(mDrawableSecondDisabledId));
        }

        int moveX = 0;
        int moveY = 0;
        if (mPortrait) {
            int center = view.getLeft() + view.getWidth() / 2;
            moveX = center - getToPos;
        } else {
            int center = view.getTop() + view.getHeight() / 2;
            moveY = center - getToPos;
        }

        // Only an offset of more than 30 px on either axis is animated; mIsAnimating blocks
        // touches until the end listener resets.
        if (moveX > 30 || moveX < -30 || moveY > 30 || moveY < -30) {
            mIsAnimating = true;

            // Place the expanded button at its rest position and animate it
            // there from the current offset.
            setLayout(mExpandedButton, mSliderState == SLIDER_STATE_FIRST
                    ? mFirstBtnPosition : mSecondBtnPosition);

            // The button is laid out at its rest position first and then drawn from its old offset
            // back to 0, so its layout already matches when the animation ends. A center of 200
            // and a rest position of 48 give moveX = 152.
            TranslateAnimation anim = new TranslateAnimation(moveX, 0, moveY, 0);
            anim.setDuration(ANIMATE_MOVE_TIME);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetSlider(true);
                }
            });
            view.startAnimation(anim);
        } else {
            // For a small offset after a drag, reset now. If the looping ghost is running, flag it
            // to stop; its current run then ends with a reset. After a quick tap, the two ghost
            // runs started by the caller reset the slider themselves.
            if (mFingerFlickerDone) {
                resetSlider(true);
            } else if (mLongpressGhostStarted) {
                mAbortGhostAnimation = true;
            }
        }
    }

    /**
     * Does simple vibration to inform user of possible usage.
     *
     * @param duration the length in ms of the vibration.
     */
    private void vibrate(long duration) {
        // The setting is read once, at construction; the vibrator is fetched on first use.
        if (mHapticsEnabled) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            mVibrator.vibrate(duration);
        }
    }

    /**
     * Sets the slider backgrounds.
     *
     * @param sliderNormalId drawable for fixed background image
     * @param sliderRightId  drawable for the active background
     * @param sliderLeftId   not used
     */
    public void setSliderBackground(int sliderNormalId, int sliderRightId, int sliderLeftId) {
        // Only the size is recomputed. The shown background changes on the next grab or reset, and
        // the new size applies at the next measure pass.
        mSliderNormalId = sliderNormalId;
        mSliderRightId = sliderRightId;
        if (mPortrait)
            mSliderHeight = getResources().getDrawable(mSliderNormalId).getIntrinsicHeight();
        else
            mSliderWidth = getResources().getDrawable(mSliderNormalId).getIntrinsicWidth();
    }

    /**
     * Sets the left tab resources.
     *
     * @param drawable        drawable to show normal disabled button.
     * @param drawableHandle  drawable to show when button is pressed.
     * @param drawableGoto    drawable to "goto" pointer.
     * @param drawableGhost   drawable to ghost pointer.
     */
    public void setLeftTabResources(int drawable, int drawableHandle, int drawableGoto,
                                    int drawableGhost) {
        // Images already shown keep their drawables until the next grab or reset. In landscape the
        // first resources appear on the far button.
        mDrawableFirstDisabledId = drawable;
        mDrawableFirstExpandedId = drawableHandle;
        mDrawableFirstGotoId = drawableGoto;
        mDrawableFirstGhostId = drawableGhost;
    }

    /**
     * Sets the hint text for left tab. Currently has no effect.
     *
     * @param resId the drawable resource id for hint text.
     */
    public void setLeftHintText(int resId) {
    }

    /**
     * Sets the right tab resources.
     *
     * @param drawable        drawable to show normal disabled button.
     * @param drawableHandle  drawable to show when button is pressed.
     * @param drawableGoto    drawable to "goto" pointer.
     * @param drawableGhost   drawable to ghost pointer.
     */
    public void setRightTabResources(int drawable, int drawableHandle, int drawableGoto,
                                     int drawableGhost) {
        mDrawableSecondDisabledId = drawable;
        mDrawableSecondExpandedId = drawableHandle;
        mDrawableSecondGotoId = drawableGoto;
        mDrawableSecondGhostId = drawableGhost;
    }

    /**
     * Sets the hint text for right tab. Currently has no effect.
     *
     * @param resId the drawable resource id for hint text.
     */
    public void setRightHintText(int resId) {
    }

    /**
     * Sets if it should hold a triggered tab. Currently has no effect.
     *
     * @param firstTab  if the first tab supposed to return.
     * @param secondTab if the second tab supposed to return.
     */
    public void setHoldAfterTrigger(boolean firstTab, boolean secondTab) {
    }


    /**
     * Registers a callback to be invoked when the user triggers an event.
     *
     * @param listener the OnTriggerListener to attach to this view
     */
    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    /**
     * Dispatches a trigger event to listener. Ignored if a listener is not set.
     *
     * @param whichHandleIn the handle that triggered the event.
     */
    private void dispatchTriggerEvent(int whichHandleIn) {
        if (mOnTriggerListener != null) {
            // Landscape reverses the button order. LEFT and RIGHT are swapped so the reported
            // handle matches the resources shown on it, not its position.
            if (mPortrait) {
                mOnTriggerListener.onTrigger(this, whichHandleIn);
            } else {
                mOnTriggerListener.onTrigger(this,
                        (whichHandleIn == OnTriggerListener.LEFT_HANDLE)
                                ? OnTriggerListener.RIGHT_HANDLE
                                : OnTriggerListener.LEFT_HANDLE
                );
            }
        }
    }

    /**
    * Dispatches a state changed event to listener. Ignored if a listener is not set.
    *
    * @param whichHandleIn the handle that triggered the event.
    */
    private void dispatchGrabbedStateChangeEvent(int whichHandleIn) {
        // SLIDER_STATE_FIRST and SLIDER_STATE_SECOND equal LEFT_HANDLE and RIGHT_HANDLE (1 and 2),
        // which lets the state byte be passed directly. This is only called while a button is
        // grabbed.
        if (mOnTriggerListener != null) {
            if (mPortrait) {
                mOnTriggerListener.onGrabbedStateChange(this, whichHandleIn);
            } else {
                mOnTriggerListener.onGrabbedStateChange(this,
                        (whichHandleIn == OnTriggerListener.LEFT_HANDLE)
                                ?
                                OnTriggerListener.RIGHT_HANDLE
                                : OnTriggerListener.LEFT_HANDLE
                );
            }

        }
    }

    /**
     * Interface definition for a callback to be invoked when the user selects the lock/silent tab.
     */
    public interface OnTriggerListener {
        /**
         * No touch mode.
         */
        int NO_HANDLE = 0;

        /**
         * Left touch mode.
         */
        int LEFT_HANDLE = 1;

        /**
         * Right touch mode.
         */
        int RIGHT_HANDLE = 2;

        /**
         * Called when the user triggers left/right.
         *
         * @param view        the view that was triggered.
         * @param whichHandle which handle was triggered.
         */
        void onTrigger(View view, int whichHandle);

        /**
         * Called when the user grabs or releases a button, prior to triggering it.
         *
         * @param view        the view that is grabbed.
         * @param whichHandle which handle was grabbed.
         */
        void onGrabbedStateChange(View view, int whichHandle);
    }
}
