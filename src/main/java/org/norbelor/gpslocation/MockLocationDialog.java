package org.norbelor.gpslocation;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells the user to pick this app as the mock location app, showing the steps 0 to 2; the next
 * button on the last step opens the developer options.
 */
public class MockLocationDialog extends DialogFragment {
  private int step = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each step's view gets the listener of its next button as soon as it is built.
    getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        v.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            next();
          }
        });
      }
    }, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_mock, container, false);
    showStep();
    return root;
  }

  private void showStep() {
    HowFragment how = new HowFragment();
    how.setStep(step);
    getChildFragmentManager().beginTransaction().replace(R.id.how_frame, how).commit();
  }

  private void next() {
    if (step < 2) {
      step++;
      showStep();
      return;
    }
    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    dismiss();
  }
}
