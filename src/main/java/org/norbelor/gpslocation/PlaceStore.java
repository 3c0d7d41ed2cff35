package org.norbelor.gpslocation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A string store kept in the SharedPreferences file of its name.
 */
public class PlaceStore {
  private final SharedPreferences prefs;

  public PlaceStore(Context context, String name) {
    prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public void put(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  /**
   * Gives "" when nothing is stored under key.
   */
  public String get(String key) {
    return prefs.getString(key, "");
  }

  public Map<String, ?> getAll() {
    return prefs.getAll();
  }

  public void clear() {
    prefs.edit().clear().apply();
  }
}
