package com.mivorio.dev891087.app1017944;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test stand-in for the podcast hosts: an HTTP server on 127.0.0.1 (free port) that the JVM uses
 * as its HTTP proxy while it is open, so every http:// URL (e.g.
 * http://podcasts.example.com/a/ep1.mp3) is answered here by its path. Unknown paths get 404.
 *
 * <pre>
 * try (PodcastHost host = new PodcastHost()) {
 *     host.serve("/a/ep1.mp3", "audio/mpeg", bytes);
 *     ...
 * }
 * </pre>
 */
public final class PodcastHost implements Closeable {

    /**
     * One registered response; a chunkDelayMs of 0 writes the body with no pauses.
     */
    private static final class Body {
        final String contentType;
        final byte[] bytes;
        final long chunkDelayMs;

        Body(String contentType, byte[] bytes, long chunkDelayMs) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.chunkDelayMs = chunkDelayMs;
        }
    }

    /** Bytes written between two pauses of a slow body. */
    public static final int CHUNK = 64 * 1024;

    /**
     * Both maps are concurrent because handle runs on executor threads while the test thread
     * registers bodies and reads counts.
     */
    private final Map<String, Body> bodies = new ConcurrentHashMap<String, Body>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    private final HttpServer server;
    /**
     * Daemon threads let the JVM exit even while a handler is still sleeping between chunks of a
     * slow body.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PodcastHost");
        t.setDaemon(true);
        return t;
    });

    /** Starts the server and points http.proxyHost/http.proxyPort at it. */
    public PodcastHost() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A single context at "/" sends every path to handle.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        // The properties are set only after start, so the proxy port is the one actually bound.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Answers GETs of path (host and query ignored) with body and this Content-Type. */
    public void serve(String path, String contentType, byte[] body) {
        serve(path, contentType, body, 0);
    }

    /** Like serve, but pauses chunkDelayMs after every CHUNK bytes of the body. */
    public void serve(String path, String contentType, byte[] body, long chunkDelayMs) {
        bodies.put(path, new Body(contentType, body, chunkDelayMs));
    }

    /** How many requests reached path. */
    public int requestCount(String path) {
        Integer n = requests.get(path);
        return (n != null) ? n : 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The count is taken before the lookup, so requests for unknown paths that get 404 are
        // counted too.
        requests.merge(path, 1, Integer::sum);
        Body body = bodies.get(path);
        try {
            if (body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", body.contentType);
            exchange.sendResponseHeaders(200, body.bytes.length);
            OutputStream out = exchange.getResponseBody();
            // Writes at most CHUNK bytes per pass. For example, 153600 bytes go out as 65536,
            // 65536 and 22528 bytes. Each piece is flushed, and the pause follows when
            // chunkDelayMs is positive, including after the last piece.
            for (int offset = 0; offset < body.bytes.length; offset += CHUNK) {
                out.write(body.bytes, offset, Math.min(CHUNK, body.bytes.length - offset));
                out.flush();
                if (body.chunkDelayMs > 0)
                    Thread.sleep(body.chunkDelayMs);
            }
            // Reached only when the whole body was written; an interrupted sleep or a failed write
            // jumps to the catch below.
            out.close();
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            // The exchange is closed on every path: after a 404, after a full body, and after an
            // interrupted or failed write.
            exchange.close();
        }
    }

    /** Stops the server and clears the proxy properties. */
    @Override
    public void close() {
        // The proxy is cleared before the server stops, so later connections go direct.
        // shutdownNow interrupts any handler sleeping between chunks, and that handler then ends
        // in handle's InterruptedException catch.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        executor.shutdownNow();
    }
}
