package app.layout;

import android.graphics.Point;
import android.graphics.Rect;

import d2.a_2;

public final class ElementBounds {
    public final Rect bounds;
    public final Point[] corners;
    public final a_2 source;

    /**
     * Bounds and corner points are read from the element once, at construction.
     */
    public ElementBounds(a_2 element) {
        this.source = element;
        this.bounds = element.h();
        this.corners = element.q();
    }
}
