package net.velnotia.httpfiletrans.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.service.DownloadMethod;

/**
 * One HTTP/1.1 keep-alive connection: a request is sent with openGetURL or openPutURL, its body
 * (if any) with putData, then the answer is read with getResponseCode and one of the
 * getResponse... methods. A connection whose last answer was not read to its end is reopened
 * before the next request.
 */
public class HttpConnection {
	private final SocketProvider socketProvider;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private long openTime;
	// true from a request until its answer has been read to the end on a connection kept alive
	private boolean dirty;

	private int responseCode;
	private long contentLength;
	private String exception;
	private String location;
	private String myFileType;
	private InputStream body;

	public HttpConnection(SocketProvider socketProvider) {
		this.socketProvider = socketProvider;
	}

	public void openConnection() throws IOException {
		socket = socketProvider.createSocket();
		in = new BufferedInputStream(socket.getInputStream(), Constant.K64);
		out = new BufferedOutputStream(socket.getOutputStream(), Constant.K64);
		openTime = System.currentTimeMillis();
		// A fresh socket has no unread answer, so the next request needs no reopen.
		dirty = false;
	}

	public void reopenConnection() throws IOException {
		// Closes any socket left open, so two opens never hold two sockets.
		closeConnection();
		openConnection();
	}

	public void closeConnection() throws IOException {
		if (socket != null) {
			Socket s = socket;
			// Cleared before close, so even a failing close leaves isConnectionOpened false and
			// the next request reopens.
			socket = null;
			s.close();
		}
	}

	public boolean isConnectionOpened() {
		return socket != null && !socket.isClosed();
	}

	public long getOpenTime() {
		return openTime;
	}

	public String getHost() {
		return socketProvider.getHost();
	}

	public int getPort() {
		return socketProvider.getPort();
	}

	public void openGetURL(URL url) throws IOException {
		sendRequest("GET", url, -1);
	}

	/**
	 * A GET whose body of length bytes follows through putData.
	 */
	public void openGetURL(URL url, int length) throws IOException {
		sendRequest("GET", url, length);
	}

	public void openPutURL(URL url, long length) throws IOException {
		sendRequest("PUT", url, length);
	}

	private void sendRequest(String method, URL url, long length) throws IOException {
		// Leftover body bytes of an unread answer would otherwise be read as the next status line.
		if (!isConnectionOpened() || dirty) {
			reopenConnection();
		}
		dirty = true;
		// 0 marks the status as not yet read, so getResponseCode reads it afresh for this request.
		responseCode = 0;
		contentLength = -1;
		exception = null;
		location = null;
		myFileType = null;
		body = null;
		StringBuilder head = new StringBuilder(method).append(' ').append(url.getFile()).append(" HTTP/1.1")
				.append(Constant.HTTPACCEPT).append("Host: ").append(url.getAuthority()).append("\r\n");
		// Length -1 from openGetURL(URL) sends no Content-Length; 0 sends "Content-Length: 0".
		if (length >= 0) {
			head.append(Constant.CONTENT_LENGTH).append(": ").append(length).append("\r\n");
		}
		head.append(Constant.HTTPKEEPALIVE);
		// Only buffered here; the head goes out with the body when putData flushes, or in
		// getResponseCode.
		out.write(head.toString().getBytes(Constant.ENCODING));
	}

	public void putData(byte[] data) throws IOException {
		out.write(data);
	}

	/**
	 * Sends the stream to its end, flushing after every flushSize bytes, and closes it.
	 */
	public void putData(InputStream data, int bufferSize, int flushSize) throws IOException {
		// The stream is closed even when the copy fails.
		try (InputStream input = data) {
			DownloadMethod.copy(out, input, bufferSize, flushSize, false);
		}
	}

	/**
	 * Reads the status line and the headers of the answer; -1 when the server closed the
	 * connection without answering.
	 */
	public int getResponseCode() throws IOException {
		// The status and headers are read once per request; later calls return what was read.
		if (responseCode != 0) {
			return responseCode;
		}
		// Sends whatever head and body still wait in the buffer before the answer is awaited.
		out.flush();
		ByteWrapper line = new ByteWrapper();
		line.readLine(in);
		// "HTTP/1.1 200 OK" gives status[1] = "200".
		String[] status = line.getStrLine().split(" ");
		// A closed connection gives an empty line, which splits into one element; dirty forces a
		// reopen next time.
		if (status.length < 2 || !status[0].startsWith("HTTP/")) {
			dirty = true;
			return -1;
		}
		boolean chunked = false;
		boolean close = false;
		// The headers end at the first empty line.
		for (line.readLine(in); line.length() > 0; line.readLine(in)) {
			String header = line.getStrLine();
			int colon = header.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = header.substring(0, colon).trim();
			String value = header.substring(colon + 1).trim();
			if (Constant.CONTENT_LENGTH.equalsIgnoreCase(name)) {
				// A Content-Length that is not a number throws NumberFormatException.
				contentLength = Long.parseLong(value);
			} else if ("Transfer-Encoding".equalsIgnoreCase(name)) {
				// Only the value "chunked" counts; the last such header wins.
				chunked = "chunked".equalsIgnoreCase(value);
			} else if ("Location".equalsIgnoreCase(name)) {
				location = value;
			} else if ("My-Filetype".equalsIgnoreCase(name)) {
				myFileType = value;
			} else if ("Connection".equalsIgnoreCase(name)) {
				// Connection: close keeps the connection dirty after the body ends, so the next
				// request reopens it.
				close = "close".equalsIgnoreCase(value);
			} else if (name.startsWith("Exception")) {
				// the server names it "Exception:", which goes on the wire as "Exception?"
				exception = value;
			}
		}
		// A code that is not a number throws NumberFormatException and leaves responseCode 0.
		responseCode = Integer.parseInt(status[1]);
		// A chunked answer ignores Content-Length; with neither, -1 reads until the server closes.
		body = new Body(chunked ? -1 : contentLength, chunked, close);
		return responseCode;
	}

