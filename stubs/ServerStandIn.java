// Stand-in for the app's own server, which is not to be had here. It answers only what the
// app calls: GET /api/version with the JSON that ServerConfigActivity checks, and GET / with a
// plain page for MainActivity's WebView. Run: java stubs/ServerStandIn.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServerStandIn {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/version")) {
                send(exchange, 200, "application/json",
                        "{\"ok\": true, \"name\": \"Integrador Omni (stand-in)\", \"version\": \"stand-in\"}");
            } else if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<!doctype html><html><body style=\"background:#060A12;color:#E5E7EB\">"
                                + "<h1>Servidor de teste</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
