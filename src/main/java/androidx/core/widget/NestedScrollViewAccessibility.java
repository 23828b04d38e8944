/*
 * Supplies accessibility data for a NestedScrollView so that services treat it as a vertical
 * ScrollView. Events and node info report the class as ScrollView and mark the view scrollable
 * only when getScrollRange is above zero. Node info offers backward or up actions only when the
 * view is not at the top, and forward or down only when it is short of the end.
 * performAccessibilityAction performs these by smooth-scrolling one viewport height, kept within 0
 * to scrollRange. Each callback casts its view to NestedScrollView, so the delegate must only be
 * attached to one.
 */
package androidx.core.widget;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

public final class NestedScrollViewAccessibility extends AccessibilityDelegateCompat {
    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        NestedScrollView nestedScrollView = (NestedScrollView) view;
        accessibilityEvent.setClassName(ScrollView.class.getName());
        // Here scrollable depends only on the range, not on isEnabled as it does in the node info
        // below.
        accessibilityEvent.setScrollable(nestedScrollView.getScrollRange() > 0);
        accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
        accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
        accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
        accessibilityEvent.setMaxScrollY(nestedScrollView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat nodeInfo) {
        AccessibilityNodeInfo info = nodeInfo.unwrap();
        super.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        NestedScrollView nestedScrollView = (NestedScrollView) view;
        info.setClassName("android.widget.ScrollView");

        boolean scrollable = false;
        // A disabled view gets no scrollable flag and no scroll actions.
        if (nestedScrollView.isEnabled()) {
            int scrollRange = nestedScrollView.getScrollRange();
            if (scrollRange > 0) {
                scrollable = true;
            }
            if (scrollable) {
                info.setScrollable(true);
                // Actions are added per direction: at scrollY 0 only forward and down are offered,
                // and at scrollY equal to the range only backward and up.
                if (nestedScrollView.getScrollY() > 0) {
                    nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
                    nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
                }
                if (nestedScrollView.getScrollY() < scrollRange) {
                    nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
                    nodeInfo.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        int min;
        // Anything the base delegate handles ends here. Other actions fall to the scroll logic,
        // where unknown ids return false.
        if (super.performAccessibilityAction(view, action, arguments)) {
            return true;
        }

        NestedScrollView nestedScrollView = (NestedScrollView) view;
        if (nestedScrollView.isEnabled()) {
            int height = nestedScrollView.getHeight();
            Rect rect = new Rect();
            // The on-screen height replaces the view height only when the view is untransformed
            // and partly visible, so a view clipped by its parent pages by the part that shows.
            boolean globalVisibleRect = nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect);

            if (globalVisibleRect) {
                height = rect.height();
            }

            // Forward and scroll-down both fall through to the block below.
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                    int viewportHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                    // One page up, stopping at 0: with a viewport of 1000 and scrollY 300 the
                    // target is max(-700, 0) = 0. When scrollY is already 0 nothing moves and
                    // false is returned.
                    int max = Math.max(nestedScrollView.getScrollY() - viewportHeight, 0);
                    if (max != nestedScrollView.getScrollY()) {
                        nestedScrollView.smoothScrollTo(0, max, true);
                        return true;
                    }
                    return false;
                }
                if (action != android.R.id.accessibilityActionScrollDown) {
                    return false;
                }
            }

            // One page down, capped at the scroll range: scrollY 300, viewport 1000 and range 2000
            // give min(1300, 2000) = 1300. At the end the target equals scrollY, so the method
            // returns false.
            min = Math.min(nestedScrollView.getScrollY() + ((height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop()), nestedScrollView.getScrollRange());
            if (min != nestedScrollView.getScrollY()) {

                nestedScrollView.smoothScrollTo(0, min, true);
                return true;
            }
        }
        return false;
    }
}
