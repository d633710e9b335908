// Stand-in for the vendor's mobile API, Sentry's store and the app's media host (stubs/: none of
// them can be reached here). An HTTPS server on 127.0.0.1 answers from a JSON data file given at
// start; a CONNECT proxy on 127.0.0.1 leads every host to it, so the code's URLs stay as written.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorApi {

    private static final String SENTRY_HOST = "app.getsentry.com";
    private static final String API_HOST_SUFFIX = "mobileapi.vendor.example";

    private final JsonObject data;
    private final File filesDir;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    /**
     * What the stand-in received.
     */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String authorization;
        public final String sentryAuth;
        public final String body;
        public final int status;

        Request(String method, String host, String path, String authorization, String sentryAuth, String body, int status) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.authorization = authorization;
            this.sentryAuth = sentryAuth;
            this.body = body;
            this.status = status;
        }
    }

    /**
     * Starts the server and the proxy on free ports of 127.0.0.1.
     *
     * @param dataFile  app key and secret, Sentry key, config, beacon and geofence info
     * @param filesDir  the files served on the media hosts
     * @param keyStore  the PKCS12 key store (password changeit) made by make-keys.sh
     */
    public VendorApi(File dataFile, File filesDir, File keyStore) throws Exception {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        this.filesDir = filesDir;

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();

        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptProxyConnections, "standin-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /**
     * Points this JVM's HTTPS connections at the proxy.
     */
    public void useAsProxy() {
        final Proxy https = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(https);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Request> received(String pathPrefix) {
        List<Request> matching = new ArrayList<>();
        for (Request request : received()) {
            if (request.path.startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    public void clear() {
        received.clear();
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String sentryAuth = exchange.getRequestHeaders().getFirst("X-Sentry-Auth");

        int status;
        byte[] answer;
        if (host.endsWith(API_HOST_SUFFIX)) {
            JsonElement json = api(path, authorization);
            status = json == null ? (isAuthorized(authorization) ? 404 : 401) : 200;
            answer = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        } else if (host.equals(SENTRY_HOST)) {
            String project = data.getAsJsonObject("sentry").get("project").getAsString();
            String key = data.getAsJsonObject("sentry").get("key").getAsString();
            boolean accepted = path.equals("/api/" + project + "/store/") && sentryAuth != null
                    && sentryAuth.contains("sentry_key=" + key);
            status = accepted ? 200 : 403;
            // Answers with an empty object, while Sentry's store answers with the stored event's
            // id.
            answer = accepted ? "{}".getBytes(StandardCharsets.UTF_8) : new byte[0];
        } else {
            File file = new File(filesDir, path);
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(filesDir.getCanonicalPath());
            status = found ? 200 : 404;
            answer = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        }
        received.add(new Request(exchange.getRequestMethod(), host, path, authorization, sentryAuth, body, status));

        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /**
     * The API's answer, or null: unauthorized, or nothing known under that path.
     */
    private JsonElement api(String path, String authorization) {
        if (!isAuthorized(authorization)) {
            return null;
        }
        String[] parts = path.split("/");
        if (path.equals("/v2/config")) {
            return data.get("config");
        }
        if (path.equals("/v2/events") || path.equals("/v2/customevents")) {
            return new JsonObject();
        }
        // /v2/beacons/search/ibeacon/{uuid}/{major}/{minor}/info
        if (path.startsWith("/v2/beacons/search/ibeacon/") && parts.length == 9) {
            for (JsonElement beacon : data.getAsJsonArray("beacons")) {
                JsonObject b = beacon.getAsJsonObject();
                if (b.get("uuid").getAsString().equalsIgnoreCase(parts[5])
                        && b.get("major").getAsString().equals(parts[6])
                        && b.get("minor").getAsString().equals(parts[7])) {
                    return b.get("info");
                }
            }
        }
        // /v2/geofences/search/{id}/info
        if (path.startsWith("/v2/geofences/search/") && parts.length == 6) {
            for (JsonElement geofence : data.getAsJsonArray("geofences")) {
                if (geofence.getAsJsonObject().get("id").getAsString().equals(parts[4])) {
                    return geofence.getAsJsonObject().get("info");
                }
            }
        }
        return null;
    }

    private boolean isAuthorized(String authorization) {
        String credentials = data.get("appKey").getAsString() + ":" + data.get("secret").getAsString();
        return ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(authorization);
    }

    private void acceptProxyConnections() {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "standin-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the CONNECT request, whatever host it names, and pipes the connection to the server.
     */
    private void tunnel(Socket client) {
        try (Socket clientSocket = client;
             Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = clientSocket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c == -1) {
                    return;
                }
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                clientSocket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            clientSocket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            clientSocket.getOutputStream().flush();
            Thread back = new Thread(() -> pipe(upstream, clientSocket), "standin-tunnel-back");
            back.setDaemon(true);
            back.start();
            pipe(clientSocket, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
