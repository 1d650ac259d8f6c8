/*
 * Builds scanfiles.nkz archives holding a 20 000-byte random text and a 200 by 100 PNG, and checks
 * NkzExtractor directly and the nodes that serve the archives. One slave node, with an archive
 * under scan and a plain PNG, is shared by all tests. Each master test starts its own Node in
 * try-with-resources, sometimes pointed at the slave or at a ScriptedServer through
 * SlaveServerList.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.fileextractor.nkz.NkzExtractor;
import net.velnotia.httpfiletrans.service.DownloadMethod;

/** nkz archives on slave and master nodes, each a deployment of its own. */
public class NkzTest {
	private static final byte[] TEXT = Node.randomBytes(20_000);
	private static byte[] png;
	private static Node slave;

	@BeforeClass
	public static void start() throws Exception {
		png = Node.image(200, 100, "png");
		slave = new Node("IsMasterServer=false");
		// The archive goes under scan in the slave's root, where the tests below ask for
		// scan/t.txt and scan/p.png.
		nkz(new File(slave.root, "scan"));
		slave.put("plain/p.png", png);
	}

	@AfterClass
	public static void stop() throws Exception {
		slave.close();
	}

	/** A folder's scanfiles.nkz holding t.txt and p.png. */
	private static File nkz(File folder) throws Exception {
		File work = Node.tempDir("nkz");
		File[] files = { Node.write(new File(work, "t.txt"), TEXT), Node.write(new File(work, "p.png"), png) };
		// Creates the target folder first so the archive can be written into it.
		folder.mkdirs();
		File nkz = new File(folder, "scanfiles.nkz");
		new DownloadMethod().zip(files, nkz);
		return nkz;
	}

	@Test
	public void nkzExtractor() throws Exception {
		Node.localConfig();
		File dir = Node.tempDir("extract");
		File nkz = nkz(new File(dir, "scan"));
		NkzExtractor.getInstance().extractFileByName(nkz, new File(dir, "a.txt.out"));
		assertFalse(new File(dir, "a.txt.out").exists()); // no such entry
		NkzExtractor.getInstance().extractFileByName(nkz, new File(dir, "t.txt"));
		assertArrayEquals(TEXT, Node.read(new File(dir, "t.txt")));
		// The shell form must extract p.png byte for byte, like extractFileByName does for t.txt.
		NkzExtractor.getInstance().extractFileByNameShell(nkz, new File(dir, "p.png"));
		assertArrayEquals(png, Node.read(new File(dir, "p.png")));
		// Extracts both entries next to the archive and leaves the nkz.extract.end marker that the
		// last assert checks.
		NkzExtractor.getInstance().decompressDirectory(nkz.getParent());
		assertArrayEquals(TEXT, Node.read(new File(dir, "scan/t.txt")));
		assertArrayEquals(png, Node.read(new File(dir, "scan/p.png")));
		assertTrue(new File(dir, "scan/nkz.extract.end").exists());
	}

	@Test
	public void slaveSendsTheFoldersNkz() throws Exception {
		byte[] nkz = Node.read(new File(slave.root, "scan/scanfiles.nkz"));
		HttpURLConnection c = slave.get("method=download&FilePath=scan/t.txt");
		// Asking the slave for one entry returns the whole archive, marked My-Filetype nkz.
		assertArrayEquals(nkz, Node.body(c));
		assertEquals("nkz", c.getHeaderField("My-Filetype"));
		// Scale and contrast do not change that answer: the archive comes back untouched.
		c = slave.get("method=download&FilePath=scan/p.png&Scale=0.5");
		assertArrayEquals(nkz, Node.body(c));
		assertEquals("nkz", c.getHeaderField("My-Filetype"));
		assertArrayEquals(nkz, Node.body(slave.get("method=download&FilePath=scan/p.png&contrast=0.5")));
	}

	@Test
	public void extractingMasterServesFromItsOwnNkzThenFromItsCache() throws Exception {
		try (Node master = new Node("IsMasterServer=true", "IsExtractorServer=true")) {
			File nkz = nkz(new File(master.root, "scan"));
			// An extracting master returns the entry's own bytes instead of the archive.
			assertArrayEquals(TEXT, Node.body(master.get("method=download&FilePath=scan/t.txt")));
			// Bounds 0,0,20,10 crops the 200 by 100 PNG to 20 wide; below, Scale=0.5 gives 100
			// wide and ScaleBox 50,50 gives 50 by 25.
			BufferedImage image = Node.decode(Node.body(master.get("method=download&FilePath=scan/p.png&Bounds=0,0,20,10")));
			assertEquals(20, image.getWidth());
			assertEquals(100, Node.decode(Node.body(master.get("method=download&FilePath=scan/p.png&Scale=0.5"))).getWidth());
			assertEquals(25, Node.decode(Node.body(master.get("method=download&FilePath=scan/p.png&ScaleBox=50,50")))
					.getHeight());
			// The extracted text stays in nkzcache under the same relative path.
			assertArrayEquals(TEXT, Node.read(new File(master.root, "nkzcache/scan/t.txt")));
			nkz.delete();
			// With the archive deleted, t.txt must still come from nkzcache.
			assertArrayEquals(TEXT, Node.body(master.get("method=download&FilePath=scan/t.txt")));
		}
	}

