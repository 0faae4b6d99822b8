package com.velnenor.mx.android.repackaged.com.android.internal.widget;

/**
 * A damped spring of unit mass in time given in milliseconds. Inside [min, max] no spring force
 * acts; outside it the spring pulls to the nearer bound, so min = max pins the target. Velocities
 * are in position units per second.
 */
public class SpringDynamics {

  /** Longest integration step, in seconds, so that stiff springs stay stable. */
  private static final float MAX_STEP = 0.004f;

  private float mStiffness;
  private float mDamping;
  private float mPosition;
  private float mVelocity;
  private long mTime;
  private float mMinPosition = -Float.MAX_VALUE;
  private float mMaxPosition = Float.MAX_VALUE;

  /**
   * @param stiffness spring constant
   * @param dampingRatio 1 is critical damping, below it the spring overshoots
   */
  public void setSpring(float stiffness, float dampingRatio) {
    mStiffness = stiffness;
    mDamping = 2 * dampingRatio * (float) Math.sqrt(stiffness);
  }

  public void setState(float position, float velocity, long time) {
    mPosition = position;
    mVelocity = velocity;
    mTime = time;
  }

  public float getPosition() {
    return mPosition;
  }

  public float getVelocity() {
    return mVelocity;
  }

  public void setMinPosition(float min) {
    mMinPosition = min;
  }

  public void setMaxPosition(float max) {
    mMaxPosition = max;
  }

  /**
   * Moves the spring on to the given time.
   */
  public void update(long time) {
    float left = (time - mTime) / 1000f;
    mTime = time;
    while (left > 0) {
      float dt = Math.min(left, MAX_STEP);
      float acceleration = -mStiffness * (mPosition - target()) - mDamping * mVelocity;
      mVelocity += acceleration * dt;
      mPosition += mVelocity * dt;
      left -= dt;
    }
  }

  /**
   * True when the position is within positionTolerance of the range and the speed below
   * velocityTolerance.
   */
  public boolean isAtRest(float positionTolerance, float velocityTolerance) {
    return Math.abs(mPosition - target()) < positionTolerance
        && Math.abs(mVelocity) < velocityTolerance;
  }

  private float target() {
    return Math.max(mMinPosition, Math.min(mMaxPosition, mPosition));
  }
}
