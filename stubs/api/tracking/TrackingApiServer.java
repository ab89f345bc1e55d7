/*
 * Stand-in for the two tracking APIs that the services post to, which can't be had here. It serves
 * POST /api/race-events/{eventId}/positions/batch (GpsTrackingService) and POST /api/outdoor/tracking
 * (OutdoorGpsTrackingService) on a loopback port, parses each body, keeps what it receives per event
 * and per group, prints a line per batch, and answers 201, or 400 for a body without the fields the
 * services send. Start it alone with: java stubs/api/tracking/TrackingApiServer.java [port]
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrackingApiServer {

    /** One posted batch: its parsed body and the headers that authenticate it. */
    public record Batch(Map<String, Object> body, String authorization, String cookie) {}

    private static final Pattern EVENT_PATH = Pattern.compile("/api/race-events/([^/]+)/positions/batch");

    private final HttpServer server;
    private final Map<String, List<Batch>> events = new ConcurrentHashMap<>();
    private final Map<String, List<Batch>> groups = new ConcurrentHashMap<>();

    private TrackingApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/race-events/", exchange -> {
            Matcher path = EVENT_PATH.matcher(exchange.getRequestURI().getPath());
            receive(exchange, path.matches() ? path.group(1) : null, events, "positions", "accumulated_distance_m");
        });
        server.createContext("/api/outdoor/tracking", exchange ->
                receive(exchange, null, groups, "reservation_code", "member_id", "points"));
        server.start();
    }

    public static TrackingApiServer start(int port) throws IOException {
        return new TrackingApiServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Batch> eventBatches(String eventId) {
        return events.getOrDefault(eventId, Collections.emptyList());
    }

    public List<Batch> groupBatches(String groupId) {
        return groups.getOrDefault(groupId, Collections.emptyList());
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps the batch under the event id, or under reservation_code when there is none in the path. */
    @SuppressWarnings("unchecked")
    private static void receive(HttpExchange exchange, String key, Map<String, List<Batch>> store, String... fields)
            throws IOException {
        int code = 400;
        try (exchange) {
            Object parsed = null;
            try {
                parsed = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            } catch (RuntimeException badJson) {
                // answered 400 below
            }
            if ("POST".equals(exchange.getRequestMethod()) && parsed instanceof Map
                    && ((Map<String, Object>) parsed).keySet().containsAll(List.of(fields))) {
                Map<String, Object> body = (Map<String, Object>) parsed;
                if (key == null) key = Objects.toString(body.get("reservation_code"), null);
                Object list = body.containsKey("points") ? body.get("points") : body.get("positions");
                if (key != null && list instanceof List) {
                    store.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(new Batch(body,
                            exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestHeaders().getFirst("Cookie")));
                    System.out.println("tracking API: " + exchange.getRequestURI().getPath() + " " + key + ": "
                            + ((List<?>) list).size() + " positions");
                    code = 201;
                }
            }
            exchange.sendResponseHeaders(code, -1);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = read();
            skipSpace();
            if (at != text.length()) throw new IllegalArgumentException("trailing text at " + at);
            return value;
        }

        private Object read() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (next() != '}') {
                    do {
                        skipSpace();
                        String name = string();
                        expect(':');
                        object.put(name, read());
                    } while (take(','));
                }
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                if (next() != ']') {
                    do {
                        array.add(read());
                    } while (take(','));
                }
                expect(']');
                return array;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            if (text.charAt(at++) != '"') throw new IllegalArgumentException("string expected at " + at);
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else {
                        int escape = "bfnrt".indexOf(c);
                        if (escape >= 0) c = "\b\f\n\r\t".charAt(escape);
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private char next() {
            skipSpace();
            return text.charAt(at);
        }

        private boolean take(char c) {
            if (next() != c) return false;
            at++;
            return true;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("'" + c + "' expected at " + at);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Tracking API stand-in on " + server.url() + " (apiBaseUrl of both services)");
    }
}
