package net.velnotia.httpfiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import com.hazelcast.core.Hazelcast;

import net.velnotia.httpfiletrans.client.HttpDownload;

/**
 * Two nodes in one Hazelcast cluster (src/test/resources/hazelcast.xml keeps it on 127.0.0.1): a
 * master that finds a file nowhere redirects to the center node that has it.
 */
public class ClusterTest {

	@After
	public void leave() {
		// Stops every member, so the next test's nodes cannot join this cluster.
		Hazelcast.shutdownAll();
	}

	@Test
	public void masterRedirectsToTheCenterThatHasTheFile() throws Exception {
		byte[] data = Node.randomBytes(10_000);
		// Both nodes name clusterId=test to find each other.
		try (Node master = new Node("noCluster=false", "clusterId=test", "IsMasterServer=true", "IsExtractorServer=true")) {
			File local = Node.tempDir("local");
			try (Node center = new Node("noCluster=false", "clusterId=test", "isCenter=true")) {
				// The name has a space; the download below asks for that name and saves it as
				// f.bin.
				center.put("c/f g.bin", data);
				center.text("method=hasFile&FilePath=c/f.bin"); // its first request enters the cluster
				new HttpDownload().getHttpFile(Node.HOST, master.port, "c/f g.bin", local.getPath(), "f.bin", 1);
				assertArrayEquals(data, Node.read(new File(local, "f.bin")));
			}
			// the stopped center left the cluster, so the master has nowhere to send the request
			assertEquals(404, master.get("method=download&FilePath=c/f.bin").getResponseCode());
		}
	}
}
