/*
 * start() opens the map screen, and the first test checks what a first run leaves behind: the
 * stored map type, the camera at the default point, the first-run markers, a 24-hour rate-popup
 * interval and seven drawer entries. The second test shows the order in which the camera picks its
 * start point: the stored last location, then a live fix, then a saved point, each one winning
 * over the one before. The third test checks that the app's crash handler passes crashes on to the
 * handler it replaced.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void opensOnTheMapWithSavedTypeAtTheDefaultPoint() {
    // The map type is stored before start() so the screen reads it when it opens.
    conf.edit().putInt("map_type", GoogleMap.MAP_TYPE_SATELLITE).apply();
    start();
    assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
    assertEquals(DEFAULT_LAT, camera().latitude, 1e-9);
    assertEquals(DEFAULT_LNG, camera().longitude, 1e-9);
    assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("first_run", true));
    assertTrue(conf.getLong("first_run_ts", 0) > 0);
    // 86400000 ms is 24 hours.
    assertEquals(86400000, conf.getLong("rate_popup_interval", 0));
    assertEquals(7, ((ListView) view(R.id.left_drawer)).getAdapter().getCount());
    assertTrue(shown(R.id.search_bar));
    // at the device's own location: the instructions and the inactive radar
    assertTrue(shown(R.id.inst_layout));
    assertTrue(shown(R.id.radar_inactive));
    assertFalse(shown(R.id.start_wrap));
  }

  @Test
  public void cameraTakesThePickedPointThenTheLastFixThenTheSavedLastLocation() {
    // The "last_loc" values are doubles kept as their raw long bits and read back with
    // longBitsToDouble.
    app.getSharedPreferences("last_loc", Context.MODE_PRIVATE).edit().putLong("lat", Double.doubleToLongBits(40))
        .putLong("lng", Double.doubleToLongBits(-3)).apply();
    start();
    assertEquals(40, camera().latitude, 0);

    // The permission and a simulated fix give the screen a last fix, which wins over "last_loc".
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(45, 5));
    start();
    assertEquals(45, camera().latitude, 0);
    // The fix is also written back to "last_loc".
    assertEquals(45, Double.longBitsToDouble(app.getSharedPreferences("last_loc", Context.MODE_PRIVATE).getLong("lat", 0)), 0);

    // A saved point wins over the fix.
    savePoint(48.8566, 2.3522);
    start();
    assertEquals(48.8566, camera().latitude, 0);
  }

  @Test
  public void aCrashIsHandedOnToTheHandlerItReplaced() {
    start();
    RuntimeException crash = new RuntimeException("crash");
    // The installed default handler is called directly, and the crash must reach the earlier
    // handler that fills crashes.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertTrue(crashes.contains(crash));
  }
}
