package net.velnotia.httpfiletrans;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

import net.velnotia.httpfiletrans.config.ConfigConfig;

/**
 * One deployment of the web app as it ships (web.xml, WEB-INF/classes, its own httpfiletrans.cfg
 * beside WEB-INF) in an embedded Jetty on 127.0.0.1, with its own RootPath and LogPath in a temp
 * folder.
 */
public class Node implements AutoCloseable {
	public static final String HOST = "127.0.0.1";
	public final File dir;
	public final File root;
	public final File logs;
	public final int port;
	private final Server server;
	private final WebAppContext app;

	/**
	 * @param settings lines added to the shipped httpfiletrans.cfg; a later key wins
	 */
	public Node(String... settings) throws Exception {
		// No plugin classes, so WEB-INF/classes holds only the shipped classes.
		this(settings, new Class<?>[0]);
	}

	/**
	 * @param plugins test classes deployed into WEB-INF/classes, e.g. a FileSaveListener
	 */
	public Node(String[] settings, Class<?>... plugins) throws Exception {
		dir = tempDir("node");
		root = new File(dir, "root");
		logs = new File(dir, "logs");
		// Only RootPath is made here; the log folder is left for the app to create at start.
		root.mkdirs();
		copyTree(Paths.get("src/main/webapp"), dir.toPath());
		Path classes = dir.toPath().resolve("WEB-INF/classes");
		// target/classes must already be built; Files.copy refuses existing targets, which holds
		// only because dir is a fresh temp folder.
		copyTree(Paths.get("target/classes"), classes);
		for (Class<?> plugin : plugins) {
			String name = plugin.getName().replace('.', '/') + ".class";
			// The plugin's package folder must already exist from target/classes, or this copy
			// fails.
			Files.copy(Paths.get("target/test-classes", name), classes.resolve(name));
		}
		// The leading newline keeps RootPath off the shipped file's last line when that line has
		// no end; the settings follow, so they can override RootPath and LogPath.
		StringBuilder cfg = new StringBuilder("\nRootPath=" + root + "\nLogPath=" + logs + "\n");
		for (String setting : settings) {
			cfg.append(setting).append('\n');
		}
		// APPEND without CREATE: the shipped webapp must hold httpfiletrans.cfg, or this write
		// throws.
		Files.write(new File(dir, "httpfiletrans.cfg").toPath(), cfg.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		server = new Server();
		// the shipped connector, on a free port
		System.setProperty("jetty.http.port", "0");
		new XmlConfiguration(Paths.get("src/main/jetty/jetty.xml").toUri().toURL()).configure(server);
		app = new WebAppContext(dir.getPath(), "/httpfiletrans");
		// A failing startup throws from start() instead of leaving an unavailable app running.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		// Read only after start, since port 0 is resolved on bind; the first connector from
		// jetty.xml is taken.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** A class as this node's web app loads it. */
	public Class<?> appClass(String name) throws ClassNotFoundException {
		// Goes through the web app's class loader, which may give a different Class than the
		// test's own for the same name.
		return app.getClassLoader().loadClass(name);
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	public static File tempDir(String prefix) throws IOException {
		File dir = Files.createTempDirectory(prefix).toFile();
		dir.deleteOnExit();
		return dir;
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk starts with from itself, whose relative path is "" and so resolves to
				// to.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}

	/** The servlet's URL path with this query. */
	public static String url(String query) {
		return "/httpfiletrans/HttpFileTrans?" + query;
	}

	/** A GET on this node that follows no redirect. */
	public HttpURLConnection get(String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + port + url(query)).openConnection();
		// So a 302 is seen as is, with its Location header.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/** The body of an answer that must be 200. */
	public static byte[] body(HttpURLConnection c) throws IOException {
		// getResponseCode sends the request; any status but 200 throws.
		if (c.getResponseCode() != 200) {
			throw new IOException("answer " + c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The body of a GET on this node as text. */
	public String text(String query) throws IOException {
		HttpURLConnection c = get(query);
		// Error bodies come from getErrorStream, which can be null; the text is then "".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Writes a file under RootPath. */
	public File put(String path, byte[] data) throws IOException {
		return write(new File(root, path), data);
	}

	public static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seeded with the size, so equal sizes give equal bytes on every call.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/** A width x height image, red on its left half and blue on its right half. */
	public static byte[] image(int width, int height, String format) throws IOException {
		// No alpha channel, which the JPEG writer needs.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Integer halving: for width 80, x 0..39 is red and 40..79 blue; an odd width
				// gives blue the extra column.
				image.setRGB(x, y, (x < width / 2 ? Color.RED : Color.BLUE).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer knows the format, and the array stays empty.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	public static BufferedImage decode(byte[] bytes) throws IOException {
		// null when no reader recognises the bytes.
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	public static boolean isJpeg(byte[] bytes) {
		// A JPEG starts with the FF D8 start-of-image marker; fewer than three bytes count as not
		// JPEG.
		return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
	}

	/**
	 * Points Config, in this test JVM, at an empty settings folder, for tests that call the
	 * project's classes directly; they set what they need with Config.setValue.
	 */
	public static synchronized void localConfig() throws IOException {
		// Set once per JVM; later calls keep that folder and any Config values earlier tests set.
		if (ConfigConfig.getConfigPath() == null) {
			File dir = tempDir("cfg");
			write(new File(dir, "httpfiletrans.cfg"), new byte[0]);
			ConfigConfig.setConfigPath(dir.getPath());
		}
	}
}
