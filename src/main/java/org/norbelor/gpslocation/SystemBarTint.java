/*
 * Remembers which system bars to tint and colours only those when setTintColor runs. The enable
 * flags must be set before that call, because the colour is applied only then and is not reapplied
 * when a flag changes later.
 */
package org.norbelor.gpslocation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;

/**
 * Colours the system bars that are enabled; system bar colours exist from API 21.
 */
public class SystemBarTint {
  private final Window window;
  private boolean statusBar;
  private boolean navigationBar;

  public SystemBarTint(Activity activity) {
    window = activity.getWindow();
  }

  public void setStatusBarTintEnabled(boolean enabled) {
    statusBar = enabled;
  }

  public void setNavigationBarTintEnabled(boolean enabled) {
    navigationBar = enabled;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void setTintColor(int color) {
    // Below API 21 the call does nothing, which is the runtime check that the @TargetApi
    // annotation above relies on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      return;
    if (statusBar)
      window.setStatusBarColor(color);
    if (navigationBar)
      window.setNavigationBarColor(color);
  }
}
