/*
 * Inflates the rate-us layout and hooks its rating_bar_view, so a single tap on a star both
 * records the choice and ends the dialog.
 */
package org.norbelor.gpslocation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stores the chosen number of stars as rate_us_stars in "conf", then closes.
 */
public class RateUsDialog extends DialogFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_rate_us, container, false);
    ((rating_bar_view) root.findViewById(R.id.rating_bar)).set_onratinglistener(new rating_bar_view.OnRatingListener() {
      @Override
      public void onRatingSelected(Object bindObject, int stars) {
        // apply() updates the in-memory preferences at once and writes the file later, so anything
        // reading "conf" right after sees the new count.
        getActivity().getSharedPreferences("conf", Context.MODE_PRIVATE).edit()
                .putInt("rate_us_stars", stars).apply();
        dismiss();
      }
    });
    return root;
  }
}
