/*
 * STAND-IN for the remote service that sync events are sent to. That service is outside this
 * project; this small server lets the example and its users see events arrive.
 *
 * Run: java stubs/GspService.java [PORT]   (default 8090, bound to 127.0.0.1)
 *
 * It accepts a POST, prints the JSON it received, and answers a JSON reply built from it: the
 * received TransCode and transNo, a success flag and the size of what it received. Other methods
 * get 405.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GspService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GspService::handle);
        server.start();
        System.out.println("sync event stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"success\":\"0\",\"error\":\"POST only\"}");
            return;
        }
        String json = read(exchange.getRequestBody());
        System.out.println("received: " + json);
        String reply = "{\"TransCode\":" + field(json, "TransCode") + ",\"transNo\":" + field(json, "transNo")
                + ",\"success\":\"1\",\"receivedBytes\":" + json.getBytes(StandardCharsets.UTF_8).length + "}";
        reply(exchange, 200, reply);
    }

    /** The string value of the first field of that name, as a JSON literal, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
