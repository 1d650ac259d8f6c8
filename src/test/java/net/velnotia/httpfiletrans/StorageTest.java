/*
 * Starts one LocalHBase and one temp folder for the whole class; the folder serves as the HDFS
 * root through hdfsPathPre. Nodes built from storage send small uploads to HBase and larger ones
 * to that folder, and downloads are then checked to be served back from both.
 * hdfsReadAndWriteCalls drives HDFSReadAndWrite directly, with Config set in this JVM. The last
 * test checks the redirect given for a file found nowhere.
 */
package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.client.HttpUpload;
import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.service.HDFSReadAndWrite;

/**
 * Uploads stored in HBase (small files) or HDFS (Hadoop's local file system stands in), and
 * downloads served from there; the SunDM redirect for files found nowhere.
 */
public class StorageTest {
	private static LocalHBase hbase;
	/**
	 * Passed as hdfsPathPre with a trailing slash, so a stored path such as "one/big.bin" ends up
	 * at new File(hdfs, "one/big.bin").
	 */
	private static File hdfs;

	@BeforeClass
	public static void start() throws Exception {
		hbase = new LocalHBase();
		hdfs = Node.tempDir("hdfs");
	}

	@AfterClass
	public static void stop() {
		hbase.close();
	}

	/**
	 * The six base settings come first and the extras are appended after them, so an extra wins
	 * over a base key of the same name. For example, storage("files", "if_encrypt=true") gives
	 * seven lines ending with if_encrypt.
	 */
	private static String[] storage(String table, String... more) {
		String[] settings = { "useHdfs=true", "tablename=" + table, "familyname=f", "columnname=c",
				"hdfsPathPre=" + hdfs + "/", "useHBaseFileSizeLimit=1000" };
		String[] all = Arrays.copyOf(settings, settings.length + more.length);
		System.arraycopy(more, 0, all, settings.length, more.length);
		return all;
	}

	private static byte[] download(Node node, String path) throws Exception {
		// A fresh folder for each call, so the file read back can only come from this download.
		File local = Node.tempDir("local");
		new HttpDownload().getHttpFile(Node.HOST, node.port, path, local.getPath(), "f", 1);
		return Node.read(new File(local, "f"));
	}

	@Test
	public void uploadsAreStoredAndServedFromHBaseAndHdfs() throws Exception {
		try (Node node = new Node(storage("files", "if_encrypt=true"))) {
			File local = Node.tempDir("local");
			byte[] small = Node.randomBytes(500);
			byte[] big = Node.randomBytes(5000);
			Node.write(new File(local, "small.bin"), small);
			Node.write(new File(local, "big.bin"), big);
			for (String name : new String[] { "small.bin", "big.bin" }) {
				// With useHBaseFileSizeLimit=1000, small.bin (500 bytes) and big.bin (5000 bytes)
				// fall on either side of the limit.
				new HttpUpload().putHttpFile(Node.HOST, node.port,
						Node.url("method=upload&FilePath=one/" + name + "&localFilePath=" + local + "/" + name),
						local.getPath(), name, 65536, 65536, 1);
			}
			// The copy in the HDFS folder equals the sent bytes even with if_encrypt on, so it is
			// not stored encrypted there.
			assertArrayEquals(big, Node.read(new File(hdfs, "one/big.bin")));
			assertArrayEquals(small, download(node, "one/small.bin"));
			assertArrayEquals(big, download(node, "one/big.bin"));

			// a folder upload keeps each file under RootPath too, marked as encrypted
			new HttpUpload().uploadDir(local.getPath(), "*.bin", Node.HOST, node.port, "dir", 65536, 65536);
			// Both deletes must succeed, which proves the RootPath copies existed. Removing them
			// makes the downloads below come from HBase and HDFS.
			assertTrue(new File(node.root, "dir/small.bin").delete() && new File(node.root, "dir/big.bin").delete());
			assertArrayEquals(small, download(node, "dir/small.bin"));
			assertArrayEquals(big, download(node, "dir/big.bin"));
		}
	}

