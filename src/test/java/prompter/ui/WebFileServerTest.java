/*
 * Runs WebFileServer over a temporary directory on a free port and speaks raw HTTP to it over
 * sockets. The tests check file replies, a directory's index, the redirect for a directory named
 * without a trailing slash, 404 and 400 errors, and that a client that drops its connection leaves
 * the server serving. They also check that shutdown ends the server's thread. The @Before method
 * writes the files and waits until the port accepts connections, each test goes through ask, and
 * the @After method shuts the server down.
 */
package prompter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFileServerTest {
    private WebFileServer server;
    private int port;
    private File root;

    @Before
    public void serve() throws Exception {
        root = Files.createTempDirectory("www").toFile();
        Files.write(new File(root, "page.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/index.html").toPath(), "index".getBytes(StandardCharsets.UTF_8));
        // secret.txt is written beside the root, in its parent, so /../secret.txt tests a path
        // that climbs out of the root.
        Files.write(new File(root.getParentFile(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        // A ServerSocket on port 0 borrows a free port number and is closed again, so the port is
        // unbound when WebFileServer takes it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new WebFileServer().setRootDir(root.getPath()).setPort(port);
        server.start();
        // Retries a connection up to 100 times, 20 ms apart, so no test starts before the socket
        // accepts connections.
        for (int i = 0; i < 100 && !reachable(); i++) Thread.sleep(20);
    }

    private boolean reachable() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The whole reply to one raw request. */
    String ask(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A five-second read timeout makes a reply that never ends fail the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The extra CRLF pair ends the header block, so the request line alone makes a
            // complete request.
            out.write((request + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            // Reads until the server closes the connection; readLine drops the CR LF endings, so
            // the assertions join lines with a bare newline.
            for (String line; (line = in.readLine()) != null; ) reply.append(line).append("\n");
            return reply.toString();
        }
    }

    @Test
    public void servesFilesUnderItsRoot() throws Exception {
        String reply = ask("GET /page.html HTTP/1.0");
        assertTrue(reply.startsWith("HTTP/1.0 200 OK\nContent-Type: text/html\n"));
        assertTrue(reply.endsWith("\n<p>hi</p>\n"));
        assertTrue(ask("GET /docs/ HTTP/1.0").endsWith("\nindex\n"));
        // A HTTP/1.1 request is still answered with a HTTP/1.0 status line, and Location carries
        // the host and port the test connected to.
        assertTrue(ask("GET /docs HTTP/1.1").startsWith("HTTP/1.0 301 Moved Permanently\nLocation: http://127.0.0.1:" + port + "/docs/\n"));
    }

    @Test
    public void errors() throws Exception {
        assertTrue(ask("GET /nothing.txt HTTP/1.0").startsWith("HTTP/1.0 404 Not Found"));
        assertTrue(ask("GET /../secret.txt HTTP/1.0").startsWith("HTTP/1.0 404 Not Found"));
        assertTrue(ask("POST /page.html HTTP/1.0").startsWith("HTTP/1.0 400 Bad Request"));
        // A client that leaves before its reply is written ends only its own connection
        Files.write(new File(root, "big.bin").toPath(), new byte[4000000]);
        try (Socket gone = new Socket("127.0.0.1", port)) {
            // A linger time of 0 makes close reset the connection, so the server's write of the 4
            // MB file fails partway through.
            gone.setSoLinger(true, 0);
            gone.getOutputStream().write("GET /big.bin HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(ask("GET /page.html HTTP/1.0").startsWith("HTTP/1.0 200 OK"));
        server.shutdown();
        // Waits up to 2 s for the server thread to finish after shutdown before checking isAlive.
        server.join(2000);
        assertEquals(false, server.isAlive());
    }
}
