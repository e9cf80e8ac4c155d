// Stand-in for the ranking backend and the photo storage: one HTTPS server for every host the app
// names (ranking-tv.example, ranking-cloud.example, ranking-backup.example, ranking-edge.example
// for a routed TV base, photo-storage.example). The app's URLs stay as they are: start() points the
// JVM's https.proxyHost/https.proxyPort at a loopback port that answers CONNECT and tunnels to the
// server, whose certificate (stubs/backend-tls.p12, password "stand-in") the JVM's
// javax.net.ssl.trustStore setting trusts. It serves a folder that the run fills, one folder a host:
//   <host>/tvUpdate.json             the update manifest payload: ?asset=tvUpdate answers it signed
//   <host>/tv-web/<revision>/<file>  web content: ?asset=tv-web-manifest answers the newest
//                                    revision's manifest signed, ?asset=tv-web-file&revision=N&file=P
//                                    one of its files
//   <host>/<path>                    anything else (the update APK, photos, documents) as it is
//   <host>/<path>.redirect           a 302 to the URL the file holds
// Whatever is missing is a 404.
package com.pelralin.pokerrankingtv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RankingBackend implements Closeable {
    private final File folder;
    private final ReleaseSigning signing;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private RankingBackend(File folder, ReleaseSigning signing) throws Exception {
        this.folder = folder;
        this.signing = signing;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/backend-tls.p12")) {
            store.load(input, ReleaseSigning.PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, ReleaseSigning.PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (HttpExchange request = exchange) {
                answer(request);
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        server.setExecutor(threads);
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        threads.execute(this::acceptTunnels);
    }

    /** Serves folder, signed with the release key, to every https URL this JVM opens. */
    public static RankingBackend start(File folder) throws Exception {
        return start(folder, ReleaseSigning.release());
    }

    public static RankingBackend start(File folder, ReleaseSigning signing) throws Exception {
        RankingBackend backend = new RankingBackend(folder, signing);
        System.setProperty("https.proxyHost", backend.proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(backend.proxy.getLocalPort()));
        return backend;
    }

    private void answer(HttpExchange exchange) throws Exception {
        File site = new File(folder, exchange.getRequestHeaders().getFirst("Host")
                .replaceFirst(":[0-9]+$", ""));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String asset = query.get("asset");
        File file = new File(site, path);
        byte[] body = null;
        if ("/ranking".equals(path) && "tv-web-manifest".equals(asset)) {
            File newest = null;
            File[] revisions = new File(site, "tv-web").listFiles();
            if (revisions != null) for (File revision : revisions) {
                if (newest == null || Long.parseLong(revision.getName())
                        > Long.parseLong(newest.getName())) newest = revision;
            }
            if (newest != null) body = signing.envelope(ReleaseSigning.webContentPayload(
                    Long.parseLong(newest.getName()), newest)).getBytes(StandardCharsets.UTF_8);
        } else if ("/ranking".equals(path) && "tv-web-file".equals(asset)) {
            file = new File(site, "tv-web/" + query.get("revision") + "/" + query.get("file"));
        } else if ("/ranking".equals(path) && asset != null) {
            File payload = new File(site, asset + ".json");
            if (payload.isFile()) body = signing.envelope(Files.readAllBytes(payload.toPath()))
                    .getBytes(StandardCharsets.UTF_8);
        }
        File redirect = new File(file.getPath() + ".redirect");
        if (body == null && redirect.isFile()) {
            exchange.getResponseHeaders().set("Location",
                    new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim());
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        if (body == null && file.isFile()) body = Files.readAllBytes(file.toPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = asset == null ? ReleaseSigning.mimeType(file.getName())
                : "tv-web-file".equals(asset) ? ReleaseSigning.mimeType(query.get("file"))
                : "application/json";
        exchange.getResponseHeaders().set("Content-Type",
                type.startsWith("text/") ? type + "; charset=utf-8" : type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(URLDecoder.decode(pair[0], "UTF-8"),
                    pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return values;
    }

    /** Answers each CONNECT and tunnels it to the HTTPS server, whatever host it names. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                threads.execute(() -> tunnel(client));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket browser = client; Socket upstream = new Socket(
                InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream input = browser.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int next = input.read();
                if (next == -1) return;
                head.write(next);
            }
            if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) return;
            OutputStream output = browser.getOutputStream();
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
            threads.execute(() -> copy(upstream, browser));
            copy(browser, upstream);
        } catch (Exception ignored) {
            // A closed tunnel ends its connection.
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
            // Either side closing ends the copy.
        }
    }

    @Override
    public void close() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            proxy.close();
        } catch (Exception ignored) {
            // Already closed.
        }
        server.stop(0);
        threads.shutdownNow();
    }
}
