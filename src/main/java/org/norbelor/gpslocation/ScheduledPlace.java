/*
 * A Place subtype that the search list shows with a schedule icon.
 */
package org.norbelor.gpslocation;

import android.app.Activity;

import org.json.JSONObject;

public class ScheduledPlace extends Place {
  public ScheduledPlace(JSONObject json, Activity act) {
    super(json, act);
  }
}
