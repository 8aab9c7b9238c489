// Stand-in for the app's servers (stubs/): the hosts under .example never resolve, so the JVM's
// proxy settings send every http and https call here. One MockWebServer answers CONNECT and
// serves TLS with a certificate made at start for the app's host names (trusted through
// javax.net.ssl.trustStore), a second one takes plain http. Requests are routed on host and path
// to the handlers that the area classes register; their state lives in Data.
package standin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandIn {
    /** Every host name the app calls, under the .example names the code uses. */
    private static final String[] HOSTS = {"*.example", "*.campus.example", "*.learning.example",
            "*.academy.example", "*.service.example", "*.courses.example", "*.learning-portal.example",
            "*.school-portal.example", "*.campus-platform.example", "*.lecture-service.example",
            "*.campus-site.example", "*.portal.example", "*.develop-portal.example", "*.staging-portal.example",
            "*.classroom.example", "*.learnhub.example", "*.campus-school.example", "*.campus-portal.example",
            "*.develop-campus-portal.example", "*.staging-campus-portal.example", "*.develop-campus.example",
            "*.staging-campus.example", "*.school.example", "*.develop-school.example"};

    public interface Handler {
        MockResponse handle(Request request) throws Exception;
    }

    /** One JSON-RPC method: gets the posted object (with methodName), returns the reply. */
    public interface RpcHandler {
        MockResponse handle(org.json.JSONObject params) throws Exception;
    }

    private static StandIn running;

    public final Data data;
    public final List<Request> seen = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> routes = new HashMap<>();
    final Map<String, RpcHandler> rpcMethods = new HashMap<>();
    private final MockWebServer tls = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();

    private StandIn(Data data) {
        this.data = data;
        AuthApi.register(this);
        CourseApi.register(this);
        LectureApi.register(this);
        NoticeApi.register(this);
        ForumApi.register(this);
        PlayerApi.register(this);
        DownloadApi.register(this);
        PushApi.register(this);
        SupportApi.register(this);
    }

    /** Starts the stand-in (once per JVM run of a test class) and points the JVM's proxies at it. */
    public static synchronized StandIn start() throws Exception {
        if (running != null) running.stop();
        StandIn standIn = new StandIn(Data.load());
        standIn.listen();
        running = standIn;
        return standIn;
    }

    /** Registers a handler for "METHOD host/path" (or "host/path" for any method). */
    public void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    /** Registers a JSON-RPC method, posted to the RPC URLs the app uses (AuthApi routes them). */
    public void rpc(String methodName, RpcHandler handler) {
        rpcMethods.put(methodName, handler);
    }

    private void listen() throws Exception {
        HandshakeCertificates serverCerts = certificates();
        tls.setDispatcher(new Router(true));
        tls.useHttps(serverCerts.sslSocketFactory(), true);
        plain.setDispatcher(new Router(false));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tls.start(loopback, 0);
        plain.start(loopback, 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
        AndroidUrlConnections.install();
    }

    public void stop() throws Exception {
        tls.shutdown();
        plain.shutdown();
    }

    /**
     * The JDK freezes its default trust on the first https use, so the certificate authority is
     * made once per JVM and kept in system properties, which all Robolectric sandboxes share.
     */
    private static HandshakeCertificates certificates() throws Exception {
        String caPem = System.getProperty("standin.ca");
        String keyPem = System.getProperty("standin.caKey");
        HeldCertificate ca;
        if (caPem == null) {
            ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stand-in-ca", ca.certificate());
            Path file = Files.createTempFile("standin-trust", ".p12");
            file.toFile().deleteOnExit();
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("standin.ca", ca.certificatePem());
            System.setProperty("standin.caKey", ca.privateKeyPkcs8Pem());
        } else {
            ca = HeldCertificate.decode(caPem + keyPem);
        }
        HeldCertificate.Builder server = new HeldCertificate.Builder().signedBy(ca).commonName("www.campus.example");
        for (String host : HOSTS) server.addSubjectAlternativeName(host);
        return new HandshakeCertificates.Builder().heldCertificate(server.build(), ca.certificate()).build();
    }

    private final class Router extends Dispatcher {
        private final boolean tunnel;

        Router(boolean tunnel) {
            this.tunnel = tunnel;
        }

        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(tunnel ? SocketPolicy.UPGRADE_TO_SSL_AT_END : SocketPolicy.KEEP_OPEN);
        }

        @Override
        public MockResponse dispatch(RecordedRequest recorded) {
            if ("CONNECT".equals(recorded.getMethod())) return new MockResponse();
            Request request = new Request(recorded, target(recorded));
            seen.add(request);
            String path = request.url.host() + request.url.encodedPath();
            Handler handler = routes.get(request.method + " " + path);
            if (handler == null) handler = routes.get(path);
            if (handler == null) return new MockResponse().setResponseCode(404).setBody("no route " + path);
            try {
                synchronized (data) {
                    return handler.handle(request);
                }
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }

        /** The URL the client asked for: an absolute request line, or Host / :authority in the tunnel. */
        private HttpUrl target(RecordedRequest r) {
            String t = r.getRequestLine().split(" ")[1];
            if (t.startsWith("http://") || t.startsWith("https://")) return HttpUrl.get(t);
            String host = r.getHeader("Host");
            if (host == null) host = r.getHeader(":authority");
            return HttpUrl.get((tunnel ? "https://" : "http://") + host + t);
        }
    }

    // ----- replies the areas share -----

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static MockResponse html(String document) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(document);
    }

    static MockResponse xml(String document) {
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(document);
    }

    static MockResponse unauthorized() {
        return new MockResponse().setResponseCode(401).setBody("{\"code\":\"UNAUTHORIZED\",\"message\":\"Please sign in.\"}");
    }

    /** The requests seen for one path, in order. */
    public List<Request> requests(String hostAndPath) {
        List<Request> out = new ArrayList<>();
        synchronized (seen) {
            for (Request r : seen) if ((r.url.host() + r.url.encodedPath()).equals(hostAndPath)) out.add(r);
        }
        return out;
    }
}
