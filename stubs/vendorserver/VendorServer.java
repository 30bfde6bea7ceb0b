/*
 * Stand-in for the vendor's server (not the real one), for tests and tries on this machine.
 * It answers the licence check, and always refuses it (status "expired"), and the website calls:
 * each site (named by the agent's phone) keeps its products and leads in memory; products get ids,
 * leads get dates.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=vendorserver.VendorServer
 * (port 8080), then point the app's "api_url" setting in "MyPrefs" at http://127.0.0.1:8080/api/
 */
package vendorserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

    private final HttpServer server;
    private final Gson gson = new Gson();
    private static final Pattern WEBSITE_PATH = Pattern.compile("/api/websites/([^/]+)/(products|leads)(?:/(\\d+))?");
    // Per site (phone): its products and its leads, each item a JSON object. A site exists once
    // it is first named.
    private final Map<String, List<Map<String, Object>>> products = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> leads = new HashMap<>();
    private int nextProductId = 1;

    /** Starts on the given port of this machine's loopback; 0 takes a free one. */
    public VendorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/customers/validity", exchange -> send(exchange, 200, false, "Licence not valid",
                List.of(Map.of("status", "expired"))));
        server.createContext("/api/websites/", this::website);
        server.start();
    }

    /** The address to put in "api_url". */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * GET and POST on websites/{phone}/products or /leads, DELETE on websites/{phone}/products/{id}.
     * The server's one dispatcher thread handles one exchange at a time.
     */
    private void website(HttpExchange exchange) throws IOException {
        Matcher m = WEBSITE_PATH.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        if (!m.matches()) {
            send(exchange, 404, false, "Not found", List.of());
            return;
        }
        boolean isProducts = m.group(2).equals("products");
        List<Map<String, Object>> items = (isProducts ? products : leads).computeIfAbsent(m.group(1), k -> new ArrayList<>());
        if (m.group(3) != null) {
            int id = Integer.parseInt(m.group(3));
            if (isProducts && method.equals("DELETE") && items.removeIf(p -> p.get("id").equals(id))) {
                send(exchange, 200, true, "Product deleted", List.of());
            } else {
                send(exchange, 404, false, "Product not found", List.of());
            }
        } else if (method.equals("GET")) {
            send(exchange, 200, true, "OK", items);
        } else if (method.equals("POST")) {
            Map<String, Object> item = new LinkedHashMap<>();
            if (isProducts) item.put("id", nextProductId++);
            item.putAll(gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class));
            if (!isProducts) item.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            items.add(item);
            send(exchange, 200, true, isProducts ? "Product added" : "Enquiry received", List.of(item));
        } else {
            send(exchange, 405, false, "Method not allowed", List.of());
        }
    }

    private void send(HttpExchange exchange, int status, boolean success, String message, List<?> data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("success", success);
        envelope.put("message", message);
        envelope.put("data", data);
        byte[] body = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Vendor server stand-in at " + server.apiUrl());
    }
}