	public String getException() {
		return exception;
	}

	public String getLocation() {
		return location;
	}

	public String getMyFileType() {
		return myFileType;
	}

	/**
	 * The Content-Length of the answer, -1 when it has none.
	 */
	public long getContentLength() {
		return contentLength;
	}

	public String getResponseText() throws IOException {
		return new String(getResponseBytes(), Constant.ENCODING);
	}

	public byte[] getResponseBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		getResponseText2OutputStream(bytes, Constant.K64);
		return bytes.toByteArray();
	}

	/**
	 * The next line of the answer's body, without its CRLF.
	 */
	public ByteWrapper getResponseLine() throws IOException {
		// Makes sure the headers have been read and body is set.
		getResponseCode();
		ByteWrapper line = new ByteWrapper();
		// Read from body, not the socket, so a line never runs into the next answer.
		line.readLine(body);
		return line;
	}

	/**
	 * Copies the rest of the answer's body into out.
	 *
	 * @return the bytes copied
	 */
	public long getResponseText2OutputStream(OutputStream output, int flushSize) throws IOException {
		getResponseCode();
		return DownloadMethod.copy(output, body, Constant.K64, flushSize, false);
	}

	/**
	 * The body of the current answer: Content-Length bytes, chunks, or all the server sends
	 * before it closes.
	 */
	private final class Body extends InputStream {
		private final boolean chunked;
		private final boolean close;
		// bytes left in the body or in the current chunk; -1 reads until the server closes
		private long left;
		private boolean end;

		Body(long length, boolean chunked, boolean close) {
			this.chunked = chunked;
			this.close = close;
			// A chunked body starts at 0, so the first read takes the first size line.
			this.left = chunked ? 0 : length;
			// A Content-Length of 0 ends at once; otherwise the connection would stay dirty and be
			// reopened.
			if (left == 0 && !chunked) {
				finish();
			}
		}

		private void finish() {
			end = true;
			// The connection is kept for the next request unless the server said Connection:
			// close.
			dirty = close;
		}

		private String nextLine() throws IOException {
			ByteWrapper line = new ByteWrapper();
			line.readLine(in);
			// An empty line is let through to the caller; only a read that got no data means the
			// server closed.
			if (line.getReadDataLength() == 0) {
				throw new EOFException("connection closed inside a chunked answer");
			}
			return line.getStrLine();
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// & 0xff keeps a byte of 0xff at 255 instead of the end-of-stream -1.
			return read(one, 0, 1) < 1 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (end) {
				return -1;
			}
			if (chunked && left == 0) {
				// a chunk after the first starts with the CRLF that closes the one before
				String size = nextLine();
				// After a 5-byte chunk the socket holds "\r\n" then the next size, so the empty
				// line is skipped.
				if (size.isEmpty()) {
					size = nextLine();
				}
				int semicolon = size.indexOf(';');
				// The size is hex and any extension after ';' is dropped: "1a;x" gives 26.
				left = Long.parseLong((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
				if (left == 0) {
					// Trailers are read up to the empty line so the socket stands at the next
					// answer.
					while (!nextLine().isEmpty()) {
						// trailers
					}
					finish();
					return -1;
				}
			}
			// Capped at the bytes left so the next answer is never consumed; the int cast holds
			// since the minimum is at most len.
			int n = in.read(b, off, left < 0 ? len : (int) Math.min(len, left));
			if (n < 0) {
				// Ends without finish, so dirty stays true and the next request reopens.
				end = true;
				return -1;
			}
			// left -1 reads until close and is never counted down.
			if (left > 0) {
				left -= n;
				// A chunk that is used up reads its next size line on the next call.
				if (left == 0 && !chunked) {
					finish();
				}
			}
			return n;
		}
	}
}
