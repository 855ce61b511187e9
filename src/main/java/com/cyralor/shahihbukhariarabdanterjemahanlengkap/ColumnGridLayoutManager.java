package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the count unchanged until the RecyclerView is attached and has a width.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return columnCount;
        }
        // A width of 0 means no layout pass has happened yet. The count is computed again from the
        // global layout listener once a width exists.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(rv));
            return columnCount;
        }
        Context context = rv.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int w = rv.getWidth();
            int referenceWidth = ScreenUtils.getReferenceWidth(context);
            // Tries counts from columnCount to columnCount + 8, never fewer. For example, with w
            // 1080, reference 720 and columnCount 2, columnWidth is 360. The distances are 180
            // for 2 columns, 0 for 3 and 90 for 4, so the result is 3.
            int columnWidth = referenceWidth / columnCount;
            int numCols = columnCount;
            int minDist = Integer.MAX_VALUE;
            int prevDist = Integer.MAX_VALUE;
            final int range = 9;
            // Picks the column count whose column width is closest to the reference column width;
            // stops as soon as the distance starts growing again.
            for (int i = 0; i < range; ++i) {
                int cols = columnCount + i;
                int dist = Math.abs(w / cols - columnWidth);
                if (dist < minDist) {
                    numCols = cols;
                    minDist = dist;
                } else if (dist > prevDist) {
                    return numCols;
                }
                prevDist = dist;
            }
            return numCols;
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the layout manager does not keep a detached RecyclerView alive.
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        int spanCount = computeSpanCount(columnCount);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside becomes the count that computeSpanCount starts from. Computed
        // counts go to super.setSpanCount, so columnCount keeps the given count.
        columnCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so each registration recomputes exactly once.
            // removeOnGlobalLayoutListener only exists from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(columnCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
