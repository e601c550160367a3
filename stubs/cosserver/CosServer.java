/*
 * Stand-in for the object-storage (COS) server that ReportBase.upload2Cos sends files to. It runs
 * on the JDK's HTTP server at loopback: each PUT is recorded and stored under its path (in memory,
 * and under a folder when one is given); a request it cannot store gets a 4xx.
 * Manual run: java cosserver.CosServer <port> <dir>
 */
package cosserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class CosServer {
    public static class Request {
        public final String method;
        public final String path;
        public final String authorization;
        public final byte[] body;

        Request(String method, String path, String authorization, byte[] body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** Every request received, in order. */
    public final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /** Stored objects by path. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final File dir;

    public CosServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body));
        int code;
        if (!"PUT".equals(method)) {
            code = 405;
        } else if (path.endsWith("/") || path.contains("..")) {
            code = 400;
        } else {
            objects.put(path, body);
            if (dir != null) {
                File file = new File(dir, path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
            }
            code = 200;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CosServer server = new CosServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cos server on 127.0.0.1:" + server.getPort());
    }
}
