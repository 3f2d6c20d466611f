package com.za2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Stand-in for the podcast's web host, which cannot be had here: a static file server on this
 * machine's loopback address. A request for http://HOST/PATH is answered with the file
 * ROOT/HOST/PATH, whether it comes in proxy form (the JVM's http.proxyHost pointed here by
 * useAsProxy) or directly; anything else gets 404.
 */
public class StubWebHost implements Closeable {
    private final HttpServer server;
    private final File root;

    public StubWebHost(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points the JVM's HTTP proxy setting at this host, so the app's http:// URLs reach it
     * unchanged.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            File file = new File(new File(root, host), uri.getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : file.length());
            if (!head) {
                try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
