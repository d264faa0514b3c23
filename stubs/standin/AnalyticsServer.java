/*
 * Stand-in for the analytics server that SessionInformation posts to, which is not to be had here:
 * a loopback HTTP server that gunzips each request body, keeps it, and answers with the status
 * that the caller sets (200 until set).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {

    private final HttpServer server;
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private volatile int status = 200;

    public AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            // Kept once answered, so that a caller who has it can stop the server at once.
            bodies.add(body.toString("UTF-8"));
        });
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/session";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The next body received, or null when none arrives within the time given.
     */
    public String nextBody(long millis) throws InterruptedException {
        return bodies.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
