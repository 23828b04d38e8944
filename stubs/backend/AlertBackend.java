// Stand-in for the app's backend, which cannot be had here: it answers POST /alertas with 201 and
// a new id in JSON, and prints each alert that it received with its token. Nothing else.
// Start it on a port of this machine: java stubs/backend/AlertBackend.java 8080
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class AlertBackend {
    public final HttpServer server;
    /** Each alert as printed, for whoever started the backend in its own process. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private AlertBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/alertas", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "none" : authorization.replaceFirst("^Bearer ", "");
            int id = lastId.incrementAndGet();
            String line = "alerta " + id + " token=" + token + " " + body;
            System.out.println(line);
            received.add(line);
            byte[] answer = ("{\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Starts the backend on the loopback address; port 0 takes a free one. */
    public static AlertBackend start(int port) throws IOException {
        return new AlertBackend(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend on " + start(Integer.parseInt(args[0])).baseUrl());
    }
}
