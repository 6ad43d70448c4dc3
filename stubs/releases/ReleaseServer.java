/*
 * Stand-in for the releases API that the app's update check reads (no internet here): a small
 * HTTP server answering GET .../releases/latest with {"tag_name": TAG}, and 404 to anything else.
 * Start it, then point the app at it with the system property hyperdesktop.releases_api:
 *   java stubs/releases/ReleaseServer.java 8765 v1.12.15
 *   -Dhyperdesktop.releases_api=http://127.0.0.1:8765/repos/x/y/releases/latest
 */
package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReleaseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("releases on http://127.0.0.1:" + server.getAddress().getPort()
                + "/repos/x/y/releases/latest, tag " + args[1]);
    }

    /** Serves tag on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String tag) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean latest = "GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/releases/latest");
            byte[] body = (latest
                    ? "{\"tag_name\": \"" + tag.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
                    : "{\"message\": \"Not Found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(latest ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private ReleaseServer() {}
}
