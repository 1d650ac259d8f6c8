package net.velnotia.httpfiletrans.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.velnotia.httpfiletrans.constant.Constant;

/**
 * Opens the sockets of an HttpConnection to one host and port.
 */
public class SocketProvider {
	private final int port;
	private final String host;

	public SocketProvider(int port, String host) {
		this.port = port;
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Connects within Constant.TIMEOUT4; each later read waits at most Constant.TIMEOUT.
	 */
	public Socket createSocket() throws IOException {
		// Left unconnected so that connect can take a timeout.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), Constant.TIMEOUT4);
			socket.setSoTimeout(Constant.TIMEOUT);
		} catch (IOException e) {
			// Closed on a failed connect or setSoTimeout, so no half-open socket is left behind.
			socket.close();
			throw e;
		}
		return socket;
	}
}
