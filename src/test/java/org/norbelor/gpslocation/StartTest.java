package org.norbelor.gpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void opensOnTheMapWithSavedTypeAtTheDefaultPoint() {
    conf.edit().putInt("map_type", 2).apply();
    start();
    assertEquals(2, map().getMapType());
    assertEquals(DEFAULT_LAT, camera().latitude, 1e-9);
    assertEquals(DEFAULT_LNG, camera().longitude, 1e-9);
    assertFalse(app.getSharedPreferences("settings", 0).getBoolean("first_run", true));
    assertTrue(conf.getLong("first_run_ts", 0) > 0);
    assertEquals(86400000, conf.getLong("rate_popup_interval", 0));
    assertEquals(7, ((ListView) view(R.id.left_drawer)).getAdapter().getCount());
    assertTrue(shown(R.id.search_bar));
    // at the device's own location: the instructions and the inactive radar
    assertTrue(shown(R.id.inst_layout));
    assertTrue(shown(R.id.radar_inactive));
    assertFalse(shown(R.id.start_wrap));
  }
}
