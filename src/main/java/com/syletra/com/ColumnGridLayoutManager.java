/*
 * Grid layout manager that, on large screens, raises the requested column count so each item stays
 * near the width one column would have across the full screen. The count given to setSpanCount is
 * kept as a base, and attaching to a window recalculates from that base. A RecyclerView with no
 * width yet defers the work to a one-shot global layout listener. The view is held weakly and
 * dropped on detach.
 */
package com.syletra.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Cleared on detach, so a calculation made with no attached view returns the base count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    
    /**
     * Holds the last count passed to setSpanCount, which serves as the base for recalculation. The
     * calculated counts are set past it, so they do not replace the base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Calls the superclass directly so the calculated value is applied without overwriting the
        // base.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(int recyclerSpanCount) {
        int calculatedSpanCount = recyclerSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A zero width means layout has not happened yet, so the base is returned for now and
            // the listener recalculates once the width is known.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanUpdateListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.isLargeScreen(context)) {
                    int recyclerWidth = recyclerView.getWidth();

                    int screenWidth = DisplayUtils.getScreenWidth(context);
                    int columnWidth = screenWidth / recyclerSpanCount;

                    int minDelta = Integer.MAX_VALUE;
                    int previousDelta = Integer.MAX_VALUE;
                    // Tries the base count plus zero to eight, keeping the count whose item width
                    // is closest to columnWidth and stopping once the gap grows. For example, a
                    // screen width of 1200 and a base of 3 give a column width of 400. A 2000-wide
                    // view then gives gaps of 266, 100, 0 and then 67, so 5 is chosen.
                    for (int i = 0; i < 9; i++) {
                        int spanCount = recyclerSpanCount + i;

                        int itemWidth = recyclerWidth / spanCount;
                        int delta = Math.abs(itemWidth - columnWidth);

                        if (delta < minDelta) {
                            minDelta = delta;
                            calculatedSpanCount = spanCount;
                        } else if (delta > previousDelta) {
                            break;
                        }

                        previousDelta = delta;
                    }
                }
            }
        }

        return calculatedSpanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once, using the older method name below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
