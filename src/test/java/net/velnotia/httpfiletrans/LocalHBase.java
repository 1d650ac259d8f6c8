/*
 * Starts ZooKeeper, then a LocalHBaseCluster of one master and one region server that reaches it
 * through the hbase.zookeeper settings. The constructor returns only once the master reports
 * itself initialized, giving up after 120 seconds. close undoes this in reverse order: HBase is
 * shut down and joined before ZooKeeper stops.
 */
package net.velnotia.httpfiletrans;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A standalone HBase 1.7.2 in this JVM: its ZooKeeper on 127.0.0.1:2181 (where the shipped
 * hbase-site.xml points), master and region server on 127.0.0.1, data in a temp folder. Its main
 * starts one by hand.
 */
public class LocalHBase implements AutoCloseable {
	public static final int ZOOKEEPER_PORT = 2181;
	private final ServerCnxnFactory zookeeper;
	private final LocalHBaseCluster cluster;

	public LocalHBase() throws Exception {
		File dir = Node.tempDir("hbase");
		// Snapshots and logs share one folder; 2000 is the ZooKeeper tick in milliseconds.
		ZooKeeperServer zooKeeperServer = new ZooKeeperServer(dir, dir, 2000);
		// Allows up to 100 connections from each client address.
		zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress(Node.HOST, ZOOKEEPER_PORT), 100);
		zookeeper.startup(zooKeeperServer);

		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.cluster.distributed", "false");
		conf.set("hbase.rootdir", new File(dir, "data").toURI().toString());
		conf.set("hbase.tmp.dir", new File(dir, "tmp").getPath());
		conf.set("hbase.zookeeper.property.dataDir", dir.getPath());
		conf.set("hbase.zookeeper.quorum", Node.HOST);
		conf.setInt("hbase.zookeeper.property.clientPort", ZOOKEEPER_PORT);
		// -1 turns off the web UIs of the master and the region server.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		conf.set("hbase.master.hostname", "localhost");
		conf.set("hbase.regionserver.hostname", "localhost");
		conf.set("hbase.master.ipc.address", Node.HOST);
		conf.set("hbase.regionserver.ipc.address", Node.HOST);
		// Lets HBase write its data through the local file system, which lacks the stream
		// capabilities HBase checks for by default.
		conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
		// The master waits for no more than the one region server started here.
		conf.setInt("hbase.master.wait.on.regionservers.maxtostart", 1);
		cluster = new LocalHBaseCluster(conf, 1, 1, HMaster.class, HRegionServer.class);
		cluster.startup();
		// Checks every 200 ms, up to about 600 times before the deadline.
		long end = System.currentTimeMillis() + 120_000;
		while (!cluster.getMaster(0).isInitialized()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("HBase did not start");
			}
			Thread.sleep(200);
		}
	}

	@Override
	public void close() {
		cluster.shutdown();
		cluster.join();
		zookeeper.shutdown();
	}

	public static void main(String[] args) throws Exception {
		new LocalHBase();
		System.out.println("HBase is up, ZooKeeper on 127.0.0.1:" + ZOOKEEPER_PORT + "; stop with Ctrl-C");
	}
}
