/*
 * A stand-alone program rather than a test. It serves HTTP on port 8080, logging each request path
 * and answering OK, and for each command read from standard input it sends a plain HTTP/1.0 GET
 * from a chosen local address. The output lines READY, GOT and SENT let the driving process follow
 * both directions, and the program ends when input ends.
 */
package com.sylefen.prompter;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The other prompter of the Wi-Fi tests, run in a network namespace of its own: it serves port
 * 8080, printing "GOT <path>" for each request, and for each input line "<source ip> <url>" it
 * sends that GET from that address.
 */
public class PeerPhone {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
        server.createContext("/", exchange -> {
            // Handler threads and the main loop both print, so locking System.out keeps each line
            // whole and flushed.
            synchronized (System.out) {
                System.out.println("GOT " + exchange.getRequestURI().getPath());
                System.out.flush();
            }
            // 2 is the byte length of the OK body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        System.out.println("READY");
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.split(" ", 2);
            java.net.URL url = new java.net.URL(parts[1]);
            try (Socket socket = new Socket()) {
                // Port 0 takes any free local port on the given source address.
                socket.bind(new InetSocketAddress(parts[0], 0));
                // A URL with no explicit port gives -1 here, which fails and is reported as SENT
                // with the exception, as is a refused connect or one that times out after 3
                // seconds.
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 3000);
                OutputStream out = socket.getOutputStream();
                // getFile is the path plus any query; only the status line of the reply is read.
                out.write(("GET " + url.getFile() + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                synchronized (System.out) {
                    System.out.println("SENT " + status);
                    System.out.flush();
                }
            } catch (Exception e) {
                synchronized (System.out) {
                    System.out.println("SENT " + e);
                    System.out.flush();
                }
            }
        }
        server.stop(0);
    }
}
