/*
 * Clicks drawer rows 1 to 6 one after another and checks the effect of each: the map-type toggle
 * and its stored value, the rate dialog, an opened page, clearing saved places, and the about box.
 * The second test checks how MenuAdapter highlights row 0 from the stored map type, and that the
 * highlight is reset on a reused view.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerTest extends AppTest {
  private ListView drawer;

  private void choose(int row) {
    // The row index is passed as both position and id. idle() then runs what the click posted.
    drawer.performItemClick(null, row, row);
    idle();
  }

  private String openedUrl() {
    // Each call takes the next started activity off the queue, so calls consume intents in the
    // order they were started.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  @Test
  public void eachRowDoesItsJob() {
    // A place is saved before start so that row 4 has something to clear.
    new PlaceStore(app, "places").put("saved", "{\"id\":\"saved\",\"title\":\"Londinium\",\"lat\":51.51,\"lng\":-0.09}");
    start();
    shadowOf(activity).getNextStartedActivity(); // the terms screen
    drawer = view(R.id.left_drawer);

    // Row 1 toggles the map type, so the two clicks go to satellite and then back to normal.
    choose(1);
    assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
    assertEquals(GoogleMap.MAP_TYPE_SATELLITE, conf.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
    // While the satellite map is on, row 0's text turns blue.
    assertEquals(Color.parseColor("#009cd6"),
        ((TextView) activity.drawerAdapter.getView(0, null, drawer).findViewById(R.id.item_txt)).getCurrentTextColor());
    choose(1);
    assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());

    choose(2);
    // The dialog is the second fragment, after the map fragment.
    RateUsDialog rate = (RateUsDialog) activity.getSupportFragmentManager().getFragments().get(1);
    rating_bar_view stars = rate.getView().findViewById(R.id.rating_bar);
    assertEquals(5, stars.getChildCount());
    // Child 3 is the fourth star, so 4 is the count stored.
    stars.getChildAt(3).performClick();
    idle();
    assertEquals(4, conf.getInt("rate_us_stars", 0));
    // Not being added any more shows the dialog dismissed itself after storing the count.
    assertFalse(rate.isAdded());

    choose(3);
    assertEquals("http://vendor.example/faq#ts_change_location", openedUrl());
    choose(4);
    // Row 4 empties the "places" store that was seeded at the top.
    assertTrue(new PlaceStore(app, "places").getAll().isEmpty());
    choose(5);
    assertEquals("http://vendor.example/legal/sla", openedUrl());
    choose(6);
    // Row 6 opens the about box, with app_name as its title and the manifest's version name as its
    // message.
    AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(about.isShowing());
    assertEquals("1.0", shadowOf(about).getMessage().toString());
    assertEquals("GPS Location", shadowOf(about).getTitle().toString());
  }

  @Test
  public void onlyRowZeroIsHighlightedAndOnlyForTheSatelliteMap() {
    start();
    drawer = view(R.id.left_drawer);
    MenuAdapter menu = activity.drawerAdapter;
    // With no map_type stored, the normal map is assumed and row 0 has no background.
    assertEquals(null, menu.getView(0, null, drawer).getBackground());
    // getView reads the stored type on each call, so the next call shows the highlight without a
    // restart.
    conf.edit().putInt("map_type", GoogleMap.MAP_TYPE_SATELLITE).apply();
    View row0 = menu.getView(0, null, drawer);
    assertEquals(activity.getResources().getColor(R.color.light_gray2), ((ColorDrawable) row0.getBackground()).getColor());
    assertEquals(R.drawable.satellite_blue,
        shadowOf(((ImageView) row0.findViewById(R.id.item_img)).getDrawable()).getCreatedFromResId());
    // a recycled row 0 loses the highlight
    View row1 = menu.getView(1, row0, drawer);
    assertEquals(null, row1.getBackground());
    // The grey text and plain icon come back as well, so every highlighted attribute has to be
    // reset when a row view is reused.
    assertEquals(Color.parseColor("#4d4d4d"), ((TextView) row1.findViewById(R.id.item_txt)).getCurrentTextColor());
    assertEquals(R.drawable.popular,
        shadowOf(((ImageView) row1.findViewById(R.id.item_img)).getDrawable()).getCreatedFromResId());
  }
}
