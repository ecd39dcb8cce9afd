/*
 * A grid layout manager that, on tablets, raises the column count so each item is about as wide as
 * it would be on a default-width screen. The count passed to setSpanCount is kept as the base, and
 * the grid is re-sized from it each time the view is attached. If the view has no width yet, the
 * calculation waits for the next global layout.
 */
package com.dalvaza.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered as the base and smallest count for later recalculations.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // Goes past this class's setSpanCount, so spanCount keeps the requested count that each
        // attach starts from.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(final int spanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return spanCount;
        }
        if (view.getWidth() == 0) {
            // Not laid out yet: recalculate once the width is known
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountListener(view));
            return spanCount;
        }
        Context context = view.getContext();
        if (ScreenUtils.isTablet(context)) {
            int viewWidth = view.getWidth();
            int defaultDeviceWidth = ScreenUtils.getDefaultScreenWidth(context);
            // Example: spanCount 2 and default width 720 give 360; on a view 1600 wide, 2 columns
            // differ by 440, 3 by 173, 4 and 5 by 40, and 6 by 94, so 4 is kept.
            int defaultItemWidth = defaultDeviceWidth / spanCount;
            int min = Integer.MAX_VALUE;
            int col = spanCount;
            int previous = Integer.MAX_VALUE;
            // Pick the column count whose item width is closest to the default item width
            for (int i = 0; i < 9; i++) {
                int n = spanCount + i;
                int s = Math.abs(viewWidth / n - defaultItemWidth);
                if (s < min) {
                    min = s;
                    col = n;
                } else if (s > previous) {
                    return col;
                }
                previous = s;
            }
            return col;
        }

        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
