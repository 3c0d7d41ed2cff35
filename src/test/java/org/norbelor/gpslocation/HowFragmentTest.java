/*
 * Hosts one HowFragment per step in a bare FragmentActivity and reads where its next button ends
 * up. On step 0 it is end-aligned with margins that are fractions of the root's size, on step 1 it
 * is centred horizontally, and on step 2 it is centred in the parent with no top margin.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HowFragmentTest extends AppTest {
  /** The next button's rules once step is laid out in a root of the given size. */
  private int[] placement(int step, int[] margins) {
    // A new host on each call, so the steps never share a view tree.
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    HowFragment how = new HowFragment();
    how.setStep(step);
    // commitNow adds the fragment synchronously, and idle() lets layout run so the root has a
    // size.
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, how).commitNow();
    idle();
    View root = how.getView();
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.findViewById(R.id.next_btn).getLayoutParams();
    // The margins array is filled as width, height, top margin and right margin.
    margins[0] = root.getWidth();
    margins[1] = root.getHeight();
    margins[2] = params.topMargin;
    margins[3] = params.rightMargin;
    return params.getRules();
  }

  @Test
  public void nextButtonSitsWhereEachStepShowsIt() {
    int[] m = new int[4];
    int[] rules = placement(0, m);
    assertEquals(0, rules[RelativeLayout.CENTER_IN_PARENT]);
    assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_END]);
    // The top margin is 47% of the height, truncated; for example a height of 800 gives 376.
    assertEquals((int) (m[1] * .47), m[2]);
    // The right margin is an eighth of the width; for example 480 gives 60.
    assertEquals((int) (m[0] * .125), m[3]);

    rules = placement(1, m);
    assertEquals(0, rules[RelativeLayout.CENTER_IN_PARENT]);
    assertNotEquals(0, rules[RelativeLayout.CENTER_HORIZONTAL]);
    assertEquals((int) (m[1] * .3), m[2]);

    rules = placement(2, m);
    assertNotEquals(0, rules[RelativeLayout.CENTER_IN_PARENT]);
    assertEquals(0, m[2]);
  }
}
