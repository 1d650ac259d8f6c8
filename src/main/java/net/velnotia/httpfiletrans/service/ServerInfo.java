/*
 * Holds one server's address, port, app name and status. The int constructors replace a port of
 * zero or less with 80. The string constructors use 80 only when parsing fails, so "abc" gives 80
 * but "-5" stays -5. getAppName adds a leading "/", so "httpfiletrans" becomes "/httpfiletrans",
 * ready for NewHttpProxy to join with "/HttpFileTrans?...".
 */
package net.velnotia.httpfiletrans.service;

public class ServerInfo {
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final String DEFAULT_APP_NAME = "httpfiletrans";

	public static final int STATUS_OK = 0;

	private String ip;
	private int port;
	private String appName;

	private int status;

	public ServerInfo(String ip, int port) {
		this.status = STATUS_OK;
		this.ip = ip.trim();
		if (port > 0)
			this.port = port;
		else {
			this.port = DEFAULT_HTTP_PORT;
		}

		this.appName = DEFAULT_APP_NAME;
	}

	public ServerInfo(String ip, String port) {
		this.status = STATUS_OK;
		this.ip = ip.trim();
		try {
			this.port = Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			this.port = DEFAULT_HTTP_PORT;
		}

		this.appName = DEFAULT_APP_NAME;
	}

	public ServerInfo(String ip, int port, String appName) {
		this.status = STATUS_OK;
		this.ip = ip.trim();
		if (port > 0)
			this.port = port;
		else {
			this.port = DEFAULT_HTTP_PORT;
		}

		this.appName = appName;
	}

	public ServerInfo(String ip, String port, String appName) {
		this.status = STATUS_OK;
		this.ip = ip.trim();
		try {
			this.port = Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			this.port = DEFAULT_HTTP_PORT;
		}
		this.appName = appName;
	}

	public String getIp() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
	}

	public String getAppName() {
		return '/' + this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
