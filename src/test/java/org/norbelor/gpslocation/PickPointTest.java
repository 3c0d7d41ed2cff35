/*
 * Checks how a moved map centre is reverse-geocoded and shown: the address lines, their fallbacks,
 * and the switch between the own-location hint and the address panel.
 */
package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PickPointTest extends AppTest {
  @Test
  public void dragShowsTheCentresAddressAndGo() throws Exception {
    // Set before start, so the very first lookup already gets this address.
    GeocoderAnswer.addresses = Arrays.asList(address("Baker Street", "London", "United Kingdom"));
    start();
    drag(100, 0);
    // Dragging right by 100 px leaves the centre west of where it started.
    assertTrue(camera().longitude < DEFAULT_LNG);
    // Street and city are joined with ", " on one line, and the country gets its own line.
    waitFor(() -> text(R.id.city_txt).equals("Baker Street, London"));
    assertEquals("Change location to", text(R.id.change_txt));
    assertEquals("United Kingdom", text(R.id.country_txt));
    assertTrue(shown(R.id.address_layout));
    assertFalse(shown(R.id.inst_layout));
    assertTrue(shown(R.id.start_wrap));
    assertEquals("Go", text(R.id.start_btn));
    assertTrue(shown(R.id.radar_inactive));
  }

  @Test
  public void addressFallsBackToAdminAreaThenFeatureThenUnknown() throws Exception {
    start();
    Address admin = address(null, null, "France");
    // With no street or city, the admin area fills the city line.
    admin.setAdminArea("Brittany");
    GeocoderAnswer.addresses = Arrays.asList(admin);
    moveCamera(48, -3);
    waitFor(() -> text(R.id.city_txt).equals("Brittany"));

    Address feature = address(null, null, null);
    // With only a feature name, that name is used and the empty country line is hidden.
    feature.setFeatureName("Mont Blanc");
    GeocoderAnswer.addresses = Arrays.asList(feature);
    moveCamera(45.8326, 6.8652);
    waitFor(() -> text(R.id.city_txt).equals("Mont Blanc"));
    assertFalse(shown(R.id.country_txt));

    // An empty answer gives "Unknown".
    GeocoderAnswer.addresses = Collections.emptyList();
    moveCamera(0, -30);
    waitFor(() -> text(R.id.city_txt).equals("Unknown"));
    assertFalse(shown(R.id.country_txt));
  }

  @Test
  public void withinATenThousandthOfADegreeIsTheOwnLocation() {
    start();
    // An offset of 0.00009 on both axes stays inside the threshold, so the own-location hint
    // shows.
    moveCamera(DEFAULT_LAT + 0.00009, DEFAULT_LNG - 0.00009);
    assertTrue(shown(R.id.inst_layout));
    assertFalse(shown(R.id.address_layout));
    // A latitude difference of 0.0001 alone already counts as another place and brings up the
    // address panel.
    moveCamera(DEFAULT_LAT + 0.0001, DEFAULT_LNG);
    assertTrue(shown(R.id.address_layout));
    assertFalse(shown(R.id.inst_layout));
  }
}
