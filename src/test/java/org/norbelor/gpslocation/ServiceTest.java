/*
 * Each test stores a point with savePoint and starts gps_svc through Robolectric.
 * TestProviders.locations holds the last location pushed to each test provider, and a test clears
 * an entry to see the next push. The tests cover the foreground notification, the repeat every 15
 * seconds on the main looper's clock, stopping from the notification's action, and how a stop
 * resets the map screen.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceTest extends AppTest {
  private ServiceController<gps_svc> startService(double lat, double lng) {
    // The point is stored before create(), so it is in place when the start command runs.
    savePoint(lat, lng);
    return Robolectric.buildService(gps_svc.class).create().startCommand(0, 1);
  }

  @Test
  public void pushesTheSavedPointAtOnceAndEvery15sInTheForeground() {
    ServiceController<gps_svc> svc = startService(48.8566, 2.3522);
    Notification notification = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("gps_notifications", notification.getChannelId());
    assertEquals("Turn off", notification.actions[0].title.toString());
    Location pushed = TestProviders.locations.get(LocationManager.GPS_PROVIDER);
    assertEquals(48.8566, pushed.getLatitude(), 0);
    assertEquals(2.3522, pushed.getLongitude(), 0);
    assertTrue(conf.getBoolean("running", false));

    // The entry is cleared so that a later non-null value shows a new push.
    TestProviders.locations.put(LocationManager.GPS_PROVIDER, null);
    // At 14 s there is no push yet; 1 s more reaches 15 s, and the point is pushed again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertNull(TestProviders.locations.get(LocationManager.GPS_PROVIDER));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNotNull(TestProviders.locations.get(LocationManager.GPS_PROVIDER));
  }

  @Test
  public void turnOffActionStopsItAndTheStopRemovesTheTestProvider() throws Exception {
    ServiceController<gps_svc> svc = startService(48.8566, 2.3522);
    // This sends the PendingIntent of the "Turn off" action checked above.
    shadowOf(svc.get()).getLastForegroundNotification().actions[0].actionIntent.send();
    idle();
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    // destroy() runs the service's teardown, which clears "running" and removes the GPS test
    // provider.
    svc.destroy();
    assertFalse(conf.getBoolean("running", true));
    assertFalse(TestProviders.locations.containsKey(LocationManager.GPS_PROVIDER));
  }

  @Test
  public void theStopResetsTheMapScreenAndPushesTheRealLocationBack() {
    mockLocation(AppOpsManager.MODE_ALLOWED);
    start();
    moveCamera(48.8566, 2.3522);
    view(R.id.start_btn).performClick();
    // Destroying a running service is enough: the button goes back to "Go", the radar goes
    // inactive and the device's own default point is pushed again.
    startService(48.8566, 2.3522).destroy();
    idle();
    assertEquals("Go", text(R.id.start_btn));
    assertTrue(shown(R.id.radar_inactive));
    assertFalse(shown(R.id.radar_active));
    assertEquals(DEFAULT_LAT, TestProviders.locations.get(LocationManager.GPS_PROVIDER).getLatitude(), 0);
  }
}
