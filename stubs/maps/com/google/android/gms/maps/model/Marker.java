// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps.model;

public final class Marker {
  private final LatLng position;

  public Marker(LatLng position) {
    this.position = position;
  }

  public LatLng getPosition() {
    return position;
  }

  /**
   * The stand-in draws no markers, so there is nothing to take off the map.
   */
  public void remove() {
  }

  /**
   * The stand-in draws no markers, so they are hidden already.
   */
  public void setVisible(boolean visible) {
  }
}
