/*
 * Reads a drawable from the insetForeground attribute and paints it over the system window insets
 * as four edge bands, drawn after the children. The constructors turn drawing off.
 * fitSystemWindows stores a copy of the insets, turns drawing back on only if a drawable was
 * found, and schedules a redraw. draw does nothing until both the insets and the drawable are
 * present. The drawable's callback is set only while the view is attached, so the drawable's own
 * invalidations reach the view only while it is on screen.
 */
package com.za2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// ScrimInsetsFrameLayout is a somewhat generic layout to capture system windows insets
// and draw a scrim over them.

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every band so that draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Drawing stays off until fitSystemWindows knows both insets and scrim.
     */
    private void readAttributes(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        TypedArray a = null;
        if ((a = context
                .obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0)) == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The children are drawn first, so the bands sit on top of them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets == null || scrim == null) {
            return;
        }

        final int saveCount = canvas.save();
        // Offsetting by the scroll position keeps the bands at the visible edges when the content
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());

        // Draw top scrim
        tempRect.set(0, 0, width, insets.top);
        scrim.setBounds(tempRect);
        scrim.draw(canvas);

        // Draw bottom scrim
        tempRect.set(0, height - insets.bottom, width, height);
        scrim.setBounds(tempRect);
        scrim.draw(canvas);

        // Draw left scrim
        tempRect.set(0, insets.top, insets.left, height - insets.bottom);
        scrim.setBounds(tempRect);
        scrim.draw(canvas);

        // Draw right scrim
        tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrim.setBounds(tempRect);
        scrim.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copies the rect so that later changes to the object passed in cannot alter the stored
        // insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed, so they are not passed on to the
        // children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets animated or state-changing drawables invalidate this view while it is attached;
            // the callback is cleared again on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }

}
