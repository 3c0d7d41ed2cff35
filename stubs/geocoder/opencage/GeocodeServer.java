// Replacement for the OpenCage geocoding server, which cannot be reached here: a small HTTP server
// that answers GET /geocode/v1/json?q=... from the places in places.tsv beside it, in the form that
// SearchAdapter reads. Start: java stubs/geocoder/opencage/GeocodeServer.java [port] [places file]
package opencage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class GeocodeServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    Path places = Paths.get(args.length > 1 ? args[1] : "stubs/geocoder/opencage/places.tsv");
    HttpServer server = start(port, places);
    System.out.println("geocode_url http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/v1/json");
  }

  /**
   * Serves on 127.0.0.1 at port, 0 for any free one; places has a row a place: formatted address,
   * latitude and longitude, tab-separated.
   */
  public static HttpServer start(int port, Path places) throws IOException {
    final List<String> rows = Files.readAllLines(places, StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/geocode/v1/json", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String q = param(exchange.getRequestURI().getRawQuery(), "q");
        if (q == null || q.trim().isEmpty()) {
          send(exchange, 400, "{\"status\":{\"code\":400,\"message\":\"missing query\"},\"total_results\":0,\"results\":[]}");
          return;
        }
        StringBuilder results = new StringBuilder();
        int total = 0;
        for (String row : rows) {
          String[] f = row.split("\t");
          if (f.length == 3 && matches(f[0], q)) {
            results.append(total++ > 0 ? "," : "").append("{\"formatted\":\"")
                .append(f[0].replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"geometry\":{\"lat\":")
                .append(Double.parseDouble(f[1])).append(",\"lng\":").append(Double.parseDouble(f[2])).append("}}");
          }
        }
        send(exchange, 200, "{\"status\":{\"code\":200,\"message\":\"OK\"},\"total_results\":" + total
            + ",\"results\":[" + results + "]}");
      }
    });
    server.start();
    return server;
  }

  /**
   * Every word of the query is in the address, case aside.
   */
  static boolean matches(String address, String query) {
    String a = address.toLowerCase(Locale.ROOT);
    for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+"))
      if (!a.contains(word))
        return false;
    return true;
  }

  private static String param(String rawQuery, String name) throws IOException {
    if (rawQuery == null)
      return null;
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name))
        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
    }
    return null;
  }

  private static void send(HttpExchange exchange, int code, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
