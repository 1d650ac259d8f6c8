/*
 * Starts one Node at INFO logging for the whole class and checks the servlet's own jobs through
 * plain GETs: hasFile, delete, image rotation, the answer for a missing or unknown method,
 * logging, the decompress-killer thread and the encrypting upload paths. Tests that share this
 * node use their own subfolders or file names under its RootPath, so they do not see each other's
 * files. Tests that need other settings start their own Node in try-with-resources, which stops
 * its Jetty when the block ends. Log checks attach a Recorder to a named logger, except the
 * start-up line, which is read from the node's log file.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpClient;
import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.client.HttpUpload;
import net.velnotia.httpfiletrans.exception.HttpTransException;

/** The server's own file jobs: hasFile, delete, rotate, encryption, bad methods and logs. */
public class ServerJobsTest {
	/**
	 * Shared by every test in the class; it is built once in start and stopped in stop.
	 */
	private static Node node;

	@BeforeClass
	public static void start() throws Exception {
		// INFO lets the start-up line reach httpfiletrans0.log, which
		// logsAtStartAndOneLinePerRequest reads.
		node = new Node("FileHandler.defaultLevel=Level.INFO");
	}

	@AfterClass
	public static void stop() throws Exception {
		node.close();
	}

	@Test
	public void hasFile() throws Exception {
		node.put("h/yes.txt", "y".getBytes());
		// outside.txt sits in the node folder, the parent of RootPath, so "../outside.txt" names a
		// file that really exists.
		Node.write(new File(node.dir, "outside.txt"), "o".getBytes());
		assertEquals("true", node.text("method=hasFile&FilePath=h/yes.txt"));
		assertEquals("false", node.text("method=hasFile&FilePath=h/no.txt"));
		// The answer is false although the file exists, so a path that climbs out of RootPath is
		// not reported as present.
		assertEquals("false", node.text("method=hasFile&FilePath=../outside.txt"));
	}

	@Test
	public void deleteFilesAndFolders() throws Exception {
		node.put("del/f.txt", "f".getBytes());
		node.put("del/dir/sub/g.txt", "g".getBytes());
		File outside = Node.write(new File(node.dir, "keep.txt"), "k".getBytes());
		assertTrue(node.text("method=delete&FilePath=del/f.txt").startsWith("OK-delete"));
		// A folder is removed together with its nested subfolder and file, as the next line
		// checks.
		assertTrue(node.text("method=delete&FilePath=del/dir").startsWith("OK-delete"));
		assertFalse(new File(node.root, "del/f.txt").exists() || new File(node.root, "del/dir").exists());
		assertTrue(node.text("method=delete&FilePath=del/none").endsWith("not exist!"));
		// keep.txt lies beside RootPath; the request is refused and the following check shows the
		// file is left in place.
		assertTrue(node.text("method=delete&FilePath=../keep.txt").endsWith("wrong path!"));
		assertTrue(outside.exists());
		// An empty FilePath is refused as well, and RootPath itself is still there afterwards.
		assertTrue(node.text("method=delete&FilePath=").endsWith("wrong path!"));
		assertTrue(node.root.exists());
	}

