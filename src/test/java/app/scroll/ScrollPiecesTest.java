package app.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.AbsSavedState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.NestedScrollViewAccessibility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ScrollPiecesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void framesEverySixteenMillis() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aTouchHeldNearTheBottomEdgeScrollsTheListUntilItLifts() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) items.add("item " + i);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 400));
        idle(100);
        EdgeAutoScroller scroller = new EdgeAutoScroller(list);
        scroller.enabled = true;
        list.setOnTouchListener(scroller);

        touch(list, MotionEvent.ACTION_DOWN, 395);
        frames(list, 90);
        int held = list.getFirstVisiblePosition();
        assertTrue("scrolled to " + held, held > 0);
        assertTrue(scroller.scrolling);

        touch(list, MotionEvent.ACTION_UP, 395);
        frames(list, 60);
        assertFalse(scroller.scrolling);
        int stopped = list.getFirstVisiblePosition();
        frames(list, 60);
        assertEquals(stopped, list.getFirstVisiblePosition());
    }

    /**
     * Runs frames one by one (a single long idle would run them all at its end). Robolectric draws
     * nothing, so each frame calls computeScroll as the frame's draw would.
     */
    private static void frames(View view, int count) {
        for (int frame = 0; frame < count; frame++) {
            idle(16);
            view.computeScroll();
        }
    }

    @Test
    public void nestedScrollViewIsReadAsAScrollViewAndPagedByAccessibility() {
        NestedScrollView view = new NestedScrollView(activity);
        view.setPadding(0, 10, 0, 10);
        View content = new View(activity);
        content.setMinimumHeight(1000);
        view.addView(content);
        ViewCompat.setAccessibilityDelegate(view, new NestedScrollViewAccessibility());
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        idle(100);

        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        assertEquals("android.widget.ScrollView", info.getClassName());
        List<AccessibilityAction> actions = info.getActionList();
        assertTrue(actions.contains(AccessibilityAction.ACTION_SCROLL_FORWARD));
        assertTrue(actions.contains(AccessibilityAction.ACTION_SCROLL_DOWN));
        assertFalse(actions.contains(AccessibilityAction.ACTION_SCROLL_BACKWARD));
        assertFalse(actions.contains(AccessibilityAction.ACTION_SCROLL_UP));

        assertFalse(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        assertTrue(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        frames(view, 60);
        assertEquals(280, view.getScrollY());
        assertTrue(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        frames(view, 60);
        assertEquals(0, view.getScrollY());

        view.scrollTo(0, 720);
        assertFalse(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
    }

    @Test
    public void savedStateKeepsItsScrollPositionAcrossAParcel() {
        ScrollSavedState state = new ScrollSavedState(AbsSavedState.EMPTY_STATE);
        state.scrollPosition = 42;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertEquals(42, ScrollSavedState.CREATOR.createFromParcel(parcel).scrollPosition);
        parcel.recycle();
    }
}
