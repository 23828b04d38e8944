package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Point;
import android.graphics.Rect;

import app.layout.ElementBounds;
import app.layout.LabeledValue;
import app.provider.CachedProvider;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void cachedProviderComputesOnceNullIncludedAndIsNotWrappedTwice() {
        for (Object value : new Object[]{"valor", null}) {
            AtomicInteger calls = new AtomicInteger();
            Provider cached = CachedProvider.of(() -> {
                calls.incrementAndGet();
                return value;
            });
            assertEquals(value, cached.get());
            assertEquals(value, cached.get());
            assertEquals(1, calls.get());
            assertSame(cached, CachedProvider.of(cached));
        }
    }

    @Test
    public void cachedProviderRefusesARecursiveCallThatReturnsAnotherValue() {
        Provider[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = CachedProvider.of(() -> depth.incrementAndGet() == 1 ? "outer " + self[0].get() : "inner");
        assertThrows(IllegalStateException.class, self[0]::get);
    }

    @Test
    public void elementBoundsHoldsTheBarcodeBoxAndCorners() {
        Rect box = new Rect(1, 2, 30, 40);
        Point[] corners = {new Point(1, 2), new Point(30, 2), new Point(30, 40), new Point(1, 40)};
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BarcodeSource.class},
                (proxy, method, args) -> method.getName().equals("getBoundingBox") ? box
                        : method.getName().equals("getCornerPoints") ? corners : null);

        ElementBounds bounds = new ElementBounds(source);
        assertEquals(box, bounds.bounds);
        assertArrayEquals(corners, bounds.corners);
    }

    @Test
    public void labeledValueOfKindOnePrintsItsLabelInAngleBrackets() {
        assertEquals("<etiqueta>", new LabeledValue("etiqueta", 1).toString());
    }
}
