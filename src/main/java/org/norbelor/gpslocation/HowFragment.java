/*
 * Shows one step of a how-to screen: the image for the current step comes from a fixed table, and
 * the next button gets a looping frame animation as its background. The button's position is a
 * fraction of the root's measured size, so it is set only after the first global layout pass, once
 * width and height are known. setStep has to be called before the view is created, because both
 * onCreateView and the layout listener read step. Step 2 keeps the button where the layout file
 * puts it.
 */
package org.norbelor.gpslocation;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class HowFragment extends android.support.v4.app.Fragment {
    /**
     * Indexed by step, so step must stay within 0..2 or inflation throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] STEP_IMAGES = {
      R.drawable.how_step_1, R.drawable.how_step_2, R.drawable.how_step_3};
    private int step = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_how, container, false);
        ((ImageView) root.findViewById(R.id.how_img)).setImageResource(STEP_IMAGES[step]);

        final View inner = root.findViewById(R.id.next_btn);
        inner.setBackgroundResource(R.drawable.click_animation);
        // The background is read back after being set in order to get the AnimationDrawable
        // instance to start. The cast needs click_animation to be a frame animation drawable.
        final AnimationDrawable frameAnimation = (AnimationDrawable) inner.getBackground();
        frameAnimation.start();

        return root;
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the placement runs only once. The API 16
                // method replaced the older name, which is why this checks the version and
                // suppresses the deprecation warning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                View inner = root.findViewById(R.id.next_btn);
                RelativeLayout.LayoutParams params;
                // put the button to its place
                switch (step) {
                  case 0:
                    params = (RelativeLayout.LayoutParams) inner.getLayoutParams();
                    alignToEnd(params);
                    // Passing 0 clears CENTER_IN_PARENT, so the layout file's centering no longer
                    // overrides the end alignment and margins.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    // On a root 600 px wide and 1000 px high, this places the button 470 px from
                    // the top and 75 px in from the end edge.
                    params.setMargins(0, (int)(root.getHeight() * .47), (int)(root.getWidth() * .125), 0);
                    break;
                  case 1:
                    params = (RelativeLayout.LayoutParams) inner.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    // Before API 23 the button sits at the end edge, 70% of the way down. From API
                    // 23 on it is centered horizontally at 30% height.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        alignToEnd(params);
                        params.setMargins(0, (int)(root.getHeight() * .7), (int)(root.getWidth() * .05), 0);
                    }
                    else {
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.setMargins(0, (int)(root.getHeight() * .3), 0, 0);
                    }
                    break;
                }
            }
        });
    }

    /**
     * ALIGN_PARENT_END exists only from API 17, so older devices fall back to right alignment.
     */
    private void alignToEnd(RelativeLayout.LayoutParams params) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      else
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
    }

    public void setStep(int step) {
      this.step = step;
    }
}
