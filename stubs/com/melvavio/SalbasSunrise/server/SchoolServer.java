// Stand-in for the school's server, which can't be had here: on the JDK's own HTTP server it serves the two
// calls the app makes, POST Mobile/Register (token) and POST Mobile/Subscription (cat, topic, subscription).
// It keeps the registered tokens and each topic's category and state, answers "Success" to a request that
// carries its fields and 400 to one that lacks them. Start: java -cp target/classes ...server.SchoolServer PORT
package com.melvavio.SalbasSunrise.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolServer {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> subscriptions = new ConcurrentHashMap<>();

    public SchoolServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/Mobile/Register", exchange -> {
            Map<String, String> form = readForm(exchange);
            boolean ok = form.containsKey("token");
            if (ok) tokens.add(form.get("token"));
            answer(exchange, ok);
        });
        server.createContext("/Mobile/Subscription", exchange -> {
            Map<String, String> form = readForm(exchange);
            boolean ok = form.containsKey("cat") && form.containsKey("topic") && form.containsKey("subscription");
            if (ok) subscriptions.put(form.get("topic"), new String[]{form.get("cat"), form.get("subscription")});
            answer(exchange, ok);
        });
    }

    public SchoolServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public Set<String> getTokens() {
        return tokens;
    }

    /** The topic's category and subscription state ("true" or "false"), or null when never reported. */
    public String[] getSubscription(String topic) {
        return subscriptions.get(topic);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (!"POST".equals(exchange.getRequestMethod())) return form;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, boolean ok) throws IOException {
        byte[] text = (ok ? "Success" : "Missing fields").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    public static void main(String[] args) throws IOException {
        new SchoolServer(Integer.parseInt(args[0])).start();
    }
}
