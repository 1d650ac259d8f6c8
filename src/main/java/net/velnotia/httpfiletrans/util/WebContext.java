package net.velnotia.httpfiletrans.util;

import javax.servlet.http.HttpServlet;

/**
 * Where this web app is reached: host and port from the servlet's init parameters "host" and
 * "port", and its context path.
 */
public class WebContext {
	private final String host;
	private final int port;
	private final String contextPath;

	private WebContext(String host, int port, String contextPath) {
		this.host = host;
		this.port = port;
		this.contextPath = contextPath;
	}

	/**
	 * @return null when the servlet names no host or no port
	 */
	public static WebContext getMyWebContext(HttpServlet httpServlet) {
		String host = httpServlet.getInitParameter("host");
		String port = httpServlet.getInitParameter("port");
		// Both parameters must be set; either one missing gives null.
		if (host == null || port == null) {
			return null;
		}
		// The port is trimmed; one that is still not a number throws NumberFormatException.
		return new WebContext(host, Integer.parseInt(port.trim()), httpServlet.getServletContext().getContextPath());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getContextPath() {
		return contextPath;
	}
}
