package org.norbelor.gpslocation.res;

import org.norbelor.gpslocation.R;

public class RatingStyleable {
  /**
   * Read by index: 0 star count, 1 empty star, 2 filled star, 3 star size.
   */
  public static final int[] rating_bar_view = R.styleable.rating_bar_view;
}
