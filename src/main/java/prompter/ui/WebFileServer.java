/*
 * Runs a blocking HTTP/1.0 server on its own thread and handles one connection at a time: it reads
 * the request line, skips the headers, writes a response and closes the socket. GET paths starting
 * with the configured prefix are not read from disk. Instead they are posted to the Handler in a
 * Bundle under the configured keys, and the client gets the fixed body. Other paths are served
 * from the root directory, with a redirect for directories lacking a trailing slash and index.html
 * for those that have one. The setters return this for chaining, but port and root directory are
 * copied when run starts, so they must be set before start.
 */
package prompter.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Minimal HTTP/1.0 server that serves files from a root directory and forwards
 * requests under a URL prefix to a Handler.
 */
public class WebFileServer extends Thread {
	/**
	 * Assigned by run and closed by shutdown from another thread. Closing it makes the blocked
	 * accept throw, which ends the loop.
	 */
	private ServerSocket serverSocket = null;
	private int port = 80;
	private String rootDir = "/var/www";
	/**
	 * Forwarding to the handler happens only when both this prefix and the handler are non-null.
	 */
	private String urlPrefix = null;
	private String body = "OK";
	private String urlKey = "receivedURL";
	private String ipKey = "receivedIP";
	private Handler handler = null;

	/**
	 * The status line is followed directly by the blank line, so the error page goes out with no
	 * headers at all.
	 */
	private static void sendError(PrintStream out, Socket socket, String code, String msgtext, String errortext) {
		out.print("HTTP/1.0 " + code + " " + msgtext +
				"\r\n\r\n" + 
				"<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n" + 
				"<TITLE>" + code + " " + msgtext + "</TITLE>\r\n" + 
				"</HEAD><BODY>\r\n" + 
				"<H1>" + msgtext + "</H1>\r\n" + 
				errortext + 
				"<P>\r\n" + 
				"<HR><ADDRESS>WebFileServer 1.2 at " + 
				socket.getLocalAddress().getHostName() + 
				" Port " + socket.getLocalPort() + "</ADDRESS>\r\n" + 
				"</BODY></HTML>\r\n");
		logRequest(socket, code + " " + msgtext);
	}
	
	/**
	 * Collects only site-local addresses, one per line, for the startup log. A failure to
	 * enumerate interfaces is reported in the returned text instead of being thrown.
	 */
	private String getLocalAddresses() {
		Enumeration<NetworkInterface> interfaces;
		String addresses = "";
		
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
	        while (interfaces.hasMoreElements()) {
	            NetworkInterface networkInterface = interfaces.nextElement();
	            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
	            while(inetAddresses.hasMoreElements()){
	                InetAddress inetAddress = inetAddresses.nextElement();
	                 if(inetAddress.isSiteLocalAddress()){
	                	 addresses += "SiteLocalAddress: " + inetAddress.getHostAddress() + "\n";
	                 }
	            }
	        }
	        
		} catch (SocketException e) {
        	e.printStackTrace();
        	addresses += "Something Wrong! " + e.toString() + "\n";
        }
		
