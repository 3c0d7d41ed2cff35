// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
  private final LatLng position;
  private final List<Marker> markers;

  /**
   * markers is the map's list, which holds this marker until remove is called.
   */
  public Marker(LatLng position, List<Marker> markers) {
    this.position = position;
    this.markers = markers;
  }

  public LatLng getPosition() {
    return position;
  }

  public void remove() {
    markers.remove(this);
  }

  /**
   * An option that the stand-in, which draws no markers, does not use.
   */
  public void a(boolean value) {
  }
}
