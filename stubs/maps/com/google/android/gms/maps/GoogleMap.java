// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the camera, the map type and the listeners, and draws no markers. The map is its view's
 * plain background, whose colour tells the normal map from the satellite one; a drag on the view
 * moves the camera and a tap on it is a map click.
 */
public final class GoogleMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_SATELLITE = 2;

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnMapClickListener {
    void onMapClick(LatLng latLng);
  }

  private final View view;
  private final UiSettings uiSettings = new UiSettings();
  private LatLng target = new LatLng(0, 0);
  private float zoom = 2;
  private int mapType;
  private OnCameraIdleListener idleListener;
  private OnCameraMoveListener moveListener;
  private OnMapClickListener clickListener;

  GoogleMap(View view) {
    this.view = view;
    setMapType(MAP_TYPE_NORMAL);
    view.setOnTouchListener(new View.OnTouchListener() {
      private float lastX, lastY;
      private boolean dragged;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            dragged = false;
            break;
          case MotionEvent.ACTION_MOVE:
            // The point under the finger stays under it: the centre moves the other way.
            target = getProjection().fromScreen(view.getWidth() / 2f - (event.getX() - lastX),
                view.getHeight() / 2f - (event.getY() - lastY));
            dragged = true;
            if (moveListener != null) moveListener.onCameraMove();
            break;
          case MotionEvent.ACTION_UP:
            if (dragged) {
              if (idleListener != null) idleListener.onCameraIdle();
            } else if (clickListener != null) {
              clickListener.onMapClick(getProjection().fromScreen(event.getX(), event.getY()));
            }
            break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
      }
    });
  }

  /**
   * Moves the camera at once; like a map that has stopped, it then reports a move and an idle
   * camera, from the main thread.
   */
  public void moveCamera(CameraUpdate update) {
    target = update.target;
    zoom = update.zoom;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (moveListener != null) moveListener.onCameraMove();
        if (idleListener != null) idleListener.onCameraIdle();
      }
    });
  }

  public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    idleListener = listener;
  }

  public void setOnCameraMoveListener(OnCameraMoveListener listener) {
    moveListener = listener;
  }

  public void setOnMapClickListener(OnMapClickListener listener) {
    clickListener = listener;
  }

  public CameraPosition getCameraPosition() {
    return new CameraPosition(target);
  }

  public void setMapType(int type) {
    mapType = type;
    view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(0x2e, 0x4a, 0x32) : Color.rgb(0xe8, 0xe4, 0xd8));
  }

  public int getMapType() {
    return mapType;
  }

  public Marker addMarker(MarkerOptions options) {
    return new Marker(options.getPosition());
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public Projection getProjection() {
    return new Projection(target, zoom, view);
  }
}
