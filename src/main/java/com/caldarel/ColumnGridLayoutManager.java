package com.caldarel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This layout manager computes the span count based on the width of the recycler view and the width of the columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * A weak reference, so the layout manager does not keep a detached recycler view alive. It is
   * empty until onAttachedToWindow.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * defaultSpanCount must be positive, because the screen width is divided by it in landscape. In
   * portrait the count is returned unchanged.
   */
  protected final int computeSpanCount(int defaultSpanCount) {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      // No recycler view available. Can't do much. Use default span count.
      return defaultSpanCount;
    }
    // Every call made before layout adds another one-shot listener, which recomputes once the
    // width is known.
    if (recyclerView.getWidth() == 0) {
      // Recycler view not laid out yet. Schedule span count update after layout is finished.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ColumnLayoutListener(recyclerView));
      return defaultSpanCount;
    }
    final Context ctx = recyclerView.getContext();
    if (DisplayUtils.isLandscape(ctx)) {
      // Landscape mode.
      final int requestedWidth = recyclerView.getWidth();
      // Example: a screen 1920 wide and a default of 3 give a preferred width of 640. With a view
      // width of 1500, 3 columns give 500 (diff 140) and 4 give 375 (diff 265). The diff grows, so
      // the search stops and the result is 3.
      final int preferredColWidth = DisplayUtils.getScreenWidth(ctx) / defaultSpanCount;
      int minDiff = Integer.MAX_VALUE;
      int minCol = defaultSpanCount;
      // Pick the span count whose column width is closest to the preferred column width.
      int previousDiff = Integer.MAX_VALUE;
      // At most nine counts are tried, from defaultSpanCount to defaultSpanCount + 8.
      for (int col = defaultSpanCount; col < defaultSpanCount + 9; col++) {
        final int workingWidth = requestedWidth/col;
        int diff = workingWidth - preferredColWidth; // diff is negative when width < preferred width
        int absDiff = Math.abs(diff);
        if (absDiff < minDiff) {
          minDiff = absDiff;
          minCol = col;
        } else if (absDiff > previousDiff) {
          break; // the difference is growing again, stop searching
        }
        previousDiff = absDiff;
      }
      return minCol;
    } else {
      return defaultSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    // The reference must be set before computeSpanCount, which reads it.
    recyclerRef = new WeakReference<>(recyclerView);
    // The recompute starts from the last applied span count, which the setSpanCount override keeps
    // in the field.
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Clearing the reference makes later computations fall back to the default count.
    recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Only needed once, so remove the listener again.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        //noinspection deprecation
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        // Removed before recomputing so this listener runs once per registration. The recycler's
        // layout manager must be a GridLayoutManager for the cast below.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Update span count after layout.
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
          computeSpanCount(spanCount));
    }
  }
}
