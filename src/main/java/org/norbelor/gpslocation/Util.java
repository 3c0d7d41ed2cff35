package org.norbelor.gpslocation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util {
  private static final String TAG = "event";

  /**
   * Rounds to the nearest pixel at the display's density.
   */
  public static int dpToPx(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Gives name=value with the value URL-encoded as UTF-8, ready to be joined with '&'.
   */
  public static String urlParam(String name, String value) {
    try {
      return name + "=" + URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void openUrl(String url, Context context) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * The about box: the app's name and its version name from the manifest.
   */
  public static void showAbout(Context context) {
    String version;
    try {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      version = "";
    }
    new AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(version)
            .setPositiveButton(android.R.string.ok, null)
            .show();
  }

  /**
   * Events go to the Android log; no analytics service is used.
   */
  public static void sendEvent(String event) {
    sendEventData(event, "");
  }

  public static void sendEventData(String event, String data) {
    Log.i(TAG, event + " " + data);
  }

  public static void logEvent(String event, String data) {
    sendEventData(event, data);
  }
}
