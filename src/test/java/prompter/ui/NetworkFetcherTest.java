/*
 * Checks that NetworkFetcher sends its GET on a background thread and keeps the reply body for
 * getResponse, using a local JDK HttpServer as the endpoint. It also checks that no request goes
 * out once every network known to the ConnectivityManager is marked disconnected. Requests are
 * recorded in a queue from the server's own thread, so the test waits on that queue rather than on
 * the fetcher.
 */
package prompter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkFetcherTest {
    @Test
    public void sendsTheGetInTheBackgroundOnlyWhenOnline() throws Exception {
        LinkedBlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            arrived.add(exchange.getRequestURI().toString());
            // Length 2 matches the two bytes of "OK" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/prompter/";
            Context context = RuntimeEnvironment.getApplication();
            NetworkFetcher fetcher = NetworkFetcher.getInstance(context);
            fetcher.fetchAsync(base + "StartScroll");
            // The server sees only the path, so the /prompter/ prefix from base must arrive
            // unchanged.
            assertEquals("/prompter/StartScroll", arrived.poll(5, TimeUnit.SECONDS));
            // The response is set asynchronously, so this polls up to 100 times at 20 ms apart,
            // about 2 s, before asserting.
            for (int i = 0; i < 100 && fetcher.getResponse() == null; i++) Thread.sleep(20);
            assertEquals("OK", fetcher.getResponse());

            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (android.net.NetworkInfo network : connectivity.getAllNetworkInfo()) {
                // The shadow marks each reported network as disconnected, which is how the fetcher
                // is made to see the device as offline.
                shadowOf(network).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
            }
            fetcher.fetchAsync(base + "StopScroll");
            // A null from poll after one second means no request reached the server in that time.
            assertEquals(null, arrived.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
