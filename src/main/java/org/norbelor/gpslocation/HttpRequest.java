package org.norbelor.gpslocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request, sent off the UI thread as soon as it is built; onResponse is called on that
 * thread.
 */
public abstract class HttpRequest {

  public HttpRequest(final String url) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        onResponse(new Response(fetch(url)));
      }
    }).start();
  }

  public abstract void onResponse(Response response);

  /**
   * Gives the body, or null when the request failed.
   */
  private static String fetch(String url) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; )
        body.write(buf, 0, n);
      return body.toString("UTF-8");
    } catch (IOException e) {
      return null;
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  public static class Response {
    private final String body;

    Response(String body) {
      this.body = body;
    }

    /**
     * Gives an empty object when the request failed or the body is no JSON object.
     */
    public JSONObject getJson() {
      if (body == null)
        return new JSONObject();
      try {
        return new JSONObject(body);
      } catch (JSONException e) {
        return new JSONObject();
      }
    }
  }
}
