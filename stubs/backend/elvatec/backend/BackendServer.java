/*
 * Stand-in for the app's HTTP backend, which is not part of this project: a small server on this
 * machine that answers the app's calls (see the README) from data seeded from stubs/backend/seed.json
 * and kept in memory while it runs. Tests and the start command start it in their own JVM.
 */
package elvatec.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** Answers one call; the result is sent as its text (JSON objects and arrays as JSON). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
    private static HttpServer server;
    private static Store store;

    public static void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    public static Store store() {
        return store;
    }

    /** Starts the server once, on the port of the elvatec.backend URL (8765 by default). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        URI base = URI.create(System.getProperty("elvatec.backend", "http://localhost:8765/"));
        store = new Store();
        Accounts.register();
        Catalogue.register();
        Social.register();
        Orders.register();
        Chat.register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 50);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", BackendServer::serve);
        server.start();
    }

    /** Forgets every change: the store is seeded anew. */
    public static synchronized void reset() throws Exception {
        store = new Store();
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Handler handler = null;
            for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    handler = e.getValue();
                    break;
                }
            }
            if (handler == null) {
                send(ex, 404, "text/plain", "no such call".getBytes("UTF-8"));
                return;
            }
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) body.write(b, 0, n);
            Request request = new Request(ex, body.toByteArray(), store);
            Object answer;
            synchronized (BackendServer.class) {
                answer = handler.handle(request);
            }
            if (answer instanceof byte[]) {
                send(ex, 200, request.contentType, (byte[]) answer);
            } else {
                boolean json = answer instanceof org.json.JSONObject || answer instanceof org.json.JSONArray;
                send(ex, 200, json ? "application/json" : "text/html; charset=utf-8", String.valueOf(answer).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in at " + System.getProperty("elvatec.backend", "http://localhost:8765/"));
        Thread.currentThread().join();
    }
}
