/*
 * Static queries on the context's current configuration and display metrics, so their results
 * change when the device rotates.
 */
package com.caldarel;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the screen's orientation and size from a context's resources.
 */
public final class DisplayUtils {

  private DisplayUtils() {
  }

  /**
   * Square and undefined orientations count as not landscape.
   */
  static boolean isLandscape(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The screen width in pixels, in the current orientation.
   */
  static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
