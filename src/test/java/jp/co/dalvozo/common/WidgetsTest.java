/*
 * Measures ExtendedExpandableLayout and ZoomableFrameLayout directly, without a window, inside a
 * Robolectric activity. A collapsed layout must measure zero tall yet report its content's height,
 * and the zoom layout's base scale must fit the content into the viewport.
 */
package jp.co.dalvozo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.common.widgets.ZoomableFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test public void collapsedLayoutReportsItsExpandedHeight() {
        ExtendedExpandableLayout layout = new ExtendedExpandableLayout(activity, null);
        TextView text = new TextView(activity);
        text.setText("line\nline\nline");
        layout.addView(text);
        // reported[0] starts at -1 so a missing callback cannot pass as a real height; reported[1]
        // counts the callbacks that carried relayout true.
        final int[] reported = {-1, 0};
        layout.setOnMeasureListener(new ExtendedExpandableLayout.OnMeasureListener() {
            @Override public void onExpandedMeasured(int measuredHeight, boolean relayout) {
                reported[0] = measuredHeight;
                reported[1] += relayout ? 1 : 0;
            }
        });
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets the text take its natural three-line height.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertFalse(layout.isExpanded());
        assertEquals(0, layout.getMeasuredHeight());
        assertEquals(text.getMeasuredHeight(), reported[0]);
        assertEquals(text.getMeasuredHeight(), layout.getExpandedMeasuredHeight());
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Across the two measure passes, exactly one callback carried relayout true.
        assertEquals(1, reported[1]);
    }

    @Test public void zoomLayoutFitsContentIntoTheViewport() {
        // The abstract callbacks get no-op bodies because no touch or viewport events are sent.
        ZoomableFrameLayout zoom = new ZoomableFrameLayout(activity) {
            @Override public void onLongPressed(MotionEvent ev) { }
            @Override public void onEdgeOverScroll(float dx, float dy) { }
            @Override public boolean interceptTouch(MotionEvent ev) { return false; }
            @Override public void onViewportChanged(float x, float y, float scale) { }
            @Override public boolean onSingleTap(MotionEvent ev) { return false; }
        };
        zoom.setBottomMargin(100);
        zoom.setViewportSize(1080, 1920);
        zoom.setContentSize(1024, 1024);
        // For 1024×1024 content the width ratio 1080/1024 ≈ 1.055 is smaller than the height
        // ratio, so the width decides the scale.
        assertEquals(1080f / 1024, zoom.getBaseScale(), 1e-4);
        zoom.setContentSize(2000, 1000);
        // For 2000×1000 content the width ratio 1080/2000 = 0.54 is again the smaller one.
        assertEquals(0.54f, zoom.getBaseScale(), 1e-4);
        assertEquals(0f, zoom.getScrollPos().x, 0f);
    }
}
