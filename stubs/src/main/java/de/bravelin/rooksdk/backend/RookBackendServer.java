/* Stand-in for the Rook payment backend: a local HTTP server answering the two POST endpoints of
   de.bravelin.rooksdk.sdk.network.NetworkService from the request it gets. The client finds it through -Drook.baseUrl. */
package de.bravelin.rooksdk.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public class RookBackendServer {
    private final HttpServer server;
    private final Map<Long, String> paymentTokens = new LinkedHashMap<>();
    private long lastOrderId;

    public RookBackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/user-validation", exchange -> handle(exchange, this::validateUser));
        server.createContext("/user-payments", exchange -> handle(exchange, this::createPayment));
        server.start();
    }

    public static RookBackendServer start(int port) throws IOException {
        return new RookBackendServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, UnaryOperator<JsonObject> endpoint) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            JsonElement request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            if (!request.isJsonObject()) {
                throw new JsonParseException("The body must be a JSON object");
            }
            answer = endpoint.apply(request.getAsJsonObject());
        } catch (JsonParseException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new JsonParseException("Missing " + key);
        }
        return value.getAsString();
    }

    // Privonor is open to every user of an app that names itself.
    private JsonObject validateUser(JsonObject request) {
        text(request, "userId");
        JsonArray methods = new JsonArray();
        if (request.has("appId") && !request.get("appId").isJsonNull()) {
            methods.add("Privonor");
        }
        JsonObject answer = new JsonObject();
        answer.add("payments", methods);
        return answer;
    }

    private synchronized JsonObject createPayment(JsonObject request) {
        String userId = text(request, "userId");
        String productId = text(request, "productId");
        long orderId = ++lastOrderId;
        String token = orderId + ":" + userId + ":" + productId;
        paymentTokens.put(orderId, token);
        JsonObject settings = new JsonObject();
        settings.addProperty("token", token);
        settings.addProperty("order_id", orderId);
        JsonObject statusCode = new JsonObject();
        statusCode.addProperty("code", 0);
        statusCode.addProperty("message", "OK");
        JsonObject payment = new JsonObject();
        payment.addProperty("method", "Privonor");
        payment.add("settings", settings);
        payment.add("statusCode", statusCode);
        JsonArray payments = new JsonArray();
        payments.add(payment);
        JsonObject answer = new JsonObject();
        answer.add("payments", payments);
        return answer;
    }
}
