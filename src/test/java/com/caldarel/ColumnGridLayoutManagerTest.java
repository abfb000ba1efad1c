/*
 * Checks that ColumnGridLayoutManager takes its span count from the laid-out width. A grid built
 * with three columns and laid out twice as wide as the screen ends with six columns in landscape,
 * but keeps three in portrait.
 */
package com.caldarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /** Lays out a grid of three columns twice as wide as the screen, and gives its span count then. */
  private int spanCountOnceLaidOut(String qualifiers) {
    // Qualifiers are set before the activity is built, so its resources and screen width follow
    // that orientation.
    RuntimeEnvironment.setQualifiers(qualifiers);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(layoutManager);
    activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
        2 * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
    // Runs the queued layout, so the span count is read only after layout has happened.
    shadowOf(Looper.getMainLooper()).idle();
    return layoutManager.getSpanCount();
  }

  @Test
  public void landscapeTakesTheColumnWidthOfTheScreenAndPortraitKeepsItsCount() {
    // Six columns of the grid are as wide as three of the screen.
    assertEquals(6, spanCountOnceLaidOut("land"));
    assertEquals(3, spanCountOnceLaidOut("port"));
  }
}
