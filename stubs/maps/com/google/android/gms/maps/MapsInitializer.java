// Stand-in for the Google Maps SDK, which needs a Google service that cannot run here: only the
// members that the app calls. See the README.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
  /**
   * The stand-in has nothing to load.
   */
  public static void initialize(Context context) {
  }
}