		return addresses;
	}
	
	/**
	 * Matching is by case-sensitive suffix only, so "a.HTML" falls through to text/plain.
	 */
	private static String getMimeType(String path) {
		if (path.endsWith(".html") || path.endsWith(".htm"))
			return "text/html";
	    else if (path.endsWith(".txt") || path.endsWith(".java"))
	    	return "text/plain";
	    else if (path.endsWith(".gif"))
	    	return "image/gif";
	    else if (path.endsWith(".class"))
	    	return "application/octet-stream";
	    else if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
	    	return "image/jpeg";
	    else
	    	return "text/plain";
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, so a path such as "root/../x" resolves outside
	 * the root and is rejected. The separator is appended before the prefix test so that a sibling
	 * such as "/var/www2" does not match "/var/www". Any path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isInsideRoot(String rootDir, File file) {
		try {
			String base = new File(rootDir + "/").getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			Log.d("WebFileServer", e.toString());
			return false;
		}
	}
	
	private static void logRequest(Socket socket, String statusline) {
		Log.d("WebFileServer", new Date() + " [" + socket.getInetAddress().getHostAddress() + ":" +
				socket.getPort() + "] " + statusline);
	}
	
	/**
	 * I/O errors are logged and swallowed here, so the caller still logs 200 OK after the header
	 * has already been sent.
	 */
	private static void copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[1000];
	    	while (in.available() > 0) {
	    		int bytes_read = in.read(buffer);
	    		out.write(buffer, 0, bytes_read);
	    	}
		} catch (IOException e) {
			 Log.d("WebFileServer", e.toString());
		}
	}
	
	public void shutdown() throws IOException {
	    if (serverSocket != null)
	    	serverSocket.close();
	}

	public WebFileServer setBody(String body) {
		this.body = body;
		return this;
	}
	
	public WebFileServer setRootDir(String rootDir) {
		this.rootDir = rootDir;
		return this;
	}
	
	public WebFileServer setIpKey(String ipKey) {
		this.ipKey = ipKey;
		return this;
	}
	public WebFileServer setUrlKey(String urlKey) {
		this.urlKey = urlKey;
		return this;
	}
	
	public WebFileServer setPort(int port) {
		this.port = port;
		return this;
	}
	
	public WebFileServer setUrlPrefixAndHandler(String prefix, Handler handler) {
		this.urlPrefix = prefix;
		this.handler = handler;
		return this;
	}

	@Override
	public void run() {
		// Port and root are read once, so setter calls made after start do not affect this run.
		int port = this.port;
		String rootDir = this.rootDir;
		Boolean isRunning = true;
		serverSocket = null;

	    try {
	      serverSocket = new ServerSocket(port);
	    } catch (IOException e) {
	      Log.d("WebFileServer", "Could not start web server: " + e.toString());
	      // A port that cannot be bound ends the whole process, not only this thread.
	      System.exit(-1);
	    }
	    Log.d("WebFileServer", "WebFileServer accepting connections on port " + port + " IP: " + getLocalAddresses());

	    while (isRunning) {
	      Socket socket = null;
	      try {
	        socket = serverSocket.accept();
	        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
	        PrintStream pout = new PrintStream(out);

	        String request = in.readLine();
	        // A client that closes before sending a line is dropped without a response.
	        if (request == null) {
	            socket.close();
	            continue;
	        }
	    	// Skip the rest of the request headers
	    	String line;
	        // Headers are read up to the first empty line and discarded. Any request body is never
	        // read.
	        do {
		        line = in.readLine();
	        } while (line != null && line.length() != 0);

	        // Only GET lines ending in HTTP/1.0 or HTTP/1.1 are accepted, and everything else gets
	        // 400. The minimum length of 14, as in "GET / HTTP/1.0", keeps the substring end index
	        // from falling before its start.
	        if (request.startsWith("GET") && request.length() >= 14 && (request.endsWith("HTTP/1.0") || request.endsWith("HTTP/1.1"))) {
	        	// Drops "GET " and the nine characters " HTTP/1.x", so "GET /a/b.html HTTP/1.1"
	        	// gives "/a/b.html".
	        	String filename = request.substring(4, request.length()-9).trim(); // Remove GET /.../ HTTP/1.x on the start/end
		    	String filepath = rootDir + (filename.startsWith("/") ? "" : "/") + filename;
	    		File thefile = new File(filepath);
	    		String statusline = "";
	    		
	    		// The prefix is matched against the raw, still percent-encoded path, and these
	    		// requests skip the root check entirely. Only the copy placed in the bundle is
	    		// decoded.
	    		if ((urlPrefix != null) && (handler != null) && filename.startsWith(urlPrefix)) {
	    			Message msg = this.handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			
	    			filename = Uri.decode(filename);
	    			bundle.putString(this.urlKey, filename);
	    			bundle.putString(this.ipKey, socket.getInetAddress().getHostAddress());
	    			
	    			msg.what = 200;
	    			msg.setData(bundle);
	    			
	    			this.handler.sendMessage(msg);
	    			
	    			// The Content-Type comes from the would-be file path, so it follows the
	    			// requested extension even though the body is the fixed text.
	    			pout.print("HTTP/1.0 200 OK\r\n" +
                            "Content-Type: " + getMimeType(filepath) + "\r\n" +
                            "Date: " + new Date() + "\r\n" +
                            "Server: WebFileServer 1.2\r\n" +
                            "\r\n");
	    			
	    			pout.print(this.body);
	    		} else if (!isInsideRoot(rootDir, thefile)) {
	    			// Paths that resolve outside the root get the same 404 as missing files.
	    			sendError(pout, socket, "404", "Not Found", "The requested URL was not found on this server.");
	    		} else if (thefile.isDirectory() && !filepath.endsWith("/")) {
	    			// A directory requested without a trailing slash is redirected to the same
	    			// path plus "/", using this socket's local address and port.
	    			statusline = "301 Moved Permanently";
                    pout.print("HTTP/1.0 " + statusline + "\r\n" + 
                               "Location: http://" + 
	                           socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + (filename.startsWith("/") ? "" : "/") + filename + "/" +
                               "\r\n\r\n");
	    			logRequest(socket, statusline);
	    		}
	    		else {
	    			if (thefile.isDirectory()) {
	    				// filepath always ends with "/" here, because the branch above took
	    				// slash-less directories, so index.html joins directly.
	    				filepath += "index.html";
	    				thefile = new File(filepath);
	    			}
	    			try {
	    				// The file is opened before the header is written, so a missing file still
	    				// gets a whole 404 rather than a half-sent 200.
	    				InputStream thefileinputstream = new FileInputStream(thefile);
                        pout.print("HTTP/1.0 200 OK\r\n" +
                                   "Content-Type: " + getMimeType(filepath) + "\r\n" +
	                               "Date: " + new Date() + "\r\n" +
                                   "Server: WebFileServer 1.2\r\n" +
                                   "\r\n");
	    				copyStream(thefileinputstream, out);
	    				thefileinputstream.close();
	    				statusline = "200 OK";
	    			} catch (FileNotFoundException e) {
	    				sendError(pout, socket, "404", "Not Found", "The requested URL was not found on this server.");
	    				statusline = "404 " + filepath + " Nor found";
	    			}
	    			logRequest(socket, statusline);
	    		}
	        }
	        else {
	        	sendError(pout, socket, "400", "Bad Request", "Your browser sent a request that this server could not understand.");
	        }
	        
	        // All output is buffered, and this flush sends it before the socket is closed below.
	        out.flush();
	        
	      } catch (IOException e) {
	    	  Log.e("WebFileServer", "Catch 11 " + e.toString());
	    	  // accept() failing after shutdown() stops the server loop; a client's I/O error ends
	    	  // only that client's connection.
	    	  isRunning = !serverSocket.isClosed();
	      }
	      
	      // Closing the socket also marks the end of the body, since no Content-Length is sent and
	      // HTTP/1.0 ends the body at connection close.
	      if (socket != null) {
	          try {
				socket.close();
			} catch (IOException e) {
	    		Log.e("WebFileServer", "Catch 2 " + e.toString());
			}	    				  
	      }
	    } // End main loop
	  }
}
