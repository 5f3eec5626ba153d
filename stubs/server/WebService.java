// Stand-in for the company's web service behind ZenriLioApplication.getEndpoint(), on loopback. It
// serves the two calls the app makes: GET message/delivered?id=N records N as delivered, and POST
// device/updatepushid records the device's JSON by its UDID. Each answers with a status and what
// it recorded; its caller can read what it holds.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebService {
    private final HttpServer http;
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public WebService() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/message/delivered", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("id=")) {
                answer(exchange, 400, "{\"error\":\"GET message/delivered?id=N\"}");
                return;
            }
            String id = query.substring(3);
            delivered.add(id);
            answer(exchange, 200, new JSONObject(Map.of("delivered", id)).toString());
        });
        http.createContext("/device/updatepushid", exchange -> {
            try {
                JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                if (!"POST".equals(exchange.getRequestMethod()) || !device.has("UDID")) {
                    throw new JSONException("POST a device with its UDID");
                }
                devices.put(device.getString("UDID"), device);
                answer(exchange, 200, device.toString());
            } catch (JSONException e) {
                answer(exchange, 400, new JSONObject(Map.of("error", e.getMessage())).toString());
            }
        });
        http.start();
    }

    /** What getEndpoint() should give to reach this service. */
    public String endpoint() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** The delivered message ids, oldest first. */
    public List<String> delivered() {
        return delivered;
    }

    /** The registered devices by UDID. */
    public Map<String, JSONObject> devices() {
        return devices;
    }

    public void stop() {
        http.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
