package com.za2;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom GridLayoutManager that adapts span/column count as the screen width changes,
 * in order to keep grid columns close to a preferred width for different screen sizes and orientations.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, and reset to null on detach, so the manager never holds a detached RecyclerView.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    /**
     * The app's suggestion, which every recalculation starts from.
     */
    private final int suggestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
        suggestedSpanCount = spanCount;
    }

    /**
     * Calculate a span count whose column width is close to the preferred column width.
     *
     * @param spanCount the span count suggested by the app
     * @return the more appropriate span count
     */
    final protected int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        // Detached or not yet attached: the suggestion is returned unchanged.
        if (recyclerView == null) {
            return spanCount;
        }
        // This strategy for determining sensible column widths won't work
        // when the RecyclerView is zero width.
        // In this case, we wait until it has been measured and laid out.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int totalSpace = recyclerView.getWidth();
            // Worked example: screen 1200 px and spanCount 3 give a preferred width of 400. With a
            // 1600 px view, 3 columns are 533 (off 133), 4 are 400 (off 0), 5 are 320 (off 80) and
            // the loop stops, choosing 4.
            int preferredColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int startIndex = 0;
            int maxIndex = 9; // number of candidate column counts to try
            int minDistance = Integer.MAX_VALUE;
            int bestGuess = spanCount; // initial guess at the desired columns per row
            int lastDistance = Integer.MAX_VALUE;
            // search for the column count whose width is closest to the preferred width,
            // stopping once the distance starts to grow
            for (int i = startIndex; i < maxIndex; i++) {
                int column = spanCount + i;
                int columnWidth = totalSpace / column;
                int distanceFromPreferred = Math.abs(columnWidth - preferredColumnWidth);
                if (distanceFromPreferred < minDistance) {
                    minDistance = distanceFromPreferred;
                    bestGuess = column;
                } else {
                    if (distanceFromPreferred > lastDistance) {
                        break;
                    }
                }
                lastDistance = distanceFromPreferred;
            }
            spanCount = bestGuess;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before calculating because calculateSpanCount reads this reference.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(suggestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the superclass value.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Once the on-screen layout has been completed,
        // we can safely calculate the span count for grid layout
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases use the
            // deprecated name. Removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // transfer new span count to ui components
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the RecyclerView's layout manager is a GridLayoutManager.
            layoutManager.setSpanCount(calculateSpanCount(suggestedSpanCount));
        }
    }
}
