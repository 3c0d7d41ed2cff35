package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaceTest extends AppTest {
  @Test
  public void coordinatesAreCachedById() {
    Place chosen = new Place("Baker Street", "id1", app);
    chosen.lat = 51.5237;
    chosen.lng = -0.1585;
    chosen.saveToCache();
    Place again = new Place("Another title", "id1", app);
    assertEquals(51.5237, again.getLatLng().latitude, 0);
    assertEquals(-0.1585, again.getLatLng().longitude, 0);
    assertNull(new Place("Baker Street", "id2", app).getLatLng());
  }
}
