// Stand-in for the feed publisher: a static file server on http://localhost:18080/ serving the sample
// RSS (podcast with enclosures), Atom and RDF feeds and the podcast's media file from resources feeds/.
package app.stub.feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class FeedServer {
    private static HttpServer server;

    /**
     * Starts the server once per JVM; its threads are daemons. A port already taken counts as served
     * (another class loader's copy of this class, e.g. a second Robolectric sandbox, serves it).
     */
    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] body = null;
                try (InputStream in = FeedServer.class.getResourceAsStream("/feeds/" + name)) {
                    if (in != null && !name.isEmpty() && !name.contains("/")) body = in.readAllBytes();
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                            : name.startsWith("atom") ? "application/atom+xml" : "application/xml");
                    boolean head = "HEAD".equals(exchange.getRequestMethod());
                    exchange.sendResponseHeaders(200, head ? -1 : body.length);
                    if (!head) exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "feed-server");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread takes the daemon flag of the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("feed server cannot start on port 18080", e);
        }
    }
}
