/*
 * Stand-in for the analytics log collector, a server that can't be had here. A small HTTP server
 * that keeps the body of each POST it receives and answers 200. Tests start it on 127.0.0.1 with
 * port 0 and hand its address to the analytics log as the collector's.
 */
package com.callalin.logcollector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogCollectorStub {
    private final HttpServer server;
    private final List<String> batches = new CopyOnWriteArrayList<>();

    public LogCollectorStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    batches.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The bodies received so far, oldest first.
     */
    public List<String> getBatches() {
        return batches;
    }

    public void stop() {
        server.stop(0);
    }
}
