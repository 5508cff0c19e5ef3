/*
 * Runs a daemon thread that binds a server socket on a port the system chooses and accepts one
 * client at a time. Each text line read from the client is posted to the handler as a Message
 * carrying a Bundle. The constructor starts the thread at once, so getPort may answer -1 until
 * binding has happened. close ends the loop, because the blocked accept then throws.
 */
package prompter.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a free port in the background and passes each line it receives to the handler,
 * under "msg". The port is registered for NSD so that a master can find this device.
 */
public class ServerSocketHolder
{
    private final Handler handler;
    private ServerSocket serverSocket;

    public ServerSocketHolder(Handler handler)
    {
        this.handler = handler;
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        });
        // As a daemon, the listener does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
    }

    private void listen()
    {
        try {
            // Port 0 asks the system for any free port, which getLocalPort then reports.
            serverSocket = new ServerSocket(0);
            while (!serverSocket.isClosed()) {
                // Clients are served one after another: a second one waits until the first closes
                // its stream, which makes readLine return null.
                Socket socket = serverSocket.accept();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", line);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                socket.close();
            }
        } catch (IOException e) {
            // Closed or unable to bind: getPort() then answers -1
        }
    }

    public void close()
    {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
        }
    }

    /**
     * The port listened on, or -1 while the socket is not bound.
     */
    public int getPort()
    {
        // The field is read once into a local, so the null check and the port come from the same
        // object while the listener thread may be setting it.
        ServerSocket socket = serverSocket;
        return socket == null || socket.isClosed() ? -1 : socket.getLocalPort();
    }
}
