/*
 * Stand-in for the vendor's server (not the real one), for tests and tries on this machine.
 * It answers the licence check, and always refuses it.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=vendorserver.VendorServer -Dexec.args=8080
 * then point the app's "api_url" setting in "MyPrefs" at http://127.0.0.1:8080/api/
 */
package vendorserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VendorServer {

    private final HttpServer server;
    private final Gson gson = new Gson();

    /** Starts on the given port of this machine's loopback; 0 takes a free one. */
    public VendorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/customers/validity", exchange -> send(exchange, 200, false, "Licence not valid", List.of()));
        server.start();
    }

    /** The address to put in "api_url". */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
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
