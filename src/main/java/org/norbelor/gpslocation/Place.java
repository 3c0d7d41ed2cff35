/*
 * Holds a named place with coordinates, backed by a per-id JSON record in a PlaceStore named
 * cache_places. The caption-and-id constructor fills coordinates from that record when it holds a
 * numeric lat. The JSON constructor takes lat and lng from the object and reads the record only
 * when lat is absent. saveToCache stores exactly the four fields toJson writes, so a later lookup
 * by the same id restores them. latLng stays null when no coordinates are found.
 */
package org.norbelor.gpslocation;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Place {
  public String title;
  public String id;
  public LatLng latLng;
  public double lat;
  public double lng;

  private PlaceStore cache;
  private final Context context;

  public Place(String caption, String id, Context act) {
    this.title = caption;
    this.id = id;
    this.context = act;
    this.cache = new PlaceStore(act, "cache_places");
    loadFromCache();
  }

  public Place(JSONObject json, Context act) {
    this.title = json.optString("title");
    this.id = json.optString("id");
    this.context = act;
    this.cache = new PlaceStore(act, "cache_places");
    if (json.optString("lat", null) == null)
      loadFromCache();
    else {
      this.lat = json.optDouble("lat");
      this.lng = json.optDouble("lng");
      this.latLng = new LatLng(this.lat, this.lng);
    }
  }

  public void saveToCache() {
    cache.put(this.id, toJson().toString());
  }

  public JSONObject toJson() {
    JSONObject res = new JSONObject();
    try {
      res.put("id", this.id);
      res.put("title", this.title);
      res.put("lat", this.lat);
      res.put("lng", this.lng);
    } catch (JSONException je) {}
    return res;
  }

  private void loadFromCache() {
    String cached = cache.get(this.id);
    if (cached.isEmpty())
      return;
    JSONObject jcache;
    try { jcache = new JSONObject(cached); }
    catch (JSONException je) { return; }
    // optDouble returns NaN when lat is missing or not numeric, and then all coordinate fields are
    // left unset.
    if (Double.isNaN(jcache.optDouble("lat")))
      return;
    this.lat = jcache.optDouble("lat");
    this.lng = jcache.optDouble("lng");
    this.latLng = new LatLng(this.lat, this.lng);
  }

  public LatLng getLatLng() {
    return this.latLng;
  }
}
