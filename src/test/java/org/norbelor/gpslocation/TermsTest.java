/*
 * Starting the map screen launches the welcome terms screen for result with request code 3, until
 * the terms are accepted. answer drives that screen with one button and hands its result code back
 * to the map screen. Closing finishes the app and records nothing; accepting sets
 * "terms_accepted", after which the terms screen is not started again.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TermsTest extends AppTest {
  /** Answers the terms screen that the map screen started with the given button. */
  private void answer(int button) {
    ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(welcome.class.getName(), shown.intent.getComponent().getClassName());
    assertEquals(3, shown.requestCode);
    // The terms screen is built from the exact intent the map screen sent.
    welcome terms = Robolectric.buildActivity(welcome.class, shown.intent).setup().get();
    terms.findViewById(button).performClick();
    assertTrue(terms.isFinishing());
    shadowOf(activity).receiveResult(shown.intent, shadowOf(terms).getResultCode(), null);
  }

  @Test
  public void shownUntilAcceptedAndCloseEndsTheApp() {
    start();
    answer(R.id.close_btn);
    assertTrue(activity.isFinishing());
    assertFalse(conf.getBoolean("terms_accepted", false));

    start();
    answer(R.id.accept_btn);
    assertFalse(activity.isFinishing());
    assertTrue(conf.getBoolean("terms_accepted", false));

    start();
    // This drains the remaining requests; each must have code 1, so no request with code 3 is
    // left.
    for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
      assertEquals(1, next.requestCode);
  }
}
