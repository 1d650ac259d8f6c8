/*
 * Exercises the client classes against one Node, started before all tests and closed after them,
 * whose ListenerClassname setting names RecordingListener. The tests download and upload through
 * HttpDownload, HttpUpload and HttpClient. They drive HttpConnection by hand to send a raw uploads
 * body and to check connection pooling. A closed port and a ScriptedServer check how refused and
 * broken-off answers fail or are fetched again.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpClient;
import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.client.HttpUpload;
import net.velnotia.httpfiletrans.client.UploadsWrapper;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.io.HttpConnection;
import net.velnotia.httpfiletrans.io.SocketProvider;

/** The client library's transfers against the deployed web app. */
public class ClientTest {
	private static Node node;

	@BeforeClass
	public static void start() throws Exception {
		node = new Node(new String[] { "ListenerClassname=" + RecordingListener.class.getName() },
				RecordingListener.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		node.close();
	}

	@Test
	public void httpDownloadToFileStreamAndOwnConnection() throws Exception {
		// 300 000 bytes are four full 65536-byte buffers plus 37 856 bytes, so each transfer below
		// takes several buffer-sized steps.
		byte[] data = Node.randomBytes(300_000);
		node.put("d/big.bin", data);
		File local = Node.tempDir("local");
		// The folder new/dir does not exist yet; the assert below expects the download to create
		// it.
		new HttpDownload().getHttpFile(Node.HOST, node.port, "d/big.bin", local + "/new/dir", "big.bin", 1);
		assertArrayEquals(data, Node.read(new File(local, "new/dir/big.bin")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This form takes the whole server path and query from Node.url, where getHttpFile above
		// took only the FilePath.
		new HttpDownload().getHttpFile2Stream(Node.HOST, node.port, Node.url("method=download&FilePath=d/big.bin"),
				out, 65536, 65536, 1);
		assertArrayEquals(data, out.toByteArray());

		HttpConnection connection = new HttpConnection(new SocketProvider(node.port, Node.HOST));
		connection.openConnection();
		// Here the caller owns the connection: it is opened before the download and closed by the
		// test afterwards.
		new HttpDownload().getHttpFile(connection, Node.url("method=download&FilePath=d/big.bin"), local.getPath(),
				"own.bin", 65536, 65536, 1);
		assertArrayEquals(data, Node.read(new File(local, "own.bin")));
		connection.closeConnection();
	}

	@Test
	public void httpDownloadOfAMissingFileFailsAndLeavesNoFile() throws Exception {
		File local = Node.tempDir("local");
		try {
			new HttpDownload().getHttpFile(Node.HOST, node.port, "none.txt", local.getPath(), "none.txt", 2);
			fail();
		} catch (HttpTransException e) {
			// The failure message must carry the 404 status.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// A failed download must not leave a none.txt file behind.
		assertFalse(new File(local, "none.txt").exists());
	}

	/** A node that does not keep the body (isUploadLocal=false) answers the length of localFilePath. */
	@Test(timeout = 20000)
	public void putHttpFileReportsTheLocalFileLength() throws Exception {
		File local = Node.tempDir("local");
		File file = Node.write(new File(local, "u.txt"), "upload me".getBytes());
		String url = Node.url("method=upload&FilePath=up/u.txt&localFilePath=" + file);
		// "upload me" is 9 bytes, so both the file form and the stream form expect 9.
		assertEquals(9, new HttpUpload().putHttpFile(Node.HOST, node.port, url, local.getPath(), "u.txt", 4096, 4096, 1));
		assertEquals(9, new HttpUpload().putHttpFile(Node.HOST, node.port, url, new FileInputStream(file), 4096, 4096, 1));

		File other = Node.write(new File(local, "other.txt"), "longer than the first".getBytes());
		try {
			// localFilePath names other.txt, 21 bytes, while the uploaded u.txt holds 9, so the
			// lengths differ and the upload must fail.
			new HttpUpload().putHttpFile(Node.HOST, node.port,
					Node.url("method=upload&FilePath=up/u.txt&localFilePath=" + other), local.getPath(), "u.txt",
					4096, 4096, 1);
			fail();
		} catch (HttpTransException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not equal file length"));
		}
		try {
			// Without localFilePath in the query the message must contain NO-upload.
			new HttpUpload().putHttpFile(Node.HOST, node.port, Node.url("method=upload&FilePath=up/u.txt"),
					local.getPath(), "u.txt", 4096, 4096, 1);
			fail();
		} catch (HttpTransException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NO-upload"));
		}
	}

	@Test
	public void uploadDirSendsTheMatchingFiles() throws Exception {
		File local = Node.tempDir("local");
		// 70 000 bytes are 4464 more than one 65536-byte buffer, so a.txt crosses a buffer
		// boundary.
		byte[] a = Node.randomBytes(70_000);
		Node.write(new File(local, "a.txt"), a);
		Node.write(new File(local, "B.TXT"), "b".getBytes());
		Node.write(new File(local, "c.jpg"), "c".getBytes());
		// The pattern *.txt is expected to match B.TXT regardless of case and to skip c.jpg.
		new HttpUpload().uploadDir(local.getPath(), "*.txt", Node.HOST, node.port, "dir", 65536, 65536);
		assertArrayEquals(a, Node.read(new File(node.root, "dir/a.txt")));
		assertArrayEquals("b".getBytes(), Node.read(new File(node.root, "dir/B.TXT")));
		assertFalse(new File(node.root, "dir/c.jpg").exists());
		// SAVED is read by reflection from the class that node.appClass returns for the listener's
		// name, not from the RecordingListener this class compiles against.
		@SuppressWarnings("unchecked")
		List<String> saved = (List<String>) node.appClass(RecordingListener.class.getName()).getField("SAVED").get(null);
		// the server tells its listener after it answers a file's ZYBYDOK line
		for (int i = 0; i < 50 && saved.size() < 2; i++) {
			// Polls at most 50 times with 100 ms pauses, about 5 seconds, until both saved paths
			// are recorded.
			Thread.sleep(100);
		}
		assertTrue(saved.toString(), saved.contains(new File(node.root, "dir/a.txt").getPath()));
		assertTrue(saved.toString(), saved.contains(new File(node.root, "dir/B.TXT").getPath()));
	}

	@Test(timeout = 20000)
	public void uploadDirThatNeverGetsThroughFails() throws Exception {
		File local = Node.tempDir("local");
		Node.write(new File(local, "a.txt"), "a".getBytes());
		try {
			// noapp stands where the next test passes httpfiletrans; the upload is expected to
			// give up with an IOException after ten tries, within the 20-second timeout.
			new HttpUpload().uploadDir(local.getPath(), "*.txt", Node.HOST, node.port, "noapp", "dir", 4096, 4096);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("failed 10 times"));
		}
	}

	@Test
	public void uploadsWithScaleSavesThumbnails() throws Exception {
		File local = Node.tempDir("local");
		Node.write(new File(local, "p.png"), Node.image(200, 100, "png"));
		HttpUpload upload = new HttpUpload();
		UploadsWrapper wrapper = upload.prepareUploadsWrapper(local.getPath(), "*.png", Node.HOST, node.port,
				"httpfiletrans", "thumbs", 65536, 65536);
		// Scale=0.5 halves the 200 by 100 PNG, so the saved thumbnail is expected as a JPEG 100
		// pixels wide.
		wrapper.setUrl(wrapper.getUrl() + "&Scale=0.5");
		upload.putHttpFiles(wrapper);
		byte[] saved = Node.read(new File(node.root, "thumbs/p.png"));
		assertTrue(Node.isJpeg(saved));
		assertEquals(100, Node.decode(saved).getWidth());
	}

	@Test
	public void uploadsRefusesANameOutsideTheFolderAndMissingCount() throws Exception {
		// The FZYN entry names ../evil.txt, a file one folder above the FilePath safe, with an
		// FZYL of 1.
		String head = "FZYN:../evil.txt\r\nFZYL:1\r\n\r\n";
		// head is 18 + 8 + 2 = 28 bytes, so the body is "HZYL:28" with its CRLF (9 bytes), the
		// head and the single byte x: 38 bytes, the Content-Length sent.
		byte[] body = ("HZYL:" + head.length() + "\r\n" + head + "x").getBytes();
		HttpConnection connection = new HttpConnection(new SocketProvider(node.port, Node.HOST));
		connection.openConnection();
		connection.openPutURL(new URL("http://" + Node.HOST + ":" + node.port
				+ Node.url("method=uploads&FilePath=safe&FileCount=1")), body.length);
		connection.putData(body);
		// The refusal still comes with status 200; its reason is the first line of the body.
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getResponseLine().getStrLine().contains("is outside the upload path"));
		connection.closeConnection();
		assertFalse(new File(node.root, "evil.txt").exists());

		try {
			// The same body without FileCount in the query is refused outright.
			HttpClient.doPutUrlWithData(Node.HOST, node.port, Node.url("method=uploads&FilePath=safe"), body);
			fail();
		} catch (HttpTransException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Need FileCount and Content-Length parameters"));
		}
	}

	@Test
	public void httpClientCalls() throws Exception {
		File local = Node.tempDir("local");
		File file = Node.write(new File(local, "l.txt"), "12345".getBytes());
		String upload = Node.url("method=upload&FilePath=c/l.txt&localFilePath=" + file);
		// doPutUrl sends no body, yet the answer reports 5, the length of l.txt named by
		// localFilePath; the next call sends those 5 bytes itself.
		assertTrue(HttpClient.doPutUrl(Node.HOST, node.port, upload).contains("ReceiveFileLen=5"));
		assertTrue(HttpClient.doPutUrlWithData(Node.HOST, node.port, upload, "12345".getBytes())
				.contains("ReceiveFileLen=5"));

		byte[] data = Node.randomBytes(50_000);
		node.put("c/x.bin", data);
		// Two copies, so each of the two delete calls below has its own file.
		node.put("c/y.bin", data);
		assertArrayEquals(data,
				HttpClient.doGetUrlBytes(Node.HOST, node.port, Node.url("method=download&FilePath=c/x.bin")));
		File target = new File(local, "x.bin");
		assertEquals(data.length, HttpClient.doGetUrlBytes2File(Node.HOST, node.port,
				Node.url("method=download&FilePath=c/x.bin"), target));
		assertArrayEquals(data, Node.read(target));

		assertTrue(HttpClient.doGetUrl(Node.HOST, node.port, Node.url("method=delete&FilePath=c/x.bin"))
				.startsWith("delete"));
		// The second delete goes through the form that sends a request body, here an empty one.
		assertTrue(HttpClient.doGetUrlWithData(Node.HOST, node.port, Node.url("method=delete&FilePath=c/y.bin"),
				new byte[0]).startsWith("delete"));
		assertFalse(new File(node.root, "c/x.bin").exists() || new File(node.root, "c/y.bin").exists());
	}

	@Test
	public void httpClientPoolsConnections() throws Exception {
		node.put("p.txt", "pooled".getBytes());
		String url = Node.url("method=download&FilePath=p.txt");
		// This first call is expected to leave a connection to this host and port for
		// getHttpConnection to hand back.
		HttpClient.doGetUrlBytes(Node.HOST, node.port, url);
		HttpConnection pooled = HttpClient.getHttpConnection(Node.HOST, node.port);
		long opened = pooled.getOpenTime();
		pooled.openGetURL(new URL("http://" + Node.HOST + ":" + node.port + url));
		assertEquals(200, pooled.getResponseCode());
		assertEquals("pooled", pooled.getResponseText());
		// An unchanged open time shows the request reused the socket: sendRequest reopens only
		// when the connection is closed or its last answer was not read to the end, and
		// openConnection resets openTime.
		assertEquals(opened, pooled.getOpenTime());
		HttpClient.putHttpConnection(pooled, Node.HOST, node.port);
		// Once handed back with putHttpConnection, the same object must come out of the pool
		// again.
		assertSame(pooled, HttpClient.getHttpConnection(Node.HOST, node.port));
	}

	@Test
	public void refusedConnectionEndsInHttpTransException() throws Exception {
		int closedPort;
		// Port 0 lets the system pick a free port; closing the socket at once leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			HttpClient.doGetUrl(Node.HOST, closedPort, "/httpfiletrans/HttpFileTrans?method=hasFile");
			fail();
		} catch (HttpTransException e) {
			// doGetUrl's message starts with its own name, while HttpDownload's below starts with
			// IOException.
			assertTrue(e.getMessage(), e.getMessage().startsWith("doGetUrl"));
		}
		try {
			new HttpDownload().getHttpFile(Node.HOST, closedPort, "a.txt", Node.tempDir("local").getPath(), "a.txt", 1);
			fail();
		} catch (HttpTransException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("IOException"));
		}
	}

	@Test
	public void anAnswerThatBreaksOffIsFetchedAgainOrReported() throws Exception {
		File file = new File(Node.tempDir("local"), "f.bin");
		try (ScriptedServer server = new ScriptedServer(ScriptedServer.BROKEN, ScriptedServer.WHOLE)) {
			// The first scripted answer breaks off and the second comes whole, so the file must
			// hold all six bytes abcdef.
			assertEquals(6, HttpClient.doGetUrlBytes2File(Node.HOST, server.port, "/f", file));
		}
		assertEquals("abcdef", new String(Node.read(file)));

		// a stream keeps what it got: no second try adds to it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ScriptedServer server = new ScriptedServer(ScriptedServer.BROKEN, ScriptedServer.WHOLE)) {
			new HttpDownload().getHttpFile2Stream(Node.HOST, server.port, "/f", out, 4096, 4096, 2);
			fail();
		} catch (HttpTransException e) {
			// Only abc, the part of the broken answer that arrived, is in the stream when the
			// exception comes.
			assertEquals("abc", out.toString());
		}
	}
}
