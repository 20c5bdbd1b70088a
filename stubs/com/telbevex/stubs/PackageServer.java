/*
 * Stand-in for the app's package server, www.download-host.example, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the files of a folder under /mobile/jtbres/ and answers 404 for what it lacks. A client
 * reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port()).
 */
package com.telbevex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PackageServer implements AutoCloseable {
    private static final String PREFIX = "/mobile/jtbres/";
    private final HttpServer server;

    public PackageServer(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(PREFIX.length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
