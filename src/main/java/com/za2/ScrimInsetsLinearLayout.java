/*
 * LinearLayout counterpart of the frame layout scrim: the same attribute, fields and drawing
 * steps, applied to a vertical or horizontal stack. The drawable comes from insetForeground at
 * construction, and drawing stays off until fitSystemWindows stores the insets and finds a
 * drawable. After the children are drawn, draw paints the drawable over the top, bottom, left and
 * right inset bands, shifted by the scroll offset. The drawable is linked to the view only between
 * attach and detach, so its invalidations reach the view only during that time.
 */
package com.za2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * ScrimInsetsLinearLayout is a somewhat generic layout to capture system windows insets
 * and draw a scrim over them.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Shared across all four bands and every frame, so draw allocates nothing.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the ScrimInsetsFrameLayout styleable, so both layouts share one attribute set.
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a;
        // If no styled attributes are returned, the scrim stays null and draw never paints.
        if ((a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0)) == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until fitSystemWindows finds both the insets and a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first, so the scrim overlays them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets == null || scrim == null) {
            return;
        }

        final int saveCount = canvas.save();
        // Shifting by the scroll offset pins the bands to the visible edges.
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
        // Stores a copy, so reuse of the caller's rect does not change the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Reports the insets as consumed, so children do not also receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets the drawable request redraws of this view; it is removed on
            // detach.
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
