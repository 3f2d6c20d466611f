/*
 * Checks two layout helpers on real views laid out at fixed pixel sizes. ColumnGridLayoutManager
 * must keep its suggested span count on a default screen and change it only on a large one. The
 * scrim layouts must paint their inset foreground over exactly the insets they were fitted with.
 * Each test reads back either the span count or the rectangles drawn in the scrim colour.
 */
package com.za2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutHelpersTest {
    @Test
    public void columnsFollowTheScreenWidthOnLargeScreensOnly() {
        // With the default qualifiers, a 1600 px wide list keeps the suggested count of 3.
        assertEquals(3, spanCountOfList1600pxWide());
        // The worked example in ColumnGridLayoutManager: screen 1200 px, suggestion 3, view 1600 px.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-large-mdpi");
        // The helper builds a new activity on every call, so this second measurement picks up the
        // large-screen qualifiers set just above.
        assertEquals(4, spanCountOfList1600pxWide());
    }

    private static int spanCountOfList1600pxWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The 3 is the span count the manager starts with; the view's width then decides whether
        // it changes.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // Attached twice, as when the list leaves the window and comes back.
        for (int attach = 0; attach < 2; attach++) {
            activity.setContentView(list, new ViewGroup.LayoutParams(1600, 400));
            // Idling the main looper runs the pending layout pass, which is where the manager
            // first sees its width.
            shadowOf(Looper.getMainLooper()).idle();
            // Replacing the content detaches the list, so the next round attaches it afresh. The
            // count read after both rounds must equal what a single attach gives.
            activity.setContentView(new View(activity));
        }
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void scrimIsDrawnOverTheInsets() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        // A frame that was never fitted to insets draws no scrim at all, so no rectangles are
        // recorded.
        assertEquals(Arrays.asList(), drawnRects(new ScrimInsetsFrameLayout(app, attrs)));

        // The Rect fields are left, top, right and bottom: 10 px on the left, 24 on top, none on
        // the right, 48 at the bottom.
        Rect insets = new Rect(10, 24, 0, 48);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(app, attrs);
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(app, attrs);
        linear.fitSystemWindows(insets);
        // In a 100 x 200 view the bottom band starts at 200 - 48 = 152. The left band fills only
        // the height between the top and bottom bands, 24 to 152, and is 10 px wide.
        for (View scrimmed : new View[] {frame, linear}) {
            // top, bottom and left bands; the right inset is 0
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200), new Rect(0, 24, 10, 152)),
                    drawnRects(scrimmed));
        }
    }

    /** Draws the view as its window would, 100 x 200 px, and returns the rectangles painted. */
    private static List<Rect> drawnRects(View scrimmed) {
        FrameLayout window = new FrameLayout(scrimmed.getContext());
        // The view is added with explicit 100 x 200 layout params, so after the exact measure and
        // layout below it fills the whole window.
        window.addView(scrimmed, 100, 200);
        window.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 100, 200);
        List<Rect> rects = new ArrayList<>();
        // Only the drawRect(Rect, Paint) overload is overridden, so this canvas records those
        // calls instead of rendering them.
        window.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                // Empty rectangles are dropped, as are those in any other colour. A zero inset and
                // ordinary background drawing therefore never count, and the colour compared is
                // the insetForeground value given in the attribute set.
                if (!r.isEmpty() && paint.getColor() == 0x80000000) {
                    // A copy is stored because the caller may reuse and change the same Rect
                    // between calls.
                    rects.add(new Rect(r));
                }
            }
        });
        return rects;
    }
}
