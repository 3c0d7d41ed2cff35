/*
 * Shows a map on which the user pans the camera to pick a point, then starts or stops the gps_svc
 * service for that point; the chosen coordinates are saved in the "location" preferences, and on
 * stop the last real fix is pushed into the GPS test provider. onCreate wires the views, the
 * permission request and the location updates. onMapReady restores a session flagged as running
 * and installs the camera and search listeners. Each camera stop flows through onLocationPicked
 * into updateAddress, which geocodes off the UI thread and then hands back to updateUi. The fields
 * running, mockLatitude/mockLongitude, currentLatLng and lastLocation are shared by every
 * visibility and animation helper. The red line and the border strips around the info box are
 * drawn as a chain, with each animation starting the next through a progress listener.
 */
package org.norbelor.gpslocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.graphics.drawable.Animatable2Compat;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for location fixes, permission results, drawer clicks and map
 * readiness, so all of these callbacks read and write the same fields below on the main thread.
 */
public class map_activity extends FragmentActivity
        implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback,
        AdapterView.OnItemClickListener, OnMapReadyCallback {
    private static final String TAG = "map_activity";
    private DrawerLayout drawerLayout;
    /**
     * Camera target recorded at each camera-idle event. It stays null until the camera first
     * settles, and onStartClicked refuses to start while it is null.
     */
    private LatLng currentLatLng;
    /**
     * True while a mock session is on. It is set by the restore in onMapReady and by
     * onStartClicked, and cleared by stop_svc and stopReceiver. It decides button text, radar
     * choice and whether the border chain may continue.
     */
    private boolean running;
    private LocationManager locationManager;
    private GoogleMap googleMap;
    /**
     * Thickness of every border strip, converted once from 2 dp.
     */
    private int borderWidth;

    /**
     * Launch time in milliseconds. onLocationChanged uses it to ignore a first fix that arrives
     * within 2000 ms.
     */
    private long startTime;
    private boolean hasLocationPermission;
    /**
     * Latest real fix, replaced by every onLocationChanged. After initLastLocation it is never
     * null, because that method falls back to fixed coordinates.
     */
    private Location lastLocation;
    private SharedPreferences settings;
    /**
     * Holds the chosen mock point as raw long bits under "lat" and "lng". It is written by
     * onStartClicked and read back in onMapReady.
     */
    private SharedPreferences locationPrefs;
    /**
     * Set after the very first fix whether or not the camera moved. Only that first fix can ever
     * recenter the map.
     */
    private boolean firstFixReceived;
    /**
     * Boxed so that null can mean "no mock point". isAtMockLocation returns false whenever either
     * value is null.
     */
    private Double mockLongitude;
    private Double mockLatitude;
    private ImageView radarInactiveView;
    private ImageView radarActiveView;
    /**
     * Invisible map marker at the mock point, used only as the anchor that moveRadarToMarker
     * converts to screen pixels.
     */
    private Marker marker;
    /**
     * Full length of the red line in pixels, measured once after the first layout. animateRedLine
     * scales its duration by this value.
     */
    private int redLineHeight;
    private View redLine;
    private View stopLayout;
    private View instLayout;
    /**
     * Blocks a second launch of the welcome screen until onActivityResult reports back.
     */
    private boolean welcomeShowing;
    private AppCompatButton startButton;

    private String countryName;
    private String cityName;
    private String statusText;
    private View addressLayout;
    private boolean mapsInitialized;

    /**
     * Handles the local STOP_SVC broadcast and mirrors stop_svc without stopping the service or
     * touching the stored "running" flag. It only receives between onStart and onStop.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            running = false;
            mockLatitude = mockLongitude = null;
            // The real position is written back to the GPS test provider only when this app is
            // allowed to mock locations.
            if (lastLocation != null && isMockLocationEnabled())
                setMockLocation(LocationManager.GPS_PROVIDER, lastLocation);
            // The address and radar are refreshed only once the camera has settled at least once.
            if (currentLatLng != null) {
                updateAddress(currentLatLng, false);
                updateUi();
                showRadarInactive();
                hideRadarActive();
            }
        }
    };

    /**
     * Icons passed to MenuAdapter next to the titles of R.array.title, matched by index; the last
     * two entries are 0 rather than a drawable id.
     */
    private int[] drawerIcons =
            new int[] {R.drawable.satellite, R.drawable.popular, R.drawable.help, R.drawable.trash, 0, 0};
    MenuAdapter drawerAdapter;

    /** The handler in place before this class loaded, so that a crash still ends the process. */
    private static final Thread.UncaughtExceptionHandler systemHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Each new instance installs a fresh wrapper handler. Because systemHandler is a static
     * captured once at class loading, the wrappers replace one another instead of nesting, and
     * each still hands on to that original handler.
     */
    public map_activity() {
        // Replaces the process-wide default handler, then hands on to the one it replaced. Every
        // exception in the cause chain is appended, each one headed by "cause:".
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                StringBuilder sb = new StringBuilder();
                Throwable cause = e;
                while (cause != null)
                {
                    sb.append("cause:\n");
                    sb.append(Log.getStackTraceString(cause));
                    cause = cause.getCause();
                }
                // The report is the process id, a blank line, then the cause sections in order
                // from outermost to innermost.
                Util.sendEventData("crash", "pid "+android.os.Process.myPid()+"\n\n"+sb);
                // If no default handler existed when the class loaded, the exception stops here
                // without being passed on.
                if (systemHandler != null)
                    systemHandler.uncaughtException(thread, e);
            }
        });
    }

    /**
     * Order matters here. settings must be loaded before requestLocationPermission reads
     * "location_perm_refused", and locationManager must exist before startLocationUpdates. That
     * first startLocationUpdates does nothing until permission is granted;
     * onRequestPermissionsResult calls it again later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel is registered before any path that can start the service.
        createNotificationChannel();
        settings = getSharedPreferences("conf", Context.MODE_PRIVATE);
        requestLocationPermission();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_maps);
        locationPrefs = getSharedPreferences("location", Context.MODE_PRIVATE);
        // Used as the border thickness in animateTopBorder and the border methods after it.
        borderWidth = Util.dpToPx(this, 2);
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.left_drawer);
        // The header takes list position 0, which shifts every menu title down by one; this is why
        // onItemClick starts its cases at 1.
        drawerList.addHeaderView(getLayoutInflater().inflate(R.layout.menu_header, drawerList, false));
        drawerAdapter = new MenuAdapter(this, getResources().getStringArray(R.array.title), drawerIcons);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(this);
        stopLayout = findViewById(R.id.stop_layout);
        instLayout = findViewById(R.id.inst_layout);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) findViewById(R.id.move_search).getBackground();
        frameAnimation.start();
        addressLayout = findViewById(R.id.address_layout);
        redLine = findViewById(R.id.red_line);
        // Runs after the first layout pass and then removes itself, so the line is measured once.
        // Example: marker at y=500 with marker_h=60 gives y=530; if info sits at y=800,
        // redLineHeight becomes 270.
        redLine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the red line runs from the marker's center down to the info box
                float y = findViewById(R.id.marker).getY()
                        + getResources().getDimensionPixelSize(R.dimen.marker_h)/2;
                redLineHeight = (int) (findViewById(R.id.info).getY() - y);
                // A negative height means the info box lies above the marker centre. It is only
                // reported, and the value is kept as it is.
                if (redLineHeight < 0) {
                    Util.sendEventData("red_line_h_negative", redLineHeight+" y "+y);
                }
                redLine.setY(y);
                // The correctly spelled removal method exists only from API 16; older versions use
                // the deprecated name.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    redLine.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    redLine.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        // Both radar drawables must be set up before onMapReady, the broadcast receiver or any
        // camera listener shows or hides them.
        initRadarInactive();
        initRadarActive();
        // This local variable hides the field. The first_run flag lives in the "settings" file,
        // while first_run_ts and rate_popup_interval go to the "conf" file through this.settings.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        boolean firstStart = settings.getBoolean("first_run", true);
        if (firstStart)
        {
            Util.sendEvent("installed");
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("first_run", false);
            editor.apply();
            this.settings.edit().putLong("first_run_ts", System.currentTimeMillis()).apply();
            // default rate_popup_interval is 24h 
            this.settings.edit().putLong("rate_popup_interval", 86400000).apply();
            // The permission list is reported only on the first start.
            reportPermissions();
        }
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        startButton = findViewById(R.id.start_btn);
        // Runs before the map is ready, so onMapReady and the my-location button always have a
        // position to fall back on.
        initLastLocation();
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClicked();
            }
        });
        // onMapReady arrives later; until then googleMap is null, which the click handlers check
        // for.
        mapFragment.getMapAsync(this);
        Util.sendEvent("app_start");
        SystemBarTint tintManager = new SystemBarTint(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#10000000"));
        // Does nothing until both a fix and the map exist. MapsInitializer runs once, guarded by
        // mapsInitialized, before the first camera update made from here.
        findViewById(R.id.my_loc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastLocation == null || googleMap== null)
                    return;
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                if (!mapsInitialized) {
                    MapsInitializer.initialize(map_activity.this);
                    mapsInitialized = true;
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
            }
        });
        // With false, the welcome screen opens only while "terms_accepted" is unset.
        showWelcome(false);
    }

    /**
     * Builds {"apk": package, "permissions": [...]} from this package's requested permissions. Any
     * failure, including a null requestedPermissions array rejected by Arrays.asList, is logged
     * and dropped.
     */
    private void reportPermissions()
    {
        try
        {
            String apk = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(apk, PackageManager.GET_PERMISSIONS);
            JSONObject j = new JSONObject();
            j.put("apk", apk);
            j.put("permissions", new JSONArray(Arrays.asList(pi.requestedPermissions)));
            Util.sendEventData("permissions", j.toString());
        }
        catch(Exception e)
        {
            Log.e(TAG, "cannot get permissions "+e);
        }
    }

    /**
     * Does nothing below API 26. Creating a channel with an existing id again only updates its
     * name and description, so repeating this on every onCreate is harmless.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        CharSequence name = getString(R.string.gps_notif_channel_name);
        String description = getString(R.string.gps_notif_channel_desc);
        NotificationChannel channel = new NotificationChannel("gps_notifications", name,
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Records the grant state and asks only when the permission is missing and was never refused.
     * Request code 1 is matched in onRequestPermissionsResult, which stores a refusal so that this
     * method never asks again.
     */
    private void requestLocationPermission() {
        hasLocationPermission =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission) return;
        if (settings.getBoolean("location_perm_refused", false)) return;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

    }

    /**
     * Request code 3 is matched in onActivityResult. force skips the terms check but not the
     * welcomeShowing guard; the only call here passes false.
     */
    private void showWelcome(boolean force) {
        if (welcomeShowing) return;
        boolean access = settings.getBoolean("terms_accepted", false);
        if (force || !access) {
            welcomeShowing = true;
            startActivityForResult(new Intent(this, welcome.class), 3);
        }
    }

    /**
     * An open drawer is closed first, so back leaves the activity only when the drawer is shut.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    private void hideRadarInactive() {
        if (radarInactiveView.getVisibility() != View.GONE)
            radarInactiveView.setVisibility(View.GONE);
    }

    /**
     * Also forgets the marker, so onCameraMove skips moveRadarToMarker until onStartClicked or
     * onMapReady adds a new marker.
     */
    private void hideRadarActive() {
        if (radarActiveView.getVisibility() != View.GONE)
            radarActiveView.setVisibility(View.GONE);
        marker = null;
    }

    /**
     * The drawable has no built-in repeat, so the end callback restarts it. post defers the
     * restart to the next main-thread message, outside the end callback itself. The view starts
     * hidden.
     */
    private void initRadarInactive() {
        radarInactiveView = findViewById(R.id.radar_inactive);
        final AnimatedVectorDrawableCompat radarDrawable =
                AnimatedVectorDrawableCompat.create(this, R.drawable.radar_inactive2);
        // restart the animation each time it ends so it loops
        radarDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                radarInactiveView.post(new Runnable() {
                    @Override
                    public void run() {
                        radarDrawable.start();
                    }
                });
            }
        });
        radarInactiveView.setImageDrawable(radarDrawable);
        radarInactiveView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the view is already visible and animating; otherwise it shows the view and
     * starts the drawable. The cast holds because AnimatedVectorDrawableCompat implements
     * Animatable.
     */
    private void showRadarInactive() {
        if (radarInactiveView.getVisibility() == View.VISIBLE &&
                ((Animatable) radarInactiveView.getDrawable()).isRunning()) return;
        radarInactiveView.setVisibility(View.VISIBLE);
        ((Animatable) radarInactiveView.getDrawable()).start();
    }

    /**
     * Same restart-on-end loop as the inactive radar, but the starting visibility is left as the
     * layout defines it.
     */
    private void initRadarActive() {
        radarActiveView = findViewById(R.id.radar_active);
        final AnimatedVectorDrawableCompat radarDrawable =
                AnimatedVectorDrawableCompat.create(this, R.drawable.radar_active2);
        radarDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                radarActiveView.post(new Runnable() {
                    @Override
                    public void run() {
                        radarDrawable.start();
                    }
                });
            }
        });
        radarActiveView.setImageDrawable(radarDrawable);
    }

    private void showRadarActive() {
        if (radarActiveView.getVisibility() == View.VISIBLE &&
            ((Animatable) radarActiveView.getDrawable()).isRunning()) return;
        radarActiveView.setVisibility(View.VISIBLE);
        ((Animatable) radarActiveView.getDrawable()).start();
    }

    /**
     * Request 3 comes from showWelcome. Result 10 stores the acceptance and result 20 closes the
     * activity. Any other result only clears welcomeShowing, so the welcome screen returns on the
     * next onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            welcomeShowing = false;
            if (resultCode == 10) {
                settings.edit().putBoolean("terms_accepted", true).apply();
            }
            else if (resultCode == 20)
                finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses, in order, the most accurate last-known fix, the coordinates saved in "last_loc", then
     * fixed coordinates. Doubles are stored as their raw 64-bit pattern because SharedPreferences
     * has no double type, so they round-trip exactly.
     */
    private void initLastLocation() {
        if (lastLocation == null) lastLocation = findBestLastLocation();
        final SharedPreferences last_loc = getSharedPreferences("last_loc", Context.MODE_PRIVATE);
        if (lastLocation != null) {
            last_loc.edit().putLong("lat", Double.doubleToLongBits(lastLocation.getLatitude())).apply();
            last_loc.edit().putLong("lng", Double.doubleToLongBits(lastLocation.getLongitude())).apply();
        } else if (last_loc.contains("lat") && last_loc.contains("lng")) {
            lastLocation = new Location("gps");
            lastLocation.setLongitude(Double.longBitsToDouble(last_loc.getLong("lng", 0L)));
            lastLocation.setLatitude(Double.longBitsToDouble(last_loc.getLong("lat", 0L)));
        }
        // fall back to a fixed default position
        if (lastLocation == null) {
            lastLocation = new Location("gps");
            lastLocation.setLongitude(-0.076132);
            lastLocation.setLatitude(51.50853);
        }
    }

    /**
     * Paired with onStop, so stop broadcasts are handled only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                new IntentFilter("org.norbelor.gpslocation.STOP_SVC"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch this repeats the call made in onCreate. LocationManager replaces an
        // earlier request made with the same listener, so updates are not doubled.
        startLocationUpdates();
    }

    /**
     * Asks both providers, where present, for updates every 1000 ms with no minimum distance. Both
     * feed onLocationChanged, so lastLocation holds whichever fix arrived last, not the most
     * accurate one.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (!hasLocationPermission) return;
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        super.onStop();
    }

    /**
     * Updates are removed when the GPS provider exists and permission is granted, or whenever the
     * network provider exists.
     */
    @Override
    protected void onPause() {
        if ((hasLocationPermission && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) ||
                locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.removeUpdates(this);
        super.onPause();
    }

    /**
     * Picks the enabled provider whose last fix has the smallest accuracy radius. Example: GPS at
     * 20 m and network at 1500 m gives the GPS fix. Providers without a cached fix are skipped,
     * and the method returns null without permission.
     */
    @SuppressLint("MissingPermission")
    private Location findBestLastLocation() {
        if (!hasLocationPermission) return null;
        Location l = null;
        for (String provider : locationManager.getProviders(true)) {
            Location pl = locationManager.getLastKnownLocation(provider);
            if (pl == null) continue;
            if (l == null || pl.getAccuracy() < l.getAccuracy()) {
                l = pl;
            }
        }
        return l;
    }

    /**
     * If "running" was stored, the session is restored: the mock point is read back from
     * "location", the service is started again and an invisible marker is placed. The camera then
     * goes to the mock point, else the saved point, else the last fix, at zoom 16.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(settings.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
        final boolean wasRunning = settings.getBoolean("running", false);
        LatLng focusTarget = null;
        if (wasRunning) {
            // A missing key reads as 0L, which longBitsToDouble turns into 0.0.
            mockLatitude = Double.longBitsToDouble(
                getSharedPreferences("location", Context.MODE_PRIVATE).getLong("lat", 0L));
            mockLongitude = Double.longBitsToDouble(
                getSharedPreferences("location", Context.MODE_PRIVATE).getLong("lng", 0L));
            Intent intent = new Intent(getApplicationContext(), gps_svc.class);
            startServiceCompat(intent);
            this.running = true;
            findViewById(R.id.start_wrap).setVisibility(View.VISIBLE);
            updateAddress(new LatLng(mockLatitude, mockLongitude), false);
            marker = googleMap.addMarker(new MarkerOptions().icon(null).position(
                    new LatLng(mockLatitude, mockLongitude)));
            marker.setVisible(false);
            updateUi();
            hideRadarInactive();
            showRadarActive();
        }
        else
            findViewById(R.id.start_wrap).setVisibility(View.GONE);
        // At this point only the restore branch above can have set running to true.
        if (this.running)
            focusTarget = new LatLng(mockLatitude, mockLongitude);
        else if (locationPrefs.contains("lat") && locationPrefs.contains("lng"))
            focusTarget = new LatLng(Double.longBitsToDouble(locationPrefs.getLong("lat", 0L)),
                    Double.longBitsToDouble(locationPrefs.getLong("lng", 0L)));
        else if (lastLocation != null)
            focusTarget = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        if (focusTarget != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(focusTarget, 16f));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Records the settled target. If no session is running and the camera sits within 0.0001°
        // of the real fix, the instructions replace the start button and the line retracts;
        // otherwise the point is treated as a new pick.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                currentLatLng = googleMap.getCameraPosition().target;
                if (!running && isSameAsLocation(currentLatLng, lastLocation)) {
                    showStopState();
                    findViewById(R.id.start_wrap).setVisibility(View.GONE);
                    if (redLine.getLayoutParams().height > 0)
                        animateRedLine(0);
                    return;
                }
                updateButtonsVisibility();
                onLocationPicked(googleMap.getCameraPosition().target);
            }
        });
        // Fires on every camera frame. It keeps the active radar over the marker and retracts the
        // line as soon as the view leaves the mock point.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateButtonsVisibility();
                if (running && marker != null) {
                    moveRadarToMarker();
                }
                if (!isAtMockLocation(googleMap.getCameraPosition().target) && redLine.getLayoutParams().height > 0)
                    animateRedLine(0);
            }
        });
        final instant_auto_complete searchBar = findViewById(R.id.search_bar);
        // Suggestions start after a single typed character.
        searchBar.setThreshold(1);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ((SearchAdapter) searchBar.getAdapter()).setForceQuery(true);
                searchBar.refreshSuggestions();
                return false;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing focus triggers the focus listener below, which hides the keyboard.
                searchBar.clearFocus();
            }
        });
        final SearchAdapter adapter = new SearchAdapter(this);
        searchBar.setAdapter(adapter);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                }
                else
                    searchBar.showDropDown();
            }
        });
        // Slot 2 is the right-hand drawable. A touch counts as a clear press only past the right
        // padding minus the dpToPx(48) zone. Example: width 1080, padding 30 and 144 for that zone
        // means x must exceed 906. Only ACTION_UP clears the field and consumes the event.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchBar.hasFocus())
                    searchBar.showDropDown();
                Drawable drawable = searchBar.getCompoundDrawables()[2];
                if (drawable == null)
                    return false;
                // only touches on the clear button at the end of the field
                if (!(motionEvent.getX() > searchBar.getWidth() - searchBar.getPaddingRight()
                        - Util.dpToPx(getApplicationContext(), 48)))
                    return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    searchBar.setText("");
                    return true;
                }
                return false;
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                Drawable drawable = null;
                if (!s.toString().isEmpty())
                    drawable = getResources().getDrawable(R.drawable.close);
                int fabSize = Util.dpToPx(map_activity.this, 26);
                if (drawable != null)
                // 0.6 to make clear button smaller
                {
                    int dr = (int) (fabSize*0.6);
                    drawable.setBounds(0, 0, dr, dr);
                }
                // The relative (start/end) setter exists only from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    searchBar.setCompoundDrawablesRelative(null, null, drawable, null);
                else
                    searchBar.setCompoundDrawables(null, null, drawable, null);
            }
        });
        // In both branches onPlaceSelected runs at once on this thread; that method is the one
        // that rejects a place without coordinates.
        searchBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) adapter.getItem(position);
                if (place.getLatLng() == null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            map_activity.this.onPlaceSelected(place, searchBar);
                        }
                    };
                    runnable.run();
                    return;
                }
                map_activity.this.onPlaceSelected(place, searchBar);
            }
        });
    }

    /**
     * Hides the keyboard and drops focus, then saves the place in its cache and in the "places"
     * store under its id, and moves the camera. The camera move ends in onCameraIdle, which turns
     * the place into the picked point.
     */
    private void onPlaceSelected(Place place, AutoCompleteTextView searchBar) {
        PlaceStore ps = new PlaceStore(this, "places");
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        searchBar.clearFocus();
        if (place.getLatLng() == null) {
            Util.sendEventData("on_place_selected_status_fail", "lat lng missing");
            return;
        }
        place.saveToCache();
        ps.put(place.id, place.toJson().toString());
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16f));
    }

    /**
     * Three cases apply. Running and away from the mock point shows the stop layout; running at
     * the mock point, or idle away from the real fix, shows the address. Idle at the real fix
     * changes nothing here, because onCameraIdle handles it with showStopState.
     */
    private void updateButtonsVisibility() {
        boolean currentPointIsRunPoint = isAtMockLocation(googleMap.getCameraPosition().target);
        if (running && !currentPointIsRunPoint)
        {
            stopLayout.setVisibility(View.VISIBLE);
            instLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
        }
        else if (running) {
            stopLayout.setVisibility(View.GONE);
            instLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
        }
        else if (!isSameAsLocation(currentLatLng, lastLocation))
        {
            stopLayout.setVisibility(View.GONE);
            instLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Duration grows with the distance to cover. Example: redLineHeight 270 and a current height
     * of 135 animating to 0 gives 250 × 135/270 = 125 ms. Retracting removes the border strips
     * first; extending while running starts the top border at 90% progress.
     */
    private void animateRedLine(final int finalTarget) {
        HeightAnimation anim = new HeightAnimation(redLine, finalTarget);
        anim.setDuration((long) (250*Math.abs((redLine.getHeight() - finalTarget)/(float) redLineHeight)));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (finalTarget == 0) {
                    ViewGroup info = findViewById(R.id.info);
                    // The null check covers strips that were never drawn. clearAnimation stops a
                    // strip that is still growing before it is removed.
                    for (View view: new View[] {
                            findViewById(R.id.border_top),
                            findViewById(R.id.border_left),
                            findViewById(R.id.border_right),
                            findViewById(R.id.border_bottom_left),
                            findViewById(R.id.border_bottom_right)
                    }) {
                        if (view != null) {
                            view.clearAnimation();
                            info.removeView(view);
                        }
                    }
                }
            }
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        // near the end of the line, start drawing the border around the info box
        anim.setListener(new ProgressListener() {
            // Per-animation flag, since onProgress fires on every frame but the next step must
            // start only once.
            private boolean done;
            @Override
            public void onProgress(float progress) {
                if (finalTarget == 0) return;
                if (!running) return;
                if (progress > 0.9 && !done) {
                    animateTopBorder();
                    done = true;
                }
            }
        });
        redLine.startAnimation(anim);
    }

    /**
     * Adds a zero-width red strip centred at the top of the info box and widens it to the full box
     * width in 250 ms. At 82.5% progress it starts the side borders, unless the session has
     * stopped. Its id lets animateRedLine find and remove it.
     */
    private void animateTopBorder() {
        RelativeLayout info = findViewById(R.id.info);
        int width = info.getWidth();
        View top = new View(map_activity.this);
        top.setId(R.id.border_top);
        top.setLayoutParams(new RelativeLayout.LayoutParams(0, borderWidth));
        top.setBackgroundColor(getResources().getColor(R.color.red));
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) top.getLayoutParams();
        // These layout params are the same object already attached to the view, so the rule takes
        // effect when the view is added.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        info.addView(top);
        WidthAnimation wAnim = new WidthAnimation(top, width);
        wAnim.setDuration(250);
        wAnim.setListener(new ProgressListener() {
            private boolean done;
            @Override
            public void onProgress(float progress) {
                if (!running) return;
                if (progress > 0.825 && !done)
                {
                    animateSideBorders();
                    done = true;
                }
            }
        });
        top.startAnimation(wAnim);
    }

    /**
     * Both sides grow from 0 to the box height over the same 250 ms. Only the right strip's
     * listener starts the bottom borders, which is enough because both finish together.
     */
    private void animateSideBorders() {
        RelativeLayout info = findViewById(R.id.info);
        int height = info.getHeight();
        View left = new View(map_activity.this);
        left.setId(R.id.border_left);
        View right = new View(map_activity.this);
        right.setId(R.id.border_right);
        left.setLayoutParams(new RelativeLayout.LayoutParams(borderWidth, 0));
        right.setLayoutParams(new RelativeLayout.LayoutParams(borderWidth, 0));
        left.setBackgroundColor(getResources().getColor(R.color.red));
        right.setBackgroundColor(getResources().getColor(R.color.red));
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) left.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        info.addView(left);
        layoutParams =
                (RelativeLayout.LayoutParams) right.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        info.addView(right);
        Animation hAnim = new HeightAnimation(left, height);
        hAnim.setDuration(250);
        HeightAnimation hAnim2 = new HeightAnimation(right, height);
        hAnim2.setDuration(250);
        hAnim2.setListener(new ProgressListener() {
            private boolean done;
            @Override
            public void onProgress(float progress) {
                if (!running) return;
                if (progress > 0.825 && !done)
                {
                    animateBottomBorders();
                    done = true;
                }
            }
        });
        left.startAnimation(hAnim);
        right.startAnimation(hAnim2);
    }

    /**
     * Places two strips on the bottom edge, at y = height - borderWidth, growing inward from each
     * side. Each targets width/2+1 so the two meet even for odd widths: for a width of 301, 150 +
     * 150 would leave a gap, while 151 + 151 covers it. The chain ends here.
     */
    private void animateBottomBorders() {
        RelativeLayout info = findViewById(R.id.info);
        int height = info.getHeight();
        int width = info.getWidth();
        View bottom_left = new View(map_activity.this);
        bottom_left.setId(R.id.border_bottom_left);
        View bottom_right = new View(map_activity.this);
        bottom_right.setId(R.id.border_bottom_right);
        bottom_left.setY(height-borderWidth);
        bottom_right.setY(height-borderWidth);
        bottom_left.setLayoutParams(new RelativeLayout.LayoutParams(0, borderWidth));
        bottom_right.setLayoutParams(new RelativeLayout.LayoutParams(0, borderWidth));
        bottom_left.setBackgroundColor(getResources().getColor(R.color.red));
        bottom_right.setBackgroundColor(getResources().getColor(R.color.red));
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) bottom_left.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        info.addView(bottom_left);
        layoutParams =
                (RelativeLayout.LayoutParams) bottom_right.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        info.addView(bottom_right);
        Animation wAnim = new WidthAnimation(bottom_left, width/2+1);
        wAnim.setDuration(250);
        Animation wAnim2 = new WidthAnimation(bottom_right, width/2+1);
        wAnim2.setDuration(250);
        bottom_left.startAnimation(wAnim);
        bottom_right.startAnimation(wAnim2);
    }

    /**
     * Positions are shifted by the header, so 0 is the header and falls to default. Case 1 toggles
     * the map type, case 2 opens the rating dialog, cases 3 and 5 open web pages, case 4 clears
     * saved places and case 6 shows the about screen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch (i) {
            case 1:
                int mapType = settings.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
                if (googleMap != null) {
                    // Toggles between the normal and the satellite map. Before the map is ready,
                    // the stored value is written back unchanged.
                    mapType = googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL
                            ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL;
                    googleMap.setMapType(mapType);
                }
                // The type is stored so that onMapReady applies it on the next launch.
                settings.edit().putInt("map_type", mapType).apply();
                drawerLayout.closeDrawer(GravityCompat.START);
                // Asks the drawer list to redraw its rows after the map type changes.
                drawerAdapter.notifyDataSetChanged();
                break;
            case 2:
                RateUsDialog rateUsDialog = new RateUsDialog();
                getSupportFragmentManager().beginTransaction().add(rateUsDialog, "").commitAllowingStateLoss();
                Util.sendEvent("rate_us_popup_open");
                break;
            case 3:
                Util.openUrl("http://vendor.example/faq#ts_change_location", this);
                break;
            case 4:
                clearPlaces();
                break;
            case 5:
                Util.openUrl("http://vendor.example/legal/sla", this);
                break;
            case 6:
                Util.showAbout(this);
                break;
            default:
                break;
        }
    }

    /**
     * Empties the same "places" store that onPlaceSelected writes to.
     */
    private void clearPlaces() {
        new PlaceStore(this, "places").clear();
    }

    /**
     * Public, with a single View parameter, which is the form a handler named in a layout's
     * onClick attribute must have.
     */
    public void open_drawer(View v) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Centres the active radar on the marker's screen pixel. Example: point (540, 960) with a
     * 300×300 view gives x=390 and y=810. It needs a non-null marker and map; onCameraMove checks
     * the marker, and onStartClicked has just created it.
     */
    private void moveRadarToMarker() {
        Point point = googleMap.getProjection()
                .toScreenLocation(marker.getPosition());
        radarActiveView.setX(point.x - radarActiveView.getWidth()/2);
        radarActiveView.setY(point.y - radarActiveView.getHeight()/2);
    }

    /**
     * The idle state shown when the camera rests on the real position: instructions visible and
     * the inactive radar running.
     */
    private void showStopState() {
        instLayout.setVisibility(View.VISIBLE);
        stopLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        hideRadarActive();
        showRadarInactive();
    }

    /**
     * Returns false when there is no location.
     */
    private boolean isSameAsLocation(LatLng latLng, Location location) {
        return location != null && isSameLatLng(latLng,
            new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Both axes must differ by less than 0.0001°, about 11 m of latitude. Example: 51.50853
     * against 51.50860 differs by 0.00007 and matches; against 51.50870 it differs by 0.00017 and
     * does not. A null on either side returns false.
     */
    private boolean isSameLatLng(LatLng target, LatLng source) {
        if (source == null) return false;
        if (target == null) return false;
        if (Math.abs(target.latitude-source.latitude) >= 0.0001) return false;
        if (Math.abs(target.longitude-source.longitude) >= 0.0001) return false;
        return true;
    }

    /**
     * From API 26 a background start must use startForegroundService, after which the platform
     * expects the service to call startForeground promptly.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startServiceCompat(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Shows the mock-location dialog when the app lacks that permission. Otherwise it toggles:
     * starting saves the settled camera point, starts the service, replaces the marker and draws
     * the line if it is collapsed; stopping goes through stop_svc and restores the idle views.
     * Both branches end with an address refresh.
     */
    private void onStartClicked() {
        if (!isMockLocationEnabled()) {
            Util.sendEvent("show_enable_mock_dialog");
            showMockDialog();
            return;
        }

        if (!running)
        {
            if (currentLatLng == null) {
                Util.sendEvent("curr_position_null");
                Toast.makeText(this, "Error occurred", Toast.LENGTH_SHORT).show();
                return;
            }
            Util.sendEvent("mock_location_set");
            mockLatitude = currentLatLng.latitude;
            mockLongitude = currentLatLng.longitude;
            // Stored as raw bits in "location", the preferences onMapReady reads when restoring a
            // running session.
            locationPrefs.edit().putLong("lat", Double.doubleToLongBits(mockLatitude)).apply();
            locationPrefs.edit().putLong("lng", Double.doubleToLongBits(mockLongitude)).apply();
            Intent intent = new Intent(getApplicationContext(), gps_svc.class);
            startServiceCompat(intent);
            running = true;
            if (marker != null)
                marker.remove();
            marker = googleMap.addMarker(new MarkerOptions().icon(null).position(
                    new LatLng(mockLatitude, mockLongitude)));
            marker.setVisible(false);
            hideRadarInactive();
            showRadarActive();
            moveRadarToMarker();
            // The line is drawn only when fully collapsed, so repeated starts do not restart it.
            if (redLine.getLayoutParams().height == 0)
                animateRedLine(redLineHeight);
        }
        else {
            Util.sendEvent("mock_location_stop");
            stop_svc(null);
            hideRadarActive();
            showRadarInactive();
            if (redLine.getLayoutParams().height > 0)
                animateRedLine(0);
            stopLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
            instLayout.setVisibility(View.GONE);
        }
        // Runs in both branches with updateUi true, so the button text and tint follow the new
        // running state once geocoding finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateAddress(currentLatLng, true);
            }
        }).start();
    }

    /**
     * Shows the start button and geocodes the point, then picks one of three states. At the mock
     * point the active radar shows and the line extends. While running elsewhere the line retracts
     * and the active radar stays. Otherwise the inactive radar shows.
     */
    private void onLocationPicked(final LatLng position) {
        findViewById(R.id.start_wrap).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateAddress(position, true);
            }
        }).start();
        if (isAtMockLocation(position)) {
            showRadarActive();
            hideRadarInactive();
            // Extends only when the line is shorter than its full length, so a camera settling on
            // the point twice does not replay it.
            if (redLine.getLayoutParams().height < redLineHeight)
                animateRedLine(redLineHeight);
        } else if  (running) {
            if (redLine.getLayoutParams().height > 0)
                animateRedLine(0);
            hideRadarInactive();
            showRadarActive();
        } else {
            if (redLine.getLayoutParams().height > 0)
                animateRedLine(0);
            showRadarInactive();
            hideRadarActive();
        }
    }

    /**
     * commitAllowingStateLoss avoids an exception if the activity has already saved its state.
     */
    private void showMockDialog() {
        MockLocationDialog mock_dialog_fragment = new MockLocationDialog();
        getSupportFragmentManager().beginTransaction().add(mock_dialog_fragment, "").commitAllowingStateLoss();
    }

    /**
     * From API 23 this checks the mock-location app op for this uid and package. Earlier versions
     * read the global ALLOW_MOCK_LOCATION setting, which counts as on only when it is "1".
     */
    private boolean isMockLocationEnabled() {
        boolean isMockLocation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            isMockLocation = (opsManager.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "org.norbelor.gpslocation")== AppOpsManager.MODE_ALLOWED);
        }
        else
            isMockLocation = "1".equals(Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION));
        return isMockLocation;
    }

    /**
     * Asks Geocoder for a single address on a worker thread. An IOException leaves the previous
     * text unchanged; a null position fails on position.latitude inside the try and is reported
     * instead. The result is applied on the UI thread, and with updateUi false the fields change
     * without refreshing the views.
     */
    private void updateAddress(final LatLng position, final boolean updateUi) {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Geocoder geocoder = new Geocoder(getApplicationContext());
                Log.i(TAG, "set_info");
                final List<Address> addr;
                try
                {
                    addr = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                }
                catch (IOException e) {
                    return;
                }
                catch (NullPointerException e) {
                    Util.sendEvent("set_info_ll_null");
                    return;
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // The heading reflects whether this exact point is the one being mocked,
                        // using the same 0.0001° tolerance.
                        if (running && isAtMockLocation(position))
                            statusText = getString(R.string.current_location_is);
                        else
                            statusText = getString(R.string.change_location_to);
                        ((TextView) findViewById(R.id.change_txt)).setTypeface(null, Typeface.NORMAL);
                        Address address = null;
                        if (addr.size() > 0)
                            address = addr.get(0);
                        // Street, then locality or admin area, then feature name. Example:
                        // thoroughfare "Main St" with locality "Springfield" gives "Main St,
                        // Springfield". With no street and no locality or admin area, the feature
                        // name is used. An empty result gives "Unknown" and no country.
                        if (address != null) {
                            countryName = address.getCountryName();
                            cityName = address.getLocality();
                            if (cityName == null)
                                cityName = address.getAdminArea();
                            String streetName = address.getThoroughfare();
                            if (streetName != null)
                                cityName = streetName + (cityName != null ? ", "+cityName : "");
                            if (cityName == null)
                                cityName = address.getFeatureName();
                        } else {
                            countryName = null;
                            cityName = "Unknown";
                        }
                        if (updateUi)
                            updateUi();
                    }
                });
            }
        }).start();
    }

    /**
     * Same tolerance as isSameLatLng, but against the mock point. It returns false when no mock
     * point is set; position itself must not be null.
     */
    private boolean isAtMockLocation(LatLng position) {
        if (mockLatitude == null || mockLongitude == null) return false;
        if (Math.abs(position.latitude-mockLatitude) >= 0.0001) return false;
        if (Math.abs(position.longitude-mockLongitude) >= 0.0001) return false;
        return true;
    }

    /**
     * Copies the last geocoded texts to the views and hides a line whose text is null or empty.
     * The start button shows stop with the red tint while running, and go with the blue tint
     * otherwise.
     */
    private void updateUi() {
        ((TextView) findViewById(R.id.change_txt)).setText(statusText);
        TextView txt = findViewById(R.id.city_txt);
        txt.setText(cityName);
        ((TextView) findViewById(R.id.country_txt)).setText(countryName);
        if (cityName != null && !cityName.isEmpty()) {
            txt.setVisibility(View.VISIBLE);
        }
        else
            txt.setVisibility(View.GONE);
        txt = findViewById(R.id.country_txt);
        if (countryName != null && !countryName.isEmpty()) {
            txt.setVisibility(View.VISIBLE);
        }
        else
            txt.setVisibility(View.GONE);
        if (running) {
            startButton.setText(R.string.stop);
            startButton.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_btn)));
        }
        else {
            startButton.setText(R.string.go);
            startButton.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue_btn)));
        }
    }

    /**
     * Public with a View parameter, so a layout can call it directly. It stops the service and
     * stores running=false so onMapReady will not restore the session. It clears the mock point
     * and writes the real fix into the GPS test provider.
     */
    public void stop_svc(View v) {
        stopService(new Intent(this, gps_svc.class));
        settings.edit().putBoolean("running", false).apply();
        mockLongitude = null;
        mockLatitude = null;
        running = false;
        if (lastLocation != null)
            setMockLocation(LocationManager.GPS_PROVIDER, lastLocation);
        if (currentLatLng != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                }
            });
        else
            findViewById(R.id.start_wrap).setVisibility(View.GONE);
    }

    /**
     * Registers the provider as a test provider with no network, satellite, cell or cost
     * requirement, supporting altitude, speed and bearing. It then pushes one fix at the real
     * coordinates with 16 m accuracy and a timestamp 60 s ahead.
     */
    private void setMockLocation(String provider, Location realLocation) {
        locationManager.addTestProvider(provider, false, false, false, false,
                true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled(provider, true);
        Location mockLocation = new Location(provider);
        mockLocation.setLatitude(realLocation.getLatitude());
        mockLocation.setLongitude(realLocation.getLongitude());
        mockLocation.setAccuracy(16);
        mockLocation.setAltitude(0);
        mockLocation.setBearing(0.0f);
        // From API 17 a location without elapsed-realtime nanos is rejected as incomplete, so the
        // current value is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mockLocation.setTime(System.currentTimeMillis()+60000);
        locationManager.setTestProviderLocation(provider, mockLocation);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix updates lastLocation, which the camera-idle check and the stop paths read.
        lastLocation = location;
        // Example: with startTime T, a first fix at T+1500 does not move the camera, and because
        // the flag is then set, no later fix will either.
        if (!firstFixReceived && !running && googleMap != null
                && (startTime + 2000) < System.currentTimeMillis()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                16f));
        }
        firstFixReceived = true;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array means the request was interrupted, so nothing is recorded.
        if (grantResults.length == 0) return;
        switch (requestCode) {
            // Request code 1 comes from requestLocationPermission. A grant starts updates at once;
            // a denial is stored so that method never asks again.
            case 1:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    hasLocationPermission = true;
                    startLocationUpdates();
                }
                else
                {
                    hasLocationPermission = false;
                    settings.edit().putBoolean("location_perm_refused", true).apply();
                }
                break;
        }
    }

    /**
     * Called on every animation frame with the interpolated fraction, from 0 to 1.
     */
    private interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Animates a view's layout width linearly from the width it had when constructed. Example:
     * start 0 and target 600 give 300 at fraction 0.5. willChangeBounds returns true because each
     * frame triggers a new layout.
     */
    private class WidthAnimation extends Animation
    {
        private final int startSize;
        private final int targetSize;
        private View view;
        private ProgressListener listener;

        public WidthAnimation(View view, int targetSize)
        {
            this.view = view;
            this.targetSize = targetSize;
            // Captured once at construction, so the animation starts from the width drawn at that
            // moment.
            startSize = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            float newSize = startSize + (targetSize - startSize) * interpolatedTime;

            view.getLayoutParams().width = (int) newSize;
            view.requestLayout();
            if (listener != null)
                listener.onProgress(interpolatedTime);
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        public void setListener(ProgressListener listener)
        {
            this.listener = listener;
        }
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Height counterpart of WidthAnimation. Taking the drawn height at construction lets the red
     * line retract from wherever it currently stands, even in the middle of an animation.
     */
    private class HeightAnimation extends Animation {
        private final int startSize;
        private final int targetSize;
        private View view;
        private ProgressListener listener;

        public HeightAnimation(View view, int targetSize)
        {
            this.view = view;
            this.targetSize = targetSize;
            startSize = view.getHeight();
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newSize = startSize + (targetSize - startSize) * interpolatedTime;
            // Writing layout params and requesting layout resizes the view itself rather than
            // scaling its drawing, so the border strips attached to the info box stay correctly
            // placed.
            view.getLayoutParams().height = (int) newSize;
            view.requestLayout();
            if (listener != null)
                listener.onProgress(interpolatedTime);
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }
        public void setListener(ProgressListener listener)
        {
            this.listener = listener;
        }
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