	@Test
	public void rotateKeepsTheOriginalAndTurnsFromIt() throws Exception {
		File image = node.put("rot/r.jpg", Node.image(80, 40, "jpg"));
		// The 80 by 40 image turned 90 degrees becomes 40 wide and 80 high, and the untouched
		// image is kept as r.jpg.ori.jpg.
		assertEquals("ok", node.text("method=rotate&filePaths=rot/r.jpg&angle=90"));
		BufferedImage turned = Node.decode(Node.read(image));
		assertEquals(40, turned.getWidth());
		assertEquals(80, turned.getHeight());
		assertEquals(80, Node.decode(Node.read(new File(image + ".ori.jpg"))).getWidth());

		// -90 from the original: its red left half comes to the bottom
		assertEquals("ok", node.text("method=rotate&filePaths=rot/r.jpg&angle=-90"));
		// The file is still 40 wide after this second turn, not 80. The -90 therefore starts from
		// the kept original and is not added to the earlier 90.
		turned = Node.decode(Node.read(image));
		assertEquals(40, turned.getWidth());
		// The point (20, 70) lies in the bottom half of the 40 by 80 result, and its red channel,
		// bits 16 to 23, must be above 200.
		assertTrue(Integer.toHexString(turned.getRGB(20, 70)), (turned.getRGB(20, 70) >> 16 & 0xff) > 200);
		// The point (20, 10) lies in the top half, and its blue channel, the lowest byte, must be
		// above 200.
		assertTrue((turned.getRGB(20, 10) & 0xff) > 200);

		// 10 degrees: the canvas holds the whole turned image
		assertEquals("ok", node.text("method=rotate&filePaths=rot/r.jpg&angle=10"));
		turned = Node.decode(Node.read(image));
		// The canvas is the truncated bounding box of the turned image: 80·cos10° + 40·sin10° ≈
		// 85.7 gives 85, and 80·sin10° + 40·cos10° ≈ 53.3 gives 53.
		assertEquals(85, turned.getWidth());
		assertEquals(53, turned.getHeight());

		// A missing image is answered with status 500, so get is used here to read the code rather
		// than the text.
		assertEquals(500, node.get("method=rotate&filePaths=rot/none.jpg&angle=90").getResponseCode());
		Node.write(new File(node.dir, "out.jpg"), Node.image(8, 8, "jpg"));
		assertNotEquals("ok", node.text("method=rotate&filePaths=../out.jpg&angle=90"));
		// The refused rotation outside RootPath leaves no .ori copy beside out.jpg.
		assertFalse(new File(node.dir, "out.jpg.ori.jpg").exists());
	}

	@Test
	public void noOrUnknownMethodIsAnException() throws Exception {
		String answer = "Exception: 客户端传送参数无效,没有method参数.";
		// A request with no method parameter and one with an unknown method name ("move") both get
		// the same exception text.
		assertTrue(node.text("FilePath=a.txt").startsWith(answer));
		assertTrue(node.text("method=move").startsWith(answer));
	}