	@Test
	public void extractingMasterFetchesTheSlavesNkz() throws Exception {
		// Each SlaveServerList entry is host:port:context.
		try (Node master = new Node("IsMasterServer=true", "IsExtractorServer=true",
				"SlaveServerList=127.0.0.1:" + slave.port + ":httpfiletrans")) {
			File local = Node.tempDir("local");
			new HttpDownload().getHttpFile(Node.HOST, master.port, "scan/t.txt", local.getPath(), "t.txt", 1);
			assertArrayEquals(TEXT, Node.read(new File(local, "t.txt")));
			// The master keeps the archive it fetched from the slave under nkzcache/scan.
			assertTrue(new File(master.root, "nkzcache/scan/scanfiles.nkz").exists());
			// an image variant comes from the slave through the master's answer
			assertEquals(100, Node.decode(Node.body(master.get("method=download&FilePath=plain/p.png&Scale=0.5")))
					.getWidth());
		}
	}

	@Test
	public void aMasterTakesASlavesBrokenImageAnswerAgainWhole() throws Exception {
		try (ScriptedServer broken = new ScriptedServer(ScriptedServer.BROKEN, ScriptedServer.WHOLE);
				Node master = new Node("IsMasterServer=true", "IsExtractorServer=true",
						"SlaveServerList=127.0.0.1:" + broken.port + ":httpfiletrans")) {
			// The scripted slave first breaks off, then sends abcdef whole; the master must pass
			// on the complete second answer.
			assertEquals("abcdef", master.text("method=download&FilePath=x/p.png&Scale=0.5"));
		}
	}

	@Test
	public void masterThatDoesNotExtractRedirectsToTheSlave() throws Exception {
		// Start of a redirect to the slave; the FilePath and any further query follow it.
		String slaveUrl = "http://127.0.0.1:" + slave.port + "/httpfiletrans/HttpFileTrans?method=download&FilePath=";
		try (Node master = new Node("IsMasterServer=true", "SlaveServerList=127.0.0.1:" + slave.port + ":httpfiletrans");
				Node plainMaster = new Node("IsMasterServer=true")) {
			HttpURLConnection c = master.get("method=download&FilePath=plain/p.png&Scale=0.5");
			// A master that does not extract answers 302 to the slave, keeping Scale=0.5 in the
			// query.
			assertEquals(302, c.getResponseCode());
			assertEquals(slaveUrl + "plain/p.png&Scale=0.5", c.getHeaderField("Location"));
			assertEquals("http://127.0.0.1:8080/httpfiletrans/HttpFileTrans?method=download&FilePath=plain/p.png",
					plainMaster.get("method=download&FilePath=plain/p.png").getHeaderField("Location"));

			String proxied = "method=download&FilePath=plain/p.png&proxyIp=127.0.0.1&proxyPort=" + slave.port;
			// proxyIp and proxyPort naming the slave send the redirect there, without the proxy
			// parameters in the query.
			assertEquals(slaveUrl + "plain/p.png", plainMaster.get(proxied).getHeaderField("Location"));
			// a proxyIp that names no known server is not followed
			assertEquals("http://127.0.0.1:8080/httpfiletrans/HttpFileTrans?method=download&FilePath=plain/p.png",
					plainMaster.get("method=download&FilePath=plain/p.png&proxyIp=127.0.0.2&proxyPort=" + slave.port)
							.getHeaderField("Location"));
			File local = Node.tempDir("local");
			slave.put("plain/a b.png", png);
			// A file name with a space is downloaded through the master's redirect.
			new HttpDownload().getHttpFile(Node.HOST, master.port, "plain/a b.png", local.getPath(), "ab.png", 1);
			assertArrayEquals(png, Node.read(new File(local, "ab.png")));
			// Here the full query from Node.url, with the proxy parameters, goes to plainMaster.
			new HttpDownload().getHttpFile(Node.HOST, plainMaster.port, Node.url(proxied), local.getPath(), "p.png",
					65536, 65536, 1);
			assertArrayEquals(png, Node.read(new File(local, "p.png")));
		}
	}
}
