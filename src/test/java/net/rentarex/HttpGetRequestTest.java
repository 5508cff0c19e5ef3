/*
 * Runs HttpGetRequest against a real HTTPS server on loopback. serve() loads one PKCS12 store from
 * the test resources and uses it both as the key store and the trust store, so the client trusts
 * exactly the certificate the server presents. The SSL factory is installed as the default for
 * HttpsURLConnection, which lasts for the rest of the JVM's run. The handler records the raw query
 * and the X-Token header in seen so each test can check what actually went over the wire, and
 * answers with a fixed UTF-8 body.
 */
package net.rentarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against an HTTPS server on loopback, with a certificate of its own that the client trusts. */
@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestTest {
    private HttpsServer server;
    private String seen;

    @Before
    public void serve() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/loopback.p12")) {
            store.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // A missing header is concatenated as the text null, which the second request checks.
            seen = exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("X-Token");
            // The body is 6 bytes in UTF-8 because é takes two, so the declared length must use
            // the byte count, not the string length.
            byte[] body = "héllo".getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404, for the error test.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops with no delay so the next test can start its own server.
        server.stop(0);
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getWithParamsAndHeaders() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("lang", "fr");
        HttpResponse response = new HttpGetRequest(url("/search"), params).addHeader("X-Token", "t1").execute();
        assertEquals(200, response.getStatusCode());
        assertEquals("héllo", response.getBody());
        // Parameters follow the map's insertion order, and the space in a b is encoded as a plus
        // sign.
        assertEquals("q=a+b&lang=fr t1", seen);

        params.remove("lang");
        new HttpGetRequest(url("/search?x=1"), params).execute();
        // Parameters are appended after a query already in the URL, joined with an ampersand.
        assertEquals("x=1&q=a+b null", seen);
    }

    @Test
    public void anErrorStatusThrows() throws Exception {
        try {
            // A 404 reply must surface as an IOException rather than a response with that status.
            new HttpGetRequest(url("/missing"), new LinkedHashMap<>()).execute();
            fail();
        } catch (IOException expected) {
        }
    }
}
