/*
 * Two ways of ending a running fake location are tested: pressing the start button a second time,
 * and the prompt that appears once the camera moves away from the fake point. assertStopped checks
 * that a stop of gps_svc was requested, that "running" is false and that the GPS provider is back
 * at the default point.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.location.LocationManager;
import android.view.ViewGroup;

import org.junit.Test;

public class StopTest extends AppTest {
  private void assertStopped() {
    // getNextStoppedService takes the stop request off Robolectric's queue.
    assertEquals(gps_svc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(conf.getBoolean("running", true));
    assertEquals(DEFAULT_LAT, TestProviders.locations.get(LocationManager.GPS_PROVIDER).getLatitude(), 0);
    assertEquals(DEFAULT_LNG, TestProviders.locations.get(LocationManager.GPS_PROVIDER).getLongitude(), 0);
  }

  @Test
  public void stopButtonStopsTheServiceAndPushesTheRealLocationBack() {
    mockLocation(AppOpsManager.MODE_ALLOWED);
    start();
    moveCamera(48.8566, 2.3522);
    // The first click starts the fake location at the camera point and the second click stops it.
    view(R.id.start_btn).performClick();
    view(R.id.start_btn).performClick();
    idle();
    assertStopped();
    assertEquals("Go", text(R.id.start_btn));
    assertTrue(shown(R.id.radar_inactive));
  }

  @Test
  public void awayFromTheFakePointTheStopPromptStopsIt() {
    mockLocation(AppOpsManager.MODE_ALLOWED);
    start();
    moveCamera(48.8566, 2.3522);
    view(R.id.start_btn).performClick();
    // Moving the camera away from the fake point brings up the stop prompt; its second child is
    // the button that stops it.
    moveCamera(40, -3);
    assertTrue(shown(R.id.stop_layout));
    ((ViewGroup) view(R.id.stop_layout)).getChildAt(1).performClick();
    idle();
    assertStopped();
    assertEquals("Go", text(R.id.start_btn));
  }
}
