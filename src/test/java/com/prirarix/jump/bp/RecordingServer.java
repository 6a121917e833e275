/*
 * A test HTTP server bound to an ephemeral loopback port. Every request, on any path, has its body
 * queued as UTF-8 text and gets a fixed JSON reply carrying the current status. Tests pass url()
 * to a client and call next() to wait for what arrived.
 */
package com.prirarix.jump.bp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StreamUtils;

/**
 * A server on 127.0.0.1 that records the bodies it receives and answers JSON with the set status.
 */
public class RecordingServer {
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Volatile because a test changes it while the server's handler thread reads it.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public RecordingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            byte[] reply = "{\"ok\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String next() throws InterruptedException {
        // Returns null when nothing arrives within ten seconds.
        return bodies.poll(10, TimeUnit.SECONDS);
    }
}
