package com.quareria.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager whose number of columns depends on the width of
 * the RecyclerView to which it is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The RecyclerView to which this layout manager is attached. */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /** The current number of spans. */
    protected int spanCount;

    /** The number of spans asked for, from which each attachment computes its own. */
    protected final int intendedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.intendedSpanCount = spanCount;

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);

        int newSpanCount = computeSpanCount(intendedSpanCount);

        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the ideal number of columns.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;

        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return newSpanCount;
        }

        if (view.getWidth() == 0) {
            // Not drawn yet
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
            newSpanCount = spanCount;
        } else {
            Context context = view.getContext();
            if (DisplayUtils.isLandscape(context)) {
                // x axis is longer than y axis.
                int numPixels = view.getWidth();
                int idealThumbnailSizePixels = DisplayUtils.getPortraitWidth(context) / spanCount;

                int minSpread = Integer.MAX_VALUE;
                int previousSpread = Integer.MAX_VALUE;
                for (int i = 0; i< 9; ++i) {
                    // Calculate integral thumbnail width (floored)
                    int thumbnailWidth = numPixels / (spanCount + i);

                    // Calculate spread (deviation from ideal content thumbnail size)
                    int spread = Math.abs(thumbnailWidth - idealThumbnailSizePixels);

                    if (spread < minSpread) {
                        // New minimum found
                        minSpread = spread;
                        newSpanCount = spanCount + i;
                    } else if (spread > previousSpread) {
                        // Local minimum passed
                        break;
                    }
                    previousSpread = spread;
                }
            } else {
                // x axis is not longer than y axis; use intended number of columns
                newSpanCount = spanCount;
            }
        }

        return newSpanCount;
    }

    /**
     * This listener is notified when layout occurs.  It sets the span count of
     * the GridLayoutManager.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // onGlobalLayout may be called many times over its lifetime, and we only need to compute spanCount once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int newSpanCount = computeSpanCount(intendedSpanCount);
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(newSpanCount);
        }
    }
}
