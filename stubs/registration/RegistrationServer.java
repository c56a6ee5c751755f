// Stand-in for the registration server (cannot be had here): takes each registration POSTed as
// JSON to /registrations, keeps it, and answers with what it stored (the JSON with an "id").
// Start it beside the app with: java -cp target/classes registration.RegistrationServer [port]
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegistrationServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/registrations", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored registrations, oldest first, as the server answered them. */
    public List<String> getRegistrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody()).trim();
        int status;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "{\"error\":\"POST only\"}";
        } else if (!body.startsWith("{") || !body.endsWith("}")) {
            status = 400;
            reply = "{\"error\":\"a JSON object is expected\"}";
        } else {
            synchronized (registrations) {
                String inner = body.substring(1, body.length() - 1).trim();
                reply = "{\"id\":" + (registrations.size() + 1) + (inner.isEmpty() ? "" : "," + inner) + "}";
                registrations.add(reply);
            }
            status = 201;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Registration server listening on 127.0.0.1:" + server.server.getAddress().getPort());
    }
}
