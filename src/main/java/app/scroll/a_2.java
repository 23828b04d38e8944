package app.scroll;

import android.view.animation.AnimationUtils;

/**
 * The scroll ramp of EdgeAutoScroller. Its value rises to 0.5 over the ramp-up after start() and,
 * after a stop, falls back to 0 over the ramp-down; the speed is the target velocity scaled by
 * 4v(1 - v) of that value v, so it eases in and out.
 */
public final class a_2 {
    /** Ramp-up and ramp-down, in ms. */
    public int a;
    public int b;
    /** Target velocities in pixels per ms, horizontal and vertical. */
    public float c;
    public float d_2;
    /** Start time. */
    public long e;
    /** Time of the last delta. */
    public long f;
    /** Stop time, -1 until a stop. */
    public long g;
    /** Ramp value at the stop. */
    public float h;
    /** Ramp-down actually used, the time run before the stop held to b. */
    public int i;

    public void start() {
        e = AnimationUtils.currentAnimationTimeMillis();
        g = -1;
        f = e;
        h = 0.5f;
    }

    /** Whether the ramp-down after a stop is over. */
    public boolean isFinished() {
        return g > 0 && AnimationUtils.currentAnimationTimeMillis() > g + i;
    }

    /** The ramp value at a time. */
    public float a(long time) {
        if (time < e) {
            return 0.0f;
        }
        if (g < 0 || time < g) {
            return 0.5f * EdgeAutoScroller.clamp((time - e) / (float) a, 0.0f, 1.0f);
        }
        return h * (1.0f - EdgeAutoScroller.clamp((time - g) / (float) i, 0.0f, 1.0f));
    }

    /** Vertical pixels to scroll since the last delta. */
    public int scrollDeltaY() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        float value = a(now);
        float scale = 4.0f * value * (1.0f - value);
        long elapsed = now - f;
        f = now;
        return (int) (elapsed * scale * d_2);
    }
}
