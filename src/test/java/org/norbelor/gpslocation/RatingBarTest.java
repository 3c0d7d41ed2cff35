/*
 * Checks that rating_bar_view's updateStars fills the first n of its five stars, and that
 * out-of-range counts are clamped to all stars or none.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;

import org.junit.Test;

public class RatingBarTest extends AppTest {
  private static Drawable star(rating_bar_view bar, int i) {
    return ((ImageView) bar.getChildAt(i)).getDrawable();
  }

  @Test
  public void starCountIsClampedToTheBar() {
    // Inflated from the dialog's layout with no parent, so no dialog or activity is needed.
    rating_bar_view bar = LayoutInflater.from(app).inflate(R.layout.dialog_rate_us, null).findViewById(R.id.rating_bar);
    bar.updateStars(9, false);
    Drawable fill = star(bar, 0);
    for (int i = 0; i < 5; i++)
      assertSame(fill, star(bar, i));
    bar.updateStars(-3, false);
    Drawable empty = star(bar, 0);
    // All filled stars share one drawable instance and all empty stars share another, so identity
    // checks tell the two states apart.
    assertNotSame(fill, empty);
    for (int i = 0; i < 5; i++)
      assertSame(empty, star(bar, i));
    // With two stars, index 1 is the last filled one and index 2 the first empty one.
    bar.updateStars(2, false);
    assertSame(fill, star(bar, 1));
    assertSame(empty, star(bar, 2));
  }
}
