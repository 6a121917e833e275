/*
 * Wires HttpUriRequestEncoder, HttpTransport and SimpleMapSyncEventConsumer together by hand and
 * delivers one event built from an empty context. Results are awaited with ten-second polls rather
 * than read at once: the server's recorded body on success, and the failures queue filled by the
 * exception handler on error.
 */
package com.prirarix.jump.bp.channel.http;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirarix.jump.bp.RecordingServer;
import com.prirarix.jump.bp.channel.http.interceptors.HttpUriRequestEncoder;
import com.prirarix.jump.bp.core.impl.DefaultContextEx;
import com.prirarix.jump.bp.sync.SyncEvent;
import com.prirarix.jump.bp.sync.SyncEventExceptionHandler;
import com.prirarix.jump.bp.sync.impl.SimpleMapSyncEventConsumer;
import com.prirarix.jump.bp.sync.impl.SimpleMapSyncEventProvider;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SimpleMapSyncEventConsumer delivering through HttpTransport to a local server.
 */
public class HttpTransportTest {
    /**
     * Records each handler call as its kind, comm or channel, followed by the exception message.
     */
    BlockingQueue<String> failures = new LinkedBlockingQueue<>();
    /**
     * The payload comes from the provider with a bare context; its content is not asserted, only
     * that it arrives intact.
     */
    SyncEvent<Map<String, Object>> event = new SimpleMapSyncEventProvider().provideEntity(new DefaultContextEx());

    /**
     * Builds a fresh encoder, transport and consumer on each call, so that each delivery goes only
     * to the given url.
     */
    void consume(String url) {
        HttpUriRequestEncoder encoder = new HttpUriRequestEncoder();
        encoder.setUrl(url);
        HttpTransport transport = new HttpTransport();
        transport.setRequestEncoder(encoder);
        SimpleMapSyncEventConsumer consumer = new SimpleMapSyncEventConsumer();
        consumer.setTransport(transport);
        consumer.setExceptionHandler(new SyncEventExceptionHandler<Map<String, Object>>() {
            public void handleCommException(SyncEvent<Map<String, Object>> entity, Throwable e) {
                failures.add("comm: " + e.getMessage());
            }

            public void handleChannelException(SyncEvent<Map<String, Object>> entity, Throwable e) {
                failures.add("channel: " + e.getMessage());
            }
        });
        consumer.consume(event);
    }

    @Test
    public void deliversTheEventAsJson() throws Exception {
        RecordingServer server = new RecordingServer();
        consume(server.url());
        // The received body, parsed as JSON, must equal the payload map.
        assertEquals(event.getPayload(), new ObjectMapper().readValue(server.next(), Map.class));
    }

    @Test
    public void failuresReachTheExceptionHandler() throws Exception {
        // Binding and then closing a loopback socket gives a port that is most likely unused, so
        // the connection is refused and is reported as a comm failure.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        consume("http://127.0.0.1:" + socket.getLocalPort() + "/");
        assertTrue(failures.poll(10, TimeUnit.SECONDS).startsWith("comm: "));

        RecordingServer server = new RecordingServer();
        // A 500 reply also counts as a comm failure, and the status appears in the message.
        server.status = 500;
        consume(server.url());
        assertTrue(failures.poll(10, TimeUnit.SECONDS).startsWith("comm: http status 500"));
    }
}
