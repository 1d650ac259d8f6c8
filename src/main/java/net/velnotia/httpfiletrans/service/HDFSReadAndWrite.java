/*
 * Moves files between local disk and a Hadoop cluster and picks the store by size. Files smaller
 * than the useHBaseFileSizeLimit setting are kept whole as one HBase cell keyed by their path, and
 * larger ones as HDFS files under the hdfsPathPre prefix. The constructor loads the site
 * configuration from the classpath and opens the file system as the configured user. upFile and
 * downFile apply the same size rule in both directions, and downFile serializes downloads to one
 * local path through a lock file. close releases the file system and the lazily made HBase admin,
 * so an instance is built, used, then closed.
 */
package net.velnotia.httpfiletrans.service;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.util.FileLocker;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSReadAndWrite {
	private Configuration conf;
	private FileSystem fs;

	/**
	 * Created by the first putRecord that checks for the table, and released in close.
	 */
	HBaseAdmin admin;
	HTableDescriptor htd;
	HColumnDescriptor tcd;

	/**
	 * All three default to empty, and putRecord and getRecord throw HttpTransException while any
	 * of them is empty.
	 */
	private String tableName = Config.getValue("tablename", "");
	private String familyName = Config.getValue("familyname", "");
	private String columnName = Config.getValue("columnname", "");

	/**
	 * The prefix is joined by plain concatenation, so "/files" with "a.jpg" gives "/filesa.jpg";
	 * the separator must be in the prefix or in the path.
	 */
	private String hdfsPathPre = Config.getValue("hdfsPathPre", "");

	private Logger log = LoggerFactory.getLogger(HDFSReadAndWrite.class);
	private static final long LOCKTIMEOUT = 500000L;
	/**
	 * Static, so one instance finding the table spares the check in all others. It turns true only
	 * when an existing table is found, so the call right after creating the table checks once
	 * more.
	 */
	static boolean hasTable = false;
	
	public HDFSReadAndWrite() throws IOException, InterruptedException, HttpTransException {

		// 从classpath加载配置文件
		conf = new Configuration();
		conf.addResource(HDFSReadAndWrite.class.getClassLoader().getResourceAsStream("core-site.xml"));
		conf.addResource(HDFSReadAndWrite.class.getClassLoader().getResourceAsStream("hdfs-site.xml"));
		conf.addResource(HDFSReadAndWrite.class.getClassLoader().getResourceAsStream("hbase-site.xml"));

		// 以配置的用户名连接默认文件系统
		fs = FileSystem.get(FileSystem.getDefaultUri(conf), conf, Config.getValue("hdfsname", "hadoop"));

	}

	/**
	 * 释放资源
	 */
	public void close() {
		// Each resource is closed in its own try, so a failure on one still lets the others be
		// released.
		if (fs != null) {
			try {
				fs.close();
			} catch (Throwable t) {
			}
		}
		if (admin != null) {
			try {
				admin.close();
			} catch (Throwable t) {

			}
		}
		if (conf != null) {
			conf.clear();
		}

	}

	/**
	 * 读取HDFS文件内容
	 */
	public InputStream open(String hdfsPath) throws IOException {
		// Reads only from HDFS, so files that upFile stored in HBase are not reachable here.
		return fs.open(new Path(hdfsPathPre + hdfsPath));
	}

	/**
	 * 上传本地文件
	 */
	public void upFile(String localFile, String hdfsPath) throws Exception {
		// 小文件存入hbase，大文件存入hdfs
		if (new File(localFile).length() < Long
				.parseLong(Config.getValue("useHBaseFileSizeLimit", String.valueOf(Constant.LITTLE_FILE_SIZE)))) {
			// 读取文件内容
			byte[] buffer = getFileBytes(localFile);
			// 写入hbase
			putRecord(tableName, hdfsPath, familyName, columnName, buffer);

		} else {
			// Files at or above the limit are streamed, so with a limit of 1048576 a file of
			// exactly 1048576 bytes takes this branch. fs.create replaces any existing file at
			// that path.
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(localFile));
				out = fs.create(new Path(hdfsPathPre + hdfsPath));
				// copyBytes with a Configuration takes its buffer size from it and closes both
				// streams when done; the finally block covers failures before or during the copy.
				IOUtils.copyBytes(in, out, conf);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
					}
				}
			}
		}
	}

	/**
	 * 取得文件字节序列
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static byte[] getFileBytes(String path) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(path));
			byte[] b = new byte[fis.available()];
			// 读取字节
			fis.read(b);
			return b;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * 上传本地文件追加内容
	 */
	public void appendFile(String localFile, String hdfsPath) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(localFile);
			// fs.append needs the HDFS file to exist already, and the HBase store is never used
			// here, whatever the size.
			out = fs.append(new Path(hdfsPathPre + hdfsPath));
			IOUtils.copyBytes(in, out, conf);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * 下载文件到本地
	 */
	public void downFile(String hdfsPath, String localPath, Long fileSize) throws IOException {
		// 给文件加锁
		FileLocker fileLocker = new FileLocker(new File(localPath + ".lck"));
		// The lock file sits beside the target, for example "/tmp/a.jpg.lck" for "/tmp/a.jpg".
		// locked lets the catch delete the target only when this call held the lock, so a file
		// written by another holder is left alone.
		boolean locked = false;
		try {
			if (fileLocker.lockFile(LOCKTIMEOUT)) {
				locked = true;
				// 已经下载过文件了，直接返回吧
				if (new File(localPath).exists()) {
					// The existence check comes after taking the lock, so a second caller waits
					// for the first download and then reuses its file. The finally block still
					// unlocks on this early return.
					return;
				}
				// 小文件用hbase，大文件用hdfs
				if (fileSize < Long
						.parseLong(Config.getValue("useHBaseFileSizeLimit", String.valueOf(Constant.LITTLE_FILE_SIZE)))) {
					// The limit and the comparison match upFile, so passing the original file
					// length selects the store it was written to. A null fileSize fails on
					// unboxing and a missing row gives null bytes; both failures end in the catch
					// below.
					byte[] fileBytes = getRecord(tableName, hdfsPath);
					InputStream in = null;
					OutputStream out = null;
					try {
						in = new ByteArrayInputStream(fileBytes);
						out = new FileOutputStream(localPath);
						IOUtils.copyBytes(in, out, conf);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Throwable t) {
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (Throwable t) {
							}
						}
					}

				} else {
					InputStream in = null;
					OutputStream out = null;
					try {
						in = fs.open(new Path(hdfsPathPre + hdfsPath));
						out = new FileOutputStream(localPath);
						IOUtils.copyBytes(in, out, conf);

					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Throwable t) {
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (Throwable t) {
							}
						}
					}
				}
			} else {
				// Caught by the catch below like any other failure.
				throw new RuntimeException("lock file error");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// a part written under the lock would pass for the whole file next time
			if (locked) {
				new File(localPath).delete();
			}
			// Every failure, checked or not, leaves as an IOException with the original as its
			// cause.
			throw new IOException(e.getMessage(), e);
		} finally {
			fileLocker.unlock();
			fileLocker = null;
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param hdfsPath
	 * @return
	 * @throws IOException
	 */
	public boolean exist(String hdfsPath) throws IOException {
		if (fs.exists(new Path(hdfsPathPre + hdfsPath))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断hbase文件是否存在
	 * 
	 * @param hdfsPath
	 * @return
	 * @throws Exception
	 */
	public boolean existHbase(String hdfsPath) throws Exception {
		// A row holding a zero-length value counts as absent, the same as a missing row.
		byte[] fileBytes = getRecord(tableName, hdfsPath);
		if (fileBytes == null) {
			return false;
		} else if (fileBytes.length > 0) {
			return true;
		}
		return false;
	}


	/**
	 * 删除文件
	 * 
	 */
	public void delFile(String hdfsPath) throws IOException {
		// The recursive flag removes a directory together with its contents. The boolean result is
		// discarded, so a missing path raises nothing here.
		fs.delete(new Path(hdfsPathPre + hdfsPath), true);
	}

	/**
	 * 插入一行记录
	 */
	public void putRecord(String tableName, String rowkey, String family, String qualifier, byte[] value)
			throws Exception {
		if (tableName.equals("") || familyName.equals("") || columnName.equals("")) {
			throw new HttpTransException("hbase table info is null");
		} else {
			if (!hasTable) {
				if (admin == null) {
					admin = new HBaseAdmin(conf);
				}
				htd = new HTableDescriptor(tableName);
				tcd = new HColumnDescriptor(familyName);
				if (!admin.tableExists(tableName)) {
					htd.addFamily(tcd);
					admin.createTable(htd);
				} else {
					hasTable = true;
				}
			}

			// A new HTable is opened and closed on each call; flushCommits sends the put before
			// close.
			HTable htable = new HTable(conf, tableName);
			try {
				Put put = new Put(Bytes.toBytes(rowkey));
				put.add(Bytes.toBytes(family), Bytes.toBytes(qualifier), value);
				htable.put(put);
				htable.flushCommits();
			} finally {
				htable.close();
			}
		}
	}

	/**
	 * 获取一行记录
	 */
	public byte[] getRecord(String tableName, String rowkey) throws Exception {
		if (tableName.equals("") || familyName.equals("") || columnName.equals("")) {
			throw new HttpTransException("hbase table info is null");
		} else {
			HTable htable = new HTable(conf, tableName);
			try {
				Get get = new Get(Bytes.toBytes(rowkey));
				byte[] value = null;
				Result result = htable.get(get);
				CellScanner cs = result.cellScanner();
				// A Get without named columns returns every cell of the row, and the loop keeps
				// the last value. A missing row leaves value null.
				while (cs.advance()) {
					value = CellUtil.cloneValue(cs.current());
				}
				return value;
			} finally {
				htable.close();
			}
		}
	}
}
