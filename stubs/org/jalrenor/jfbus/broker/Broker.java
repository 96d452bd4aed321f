// Stand-in for the JFBus broker server, which is not available here: JDK only, keeps in memory what it
// receives and answers the broker protocol of this library's README.
// Run: java stubs/org/jalrenor/jfbus/broker/Broker.java [port]   (default 8057)
package org.jalrenor.jfbus.broker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Broker {

    private final HttpServer server;
    private final Map<String, List<String>> topics = new LinkedHashMap<>();
    private final List<String> producers = new ArrayList<>();

    public Broker(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Broker broker = new Broker(args.length > 0 ? Integer.parseInt(args[0]) : 8057);
        System.out.println("Broker stand-in listening on http://localhost:" + broker.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // "", "api", "v1", then "topics" [name ["events"]] or "producers"
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String resource = method + " " + String.join("/", List.of(path).subList(3, path.length))
                .replaceFirst("^topics/[^/]+", "topics/*");
        int status = 200;
        String answer = "";
        try {
            switch (resource) {
                case "GET topics" -> answer = array(topics.keySet().stream().map(Broker::quote).toList());
                case "PUT topics/*" -> topics.putIfAbsent(path[4], new ArrayList<>());
                case "DELETE topics/*" -> status = topics.remove(path[4]) != null ? 200 : 404;
                case "GET topics/*/events" -> answer = array(topics.getOrDefault(path[4], List.of()));
                case "POST topics/*/events" -> {
                    List<String> events = elements(body);
                    String count = exchange.getRequestHeaders().getFirst("X-Event-Count");
                    if (count != null && Integer.parseInt(count) != events.size()) {
                        throw new IllegalArgumentException("X-Event-Count " + count + " but " + events.size() + " events");
                    }
                    String tenant = exchange.getRequestHeaders().getFirst("x-jfrog-tenant-id");
                    List<String> received = topics.computeIfAbsent(path[4], topic -> new ArrayList<>());
                    events.forEach(event -> received.add(
                            "{\"tenant\":" + (tenant == null ? "null" : quote(tenant)) + ",\"event\":" + event + "}"));
                }
                case "POST producers" -> producers.add(body.strip());
                case "GET producers" -> answer = array(producers);
                default -> status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = quote(String.valueOf(e.getMessage()));
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The top-level elements of a JSON array, as JSON text. */
    static List<String> elements(String json) {
        String text = json.strip();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            throw new IllegalArgumentException("body is not a JSON array");
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(text.substring(start, i).strip());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).strip();
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return elements;
    }

    private static String array(List<String> elements) {
        return "[" + String.join(",", elements) + "]";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
