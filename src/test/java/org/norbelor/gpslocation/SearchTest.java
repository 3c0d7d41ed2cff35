/*
 * Each test stores the saved place Londinium in the "places" store, starts the map screen and
 * types into its search bar against a local HTTP geocoder, which is stopped after each test and
 * sometimes earlier. Titles are read straight from the bar's adapter, and search sets the text and
 * waits until they match the expected list exactly and in order. Saved matches always come before
 * geocoded ones. The "place_cache" preferences hold geocoded answers under the query text, so
 * tests can check what was cached and get answers with the server stopped.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Searches through the geocoder replacement of stubs/, started on this machine. */
public class SearchTest extends AppTest {
  private HttpServer geocoder;
  private instant_auto_complete bar;

  @Before
  public void startGeocoder() throws Exception {
    // The geocoder and the saved place must exist before start(), so the first search can reach
    // both.
    geocoder = Launch.startGeocoder();
    new PlaceStore(app, "places").put("saved", "{\"id\":\"saved\",\"title\":\"Londinium\",\"lat\":51.51,\"lng\":-0.09}");
    start();
    // The bar can only be looked up once start() has built the screen.
    bar = view(R.id.search_bar);
  }

  @After
  public void stopGeocoder() {
    geocoder.stop(0);
  }

  /**
   * Every adapter item is cast to Place, so any other item type would make this throw
   * ClassCastException.
   */
  private List<String> titles() {
    ListAdapter adapter = bar.getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++)
      titles.add(((Place) adapter.getItem(i)).title);
    return titles;
  }

  /**
   * With no expected titles this waits for an empty list, as search("zzz") does.
   */
  private void search(String text, final String... expected) throws Exception {
    bar.setText(text);
    waitFor(() -> titles().equals(Arrays.asList(expected)));
  }

  @Test
  public void typingListsSavedThenGeocodedAndChoosingStoresAndMoves() throws Exception {
    // The saved Londinium comes first, then the server's matches in its own order. Barcelona is
    // listed because a query word only has to appear inside the address, and "barcelona" contains
    // "lon".
    search("lon", "Londinium", "London, Greater London, United Kingdom",
        "Londonderry, Northern Ireland, United Kingdom", "London, Ontario, Canada", "Barcelona, Catalonia, Spain");
    assertTrue(bar.getAdapter().getItem(0) instanceof ScheduledPlace);
    // Position 2 is Londonderry: 0 is Londinium and 1 is London, Greater London.
    bar.getOnItemClickListener().onItemClick(null, null, 2, 2);
    idle();
    assertEquals(54.9981, camera().latitude, 1e-9);
    assertEquals(-7.30934, camera().longitude, 1e-9);
    // Choosing a geocoded result also stores it among the saved places.
    assertTrue(new PlaceStore(app, "places").getAll().toString().contains("Londonderry"));

    // the same text again is answered from the cache, with no server
    geocoder.stop(0);
    // The text must change before "lon" is typed again, or no new search would start; "zzz"
    // matches nothing saved, and with the server stopped nothing else is found.
    search("zzz");
    // Londonderry now appears twice: once as a saved place after Londinium, and once in the cached
    // geocoded answer.
    search("lon", "Londinium", "Londonderry, Northern Ireland, United Kingdom", "London, Greater London, United Kingdom",
        "Londonderry, Northern Ireland, United Kingdom", "London, Ontario, Canada", "Barcelona, Catalonia, Spain");
  }

  @Test
  public void aSavedPlaceWithoutCoordinatesTakesThemFromTheCacheByIdOrIsRefused() throws Exception {
    // Nowhere has no coordinates anywhere; Nowhen has none among the saved places, but its id
    // "cached" has them in "cache_places".
    new PlaceStore(app, "places").put("none", "{\"id\":\"none\",\"title\":\"Nowhere\"}");
    new PlaceStore(app, "places").put("cached", "{\"id\":\"cached\",\"title\":\"Nowhen\"}");
    new PlaceStore(app, "cache_places").put("cached", "{\"id\":\"cached\",\"lat\":10,\"lng\":20}");
    bar.setText("now");
    waitFor(() -> titles().size() == 2);
    bar.getOnItemClickListener().onItemClick(null, null, titles().indexOf("Nowhere"), 0);
    idle();
    // Choosing Nowhere is refused, so the camera stays at the default point.
    assertEquals(DEFAULT_LAT, camera().latitude, 0);
    bar.getOnItemClickListener().onItemClick(null, null, titles().indexOf("Nowhen"), 0);
    idle();
    // Choosing Nowhen takes its coordinates from "cache_places" under the same id.
    assertEquals(10, camera().latitude, 0);
    assertEquals(20, camera().longitude, 0);
  }

  @Test
  public void theClearButtonShowsWithTextAndEmptiesTheField() {
    // Index 2 of getCompoundDrawables is the right-hand drawable, where the clear button sits.
    assertNull(bar.getCompoundDrawables()[2]);
    bar.setText("lon");
    assertNotNull(bar.getCompoundDrawables()[2]);
    long t = SystemClock.uptimeMillis();
    // The touch lands 10 px inside the right edge, on the clear button.
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() - 10, 10, 0));
    assertEquals("", bar.getText().toString());
    assertNull(bar.getCompoundDrawables()[2]);
  }

  @Test
  public void underThreeLettersOnlySavedPlacesUnlessEnterForcesTheQuery() throws Exception {
    // With two letters, no geocoder request is sent and only the saved match is listed.
    search("lo", "Londinium");
    // The search key sends the query even though it is under three letters.
    bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    waitFor(() -> titles().contains("Oslo, Norway"));
    assertEquals("Londinium", titles().get(0));
    // The cache key is the exact text sent: "lo" is cached, while "lon" was never typed.
    assertTrue(app.getSharedPreferences("place_cache", Context.MODE_PRIVATE).contains("lo"));
    assertFalse(app.getSharedPreferences("place_cache", Context.MODE_PRIVATE).contains("lon"));
  }

  @Test
  public void noMatchOrAFailedAnswerListsOnlySavedPlaces() throws Exception {
    // The server finds nothing for "londi", so only the saved place is listed.
    search("londi", "Londinium");
    geocoder.stop(0);
    // With the server down the request fails, and only the saved place is listed.
    search("lond", "Londinium");
    // Neither the failed answer nor the empty one is cached.
    assertFalse(app.getSharedPreferences("place_cache", Context.MODE_PRIVATE).contains("lond"));
    assertFalse(app.getSharedPreferences("place_cache", Context.MODE_PRIVATE).contains("londi"));
  }

  @Test
  public void atMostTenWithEachListTakingTheRoomTheOtherLeaves() throws Exception {
    PlaceStore places = new PlaceStore(app, "places");
    // Two saved titles start with "aaa" and seven with "bbb".
    String[] saved = {"aaa0", "aaa1", "bbb0", "bbb1", "bbb2", "bbb3", "bbb4", "bbb5", "bbb6"};
    StringBuilder geocoded = new StringBuilder();
    for (int i = 0; i < 9; i++) {
      places.put(saved[i], "{\"id\":\"" + saved[i] + "\",\"title\":\"" + saved[i] + "\",\"lat\":1,\"lng\":" + i + "}");
      geocoded.append(i > 0 ? "," : "").append("{\"formatted\":\"g").append(i).append("\",\"geometry\":{\"lat\":2,\"lng\":").append(i).append("}}");
    }
    // The cache is filled directly. "aaa" gets all nine geocoded entries, g0 to g8. "bbb" is cut
    // just before the g2 entry, so it gets only g0 and g1.
    app.getSharedPreferences("place_cache", Context.MODE_PRIVATE).edit().putString("aaa", "[" + geocoded + "]")
        .putString("bbb", "[" + geocoded.substring(0, geocoded.indexOf(",{\"formatted\":\"g2")) + "]").apply();
    // 2 saved and 9 geocoded entries give 2 + 8, and 7 saved and 2 geocoded give 7 + 2
    bar.setText("aaa");
    // Positions 2 to 9 hold g0 to g7, so g8 is left out to stay at ten.
    waitFor(() -> titles().size() == 10 && titles().subList(2, 10).equals(Arrays.asList("g0", "g1", "g2", "g3", "g4", "g5", "g6", "g7")));
    bar.setText("bbb");
    waitFor(() -> titles().size() == 9 && titles().subList(7, 9).equals(Arrays.asList("g0", "g1")));
  }
}
