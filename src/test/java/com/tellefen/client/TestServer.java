package com.tellefen.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** In-process HTTP server on 127.0.0.1 for the tests; each test gives its handler. */
final class TestServer implements AutoCloseable {
    interface Handler { void handle(HttpExchange x, int n) throws Exception; }

    /** One line a request: method, Range header and X-Auth header ("null" when missing). */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger count = new AtomicInteger();
    private final HttpServer http;

    TestServer(Handler handler) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", x -> {
            Headers h = x.getRequestHeaders();
            requests.add(x.getRequestMethod() + " " + h.getFirst("Range") + " " + h.getFirst("X-Auth"));
            try {
                handler.handle(x, count.getAndIncrement());
            } catch (Exception e) {
                // The client went away, or the handler cut the body short on purpose.
            } finally {
                x.close();
            }
        });
        http.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    /** Answers as a static file server: HEAD with the length and Accept-Ranges; a GET's Range with
     * 206 when ranges is true, else the whole body with 200. Sends at most limit bytes of the body. */
    static void send(HttpExchange x, byte[] body, boolean ranges, int limit) throws IOException {
        Headers out = x.getResponseHeaders();
        if (x.getRequestMethod().equals("HEAD")) {
            out.set("Accept-Ranges", "bytes");
            out.set("Content-Length", String.valueOf(body.length));
            x.sendResponseHeaders(200, -1);
            return;
        }
        String range = ranges ? x.getRequestHeaders().getFirst("Range") : null;
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            String[] r = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) to = Integer.parseInt(r[1]);
            out.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        x.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        x.getResponseBody().write(body, from, Math.min(to - from + 1, limit));
        x.getResponseBody().flush();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
