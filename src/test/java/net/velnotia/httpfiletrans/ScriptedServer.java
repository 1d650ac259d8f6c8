package net.velnotia.httpfiletrans;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A server on 127.0.0.1 that reads each connection's request head, writes the next of its
 * answers and closes the connection.
 */
public class ScriptedServer implements AutoCloseable {
	/** A chunked answer whose connection closes after its first chunk, "abc". */
	public static final String BROKEN = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n";
	/**
	 * Content-Length matches the six body bytes, and the connection closes after them.
	 */
	public static final String WHOLE = "HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\nabcdef";
	public final int port;
	private final ServerSocket socket;

	public ScriptedServer(String... answers) throws IOException {
		// Loopback only, backlog 50, port picked by the system.
		socket = new ServerSocket(0, 50, InetAddress.getByName(Node.HOST));
		port = socket.getLocalPort();
		Thread thread = new Thread(() -> {
			for (String answer : answers) {
				try (Socket connection = socket.accept()) {
					InputStream in = connection.getInputStream();
					// the head ends with an empty line
					for (int matched = 0, b; matched < 4 && (b = in.read()) >= 0;) {
						// Counts how much of CRLFCRLF is matched; a mismatching '\r' restarts at
						// 1, so "\r\n\r\r\n\r\n" still ends on its last byte.
						matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
					}
					// The request body is never read; the answer goes out after the head and the
					// try closes the socket.
					connection.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// accept fails once close() shuts the socket, ending the thread; any other I/O
					// error also drops the remaining answers.
					return;
				}
			}
		});
		// Daemon, so answers never asked for don't keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
