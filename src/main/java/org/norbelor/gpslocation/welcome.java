package org.norbelor.gpslocation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The terms screen, started by map_activity for request 3 until the terms are accepted.
 */
public class welcome extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.welcome);
  }

  public void accept(View v) {
    setResult(10);
    finish();
  }

  public void close(View v) {
    setResult(20);
    finish();
  }
}
