package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.client.HttpUpload;

/** Transfers slowed to the configured KB per second (the limits average over whole seconds). */
public class SpeedLimitTest {

	@Test
	public void transfersKeepToTheLimits() throws Exception {
		try (Node node = new Node("downloadSpeedLimitKBytePerSec=100", "uploadSpeedLimitKBytePerSec=100")) {
			byte[] data = Node.randomBytes(200 * 1024);
			node.put("slow.bin", data);
			File local = Node.tempDir("local");
			// the first second of a transfer is not limited; after it, 400 KB at 100 KB/s end no
			// sooner than 4 s after the first began
			new HttpDownload().getHttpFile(Node.HOST, node.port, "slow.bin", local.getPath(), "a.bin", 1);
			Thread.sleep(1100);
			long start = System.currentTimeMillis();
			new HttpDownload().getHttpFile(Node.HOST, node.port, "slow.bin", local.getPath(), "b.bin", 1);
			assertTrue(System.currentTimeMillis() - start >= 1500);
			assertArrayEquals(data, Node.read(new File(local, "b.bin")));

			new HttpUpload().uploadDir(local.getPath(), "a.bin", Node.HOST, node.port, "up", 65536, 65536);
			Thread.sleep(1100);
			start = System.currentTimeMillis();
			new HttpUpload().uploadDir(local.getPath(), "b.bin", Node.HOST, node.port, "up", 65536, 65536);
			assertTrue(System.currentTimeMillis() - start >= 1500);
			assertArrayEquals(data, Node.read(new File(node.root, "up/b.bin")));
		}
	}
}
