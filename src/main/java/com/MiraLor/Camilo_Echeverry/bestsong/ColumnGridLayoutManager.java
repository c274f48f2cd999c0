/*
 * Grid layout manager that, once its RecyclerView is attached and has a width, can raise the span
 * count so each column comes closest to a reference width. The requested count is kept in a field
 * and the computed count is sent to GridLayoutManager. A zero width defers the computation to a
 * one-shot global layout listener. The RecyclerView is held weakly and dropped on detach, so
 * calculateSpanCount then returns its input unchanged.
 */
package com.MiraLor.Camilo_Echeverry.bestsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * With adaptive columns, colWidth is the reference width over the requested count, and
     * spanCount to spanCount+8 are tried, stopping once the difference grows. With width 1080,
     * reference 720 and spanCount 2, colWidth is 360: 2 spans differ by 180, 3 by 0, 4 by 90 and
     * the loop stops, returning 3.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // A zero width means no layout yet; the listener recomputes later, and the requested
            // count is returned for now.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                final int candidates = 9;
                final int rvWidth = recyclerView.getWidth();
                final int colWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                int optimalSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                // pick the span count whose column width comes closest to colWidth
                for (int i = 0; i < candidates; i++) {
                    int spans = spanCount + i;
                    int diff = Math.abs((rvWidth / spans) - colWidth);
                    if (diff < minDiff) {
                        optimalSpanCount = spans;
                        minDiff = diff;
                    }
                    else if (diff > prevDiff)
                        break;
                    prevDiff = diff;
                }
                return optimalSpanCount;
            }
            else {
                return spanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Calls super directly so the override does not overwrite the requested count with the
        // computed one.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count asked for, the base of every calculateSpanCount call; the calculated
        // count goes to GridLayoutManager alone.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        @SuppressWarnings("deprecation")
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once; below API 16 only the deprecated
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // If the width is still zero, calculateSpanCount registers another listener.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