	@Test
	public void logsAtStartAndOneLinePerRequest() throws Exception {
		String log = new String(Files.readAllBytes(new File(node.logs, "httpfiletrans0.log").toPath()),
				StandardCharsets.UTF_8);
		// The log must open with a bracketed timestamp, INFO, the listener class and its OK
		// message. (?s) lets the final .* run over the lines that follow.
		assertTrue(log, log.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d [\\d:.]+\\] INFO, "
				+ "net.velnotia.httpfiletrans.util.SystemInitialListener,contextInitialized "
				+ "SystemInitialListener contextInitialized OK!.*"));
		// At WARNING level the log stays empty. File.length also returns 0 for a file that does
		// not exist.
		try (Node quiet = new Node("FileHandler.defaultLevel=Level.WARNING")) {
			assertEquals(0, new File(quiet.logs, "httpfiletrans0.log").length());
		}

		try (Recorder recorder = new Recorder("LogTraceFilter")) {
			node.text("method=hasFile&FilePath=traced.txt");
			// Waits up to 100 × 20 ms = 2 s for the record, so the check does not depend on
			// whether the filter logs before or after the answer reaches the client.
			for (int i = 0; i < 100 && recorder.records.isEmpty(); i++) {
				Thread.sleep(20);
			}
			// Exactly one record per request. The pattern below needs the method, the path, the
			// request time and two cost times.
			assertEquals(1, recorder.records.size());
			String line = recorder.records.get(0).getMessage();
			assertTrue(line, line.matches(
					"method:hasFile FilePath:traced.txt request at:[-\\d :]+ cost time:\\d+ cost time:\\d+"));
		}

		// a log folder that can't be made: the listener logs why
		File file = Node.write(new File(Node.tempDir("logs"), "file"), new byte[0]);
		try (Recorder recorder = new Recorder("net.velnotia.httpfiletrans.util.SystemInitialListener")) {
			// LogPath lies under a regular file, so the folder can't be made. The node still
			// starts and closes, and the listener's first record carries an IOException as the
			// cause of its thrown exception.
			new Node("LogPath=" + file + "/logs").close();
			assertTrue(recorder.records.get(0).getThrown().getCause() instanceof IOException);
		}
	}

	/** Keeps the records of one logger while it is open. */
	private static final class Recorder extends Handler implements AutoCloseable {
		/**
		 * publish runs on whichever thread logs, such as a server thread, while the test thread
		 * reads the list.
		 */
		final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
		private final Logger logger;

		Recorder(String name) {
			// Keeping the Logger in a field holds a strong reference to it. LogManager keeps only
			// weak ones, so without it the handler could be lost with a collected logger.
			logger = Logger.getLogger(name);
			logger.addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			records.add(record);
		}

		/**
		 * Records are kept as they arrive, so there is nothing to flush.
		 */
		@Override
		public void flush() {
		}

		@Override
		public void close() {
			// Only detaches from the logger; the records stay readable after close.
			logger.removeHandler(this);
		}
	}

	@Test
	public void theDecompressKillerEndsWithTheApp() throws Exception {
		try (Node killing = new Node("if_kill_decompress=true", "decompress_killer_begin_hour=99")) {
			// Waits up to 50 × 100 ms = 5 s for the thread to appear. After the node closes, the
			// loop below waits as long again for it to end.
			for (int i = 0; i < 50 && !killerRunning(); i++) {
				Thread.sleep(100);
			}
			assertTrue(killerRunning());
		}
		for (int i = 0; i < 50 && killerRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(killerRunning());
	}

	private static boolean killerRunning() {
		// Looks for the thread by its exact name among all live threads in this JVM.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "僵尸解压进程杀手线程".equals(t.getName()));
	}

	@Test
	public void encryptedUploadsDownloadAsSent() throws Exception {
		// A node of its own with encryption on and isUploadLocal on.
		try (Node encrypting = new Node("if_encrypt=true", "isUploadLocal=true")) {
			File local = Node.tempDir("local");
			byte[] data = Node.randomBytes(5000);
			Node.write(new File(local, "e.bin"), data);
			new HttpUpload().uploadDir(local.getPath(), "*.bin", Node.HOST, encrypting.port, "enc", 65536, 65536);
			byte[] stored = Node.read(new File(encrypting.root, "enc/e.bin"));
			// The stored file starts with an 11-byte ASCII marker, so the 5000 sent bytes are kept
			// as 5011.
			assertEquals("nkEncrypted", new String(stored, 0, 11, StandardCharsets.US_ASCII));
			assertEquals(data.length + 11, stored.length);
			new HttpDownload().getHttpFile(Node.HOST, encrypting.port, "enc/e.bin", local.getPath(), "back.bin", 1);
			// Downloading gives back exactly the bytes that were sent, so the marker and the
			// encryption are removed on the way out.
			assertArrayEquals(data, Node.read(new File(local, "back.bin")));

			// isUploadLocal: the server keeps the posted body and checks its length
			String url = Node.url("method=upload&FilePath=posted.bin&localFilePath=" + local + "/e.bin");
			// The body length comes from the Content-Length query parameter, and the answer
			// reports the 5000 bytes received.
			assertTrue(HttpClient.doPutUrlWithData(Node.HOST, encrypting.port, url + "&Content-Length=5000", data)
					.contains("ReceiveFileLen=5000"));
			// The posted body is stored byte for byte like the uploadDir copy of the same data.
			assertArrayEquals(stored, Node.read(new File(encrypting.root, "posted.bin")));
			// putHttpFile sends its file as the body
			assertEquals(5000, new HttpUpload().putHttpFile(Node.HOST, encrypting.port,
					Node.url("method=upload&FilePath=put.bin&Content-Length=5000&localFilePath=" + local + "/e.bin"),
					local.getPath(), "e.bin", 4096, 4096, 1));
			assertArrayEquals(stored, Node.read(new File(encrypting.root, "put.bin")));
			try {
				// A declared 4999 against a 5000-byte body is answered with an error, which the
				// client raises as HttpTransException.
				HttpClient.doPutUrlWithData(Node.HOST, encrypting.port, url + "&Content-Length=4999", data);
				fail();
			} catch (HttpTransException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not equal send length"));
			}
			byte[] image = Node.image(200, 100, "png");
			// A 200 by 100 PNG sent with Scale=0.5 is accepted, and the answer text starts with
			// "upload".
			assertTrue(HttpClient.doPutUrlWithData(Node.HOST, encrypting.port,
					url + "&Content-Length=" + image.length + "&Scale=0.5", image).startsWith("upload"));
		}
	}
}
