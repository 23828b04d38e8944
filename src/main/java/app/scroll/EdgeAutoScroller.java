/*
 * Touch listener that scrolls a ListView while the pointer sits near the view's edges. onTouch
 * turns each pointer position into a velocity for each axis with computeVelocity, which uses
 * computeRelativeEdge to measure how deep the pointer is inside the edge zone, and stores the
 * targets in the shared ScrollRamp. When canScroll finds room in the vertical direction, onTouch
 * starts an EdgeScrollAnimation, either at once or after the tap timeout, and up or cancel calls
 * updateScroll. Nothing happens until enabled is set, and returning false passes every touch on.
 */
package app.scroll;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

public final class EdgeAutoScroller implements View.OnTouchListener {
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final ListView scrollView;
    public final ScrollRamp scrollState;
    public final float[] edgeFraction;
    public final float[] maxScroll;
    public boolean delayed;
    public EdgeScrollAnimation scrollRunnable;
    public final AccelerateInterpolator interpolator;
    public final int edgeMode;
    public final float[] velocityFactor;
    public final float[] minVelocity;
    public final float[] maxVelocity;
    public final ListView targetView;
    public boolean animating;
    public final int tapDelay;
    public boolean enabled;
    public boolean scrolling;
    public boolean touching;

    public EdgeAutoScroller(ListView listView) {
        ScrollRamp state = new ScrollRamp();
        state.startTime = Long.MIN_VALUE;
        state.stopTime = -1;
        state.deltaTime = 0;
        this.scrollState = state;
        this.interpolator = new AccelerateInterpolator();
        this.edgeFraction = new float[2];
        this.maxScroll = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.velocityFactor = new float[2];
        this.minVelocity = new float[2];
        this.maxVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.targetView = listView;
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Speeds scale with density: at density 2, maxPixels is 3150 and minPixels is 630, stored
        // below as 3.15 and 0.63 after division by 1000.
        int maxPixels = (int) ((1575.0f * density) + 0.5f);
        int minPixels = (int) ((density * 315.0f) + 0.5f);

        float[] maxValues = this.maxVelocity;

        maxValues[0] = maxPixels / 1000.0f;
        maxValues[1] = maxPixels / 1000.0f;
        float[] minValues = this.minVelocity;

        minValues[0] = minPixels / 1000.0f;
        minValues[1] = minPixels / 1000.0f;
        this.edgeMode = 1;
        this.maxScroll[0] = Float.MAX_VALUE;
        this.maxScroll[1] = Float.MAX_VALUE;
        // Edge zones are 20% of the view on each axis; maxScroll at Float.MAX_VALUE leaves them
        // uncapped.
        this.edgeFraction[0] = 0.2f;
        this.edgeFraction[1] = 0.2f;
        this.velocityFactor[0] = 0.001f;
        this.velocityFactor[1] = 0.001f;
        this.tapDelay = tapTimeout;
        this.scrollState.rampUpDuration = 500;
        this.scrollState.rampDownDuration = 500;
        this.scrollView = listView;
    }

    public final float computeVelocity(int axis, float coordinate, float srcSize, float dstSize) {
        float edgeSize = clamp(this.edgeFraction[axis] * srcSize, 0.0f, this.maxScroll[axis]);
        float leading = computeRelativeEdge(coordinate, edgeSize);
        // Depth measured from the start edge is subtracted from depth measured from the end edge,
        // so value is positive near the end and negative near the start. Example: srcSize 500
        // gives a 100 zone, and at coordinate 450 the leading depth is 0 and the trailing depth is
        // 1 - 50/100 = 0.5, so value is 0.5.
        float value = computeRelativeEdge(srcSize - coordinate, edgeSize) - leading;
        AccelerateInterpolator accelerateInterpolator = this.interpolator;
        float saturate;
        // The sign is set aside and the AccelerateInterpolator, t squared at its default factor,
        // shapes only the magnitude: 0.5 becomes 0.25.
        if (value < 0.0f) {
            saturate = clamp(-accelerateInterpolator.getInterpolation(-value), -1.0f, 1.0f);
        } else if (!(value > 0.0f)) {
            saturate = 0.0f;
        } else {
            saturate = clamp(accelerateInterpolator.getInterpolation(value), -1.0f, 1.0f);
        }
        if (saturate != 0.0f) {
            float relative = this.velocityFactor[axis];
            float min = this.minVelocity[axis];
            float max = this.maxVelocity[axis];

            // The magnitude is held between minVelocity and maxVelocity: with dstSize 500, 0.25 ×
            // 0.5 = 0.125, which is raised to the 0.63 minimum at density 2.
            float scaled = relative * dstSize;
            if (saturate > 0.0f) {
                saturate = clamp(saturate * scaled, min, max);
            } else {
                saturate = -clamp(-saturate * scaled, min, max);
            }
            return saturate;
        }
        return 0.0f;
    }

