/*
 * Stand-in for the podcast and RSS hosts the app reads from, which cannot be reached here: a
 * small web server on this machine that serves the files of one folder (feeds, audio, status
 * pages). The app's track arrays and feed setting point at it.
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    /** The port the app's settings name. */
    public static final int PORT = 8089;

    private final HttpServer server;

    /** Serves the files under root at http://localhost:port/. */
    public FeedServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
    }

    /** The served folder of this repository, on the app's port. */
    public static FeedServer standard() throws IOException {
        return new FeedServer(new File("stubs/feedserver/files"), PORT);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        if (name.endsWith(".wav"))
            return "audio/wav";
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    public FeedServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }
}