	@Test
	public void missingTableSettingsAreAnError() throws Exception {
		// The upload is routed to HBase with no table, family or column set.
		try (Node node = new Node("useHdfsUpload=true")) {
			File local = Node.write(new File(Node.tempDir("local"), "s.txt"), "s".getBytes());
			try {
				new HttpUpload().putHttpFile(Node.HOST, node.port,
						Node.url("method=upload&FilePath=s.txt&localFilePath=" + local), local.getParent(), "s.txt",
						65536, 65536, 1);
				fail();
			} catch (HttpTransException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("hbase table info is null"));
			}
		}
	}

	@Test
	public void hdfsReadAndWriteCalls() throws Exception {
		// localConfig sets the config path only while none is set. Config holds these values for
		// the rest of this JVM.
		Node.localConfig();
		Config.setValue("tablename", "direct");
		Config.setValue("familyname", "f");
		Config.setValue("columnname", "c");
		Config.setValue("hdfsPathPre", hdfs + "/");
		Config.setValue("useHBaseFileSizeLimit", "1000");
		File local = Node.tempDir("local");
		byte[] small = Node.randomBytes(100);
		File smallFile = Node.write(new File(local, "small.bin"), small);
		File bigFile = Node.write(new File(local, "big.bin"), Node.randomBytes(2000));
		HDFSReadAndWrite storage = new HDFSReadAndWrite();
		try {
			storage.upFile(smallFile.getPath(), "d/small.bin");
			storage.upFile(bigFile.getPath(), "d/big.bin");
			// 100 bytes is under the 1000-byte limit, so small.bin is in HBase and not in the HDFS
			// folder, while the 2000-byte file is the reverse.
			assertTrue(storage.existHbase("d/small.bin"));
			assertFalse(storage.existHbase("d/none.bin"));
			assertTrue(storage.exist("d/big.bin"));
			assertFalse(storage.exist("d/small.bin"));

			File down = new File(local, "down.bin");
			storage.downFile("d/small.bin", down.getPath(), 100L);
			assertArrayEquals(small, Node.read(down));
			storage.downFile("d/big.bin", down.getPath(), 2000L); // an existing local file is kept
			assertArrayEquals(small, Node.read(down));
			// No lock file is left next to the local target.
			assertFalse(new File(local, "down.bin.lck").exists());
			File none = new File(local, "none.bin");
			try {
				storage.downFile("d/none.bin", none.getPath(), 100L);
				fail();
			} catch (IOException e) {
				// A missing source throws IOException and leaves no local file behind.
				assertFalse(none.exists());
			}

			// paths below hdfsPathPre, as upFile stores them
			storage.appendFile(smallFile.getPath(), "d/big.bin");
			// The 2000-byte file plus the 100 appended bytes gives 2100.
			assertEquals(2100, new File(hdfs, "d/big.bin").length());
			try (InputStream in = storage.open("d/big.bin")) {
				assertEquals(2100, in.readAllBytes().length);
			}
			storage.delFile("d/big.bin");
			assertFalse(storage.exist("d/big.bin"));
		} finally {
			// Runs even when an assertion fails.
			storage.close();
		}
	}

	@Test
	public void filesFoundNowhereRedirectToSunDm() throws Exception {
		// Port 9 is only part of the configured URL; nothing connects to it, because get does not
		// follow redirects.
		try (Node node = new Node("archive.flag.ifSunDm=true", "archive.sunDm.url=http://127.0.0.1:9/sundm?FilePath=")) {
			HttpURLConnection c = node.get("method=download&FilePath=old/x.tif");
			assertEquals(302, c.getResponseCode());
			// The Location is the configured prefix followed by the requested FilePath as it was
			// given.
			assertEquals("http://127.0.0.1:9/sundm?FilePath=old/x.tif", c.getHeaderField("Location"));
		}
	}
}