    public final float computeRelativeEdge(float distance, float edgeSize) {
        // A zero edge size gives zero depth and avoids dividing by zero.
        if (edgeSize != 0.0f) {
            int mode = this.edgeMode;
            // The constructor fixes edgeMode at 1, so only the else branch runs; depth falls
            // linearly from 1 at the edge to 0 at edgeSize inside the view.
            if (mode != 0 && mode != 1) {
                if (mode == 2 && distance < 0.0f) {
                    return distance / (-edgeSize);
                }
            } else if (distance < edgeSize) {
                if (distance >= 0.0f) {
                    return 1.0f - (distance / edgeSize);
                }
                // A pointer outside the view keeps full depth only while scrolling is already
                // under way; otherwise it gives 0.
                if (this.scrolling && mode == 1) {
                    return 1.0f;
                }
            }
        }
        return 0.0f;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.enabled) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // Actions other than down, up, cancel and move are ignored.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                updateScroll();
                return false;
            } else if (actionMasked != MotionEvent.ACTION_MOVE) {
                return false;
            }
        } else {
            // A new gesture clears delayed, so its first start waits for the tap timeout.
            this.touching = true;
            this.delayed = false;
        }

        float x = motionEvent.getX();
        float width = view.getWidth();
        ListView target = this.targetView;
        float velocityX = computeVelocity(0, x, width, target.getWidth());
        float y = motionEvent.getY();
        float height = view.getHeight();
        float velocityY = computeVelocity(1, y, height, target.getHeight());

        ScrollRamp state = this.scrollState;
        state.targetVelocityX = velocityX;
        state.targetVelocityY = velocityY;
        // Targets are updated on every event, but the animation starts only when it is not already
        // scrolling and the list has room in that vertical direction.
        if (!this.scrolling && canScroll()) {

            if (this.scrollRunnable == null) {
                this.scrollRunnable = new EdgeScrollAnimation(this);
            }

            this.scrolling = true;
            this.animating = true;
            // delayed is set after the first start, so a later restart in the same gesture runs at
            // once instead of waiting again.
            if (this.delayed || this.tapDelay <= 0) {
                this.scrollRunnable.run();
            } else {
                this.targetView.postOnAnimationDelayed(this.scrollRunnable, this.tapDelay);
            }

            this.delayed = true;
        }
        return false;
    }

    /** Whether the list can still move in the direction of the vertical target velocity. */
    public final boolean canScroll() {
        ScrollRamp state = this.scrollState;
        float velocityY = state.targetVelocityY;
        // A zero velocity gives 0/0 = NaN, which casts to int 0, so canScroll returns false;
        // otherwise signum is 1 or -1.
        int signum = (int) (velocityY / Math.abs(velocityY));

        if (signum != 0) {
            ListView listView = this.scrollView;
            int count = listView.getCount();

            if (count != 0) {
                int childCount = listView.getChildCount();
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                // Moving down is possible when items lie past the last visible child or when that
                // child's bottom reaches below the list's height.
                if (signum > 0 && (childCount + firstVisiblePosition < count || listView.getChildAt(childCount - 1).getBottom() > listView.getHeight())) {
                    return true;
                }
                // Moving up is possible when the first visible item is not position 0 or when the
                // first child's top is above the list.
                if (signum < 0 && (firstVisiblePosition > 0 || listView.getChildAt(0).getTop() < 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float clamp(float value, float min, float max) {
        return value > max ? max : value < min ? min : value;
    }

    public final void updateScroll() {
        // While animating is set, up or cancel only clears scrolling; otherwise the ramp's current
        // value and the current time are recorded as its stop point.
        if (this.animating) {
            this.scrolling = false;
            return;
        }

        ScrollRamp state = this.scrollState;
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        long startTime = state.startTime;
        // Elapsed time is held to 0..rampDownDuration (500 as set in the constructor), so a clock earlier than
        // the start time gives 0.
        int elapsed = (int) (currentAnimationTimeMillis - startTime);
        int rampDown = state.rampDownDuration;
        if (elapsed > rampDown) {
            elapsed = rampDown;
        } else if (elapsed < 0) {
            elapsed = 0;
        }
        state.effectiveRampDown = elapsed;
        state.stopValue = state.valueAt(currentAnimationTimeMillis);
        state.stopTime = currentAnimationTimeMillis;
    }

}
