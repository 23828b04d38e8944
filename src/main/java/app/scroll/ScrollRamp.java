package app.scroll;

import android.view.animation.AnimationUtils;

/**
 * The scroll ramp of EdgeAutoScroller. Its value rises to 0.5 over the ramp-up after start() and,
 * after a stop, falls back to 0 over the ramp-down; the speed is the target velocity scaled by
 * 4v(1 - v) of that value v, so it eases in and out.
 */
public final class ScrollRamp {
    /** Ramp-up and ramp-down, in ms. */
    public int rampUpDuration;
    public int rampDownDuration;
    /** Target velocities in pixels per ms, horizontal and vertical. */
    public float targetVelocityX;
    public float targetVelocityY;
    /** Start time. */
    public long startTime;
    /** Time of the last delta. */
    public long deltaTime;
    /** Stop time, -1 until a stop. */
    public long stopTime;
    /** Ramp value at the stop. */
    public float stopValue;
    /** Ramp-down actually used, the time run before the stop held to rampDownDuration. */
    public int effectiveRampDown;

    public void start() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
        stopTime = -1;
        deltaTime = startTime;
        stopValue = 0.5f;
    }

    /** Whether the ramp-down after a stop is over. */
    public boolean isFinished() {
        return stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > stopTime + effectiveRampDown;
    }

    /** The ramp value at a time. */
    public float valueAt(long time) {
        if (time < startTime) {
            return 0.0f;
        }
        if (stopTime < 0 || time < stopTime) {
            return 0.5f * EdgeAutoScroller.clamp((time - startTime) / (float) rampUpDuration, 0.0f, 1.0f);
        }
        return stopValue * (1.0f - EdgeAutoScroller.clamp((time - stopTime) / (float) effectiveRampDown, 0.0f, 1.0f));
    }

    /** Vertical pixels to scroll since the last delta. */
    public int scrollDeltaY() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        float value = valueAt(now);
        float scale = 4.0f * value * (1.0f - value);
        long elapsed = now - deltaTime;
        deltaTime = now;
        return (int) (elapsed * scale * targetVelocityY);
    }
}
