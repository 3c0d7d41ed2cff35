/*
 * Presses the start button at a chosen point in both mock-location states. Without permission, the
 * three-step how-to runs and ends in the developer options with no "running" key written. With
 * permission, the point is saved, gps_svc is started, and the radar, the red line and the info
 * box's border appear.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

public class GoTest extends AppTest {
  /**
   * Looks in whichever HowFragment is in how_frame at the moment, because every step replaces the
   * fragment.
   */
  private static View how(MockLocationDialog dialog, int id) {
    return dialog.getChildFragmentManager().findFragmentById(R.id.how_frame).getView().findViewById(id);
  }

  private static int howImage(MockLocationDialog dialog) {
    // Compares drawables by the resource id the shadow recorded when each one was created.
    return shadowOf(((ImageView) how(dialog, R.id.how_img)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void withoutMockPermissionTheHowToWalksStepsToDeveloperOptions() {
    start();
    moveCamera(48.8566, 2.3522);
    view(R.id.start_btn).performClick();
    idle();
    // The dialog is the second fragment, after the map fragment.
    MockLocationDialog dialog = (MockLocationDialog) activity.getSupportFragmentManager().getFragments().get(1);
    assertEquals(R.drawable.how_step_1, howImage(dialog));
    // Clicks on steps 0 and 1 move the dialog to how_step_2 and how_step_3. After each click the
    // fragment is replaced, so how() looks it up again.
    for (int step : new int[] {R.drawable.how_step_2, R.drawable.how_step_3}) {
      how(dialog, R.id.next_btn).performClick();
      idle();
      assertEquals(step, howImage(dialog));
    }
    // A third click, made on step 2, leaves the dialog for the developer options.
    how(dialog, R.id.next_btn).performClick();
    idle();
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(dialog.isAdded());
    assertFalse(conf.contains("running"));
  }

  @Test
  public void goFakesTheCentreAndDrawsTheLineAndBox() throws Exception {
    // In allowed mode the start button goes straight to faking the location, with no dialog.
    mockLocation(AppOpsManager.MODE_ALLOWED);
    start();
    moveCamera(48.8566, 2.3522);
    view(R.id.start_btn).performClick();
    SharedPreferences location = app.getSharedPreferences("location", Context.MODE_PRIVATE);
    // The centre is stored as long bits, as savePoint writes them, and a delta of 0 demands the
    // exact double.
    assertEquals(48.8566, Double.longBitsToDouble(location.getLong("lat", 0)), 0);
    assertEquals(2.3522, Double.longBitsToDouble(location.getLong("lng", 0)), 0);
    assertEquals(gps_svc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(shown(R.id.radar_active));
    assertFalse(shown(R.id.radar_inactive));
    // the line, then the box's border, grow in under a second
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(view(R.id.red_line).getHeight() > 0);
    // the active radar sits on the marker, at the map's centre
    View radar = view(R.id.radar_active);
    // The radar's centre must match the map view's centre within one pixel on each axis.
    assertEquals(mapFragment().getView().getWidth() / 2f, radar.getX() + radar.getWidth() / 2f, 1);
    assertEquals(mapFragment().getView().getHeight() / 2f, radar.getY() + radar.getHeight() / 2f, 1);
    for (int border : new int[] {R.id.border_top, R.id.border_left, R.id.border_right, R.id.border_bottom_left, R.id.border_bottom_right})
      assertNotNull(view(R.id.info).findViewById(border));
    // This text changes only after work done off the main thread, so it is polled.
    waitFor(() -> text(R.id.change_txt).equals("Current location is"));
    assertEquals("Stop", text(R.id.start_btn));
  }
}
