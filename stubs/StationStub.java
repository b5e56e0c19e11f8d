/*
 * Stand-in for the station's now-playing API server, which can't be had here. It is not the
 * station's server: it answers the two calls the app makes from a play log, and serves no audio.
 *
 *   java stubs/StationStub.java <port> <log file>
 *
 * The log holds one track a line, "Artist - Song", optionally followed by "|" and the name of an
 * image file beside the log. GET .../NowPlaying answers the last line, GET .../History the lines
 * before it, newest first; any other path serves the file of that name from the log's folder
 * (artwork, the station logo). The log is read at every request, so an appended line is on air.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StationStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, log.toAbsolutePath());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path log) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                tracks.add(line);
            }
        }
        String json;
        if (name.equals("NowPlaying")) {
            json = tracks.isEmpty() ? "{}"
                    : "{\"current_track\":" + track(tracks.get(tracks.size() - 1), base, "artwork_url_large") + "}";
        } else if (name.equals("History")) {
            List<String> history = new ArrayList<>();
            for (int i = tracks.size() - 2; i >= 0; i--) {
                history.add(track(tracks.get(i), base, "artwork_url"));
            }
            json = "{\"tracks\":[" + String.join(",", history) + "]}";
        } else {
            Path file = log.resolveSibling(name);
            if (name.isEmpty() || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(file));
            return;
        }
        send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String track(String line, String base, String artworkKey) {
        String[] parts = line.split("\\|", 2);
        String artwork = parts.length > 1 ? base + parts[1].trim() : "";
        return "{\"title\":" + quote(parts[0].trim()) + ",\"" + artworkKey + "\":" + quote(artwork) + "}";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
