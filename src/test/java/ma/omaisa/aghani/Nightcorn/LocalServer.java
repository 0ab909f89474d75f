package ma.omaisa.aghani.Nightcorn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of stubs/www on http://localhost:8765/, the address the playlists' remote entries name.
 */
public final class LocalServer {
    public static final File ROOT = new File("stubs/www");
    private static HttpServer server;

    private LocalServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8765), 0);
        } catch (BindException e) {
            // Another test run on this machine already serves the same files
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            // Comparing canonical paths turns away requests that climb out of ROOT with ..; these
            // and paths that are not files get 404 with no body.
            if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/x-wav";
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            // The whole file is in memory, so its exact length is sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
