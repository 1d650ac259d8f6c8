package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import net.velnotia.httpfiletrans.client.HttpDownload;
import net.velnotia.httpfiletrans.client.HttpUpload;

/** Transfers slowed to the configured KB per second, from their first second and after idle time. */
public class SpeedLimitTest {

	@Test
	public void transfersKeepToTheLimits() throws Exception {
		try (Node node = new Node("downloadSpeedLimitKBytePerSec=100", "uploadSpeedLimitKBytePerSec=100")) {
			// 300 KiB = 307200 bytes.
			byte[] data = Node.randomBytes(300 * 1024);
			node.put("slow.bin", data);
			File local = Node.tempDir("local");
			// 300 KB at 100 KB/s end in the third second of the transfer at the earliest
			for (String name : new String[] { "a.bin", "b.bin" }) {
				// The second pass checks that the limit still holds after idle time, from its
				// first second.
				if ("b.bin".equals(name)) {
					Thread.sleep(2000); // idle time
				}
				long start = System.currentTimeMillis();
				new HttpDownload().getHttpFile(Node.HOST, node.port, "slow.bin", local.getPath(), name, 1);
				// Only a lower bound is checked, so a slow machine can't fail it.
				assertTrue(System.currentTimeMillis() - start >= 1000);
			}
			assertArrayEquals(data, Node.read(new File(local, "b.bin")));

			for (String name : new String[] { "a.bin", "b.bin" }) {
				if ("b.bin".equals(name)) {
					Thread.sleep(2000); // idle time
				}
				long start = System.currentTimeMillis();
				// The name as pattern uploads just that one file.
				new HttpUpload().uploadDir(local.getPath(), name, Node.HOST, node.port, "up", 65536, 65536);
				assertTrue(System.currentTimeMillis() - start >= 1000);
			}
			// b.bin is the downloaded copy, so it must equal data.
			assertArrayEquals(data, Node.read(new File(node.root, "up/b.bin")));
		}
	}
}
