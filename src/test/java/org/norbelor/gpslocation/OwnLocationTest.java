/*
 * Checks the location permission flow, which uses request code 1. Granting registers GPS and
 * network updates, and the first fix after the wait recentres the map and is what the my-location
 * button returns to. Refusing is saved in conf, so the next launch does not ask again.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;

public class OwnLocationTest extends AppTest {
  private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

  private LocationManager grant() {
    // start() must already have asked, with request code 1.
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    // The grant goes into the shadow before the callback, so the app's own permission checks pass.
    shadowOf(app).grantPermissions(FINE);
    activity.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
    return app.getSystemService(LocationManager.class);
  }

  @Test
  public void grantStartsUpdatesAndTheFirstFixRecentres() throws InterruptedException {
    start();
    LocationManager lm = grant();
    // Exactly one listener on each of the two providers.
    assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    // the app counts the 2 s on the wall clock
    Thread.sleep(2100);
    // Sleeping 2.1 s clears that window by 100 ms before the fix arrives.
    shadowOf(lm).simulateLocation(fix(48.8566, 2.3522));
    idle();
    assertEquals(48.8566, camera().latitude, 1e-9);

    // Moving away first shows that the button brings the camera back to the last fix.
    moveCamera(40, -3);
    view(R.id.my_loc_btn).performClick();
    idle();
    assertEquals(2.3522, camera().longitude, 1e-9);
  }

  @Test
  public void refusalIsStoredAndNotAskedAgain() {
    start();
    activity.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(conf.getBoolean("location_perm_refused", false));
    // The second start builds a new activity, and only the stored flag keeps it from asking.
    start();
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }
}
