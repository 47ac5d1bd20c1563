// Stand-in server: the SDK config server on localhost, refusing every request as a licence server does.
package com.yolanda.health.qnblesdk.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the vendor's config server (the licence check behind NetUtils.initSdk), on this
 * machine. It always refuses: every request gets HTTP 403 with code 50000 (invalid app id).
 */
public class RefusingConfigServer implements AutoCloseable {

    private final HttpServer server;

    public RefusingConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":\"50000\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give NetUtils through the qn.sdk.server property */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
