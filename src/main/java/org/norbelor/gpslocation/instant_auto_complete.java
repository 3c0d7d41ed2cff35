package org.norbelor.gpslocation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class instant_auto_complete extends AutoCompleteTextView {

  public instant_auto_complete(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Filters again on the text now in the field, so the list shows at once.
   */
  public void refreshSuggestions() {
    performFiltering(getText(), 0);
  }
}
