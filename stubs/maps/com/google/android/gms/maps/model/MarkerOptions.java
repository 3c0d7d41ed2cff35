// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  private LatLng position;

  /**
   * The stand-in draws no markers, so the icon is not kept.
   */
  public MarkerOptions icon(Object icon) {
    return this;
  }

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }
}
