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
 * plain background, whose colour tells map type 1 from 2; a drag on the view moves the camera and
 * a tap on it is a map click.
 */
public final class GoogleMap {
  /** Camera idle listener. */
  public interface a {
    void a();
  }

  /** Camera move listener. */
  public interface b {
    void a();
  }

  /** Map click listener. */
  public interface c {
    void a(LatLng latLng);
  }

  private final View view;
  private final UiSettings uiSettings = new UiSettings();
  private LatLng target = new LatLng(0, 0);
  private float zoom = 2;
  private int mapType;
  private a idleListener;
  private b moveListener;
  private c clickListener;

  GoogleMap(View view) {
    this.view = view;
    setMapType(1);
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
            if (moveListener != null) moveListener.a();
            break;
          case MotionEvent.ACTION_UP:
            if (dragged) {
              if (idleListener != null) idleListener.a();
            } else if (clickListener != null) {
              clickListener.a(getProjection().fromScreen(event.getX(), event.getY()));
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
  public void a(CameraUpdate update) {
    target = update.target;
    zoom = update.zoom;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (moveListener != null) moveListener.a();
        if (idleListener != null) idleListener.a();
      }
    });
  }

  public void a(a listener) {
    idleListener = listener;
  }

  public void a(b listener) {
    moveListener = listener;
  }

  public void a(c listener) {
    clickListener = listener;
  }

  public CameraPosition getCameraPosition() {
    return new CameraPosition(target);
  }

  public void setMapType(int type) {
    mapType = type;
    view.setBackgroundColor(type == 2 ? Color.rgb(0x2e, 0x4a, 0x32) : Color.rgb(0xe8, 0xe4, 0xd8));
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
