/*
 * Fetches the body of a GET on a URL as a string, passing the URL's host, port and file to
 * HttpClient.doGetUrlBytes and rewrapping its HttpTransException as IOException.
 */
package net.velnotia.httpfiletrans.client;

import java.io.IOException;
import java.net.URL;

import net.velnotia.httpfiletrans.exception.HttpTransException;

public class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * The body of a GET on url, decoded with encoding.
	 */
	public static String getUrlContent(String url, String encoding) throws IOException {
		URL u = new URL(url);
		try {
			return new String(HttpClient.doGetUrlBytes(u.getHost(), u.getPort(), u.getFile()), encoding);
		} catch (HttpTransException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
