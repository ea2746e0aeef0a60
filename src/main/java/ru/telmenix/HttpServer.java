package ru.telmenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local server on port 6969 that answers the player's request for
 * http://localhost:6969/<name>.stream: a "stream" is relayed from its connection, an "m3u"
 * sends the player on to the playlist.
 */
public class HttpServer {

	private static final int PORT = 6969;
	private ServerSocket serverSocket;
	private HttpURLConnection uC;

	public void SocketOpen(final String type, HttpURLConnection uC, final String url) {
		this.uC = uC;
		try {
			serverSocket = new ServerSocket(PORT);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		final ServerSocket ss = serverSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket socket = ss.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								answer(socket, type, url);
							}
						}).start();
					} catch (IOException e) {
						// closed by SocketClose
					}
				}
			}
		}).start();
	}

	private void answer(Socket socket, String type, String url) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = request.readLine()) != null && line.length() > 0) {
				// the request's headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			if (type.equals("m3u")) {
				out.write(("HTTP/1.1 302 Found\r\nLocation: " + url + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			} else {
				// the connection that the check left open serves the first request, a new one the others
				HttpURLConnection connection = takeConnection();
				if (connection == null) connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream in = connection.getInputStream();
				String contentType = connection.getContentType();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (contentType == null ? "video/mp2t" : contentType)
						+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				connection.disconnect();
			}
			out.flush();
		} catch (IOException e) {
			// the player went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized HttpURLConnection takeConnection() {
		HttpURLConnection connection = uC;
		uC = null;
		return connection;
	}

	// frees the port for the next channel
	public void SocketClose() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		HttpURLConnection connection = takeConnection();
		if (connection != null) connection.disconnect();
	}
}
