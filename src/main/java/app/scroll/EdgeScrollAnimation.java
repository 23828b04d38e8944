package app.scroll;

import android.os.SystemClock;
import android.view.MotionEvent;

/** The frame step of EdgeAutoScroller: scrolls the list by the ramp while the scroll lasts. */
public final class EdgeScrollAnimation implements Runnable {
    public final EdgeAutoScroller scroller;

    public EdgeScrollAnimation(EdgeAutoScroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public void run() {
        if (!scroller.scrolling) {
            return;
        }
        ScrollRamp state = scroller.scrollState;
        if (scroller.animating) {
            scroller.animating = false;
            state.start();
        }
        if (state.isFinished() || !scroller.canScroll()) {
            scroller.scrolling = false;
            return;
        }
        if (scroller.touching) {
            // Cancels the held touch once, so that it does not click an item.
            scroller.touching = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            scroller.targetView.onTouchEvent(cancel);
            cancel.recycle();
        }
        scroller.scrollView.scrollListBy(state.scrollDeltaY());
        scroller.targetView.postOnAnimation(this);
    }
}
