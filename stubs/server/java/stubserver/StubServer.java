// Replacement of the app's backend for local runs and tests: in-memory HTTPS server on the loopback address.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in backend. Point the app at it through SharedPreferences "IHH_Therapist_Credentials":
 * "IHH_Therapist_api_base_url" = {@link #baseUrl()} (e.g. "https://127.0.0.1:8443", no path, no trailing slash) and
 * "IHH_Therapist_api_url_suffix" = {@link #SUFFIX} ("api/v2"). Upload URLs are handed out on the other spelling
 * of the loopback host (localhost / 127.0.0.1) so that they survive the app's stripping of "base/".
 * TLS clients must trust the self-signed key: call {@link #trustStubCertificate()} before any TLS client is made.
 */
public class StubServer {

    public static final String SUFFIX = "api/v2";
    public static final String KEYSTORE = "target/stub-server.p12";
    public static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Backend backend;

    private StubServer(int port, Path seed) throws IOException {
        backend = new Backend(seed);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = free port) with the seed stubs/server/seed.json of the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/seed.json"));
    }

    public static StubServer start(int port, Path seed) throws IOException {
        return new StubServer(port, seed);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Value for the preference IHH_Therapist_api_base_url. */
    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** PKCS12 key store holding the self-signed key; usable as trust store. Created with keytool when missing. */
    public static synchronized String trustStorePath() {
        File f = new File(KEYSTORE).getAbsoluteFile();
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            try {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt")
                        .inheritIO().start();
                if (p.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed");
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return f.getPath();
    }

    public static String trustStorePassword() {
        return PASSWORD;
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStorePath())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Client SSLContext that trusts only the stub's certificate. */
    public static SSLContext sslContext() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the JVM's default TLS clients trust the stub (system properties, default SSLContext, HttpsURLConnection). */
    public static void trustStubCertificate() {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext ctx = sslContext();
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Backend.Res res;
        try {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host");
            synchronized (backend) {
                res = backend.dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, body,
                        exchange.getRequestHeaders(), host != null ? host : "127.0.0.1:" + port());
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new Backend.Res(500, null);
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        res.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        if (res.body == null || res.body.length == 0) {
            exchange.sendResponseHeaders(res.status, -1);
        } else {
            exchange.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(res.body);
            }
        }
        exchange.close();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Starts on 127.0.0.1:port (default 8443) and prints the base URL and suffix. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println(s.baseUrl() + " " + SUFFIX);
    }
}
