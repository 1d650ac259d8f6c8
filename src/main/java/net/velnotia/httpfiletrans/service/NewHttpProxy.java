/*
 * Keeps a Hazelcast map of cluster node base URLs, each flagged as center or not, and uses it and
 * configured slave servers to find files this node cannot serve. enterCluster registers this
 * node's own URLs once, and exitCluster removes them. sendRedirectToSlave first tries
 * findByHazelCast, which asks each other center node over HTTP whether it has the file and
 * redirects to the first that does. Otherwise it redirects to an accepted proxyIp, the first slave
 * server or the IPConfig server. getFileByPathFromSlave instead pulls bytes from every slave
 * server in parallel, either streaming them to the client or saving them under CACHEPATH. Static
 * setup runs at class load: Hazelcast starts only with clustering on, and the cache directory and
 * slave lists come from Config.
 */
package net.velnotia.httpfiletrans.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.client.HttpClient;
import net.velnotia.httpfiletrans.client.HttpUtil;
import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.util.CommonUtil;
import net.velnotia.httpfiletrans.util.ThreadPool;
import net.velnotia.httpfiletrans.util.WebContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewHttpProxy {
	private static Logger log = LoggerFactory.getLogger(NewHttpProxy.class);

	private NewHttpProxy() {

	}

	private static HazelcastInstance hazelcastInstance;

	static {
		// With noCluster the instance stays null, so enterCluster returns early and
		// findByHazelCast checks Config.noCluster before touching the map.
		hazelcastInstance = Config.noCluster() ? null : Hazelcast
				.newHazelcastInstance(null);
	}

	private static HazelcastInstance getHazelcastInstance() {
		return hazelcastInstance;
	}

	private static String myURL;

	/**
	 * A second registration using the local host address, made only when the IPConfig "local"
	 * value equals the host this node was reached by.
	 */
	private static String myHostAddressURL;

	private static final String LOCALINFO = "local";
	private static final String HTTP = "http://";

	/**
	 * Removes both registrations, so lookups on other nodes no longer find this node; a URL that
	 * was never set is skipped.
	 */
	public static void exitCluster() {

		if (myURL != null) {
			getBrothersMap().remove(myURL);
		}

		if (myHostAddressURL != null) {
			getBrothersMap().remove(myHostAddressURL);
		}

	}

	/**
	 * Synchronized together with the request variant, so only the first call builds myURL and
	 * later calls see it non-null and do nothing. If WebContext returns null, nothing is
	 * registered and a later call can try again.
	 */
	public static synchronized void enterCluster(HttpServlet httpServlet)
			throws UnknownHostException {
		if (hazelcastInstance == null) {
			return;
		}

		if (myURL == null) {
			WebContext webContent = WebContext.getMyWebContext(httpServlet);
			if (webContent != null) {

				myURL = new StringBuilder(HTTP).append(webContent.getHost())
						.append(":").append(webContent.getPort())
						.append(webContent.getContextPath()).append("/")
						.toString();
				// The value is this node's center flag; only nodes flagged center are asked by the
				// lookups below.
				getBrothersMap().put(myURL, Config.isCenter());

				// getIp reloads the properties file on every call, so it is read twice here.
				if (getIp(LOCALINFO) != null
						&& getIp(LOCALINFO).equals(webContent.getHost())) {
					myHostAddressURL = new StringBuilder(HTTP)
							.append(InetAddress.getLocalHost().getHostAddress())
							.append(":").append(webContent.getPort())
							.append(webContent.getContextPath()).append("/")
							.toString();
					getBrothersMap().put(myHostAddressURL, Config.isCenter());
				}
			}
		}

	}

	/**
	 * Loads IPConfig.properties from beside this class on every call. "local" returns the local
	 * key and any other type returns the server key. The result is null when the key is absent or
	 * an IOException is logged.
	 */
	private static String getIp(String type) {
		Properties properties = new Properties();
		try (InputStream in = NewHttpProxy.class
				.getResourceAsStream("IPConfig.properties")) {
			properties.load(in);
			if (LOCALINFO.equals(type)) {
				return properties.getProperty("local");
			} else {
				return properties.getProperty("server");
			}
		} catch (IOException e) {
			log.error("load IPConfig error", e);
		}
		return null;
	}

	/**
	 * Same as the servlet variant, but built from the request's local address and port, that is,
	 * the interface the request arrived on.
	 */
	public static synchronized void enterCluster(HttpServletRequest request)
			throws UnknownHostException {
		if (hazelcastInstance == null) {
			return;
		}

		if (myURL == null) {

			myURL = new StringBuilder(HTTP).append(request.getLocalAddr())
					.append(":").append(request.getLocalPort())
					.append(request.getContextPath()).append("/").toString();
			getBrothersMap().put(myURL, Config.isCenter());

			if (getIp(LOCALINFO) != null
					&& getIp(LOCALINFO).equals(request.getLocalAddr())) {
				myHostAddressURL = new StringBuilder(HTTP)
						.append(InetAddress.getLocalHost().getHostAddress())
						.append(":").append(request.getLocalPort())
						.append(request.getContextPath()).append("/")
						.toString();
				getBrothersMap().put(myHostAddressURL, Config.isCenter());
			}

		}
	}

	/**
	 * Shared pool in which getFileByPathFromSlave runs one task per slave server.
	 */
	private static final ThreadPool threadPool = new ThreadPool(50, 100);

	public static final boolean IS_MASTER_SERVER = Config.getBooleanValue(
			"IsMasterServer", false);

	public static final boolean IS_EXTRACTOR_SERVER = Config.getBooleanValue(
			"IsExtractorServer", false);

	public static final boolean SLAVE_IS_EXTRACTOR_SERVER = Config
			.getBooleanValue("SlaveIsExtractorServer", false);

	public static final boolean IS_CACHE_SLAVE_FILE = Config.getBooleanValue(
			"IsCacheSlaveFile", true);

	/**
	 * Root for served file paths; RotateMethod checks each resolved file against it with isInside.
	 */
	public static final File ROOTPATH = new File(Config.getValue("RootPath",
			"/"));

	protected static final List<File> SLAVE_PATH_LIST = new ArrayList<File>();

	/**
	 * Defaults to "nkzcache" under ROOTPATH, for example "/nkzcache" with the default root "/".
	 */
	public static final File CACHEPATH = new File(Config.getValue("CachePath",
			new File(ROOTPATH, "nkzcache").getAbsolutePath()));

	private static final List<ServerInfo> SLAVE_SERVER_LIST = new ArrayList<ServerInfo>();

	static {
		// Static initialisers run in textual order, so CACHEPATH and both lists already exist
		// here. The lists are filled from the SlavePathList and SlaveServerList settings.
		if (!CACHEPATH.exists()) {
			CACHEPATH.mkdirs();
		}
		CommonUtil.parsePathList(Config.getValue("SlavePathList", ""),
				SLAVE_PATH_LIST);
		CommonUtil.parseServerList(Config.getValue("SlaveServerList", ""),
				SLAVE_SERVER_LIST);
	}

	public static void sendRedirectToSlave(String filePath,
			HttpServletRequest request, HttpServletResponse response,
			Rectangle bounds, double scale, int scaleBoxWidth,
			int scaleBoxHeight) throws IOException, HttpTransException {

		// A cluster node that has the file takes precedence over every configured server.
		if (findByHazelCast(filePath, response, bounds, scale, scaleBoxWidth,
				scaleBoxHeight)) {
			return;
		}

		// Defaults are the IPConfig server, port 8080 and app "/httpfiletrans"; the branches below
		// may override them.
		String serverIP = getIp("server");
		String serverPort = "8080";
		String serverAppName = "/httpfiletrans";

		String proxyIp = request.getParameter("proxyIp");
		String proxyPort = request.getParameter("proxyPort");

		if (proxyIp != null && isKnownServer(proxyIp, serverIP)) {
			serverIP = proxyIp;
			if (proxyPort != null) {
				serverPort = proxyPort;
			}
			serverAppName = "/httpfiletrans";
		} else if (!SLAVE_SERVER_LIST.isEmpty()) {
			ServerInfo server = SLAVE_SERVER_LIST.get(0);
			serverIP = server.getIp();
			serverPort = server.getPort() + "";
			serverAppName = server.getAppName();
		}
		String url = getProxyURL4Download(filePath, bounds, scale,
				scaleBoxWidth, scaleBoxHeight, serverIP, serverPort,
				serverAppName, null);
		response.sendRedirect(url);

	}

	/**
	 * A proxyIp is followed only to a server this node knows: IPConfig's server or a slave.
	 */
	private static boolean isKnownServer(String ip, String configuredIp) {
		// Exact string comparison, so a padded IP does not match; slave IPs were trimmed by
		// ServerInfo.
		if (ip.equals(configuredIp)) {
			return true;
		}
		for (ServerInfo server : SLAVE_SERVER_LIST) {
			if (ip.equals(server.getIp())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 拼接下载地址；ipPortApp不为空时以其为前缀，否则使用服务器地址、端口和应用名
	 */
	public static String getProxyURL4Download(String filePath,
			Rectangle bounds, double scale, int scaleBoxWidth,
			int scaleBoxHeight, String serverIP, String serverPort,
			String serverAppName, String ipPortApp) {
		StringBuilder sb = new StringBuilder();

		// A cluster base URL already ends in "/", so the servlet path follows it without one. The
		// other branch adds "/" after serverAppName, which starts with "/" as
		// ServerInfo.getAppName returns it.
		if (ipPortApp != null) {
			sb.append(ipPortApp)
					.append("HttpFileTrans?method=download&FilePath=")
					.append(CommonUtil.encodePath(filePath));
		} else {
			sb.append(HTTP).append(serverIP).append(":").append(serverPort)
					.append(serverAppName)
					.append("/HttpFileTrans?method=download&FilePath=")
					.append(CommonUtil.encodePath(filePath));
		}

		// Only one image option is sent, in this order: Bounds, then Scale when positive, then
		// ScaleBox when both sides are positive. Example: bounds null, scale 0 and box 200x100 add
		// "&ScaleBox=200,100".
		if (bounds != null) {
			sb.append("&Bounds=").append(bounds.x).append(",").append(bounds.y)
					.append(",").append(bounds.width).append(",")
					.append(bounds.height);
		} else if (scale > 0) {
			sb.append("&Scale=").append(scale);
		} else if (scaleBoxWidth > 0 && scaleBoxHeight > 0) {
			sb.append("&ScaleBox=").append(scaleBoxWidth).append(",")
					.append(scaleBoxHeight);
		}
		return sb.toString();
	}

	public static boolean findByHazelCast(String filePath,
			HttpServletResponse response, Rectangle bounds, double scale,
			int scaleBoxWidth, int scaleBoxHeight) throws IOException {
		// Returns true only after redirecting to another center node that reports having the file.
		// It returns false when clustering is off, the map is empty or no node answers "true".
		if (Config.noCluster()) {
			return false;
		}
		Map<String, Boolean> brothers = getBrothersMap();
		if (brothers != null && brothers.size() >= 1) {

			// Uses the sequential search, so nodes are asked one at a time in map iteration order.
			String brother = findBrotherWhoHasFileNoThread(filePath, brothers);
			if (brother != null && brother.length() > 0) {
				String url = getProxyURL4Download(filePath, bounds, scale,
						scaleBoxWidth, scaleBoxHeight, null, null, null, brother);
				response.sendRedirect(url);
				return true;
			}

			return false;
		}
		return false;
	}

	/**
	 * An IOException from any node ends the whole search and propagates; nodes after it are not
	 * asked.
	 */
	public static String findBrotherWhoHasFileNoThread(String filePath,
			Map<String, Boolean> brothers) throws IOException {
		String outString = null;
		for (Map.Entry<String, Boolean> brother : brothers.entrySet()) {

			boolean isCenter = (brother.getValue()).booleanValue();
			boolean notMe = notMe(brother.getKey());

			if (!centerAndNotMe(isCenter, notMe)) {
				continue;
			}

			if (hasFile(filePath, brothers, brother.getKey())) {
				outString = brother.getKey();
				break;
			}
		}

		return outString;
	}

	public static String findBrotherWhoHasFile(String filePath,
			Map<String, Boolean> brothers) {
		// Parallel variant: it collects the other center nodes, starts one thread per node and
		// joins them all. If several report the file, whichever thread set idxBrother last decides
		// the result. Per-node IOExceptions are dropped. It returns null when there are no
		// candidates.
		AtomicInteger idxBrother = new AtomicInteger();
		idxBrother.set(-1);
		List<String> brotherURLs = new ArrayList<String>();
		Iterator<Map.Entry<String, Boolean>> iterator = brothers.entrySet().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				if (brotherURLs.isEmpty()) {
					return null;
				}
				Thread[] threads = new Thread[brotherURLs.size()];
				for (int i = 0; i < threads.length; ++i) {
					String brother = brotherURLs.get(i);
					int idx = i;
					threads[i] = new Thread() {
						@Override
						public void run() {
							try {
								boolean hasFile = NewHttpProxy.hasFile(
										filePath, brothers, brother);
								if (hasFile) {
									idxBrother.set(idx);
								}
							} catch (IOException e) {
							}
						}
					};
				}
				for (int i = 0; i < threads.length; ++i) {
					threads[i].start();
				}
				for (int i = 0; i < threads.length; ++i) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
						log.error(e.getLocalizedMessage(), e);

						// Restores the interrupt flag and keeps joining the remaining threads.
						Thread.currentThread().interrupt();
					}
				}
				String brother = null;
				if (idxBrother.get() != -1) {
					brother = brotherURLs.get(idxBrother.get());
				}

				return brother;
			}

			Map.Entry<String, Boolean> brother = iterator.next();

			boolean isCenter = (brother.getValue()).booleanValue();
			boolean notMe = notMe(brother.getKey());

			if (centerAndNotMe(isCenter, notMe)) {
				brotherURLs.add(brother.getKey());
			}
		}
	}

	/**
	 * 判断给定节点地址是否不是本节点
	 * 
	 * @param brother
	 * @return
	 */
	public static boolean notMe(String brother) {
		// Before enterCluster both fields are null, equals(null) is false, and so every entry
		// counts as not this node.
		if (!(brother.equals(NewHttpProxy.myURL))
				&& (!(brother.equals(NewHttpProxy.myHostAddressURL)))) {
			return true;
		}
		return false;
	}

	public static boolean hasFile(String filePath,
			Map<String, Boolean> brothers, String brother) throws IOException {
		boolean hasFile = false;
		// Unboxing requires brother to be a key in brothers. Only a response body equal to "true",
		// ignoring case, counts as having the file.
		boolean isCenter = brothers.get(brother).booleanValue();
		boolean notMe = notMe(brother);
		if (centerAndNotMe(isCenter, notMe)) {
			String url = new StringBuilder(String.valueOf(brother))
					.append("HttpFileTrans?method=hasFile&FilePath=")
					.append(CommonUtil.encodePath(filePath)).toString();

			String str = HttpUtil.getUrlContent(url, "UTF-8");
			hasFile = "true".equalsIgnoreCase(str);
		}
		return hasFile;
	}

	public static boolean centerAndNotMe(boolean isCenter, boolean notMe) {
		if ((isCenter) && (notMe)) {
			return true;
		}
		return false;
	}

	public static IMap<String, Boolean> getBrothersMap() {
		// Nodes with different cluster ids use different maps. This needs a non-null
		// hazelcastInstance.
		return getHazelcastInstance().getMap("httpfiletransNodes"
				+ Config.getClusterId());
	}

	public static boolean ifFindByHazelCast() {
		return true;
	}

	static boolean isInside(File base, File file) throws IOException {
		// Canonical paths resolve ".." and links before the prefix test. The added separator stops
		// "/data/cache2" from counting as inside "/data/cache".
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	public static long getFileByPathFromSlave(String filePath,
			HttpServletResponse response, Rectangle bounds, double scale,
			int scaleBoxWidth, int scaleBoxHeight) throws IOException,
			HttpTransException {
		// Returns the total bytes received from slave servers, or 0 when none are configured.
		if (SLAVE_SERVER_LIST.isEmpty())
			return 0L;

		final File destFile = new File(CACHEPATH, filePath);
		// Checked before any directory is made, so a filePath with ".." creates nothing outside
		// the cache.
		if (!isInside(CACHEPATH, destFile)) {
			throw new IOException("Invalid file path: " + filePath);
		}
		final File parentFile = destFile.getParentFile();
		// The parent is created only when caching is on, the case in which a task may write
		// destFile.
		if ((IS_CACHE_SLAVE_FILE) && (!parentFile.exists())) {
			parentFile.mkdirs();
		}

		// A relative path that each task prefixes with a server's app name, for example
		// "/httpfiletrans" + "/HttpFileTrans?...". Options use the same precedence as
		// getProxyURL4Download.
		StringBuilder sb = new StringBuilder(
				"/HttpFileTrans?method=download&FilePath=").append(CommonUtil.encodePath(filePath));
		if (bounds != null)
			sb.append("&Bounds=").append(bounds.x).append(",").append(bounds.y)
					.append(",").append(bounds.width).append(",")
					.append(bounds.height);
		else if (scale > 0.0D)
			sb.append("&Scale=").append(scale);
		else if ((scaleBoxWidth > 0) && (scaleBoxHeight > 0)) {
			sb.append("&ScaleBox=").append(scaleBoxWidth).append(",")
					.append(scaleBoxHeight);
		}
		final String url = sb.toString();

		final AtomicLong totalSize = new AtomicLong();
		Runnable[] threads = new Runnable[SLAVE_SERVER_LIST.size()];
		for (int i = 0; i < threads.length; ++i) {
			final int idx = i;
			threads[i] = new Runnable() {
				@Override
				public void run() {
					ServerInfo server = NewHttpProxy.SLAVE_SERVER_LIST.get(idx);
					try {
						long size = 0L;
						// Streams straight to the client with header "My-Filetype: img" when
						// caching is off or when bounds is set, or scale or either box side is
						// zero or more. Otherwise it saves the file into destFile.
						if ((!(NewHttpProxy.IS_CACHE_SLAVE_FILE))
								|| (bounds != null) || (scale >= 0.0D)
								|| (scaleBoxWidth >= 0)
								|| (scaleBoxHeight >= 0)) {
							response.setHeader("My-Filetype", "img");
							size = HttpClient.doGetUrlBytes2Out(
									server.getIp(),
									server.getPort(),
									new StringBuilder(
											String.valueOf(server.getAppName()))
											.append(url).toString(), response);
						} else {
							size = HttpClient.doGetUrlBytes2File(server.getIp(),
									server.getPort(), new StringBuilder(
											String.valueOf(server.getAppName()))
											.append(url).toString(), destFile);
						}
						// Only a task that received bytes adds to the total and passes the whole
						// batch to markBatchFinished.
						if (size > 0L) {
							totalSize.addAndGet(size);
							NewHttpProxy.threadPool
									.markBatchFinished(threads);
						}
					} catch (Exception e) {
						// A failure on one server is logged and does not stop the other tasks.
						NewHttpProxy.log.error(e.getLocalizedMessage(),
								e);
					}
				}
			};
		}

		// totalSize is read after executeAndJoinAll returns.
		threadPool.executeAndJoinAll(threads);
		return totalSize.get();
	}
}
