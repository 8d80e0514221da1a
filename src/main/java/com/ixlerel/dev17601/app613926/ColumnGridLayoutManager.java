/*
 * A grid layout manager that widens its column count to fit the RecyclerView it is attached to.
 * The count given at construction is the minimum; when ScreenUtils allows adaptation, it picks
 * between that and eight more columns so each item stays near the width it would have across the
 * full screen. When the view has no width yet, a one-shot global layout listener repeats the
 * computation after layout and applies it.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it holds null whenever the manager
     * is not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last count passed to setSpanCount.
     */
    protected int spanCount;
    private final int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    protected final int computeSpanCount(final int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        } else {
            if (recyclerView.getWidth() == 0) {
                // The width of recyclerView is not known yet,
                // therefore wait until layout is computed
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
                return minSpanCount;
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.shouldAdaptColumns(context)) {
                    int width = recyclerView.getWidth();
                    // Target item width is the screen width split into the minimum columns, using
                    // integer division.
                    int baseItemWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
                    int columns;
                    int bestColumns = minSpanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    // Compute spans
                    for (int i = 0; i < 9; i++) {
                        columns = i + minSpanCount;
                        int itemWidth = width / columns;
                        int diff = itemWidth - baseItemWidth;
                        int absDiff = Math.abs(diff);
                        if (absDiff < bestDiff) {
                            // The difference is smaller, this could be the right item count
                            bestDiff = absDiff;
                            bestColumns = columns;
                        } else if (absDiff > previousDiff) {
                            // The previous setting seems to have been the best, return
                            // the previous column count
                            return bestColumns;
                        }
                        previousDiff = absDiff;
                    }
                    return bestColumns;
                } else {
                    // No adaptation, keep minSpanCount
                    return minSpanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Stored before computing, since computeSpanCount reads the view from this reference.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The constructor's count stays the minimum, so an attachment at the same width keeps the
        // column count.
        int spanCount = computeSpanCount(minSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so later computations fall back to the minimum count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases use the
            // earlier name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The result is applied through the view's layout manager, which must be a
            // GridLayoutManager for the cast to hold.
            int spanCount = computeSpanCount(minSpanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
