package com.tortara;

import com.sun.net.httpserver.HttpServer;
import com.tortara.billing.util.HttpUrl;
import com.tortara.platform.NDKPlatform;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A log server on this machine for the tests: NDKPlatform.uploadLogUrl points at it. */
public class LogServer implements AutoCloseable {
    private final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<String>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    public final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";

    public LogServer() throws IOException {
        server.createContext("/", exchange -> {
            posted.add(exchange.getRequestURI().getRawQuery() + "\n" + new String(HttpUrl.readAll(exchange.getRequestBody()), "ISO-8859-1"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        NDKPlatform.uploadLogUrl = url;
    }

    /** The query and the body of the next request, or null when none comes. */
    public String next(int seconds) throws InterruptedException {
        return posted.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
