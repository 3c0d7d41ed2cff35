// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator around the camera target, which sits at the view's centre; the world is 256 dp wide
 * at zoom 0 and doubles with each zoom level.
 */
public final class Projection {
  private final LatLng target;
  private final double worldSize;
  private final View view;

  Projection(LatLng target, float zoom, View view) {
    this.target = target;
    this.view = view;
    worldSize = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
  }

  public Point toScreenLocation(LatLng latLng) {
    return new Point(
        (int) Math.round(view.getWidth() / 2.0 + (x(latLng) - x(target)) * worldSize),
        (int) Math.round(view.getHeight() / 2.0 + (y(latLng) - y(target)) * worldSize));
  }

  LatLng fromScreen(float screenX, float screenY) {
    double x = x(target) + (screenX - view.getWidth() / 2.0) / worldSize;
    double y = y(target) + (screenY - view.getHeight() / 2.0) / worldSize;
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
  }

  /** The world's width, from 0 to 1, west to east. */
  private static double x(LatLng latLng) {
    return (latLng.longitude + 180) / 360;
  }

  /** The world's height, from 0 to 1, north to south. */
  private static double y(LatLng latLng) {
    double sin = Math.sin(Math.toRadians(latLng.latitude));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }
}
