package org.norbelor.gpslocation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (README: the start command): opens map_activity from its
 * launcher intent, with the geocoder replacement of stubs/ started and set, and shows what the
 * screen shows: target/screen.png and the visible texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    startGeocoder();
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("org.norbelor.gpslocation");
    map_activity activity = Robolectric.buildActivity(map_activity.class, launcher).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screen.png");
    printTexts(root);
  }

  /** Starts the geocoder replacement of stubs/ on this machine and points geocode_url at it. */
  static HttpServer startGeocoder() throws IOException {
    HttpServer geocoder = opencage.GeocodeServer.start(0, Paths.get("stubs/geocoder/opencage/places.tsv"));
    RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE).edit().putString(
        "geocode_url", "http://127.0.0.1:" + geocoder.getAddress().getPort() + "/geocode/v1/json").apply();
    return geocoder;
  }

  private static void printTexts(View view) {
    if (!view.isShown())
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
