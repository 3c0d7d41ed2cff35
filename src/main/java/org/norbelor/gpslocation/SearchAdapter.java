/*
 * Feeds an autocomplete list that mixes places saved in the places store with results from a web
 * geocoding service. The filter lowercases the query, starts a geocode lookup and rescans saved
 * titles by prefix. The query is empty unless it has at least three characters or forceQuery is
 * set. Geocode replies, taken from the place_cache preferences when present, replace
 * geocodeResults and are merged into the list on the UI thread. publishResults merges whatever
 * both lists hold at that moment. The list shows allItems, never the filter's own values, and
 * holds at most ten entries.
 */
package org.norbelor.gpslocation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter implements Filterable {

  /**
   * The list the view shows. It is replaced wholesale from mergeResults by handleGeocodeResults or
   * publishResults.
   */
  private final List<Place> allItems = new ArrayList<>();
  private Activity activity;
  private List<Place> searchResults;
  private List<Place> geocodeResults;

  private class ViewHolder {
    TextView text;
    ImageView icon;
  }

  public SearchAdapter(Activity act) {
    searchResults = new ArrayList<>();
    geocodeResults = new ArrayList<>();
    this.activity = act;
  }

  @Override
  public int getCount() {
    return allItems.size();
  }

  @Override
  public Object getItem(int position) {
    return allItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(
              R.layout.search_item, parent, false
      );
      holder = new ViewHolder();
      holder.text = convertView.findViewById(R.id.text1);
      holder.icon = convertView.findViewById(R.id.item_icon);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    Place place = allItems.get(position);
    holder.text.setText(place.title);
    holder.icon.setImageResource(place instanceof ScheduledPlace
            ? R.drawable.ic_schedule_grey600_24dp
            : R.drawable.ic_room_grey600_24dp
    );
    return convertView;
  }

  /**
   * A one-shot flag that lets a query shorter than three characters through once. performFiltering
   * clears it on every run.
   */
  private boolean forceQuery;

  @Override
  public Filter getFilter() {
    return new SearchFilter();
  }

  public void setForceQuery(boolean val){
    forceQuery = val;
  }

  /**
   * An empty query matches every record, and records that fail to parse are skipped. The query
   * must already be lowercase, since only the title is lowercased here.
   */
  private List<Place> searchPlaces(String query) {
    List<Place> result = new ArrayList<>();
    JSONObject jo;
    Map<String, ?> recs = new PlaceStore(this.activity, "places").getAll();
    for (String s : recs.keySet()) {
      String rec = (String)recs.get(s);
      try {
        jo = new JSONObject(rec);
      } catch (JSONException e) {
        continue;
      }
      String title = jo.optString("title");
      if (query.isEmpty() || title.toLowerCase().startsWith(query)) {
        result.add(new ScheduledPlace(jo, this.activity));
      }
    }
    return result;
  }

  private void queryGeocode(final String query) {
    // An empty query clears the geocode half of the list without making a request.
    if (query.isEmpty()){
      handleGeocodeResults(new JSONArray());
      return;
    }
    SharedPreferences pref = activity.getSharedPreferences("place_cache", Context.MODE_PRIVATE);
    String cached = pref.getString(query, "");
    // Replies are cached under the exact lowercased query. A cached value that fails to parse
    // falls through to a fresh request.
    if (!cached.isEmpty()) {
      try {
      handleGeocodeResults(new JSONArray(cached));
      return;
      } catch (JSONException e){}
    }
    // The endpoint can be overridden through the geocode_url preference. The query and API key are
    // added through Util.urlParam.
    String geocodeUrl = activity.getSharedPreferences("conf", Context.MODE_PRIVATE)
            .getString("geocode_url", "https://api.opencagedata.com/geocode/v1/json") + "?" +
            "no_annotations=1&" +
            Util.urlParam("q", query) + "&" +
            Util.urlParam("key", activity.getString(R.string.opencage_api_key)
            );
    new HttpRequest(geocodeUrl){
      @Override
      public void onResponse(HttpRequest.Response req) {
        JSONObject r = req.getJson();
        JSONObject rStatus = r.optJSONObject("status");
        // A missing status gives code 0. That counts as failure, like any code other than 200 or a
        // reply with zero results.
        int rCode = rStatus != null ? rStatus.optInt("code") : 0;
        int rTotal = r.optInt("total_results");
        String status = "places_adapter_onsuccess_status_fail";
        if (rCode != 200 || rTotal == 0) {
          handleGeocodeResults(new JSONArray());
          Util.logEvent(status, rStatus != null ?rStatus.optString("message"): ""
          );
          return;
        }
        JSONArray array = r.optJSONArray("results");
        // Only successful, non-empty replies are cached, so failed queries are requested again the
        // next time.
        SearchAdapter.this.cacheQuery(query, array.toString());
        handleGeocodeResults(array);
      }
    };
  }

  /**
   * Returns the lowercase hex MD5 digest of the string, or an empty string if the algorithm is
   * unavailable. It serves as a stable id for geocoded titles.
   */
  private String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
      byte[] magnitude = digest.digest();
      BigInteger bi = new BigInteger(1, magnitude);
      // The width comes from the digest length: 16 bytes shifted left once gives %032x, which
      // zero-pads values with leading zero bytes.
      return String.format("%0" + (magnitude.length << 1) + "x", bi);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  private void handleGeocodeResults(JSONArray results) {
    List<Place> gcResults = new ArrayList<>();
    for (int i = 0; i < results.length(); i++) {
      JSONObject res = (JSONObject) results.opt(i);
      String title = res.optString("formatted");
      // The id is the digest of the formatted title, so the same address always maps to the same
      // cache_places record. The constructor reads that record, and the geometry below then
      // overwrites its coordinates.
      Place p = new Place(title, md5(title), this.activity);
      JSONObject geo = res.optJSONObject("geometry");
      // Results without geometry are dropped from the list, even though their Place was already
      // built.
      if (geo == null)
        continue;
      p.lat = geo.optDouble("lat");
      p.lng = geo.optDouble("lng");
      p.latLng = new LatLng(p.lat, p.lng);
      gcResults.add(p);
    }
    geocodeResults = gcResults;
    // The merge happens on the calling thread. The list swap is posted to the UI thread because
    // the adapter's data must change there.
    final List<Place> merged = mergeResults();
    synchronized (allItems) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          allItems.clear();
          allItems.addAll(merged);
          SearchAdapter.this.notifyDataSetChanged();
        }
      });
    }
  }

  public void cacheQuery(String query, String value) {
    SharedPreferences pref = activity.getSharedPreferences("place_cache", Context.MODE_PRIVATE);
    pref.edit().putString(query, value).apply();
  }

  /**
   * With 3 saved matches and 8 geocoded ones, plLimit is 5 and gcLimit is 7, giving 3 + 7 entries.
   * With 7 of each, both limits are 5. With 2 of each, all 4 fit.
   */
  public List<Place> mergeResults() {
    List<Place> res = new ArrayList<>();
    List<Place> gcl = geocodeResults;
    List<Place> pls = searchResults;
    int gcSize = gcl != null ? gcl.size() : 0;
    int plSize = pls != null ? pls.size() : 0;
    // each list may take up the room the other one leaves free
    int gcLimit = plSize < 5 ? 10 - plSize : plSize < 1 ? 6 : 5;
    int plLimit = gcSize < 5 ? 10 - gcSize : 5;
    for (int i = 0; i < plSize && i < plLimit; i++)
      res.add(pls.get(i));
    for (int j = 0; j < gcSize && j < gcLimit; j++)
      res.add(gcl.get(j));
    return res;
  }

  public class SearchFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults res = new FilterResults();
      String q;
      // constraint is null when the filter is cleared. Short queries become empty, which lists
      // every saved place and clears the geocode results.
      if (constraint != null && ((constraint.toString().length() >= 3) || forceQuery))
        q = constraint.toString().toLowerCase(Locale.getDefault());
      else
        q = "";
      forceQuery = false;

      // The geocode reply updates allItems on its own through handleGeocodeResults, separately
      // from this filter pass.
      queryGeocode(q);
      List<Place> retVal = new ArrayList<>();
      // This snapshot can hold the previous query's geocode results. publishResults ignores these
      // values and merges again.
      List<Place> gcl = geocodeResults;
      searchResults = searchPlaces(q);
      retVal.addAll(gcl);
      retVal.addAll(searchResults);
      res.count = retVal.size();
      res.values = retVal;
      return res;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
      return ((Place) resultValue).title;
    }

    @Override
    protected void publishResults(CharSequence constraint,
                                  FilterResults results) {
      // Runs on the UI thread, so it can swap allItems and notify directly.
      List<Place> res = mergeResults();
      synchronized (allItems) {
        allItems.clear();
        allItems.addAll(res);
        notifyDataSetChanged();
      }
    }

  }
}
