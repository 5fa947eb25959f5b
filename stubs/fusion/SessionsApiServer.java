// Stand-in for the Lucidworks Fusion Sessions API: POST /api/session?realmName=<realm> on loopback.
package fusion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SessionsApiServer {

  /** Arguments: port realm idle-seconds user:password... */
  public static void main(final String[] args) throws IOException {
    final String realm = args[1];
    final String idleSeconds = args[2];
    final Map<String, String> passwords = new HashMap<>();
    for (int i = 3; i < args.length; i++) {
      final int colon = args[i].indexOf(':');
      passwords.put(args[i].substring(0, colon), args[i].substring(colon + 1));
    }
    final HttpServer server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/api/session", exchange -> {
      int status = 401;
      if ("POST".equals(exchange.getRequestMethod())
          && ("realmName=" + realm).equals(exchange.getRequestURI().getRawQuery())) {
        final JsonNode body = new ObjectMapper().readTree(exchange.getRequestBody());
        final String password = passwords.get(body.path("username").asText());
        if (password != null && password.equals(body.path("password").asText())) {
          exchange.getResponseHeaders().add("Set-Cookie", "id=" + UUID.randomUUID() + "; Max-Age=" + idleSeconds);
          status = 201;
        }
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }

}
