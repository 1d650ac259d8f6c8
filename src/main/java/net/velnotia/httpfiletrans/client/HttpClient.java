/*
 * Sends HTTP GET and PUT requests to a host and port over pooled HttpConnection objects, making up
 * to TRY_TIMES attempts per request. Each request method takes a connection from getHttpConnection
 * and builds an http URL from host, port and path. It then requires a 200 code and no exception
 * reported by the connection. Afterwards the connection goes back through putHttpConnection on
 * success or is closed otherwise. The text-returning methods also require the body to start with
 * "OK" and strip it, while the two streaming methods follow 302 redirects by calling themselves.
 * The pool is one static map shared by all callers, and its two access methods are synchronized on
 * the class.
 */
package net.velnotia.httpfiletrans.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.io.HttpConnection;
import net.velnotia.httpfiletrans.io.SocketProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

	private static Logger log = LoggerFactory.getLogger(HttpClient.class);

	private HttpClient() {}
	/**
	 * Idle connections keyed by "host:port"; a queue is created on first use by either pool method
	 * and no code here removes one.
	 */
	private static ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpConnection>> mapHttpConn =
		new ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpConnection>>();

	/**
	 * Each loop counts reTry from 1 to 5 inside its body, so reTry > TRY_TIMES - 1 holds only on
	 * the fifth attempt and just the last failure is logged.
	 */
	private final static int TRY_TIMES = 5;

	/**
	 * Only the head of the queue is examined: if it was opened more than 60000 ms ago it is closed
	 * and a fresh connection is opened, without polling further queued ones. Age counts from open
	 * time, not last use, so even a busy connection is retired after a minute. An IOException from
	 * openConnection reaches the caller.
	 */
	public static synchronized HttpConnection getHttpConnection(String host, int port)
			throws IOException {
		String key = host + ":" + port;
		HttpConnection httpConnection = null;
		ConcurrentLinkedQueue<HttpConnection> httpConns = mapHttpConn.get(key);
		if (httpConns == null) {
			httpConns = new ConcurrentLinkedQueue<HttpConnection>();
			mapHttpConn.put(key, httpConns);
		} else {
			httpConnection = httpConns.poll();
			if (httpConnection != null
					&& (System.currentTimeMillis() - httpConnection.getOpenTime()) > 60000) { // 创建时间估计1分钟
				try {
					httpConnection.closeConnection();
				} catch (Exception e) {
					// A failure closing the stale connection is only logged; a new connection is
					// opened regardless.
					log.error(e.getMessage(), e);
				}
				httpConnection = null;
			}
		}
		if (httpConnection == null) {
			httpConnection = new HttpConnection(new SocketProvider(port, host));
			httpConnection.openConnection();
		}
		return httpConnection;
	}

	/**
	 * Nothing checks the connection is still open or was taken for this host and port, so callers
	 * must pass the pair they got it with.
	 */
	public static synchronized void putHttpConnection(HttpConnection httpConnection, String host,
			int port) {
		if (httpConnection == null) {
			return;
		}
		String key = host + ":" + port;
		ConcurrentLinkedQueue<HttpConnection> httpConns = mapHttpConn.get(key);
		if (httpConns == null) {
			httpConns = new ConcurrentLinkedQueue<HttpConnection>();
			mapHttpConn.put(key, httpConns);
		}
		httpConns.offer(httpConnection);
	}

	/**
	 * The port of a redirect's location; one that names none has its scheme's default.
	 */
	static int portOf(URL location) {
		return location.getPort() == -1 ? location.getDefaultPort() : location.getPort();
	}

	/**
	 * Closes the connection of a failed attempt; a null connection is ignored.
	 */
	private static void close(HttpConnection httpConnection) {
		if (httpConnection == null) {
			return;
		}
		try {
			httpConnection.closeConnection();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Sends a PUT with no body and returns the text after "OK". A non-200 code, a reported
	 * exception, a body without "OK" or an I/O error closes that connection and starts a new
	 * attempt. After the last attempt the final message is thrown in an HttpTransException.
	 */
	public static String doPutUrl(String host, int port, String url) throws IOException,
			HttpTransException {
		String res = "Error";
		HttpConnection httpConnection = null;
		boolean success = false;
		for (int reTry = 0; reTry++ < TRY_TIMES;) {
			try {
				httpConnection = getHttpConnection(host, port);
				// The declared body length is 0, so nothing is written before the response is
				// read.
				httpConnection.openPutURL(new URL("http://" + host + ":" + port + url), 0);
				int code = httpConnection.getResponseCode();
				if (code != 200) {
					log.error("response error: {}", code);
					throw new HttpTransException("Response Code:" + code + " Description:"
							+ httpConnection.getException());
				} else if (httpConnection.getException() != null) {
					throw new HttpTransException("" + httpConnection.getException());
				} else {
					res = httpConnection.getResponseText();
					if (!res.startsWith("OK")) {
						throw new HttpTransException(res);
					} else {
						// Drops "OK" plus one separator: "OK 17" gives "17", and a bare "OK" gives
						// "" because the index is capped at the length.
						res = res.substring(Math.min(3, res.length()));
					}
					success = true;
					return res;
				}
			} catch (Exception e) {
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
				res = e.getMessage();
				continue;
			} finally {
				// finally runs before the return completes, so a good connection is pooled and a
				// failed one closed before the next attempt takes another.
				if (success) {
					putHttpConnection(httpConnection, host, port);
				} else {
					close(httpConnection);
				}
			}
		}
		throw new HttpTransException("doPutUrl 3 failed tries! "
				+ "error description: " + res);
	}

	/**
	 * Same retry loop as doPutUrl but with GET, returning the raw body bytes; no "OK" prefix is
	 * required.
	 */
	public static byte[] doGetUrlBytes(String host, int port, String url) throws IOException,
			HttpTransException {
		byte[] res = null;
		HttpConnection httpConnection = null;
		boolean success = false;
		String err = "";
		for (int reTry = 0; reTry++ < TRY_TIMES;) {
			try {
				// Reset because a failed attempt below may set success, which would otherwise pool
				// the next attempt's connection even if it fails.
				success = false;
				httpConnection = getHttpConnection(host, port);
				httpConnection.openGetURL(new URL("http://" + host + ":" + port + url));
				int responseCode = httpConnection.getResponseCode();
				if (responseCode != 200) {
					throw new HttpTransException("Response Code:" + responseCode + " Description:"
							+ httpConnection.getException());
				} else if (httpConnection.getException() != null) {
					// A 200 response with a reported exception still counts the connection as
					// reusable, so it is pooled while the attempt is retried.
					success = true;
					throw new HttpTransException("" + httpConnection.getException());
				} else {
					res = httpConnection.getResponseBytes();
					success = true;
					return res;
				}
			} catch (Exception e) {
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
				err = e.getMessage();
				continue;
			} finally {
				if (success) {
					putHttpConnection(httpConnection, host, port);
				} else {
					close(httpConnection);
				}
			}
		}

		throw new HttpTransException("doGetUrlBytes 3 failed tries! "
				+ "error description: " + err);

	}

	/**
	 * GET whose text body must start with "OK", stripped as in doPutUrl.
	 */
	public static String doGetUrl(String host, int port, String url) throws IOException,
			HttpTransException {
		String res = "Error";
		HttpConnection httpConnection = null;
		int reTry = 0;
		boolean success = false;
		while (reTry++ < TRY_TIMES) {
			try {
				httpConnection = getHttpConnection(host, port);
				httpConnection.openGetURL(new URL("http://" + host + ":" + port + url));
				int code = httpConnection.getResponseCode();
				if (code != 200) {
					throw new HttpTransException("Response Code:" + code + " Description:"
							+ httpConnection.getException());
				} else if (httpConnection.getException() != null) {
					throw new HttpTransException("" + httpConnection.getException());
				} else {
					res = httpConnection.getResponseText();
					if (!res.startsWith("OK")) {
						throw new HttpTransException(res);
					} else {
						res = res.substring(Math.min(3, res.length()));
					}
					success = true;
					return res;
				}
			} catch (Exception e) {
				res = e.getMessage();
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
			} finally {
				if (success) {
					putHttpConnection(httpConnection, host, port);
				} else {
					close(httpConnection);
				}
			}
		}
		throw new HttpTransException("doGetUrl 3 failed tries! "
				+ "error description: " + res);
	}

	/**
	 * PUT carrying sendData as the body with declared length sendData.length; a null array throws
	 * on every attempt and ends in the final HttpTransException.
	 */
	public static String doPutUrlWithData(String host, int port, String url, byte[] sendData)
			throws IOException, HttpTransException {
		String res = "Error";
		HttpConnection httpConnection = null;

		int reTry = 0;
		boolean success = false;
		while (reTry++ < TRY_TIMES) {
			try {
				// Cleared so that, if getHttpConnection throws, finally does not close the
				// previous attempt's connection again.
				httpConnection = null;
				httpConnection = getHttpConnection(host, port);
				httpConnection
						.openPutURL(new URL("http://" + host + ":" + port + url),
								sendData.length);
				httpConnection.putData(sendData);
				int code = httpConnection.getResponseCode();
				if (code != 200) {// Not an OK response
					throw new HttpTransException("Response Code:" + code + " Description:"
							+ httpConnection.getException());
				} else if (httpConnection.getException() != null) {
					throw new HttpTransException("" + httpConnection.getException());
				}
				res = httpConnection.getResponseText();
				if (!res.startsWith("OK")) {
					throw new HttpTransException(res);
				} else {
					res = res.substring(Math.min(3, res.length()));
				}
				success = true;
				return res;
			} catch (Exception e) {
				res = e.getMessage();
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
			} finally {
				if (success) {
					putHttpConnection(httpConnection, host, port);
				} else {
					close(httpConnection);
				}
			}
		}
		throw new HttpTransException("doPutUrlWithData 3 failed tries! "
				+ "error description: " + res);

	}

	/**
	 * Sends sendData as the body of a GET, through the openGetURL overload taking a length, and
	 * returns the text after "OK".
	 */
	public static String doGetUrlWithData(String host, int port, String url, byte[] sendData)
			throws IOException, HttpTransException {
		String res = "Error";
		int reTry = 0;
		HttpConnection httpConnection = null;
		boolean success = false;
		while (reTry++ < TRY_TIMES) {
			try {
				success = false;
				httpConnection = getHttpConnection(host, port);
				httpConnection.openGetURL(new URL("http://" + host + ":" + port + url),
						sendData.length);
				httpConnection.putData(sendData);
				int code = httpConnection.getResponseCode();
				if (code != 200) {// Not an OK response
					throw new HttpTransException("Response Code:" + code + " Description:"
							+ httpConnection.getException());
				} else if (httpConnection.getException() != null) {
					throw new HttpTransException("" + httpConnection.getException());
				}
				res = httpConnection.getResponseText();
				if (!res.startsWith("OK")) {
					throw new HttpTransException(res);
				} else {
					res = res.substring(Math.min(3, res.length()));
				}
				success = true;
				return res;
			} catch (Exception e) {
				res = e.getMessage();
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
			} finally {
				if (success) {
					putHttpConnection(httpConnection, host, port);
				} else {
					close(httpConnection);
				}
			}
		}
		throw new HttpTransException("doGetUrlWithData 3 failed tries! "
				+ "error description: " + res);
	}

	/**
	 * Streams a GET body into a servlet response and returns the content length the connection
	 * reported. A 302 is followed by a recursive call with the Location's host, port and path,
	 * which gets its own full set of attempts. The redirecting connection is closed because
	 * success stays false.
	 */
	public static long doGetUrlBytes2Out(String proxyIp, int proxyPort, String url,
			HttpServletResponse response) throws HttpTransException {
		HttpConnection httpConnection = null;
		boolean success = false;
		int reTry = 0;
		String err = "";
		while (reTry++ < TRY_TIMES) {
			try {
				success = false;
				httpConnection = getHttpConnection(proxyIp, proxyPort);
				httpConnection.openGetURL(new URL("http://" + proxyIp + ":" + proxyPort + url));
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == 200) { // OK
					if (httpConnection.getException() != null) {
						success = true;
						throw new HttpTransException("" + httpConnection.getException());
					}
					// Copied only when positive, so an unknown or zero length leaves the header
					// unset.
					if (httpConnection.getContentLength() > 0) {
						response.setHeader("Content-Length", Long.toString(httpConnection
								.getContentLength()));
					}
					httpConnection.getResponseText2OutputStream(response.getOutputStream(), Constant.K64);
					success = true;
					return httpConnection.getContentLength();
				} else if (responseCode == 302) { // redirect
					URL location = new URL(httpConnection.getLocation());
					// URL.getPort() returns -1 when the Location has no explicit port, so its
					// default port is taken.
					return doGetUrlBytes2Out(location.getHost(), portOf(location), location.getFile(),
							response);
				} else {
					throw new HttpTransException("Response Code:" + responseCode + " Description:"
							+ httpConnection.getException());
				}
			} catch (Exception e) {
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
				err = e.getMessage();
				// what went out to the client can't be taken back; what is buffered can
				if (response.isCommitted()) {
					break;
				}
				// Drops the failed attempt's buffered output so the retry writes the body from its
				// start.
				response.resetBuffer();
				continue;
			} finally {
				if (success && httpConnection != null) {
					putHttpConnection(httpConnection, proxyIp, proxyPort);
				} else {
					close(httpConnection);
				}
			}
		}
		// Reached after every attempt fails, or at once when a committed response stops retrying.
		throw new HttpTransException("doGetUrlBytes2out 3 failed tries! "
				+ "error description: " + err);
	}

	/**
	 * Writes a GET body into a new file and returns the bytes written. A 302 is followed
	 * recursively like doGetUrlBytes2Out, with the same target file.
	 */
	public static long doGetUrlBytes2File(String proxyIp, int proxyPort,
			String url, File file) throws HttpTransException {
		boolean success = false;
		HttpConnection httpConnection = null;
		OutputStream out = null;
		File downloadedFile = null;
		int reTry = 0;
		String err = "";
		while (reTry++ < TRY_TIMES) {
			try {
				success = false;
				httpConnection = getHttpConnection(proxyIp, proxyPort);
				httpConnection.openGetURL(new URL("http://" + proxyIp + ":" + proxyPort
						+ url));
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == 200) {
					if (httpConnection.getException() != null) {
						success = true;
						throw new HttpTransException("" + httpConnection.getException());
					} else {
						// For file /data/in/a.bin and type "nkz", the body goes to
						// /data/in/scanfiles.nkz instead.
						if ("nkz".equals(httpConnection.getMyFileType())) {
							downloadedFile = new File(file.getParent(), "scanfiles.nkz");
						} else {
							downloadedFile = file;
						}
						long totalNum = 0;
						// An existing file is never overwritten: the call returns 0 and the
						// connection is closed.
						if (!downloadedFile.exists()) {
							out = new FileOutputStream(downloadedFile);
							totalNum = httpConnection.getResponseText2OutputStream(out,
									Constant.K64);
							success = true;
						}
						return totalNum;
					}
				} else if (responseCode == 302) { // redirect
					URL location = new URL(httpConnection.getLocation());
					return doGetUrlBytes2File(location.getHost(), portOf(location), location.getFile(),
							file);
				} else {
					throw new HttpTransException("Response Code:" + responseCode + " Description:"
							+ httpConnection.getException());
				}
			} catch (Exception e) {
				if (reTry > TRY_TIMES - 1) {
					log.error(e.getMessage(), e);
				}
				err = e.getMessage();
				continue;
			} finally {
				// The file stream is closed on every attempt, including when the download fails
				// part way; then the part is deleted, or the next try would keep it as the file.
				try {
					if (out != null) {
						out.close();
						out = null;
						if (!success) {
							downloadedFile.delete();
						}
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				if (success && httpConnection != null) {
					putHttpConnection(httpConnection, proxyIp, proxyPort);
				} else {
					close(httpConnection);
				}
			}
		}
		throw new HttpTransException("doGetUrlBytes2File failed after " + TRY_TIMES + " tries! "
				+ "error description: " + err);
	}
}
