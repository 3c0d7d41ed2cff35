/*
 * Runs a foreground service that keeps feeding the system GPS provider a test location read from
 * the location preferences. Each start command shows the notification, cancels any pending tick
 * and starts a new TestLocationUpdater. That updater re-adds the test provider and pushes the
 * stored point every 15 seconds while the static running flag is set. The notification's action
 * broadcasts close_gps, whose receiver stops the service. onDestroy clears the flag, removes the
 * test provider, records running as false in conf and announces the stop with a local STOP_SVC
 * broadcast.
 */
package org.norbelor.gpslocation;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class gps_svc extends Service {

  private static String TAG = "gps_svc";
  /**
   * Static so the ticker can check it. Only onDestroy clears it, which ends the reposting loop.
   */
  static private boolean running;
  private LocationManager locationManager;
  /**
   * Unregisters itself before stopping. The later unregister calls in onDestroy and onTaskRemoved
   * then throw IllegalArgumentException, which both catch.
   */
  private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      unregisterReceiver(this);
      stopSelf();
    }
  };
  private TestLocationUpdater ticker;
  private Handler handler;
  private final String stopAction = "close_gps";
  private final int notificationId = 1001;
  private SharedPreferences prefs;

  public gps_svc() {

  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    handler = new Handler();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    running = true;
    prefs = getSharedPreferences("conf", Context.MODE_PRIVATE);
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand");

    startForeground(notificationId, buildNotification());
    // Cancels the previous ticker's queued post so that repeated start commands do not leave two
    // loops running.
    handler.removeCallbacks(ticker);
    ticker = new TestLocationUpdater(this);
    // The first update runs right away on this thread, and later ones arrive through the handler.
    ticker.run();

    return super.onStartCommand(intent, flags, startId);
  }

  private Notification buildNotification() {
    // Registered each time a notification is built, which happens on every start command.
    registerReceiver(stopReceiver, new IntentFilter(stopAction));
    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(stopAction),
            PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder mNotifyBuilder;
    mNotifyBuilder = new NotificationCompat.Builder(this,	"gps_notifications");
    mNotifyBuilder.setContentTitle(getString(R.string.notification_title))
            .setSmallIcon(R.drawable.notification)
            .addAction(
                    R.drawable.switch_off,
                    getString(R.string.notification_turn_of),
                    stopPendingIntent)
            .setOngoing(true);

    mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, map_activity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    return mNotifyBuilder.build();
  }

  /**
   * Adds and enables the named test provider, then publishes one fix built from the stored
   * coordinates. The ticker calls it every 15 seconds and discards any exception it throws.
   */
  private void mockLocation(String provider) {
    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    lm.addTestProvider(provider, //name of the test provider
                       false, //requiresNetwork,
                       false, //requiresSatellite,
                       false, //requiresCell,
                       false, //hasMonetaryCost,
                       true, //supportsAltitude,
                       true, //supportsSpeed,
                       true, //supportsBearing,
                       Criteria.POWER_LOW, //powerRequirement
                       Criteria.ACCURACY_FINE); //accuracy
    lm.setTestProviderEnabled(provider, true);
    Location newLocation = new Location(provider);
    // The coordinates are stored as the raw long bits of a double, so they must be decoded with
    // longBitsToDouble rather than cast.
    newLocation.setLatitude(Double.longBitsToDouble(getSharedPreferences("location", Context.MODE_PRIVATE).getLong("lat",0)));
    newLocation.setLongitude(Double.longBitsToDouble(getSharedPreferences("location", Context.MODE_PRIVATE).getLong("lng",0)));
    prefs.edit().putBoolean("running", true).apply();
    newLocation.setAccuracy(16);
    newLocation.setAltitude(0);
    newLocation.setBearing(0);
    // From API 17 on, a location also needs an elapsed-realtime timestamp to count as complete for
    // a test provider.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // The fix time is set 60000 ms, one minute, ahead of the wall clock.
    newLocation.setTime(System.currentTimeMillis() + 1000*60);
    lm.setTestProviderLocation(provider, newLocation);
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "stopping gps svc");
    prefs.edit().putBoolean("running", false).apply();

    try {
      unregisterReceiver(stopReceiver);
    }catch(IllegalArgumentException e) {}

    handler.removeCallbacks(ticker);
    stopForeground(true);
    // Removal throws if the provider was never added or mock locations are not allowed. Both
    // exceptions are caught so shutdown still finishes.
    try {
	    locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
	    locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
	    locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {}
    running = false;
    // Sent through LocalBroadcastManager, so only receivers inside this app hear the stop.
    Intent oIntent = new Intent("org.norbelor.gpslocation.STOP_SVC");
    LocalBroadcastManager.getInstance(this).sendBroadcast(oIntent);
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task also unregisters the stop receiver and stops the service.
    super.onTaskRemoved(rootIntent);
    try {
      unregisterReceiver(stopReceiver);
    } catch(IllegalArgumentException e) {}
    this.stopSelf();
  }

  class TestLocationUpdater implements Runnable {

    final gps_svc service;

    public TestLocationUpdater(gps_svc service) {
      this.service = service;
    }

    @Override
    public void run() {
      // Checking the static flag lets onDestroy end the loop even when a post is already queued.
      if (gps_svc.running) {
        try {
          service.mockLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}
        // Posting itself again every 15000 ms, 15 seconds, keeps the mock fix current.
        service.handler.postDelayed(this, 15000);
      }
    }
  }

}
