// Stand-in for the Open-Meteo-style weather server that WeatherRepository calls (this machine has no
// outside network): answers GET /v1/forecast?latitude=..&longitude=.. on the loopback address with
// current readings computed from the coordinates. Run: java -cp target/test-classes
// com.sellarix.paltoscan.stubs.WeatherServerStandIn [port]
package com.sellarix.paltoscan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherServerStandIn {
  private WeatherServerStandIn() {
  }

  /** Starts the server on the loopback address; port 0 takes a free one. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/forecast", WeatherServerStandIn::answer);
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    int status;
    String body;
    try {
      double latitude = Double.parseDouble(query.get("latitude"));
      double longitude = Double.parseDouble(query.get("longitude"));
      // Warmer towards the equator; humidity between 35 and 85 %.
      double temperature = 30 - Math.abs(latitude) * 0.4 + Math.abs(longitude) % 3;
      double humidity = 35 + Math.abs(latitude * 7 + longitude) % 50;
      // The given coordinates come back unchanged, with both readings always present; Open-Meteo
      // snaps coordinates to its grid and returns only the current variables the request names,
      // along with time and unit fields.
      body = String.format(Locale.US,
          "{\"latitude\":%s,\"longitude\":%s,\"current\":{\"temperature_2m\":%.1f,"
              + "\"relative_humidity_2m\":%.0f}}",
          latitude, longitude, temperature, humidity);
      status = 200;
    } catch (NullPointerException | NumberFormatException e) {
      body = "{\"error\":true,\"reason\":\"latitude and longitude are required numbers\"}";
      status = 400;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("Weather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
