/*
 * Base for the app's Robolectric tests. Each test gets its platform state reset, launches
 * map_activity with start(), then drives it through camera moves, touches and view lookups. The
 * two shadows hold their state in static fields, so resetPlatform must clear them before every
 * test. Work the app queues on the main thread runs only when a helper calls idle().
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts the app as a user does and drives it; the Geocoder's answer and the GPS test provider are
 * platform state, kept by the two shadows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.TestProviders.class, AppTest.GeocoderAnswer.class})
public abstract class AppTest {
  // Where the app's own location sits before any fix. PickPointTest measures camera offsets from
  // this point, and the drag test compares the new longitude against it.
  static final double DEFAULT_LAT = 51.50853, DEFAULT_LNG = -0.076132;
  /** Set before the app loads, as a device's handler that ends the process on a crash. */
  static final List<Throwable> crashes = new ArrayList<>();
  static {
    // Replaces the JVM's default handler, so an exception thrown on one of the app's own threads,
    // such as an HttpRequest thread, lands in this list and the run keeps going.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
  }
  final Application app = RuntimeEnvironment.getApplication();
  // The same file the app keeps map_type, rate_us_stars and location_perm_refused in, so tests can
  // read back what it stored.
  final SharedPreferences conf = app.getSharedPreferences("conf", Context.MODE_PRIVATE);
  // Set by start(). The view and map helpers below need a start() call first.
  map_activity activity;

  @Before
  public void resetPlatform() {
    // The static map survives from one test to the next in the same JVM, so clearing it here stops
    // providers from leaking between tests.
    TestProviders.locations.clear();
    // A fresh empty list makes the geocoder answer with no address until a test sets one.
    GeocoderAnswer.addresses = new ArrayList<>();
    // as on a device, this app may not set mock locations until the user picks it
    mockLocation(AppOpsManager.MODE_ERRORED);
  }

  // Sets the mock-location app-op for this uid and package. MODE_ALLOWED lets the start button
  // fake the location, while MODE_ERRORED makes it open MockLocationDialog instead.
  void mockLocation(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
        Process.myUid(), app.getPackageName(), mode);
  }

  void start() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start, resume and visible; idle() then runs what
    // those steps posted, such as map callbacks.
    activity = Robolectric.buildActivity(map_activity.class, launcher).setup().get();
    idle();
  }

  void savePoint(double lat, double lng) {
    // Doubles are stored as their raw long bits, the same encoding GoTest decodes with
    // longBitsToDouble, so a value such as 48.8566 comes back exactly.
    app.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putLong("lat", Double.doubleToLongBits(lat))
        .putLong("lng", Double.doubleToLongBits(lng)).apply();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the app's own threads, running what they post to the main thread. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Up to 500 tries 10 ms apart, about 5 s in total. The main looper runs between tries so that
    // results posted from background threads get applied.
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(10);
      idle();
    }
    // The condition is checked once more and asserted, so a timeout fails the test instead of
    // passing silently.
    assertTrue(condition.call());
  }

  <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  boolean shown(int id) {
    return view(id).getVisibility() == View.VISIBLE;
  }

  GoogleMap map() {
    final GoogleMap[] map = new GoogleMap[1];
    // getMapAsync delivers the map through a posted callback, so idle() must run before the array
    // is read. The one-element array lets the lambda hand the map out.
    mapFragment().getMapAsync(googleMap -> map[0] = googleMap);
    idle();
    return map[0];
  }

  SupportMapFragment mapFragment() {
    return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
  }

  LatLng camera() {
    return map().getCameraPosition().target;
  }

  void moveCamera(double lat, double lng) {
    // Every move uses zoom 16. idle() then runs whatever the camera listeners posted.
    map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16f));
    idle();
  }

  /** A user's drag on the map by dx, dy pixels. */
  void drag(float dx, float dy) {
    View map = mapFragment().getView();
    // The drag starts at the view's centre. A drag to the right by dx shifts the camera west, as
    // PickPointTest checks.
    float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    // Down, move and up share the down time t and are 50 ms apart, so the map treats them as one
    // gesture.
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    idle();
  }

  static Address address(String street, String city, String country) {
    // Fields left null let tests reach the app's fallbacks for missing street, city or country.
    Address a = new Address(java.util.Locale.UK);
    a.setThoroughfare(street);
    a.setLocality(city);
    a.setCountryName(country);
    return a;
  }

  static Location fix(double lat, double lng) {
    // A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime times.
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  /** The GPS test provider: the last location pushed into each provider that is added. */
  @Implements(LocationManager.class)
  public static class TestProviders extends ShadowLocationManager {
    /**
     * A key holding null means the provider was added but has no location yet. A missing key means
     * the provider was never added.
     */
    static final Map<String, Location> locations = new HashMap<>();

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
        boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
        boolean supportsBearing, int powerRequirement, int accuracy) {
      // Adding a provider again resets any earlier location to null.
      locations.put(provider, null);
    }

    /**
     * Enabling a provider is accepted and ignored; only the locations map is tracked.
     */
    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
      // Pushing a location into a provider that was never added throws, as the platform does.
      if (!locations.containsKey(provider))
        throw new IllegalArgumentException("no test provider " + provider);
      locations.put(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
      locations.remove(provider);
    }
  }

  /** What the platform's Geocoder answers. */
  @Implements(Geocoder.class)
  public static class GeocoderAnswer {
    /**
     * Shared by every Geocoder instance. Tests replace the whole list, and it is returned as it
     * is, even when empty.
     */
    static List<Address> addresses;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      // The coordinates and maxResults are ignored, so every lookup gets the same list.
      return addresses;
    }
  }
}
