// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps;

/**
 * The stand-in draws no map controls, so these switches have nothing to turn off.
 */
public final class UiSettings {
  public void setMyLocationButtonEnabled(boolean enabled) {
  }

  public void setMapToolbarEnabled(boolean enabled) {
  }
}
