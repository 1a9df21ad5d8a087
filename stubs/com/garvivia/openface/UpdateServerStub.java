package com.garvivia.openface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app store's update server (NetworkTool.UPDATE_SERVER), which can't be had
 * here. A small HTTP server on 127.0.0.1 at a free port: GET on the update-info path answers 200
 * with a body made from the query it received, 400 when the query is empty (no app asked about);
 * anything else answers 404. A run points the code's fixed host at it with the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=port().
 */
public class UpdateServerStub {
    static final String PATH = "/yongbarservice/appstore/appgoods/getappudateinfo";
    private final HttpServer server;

    public UpdateServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
            body = "not found";
        } else if (query == null || query.isEmpty()) {
            status = 400;
            body = "no app asked about";
        } else {
            status = 200;
            body = "update info for " + query;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
