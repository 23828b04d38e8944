/*
 * Captures a barcode element's bounding box and corner points once, at construction, next to the
 * element itself, so later code reads them as fields.
 */
package app.layout;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

public final class ElementBounds {
    public final Rect bounds;
    public final Point[] corners;
    public final BarcodeSource source;

    public ElementBounds(BarcodeSource element) {
        this.source = element;
        this.bounds = element.getBoundingBox();
        this.corners = element.getCornerPoints();
    }
}
