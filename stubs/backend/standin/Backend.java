/*
 * Stand-in for the app's backend, which can't be had here (see README). It listens on 127.0.0.1
 * at ServerConfig.PORT and answers the three calls the app makes:
 *  - the licence check always refuses: GET /api/subscription and POST /api/subscription/connect;
 *  - the push part serves the active messages kept in a JSON data file, push-messages.json beside
 *    this file by default, read again on every request.
 * The start command (AppStart) and the tests start it; `main` runs it on its own.
 */
package standin;

import com.belvifen.whatsappstatuts.ServerConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Backend {

    public static final File MESSAGES = new File("stubs/backend/standin/push-messages.json");

    private final HttpServer server;
    private final File messages;

    private Backend(File messages) throws IOException {
        this.messages = messages;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", ServerConfig.PORT), 0);
        server.createContext("/api/subscription", this::licence);
        server.createContext("/api/push/active", this::push);
        server.start();
    }

    public static Backend start(File messages) throws IOException { return new Backend(messages); }

    public void stop() { server.stop(0); }

    /** No code is ever valid here: the check at start and the device connection both refuse. */
    private void licence(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        JsonObject answer = new JsonObject();
        if (ex.getRequestURI().getPath().endsWith("/connect")) answer.addProperty("valid", false);
        answer.addProperty("error", "Code refusé : ce serveur n'active aucun abonnement.");
        send(ex, 403, answer);
    }

    /** {"messages":[...]} with the active messages of the data file. */
    private void push(HttpExchange ex) throws IOException {
        JsonArray active = new JsonArray();
        JsonObject stored = JsonParser.parseString(
                new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement m : stored.getAsJsonArray("messages")) {
            JsonObject msg = m.getAsJsonObject();
            if (msg.has("active") && msg.get("active").getAsBoolean()) active.add(msg);
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", active);
        send(ex, 200, answer);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? new File(args[0]) : MESSAGES);
        System.out.println("Backend stand-in on http://127.0.0.1:" + ServerConfig.PORT);
    }
}
