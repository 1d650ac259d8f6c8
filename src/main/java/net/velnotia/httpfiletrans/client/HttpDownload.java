package net.velnotia.httpfiletrans.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import net.velnotia.httpfiletrans.constant.Constant;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.io.HttpConnection;
import net.velnotia.httpfiletrans.io.SocketProvider;
import net.velnotia.httpfiletrans.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于下载文件的入口,比较常用,
 */
public class HttpDownload {
	private static Logger logger = LoggerFactory.getLogger(HttpDownload.class);

	private static final int TRY_TIMES = 3;

	private static final String MAL = "MalformedURLException!";

	private static final String UNKNOWN = "UnknownHostException!";

	private static final String FILE = "FileNotFoundException!";

	private static final String IOEXCEPTION = "IOException!";

	private static final String UKEXCEPTION = "UnKnowException:";

	private static final String HTTP = "http://";

	private static final String TRANS = "Trans data Error: Trans ";

	private static final String NOTEQUAL = " not equal ";

	private static final String EQUAL = " or equal 0!";

	private static final String RESPONSE = "Response Code:";

	/**
	 * 调用下数方法 <br/>
	 * rFilePath:远程服务器路径,含文件名 <br/>
	 * lFilePath:本地机器路径,不含文件名,如: d:\download lFileName:本地机器文件名,如: file.jpg
	 * 
	 * @param host
	 * @param port
	 * @param rFilePath
	 * @param lFilePath
	 * @param lFileName
	 * @return
	 * @throws HttpTransException
	 */
	public long getHttpFile(String host, int port, String rFilePath, String lFilePath, String lFileName,
			int reTryCount) throws HttpTransException {
		return getHttpFile(host, port, "httpfiletrans", rFilePath, lFilePath, lFileName, reTryCount);
	}

	/**
	 * 调用下数方法 <br/>
	 * rFilePath:远程服务器路径,含文件名 <br/>
	 * lFilePath:本地机器路径,不含文件名,如: d:\download lFileName:本地机器文件名,如: file.jpg
	 * 
	 * @param host
	 * @param port
	 * @param appName
	 * @param rFilePath
	 * @param lFilePath
	 * @param lFileName
	 * @return
	 * @throws HttpTransException
	 */
	public long getHttpFile(String host, int port, String appName, String rFilePath, String lFilePath, String lFileName,
			int reTryCount) throws HttpTransException {
		StringBuilder url = new StringBuilder();
		// Both BufferSize and FlushSize are fixed at 65536 in the query string and passed the same
		// way below, so the server and client use one chunk size; rFilePath is URL-encoded.
		url.append("/").append(appName).append("/HttpFileTrans?method=download&BufferSize=").append(Constant.K64).append(
				"&FlushSize=").append(Constant.K64).append("&FilePath=").append(CommonUtil.encodePath(rFilePath));
		return getHttpFile(host, port, url.toString(), lFilePath, lFileName, Constant.K64, Constant.K64, reTryCount);
	}

	/**
	 * 最常用的主调用方法 <br/>
	 * host:服务器地址 port:服务器端口 url:如:/devChupload/HttpFileTrans?FilePath=/UploadFiles
	 * /zyybcgl\adm_tzyh.doc&FileLength=60000 localPath:本地文件路径(不含文件名,如:d:\api) localFileName:本地文件名(如:adm_tzyh.doc)
	 * bufferSize:缓存大小 flushSize:flush 大小 reTryCount:重试次数
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param lFilePath
	 * @param lFilename
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws HttpTransException
	 */
	public long getHttpFile(String host, int port, String url, String lFilePath, String lFilename, int bufferSize,
			int flushSize, int reTryCount) throws HttpTransException {
		// Each attempt calls getHttpFile2File, which has its own inner loop of up to TRY_TIMES tries, so
		// a failing download can reach reTryCount * 3 attempts. If reTryCount is 0 or less, the
		// loop never runs and 0 is returned without any request.
		long fileLength = 0;
		HttpTransException httpTransException = null;
		for (int i = 0; i < reTryCount; i++) {
			try {
				fileLength = getHttpFile2File(host, port, url, lFilePath, lFilename, bufferSize, flushSize);
				return fileLength;
			} catch (MalformedURLException e) { // 协议错误
				httpTransException = new HttpTransException(MAL);
			} catch (UnknownHostException e) {
				httpTransException = new HttpTransException(UNKNOWN);
			} catch (FileNotFoundException e) {// 文件未找到
				httpTransException = new HttpTransException(FILE);
			} catch (IOException e) {// IO 错误
				httpTransException = new HttpTransException(IOEXCEPTION + e.getMessage());
			} catch (HttpTransException e) {
				httpTransException = new HttpTransException(e.getMessage());
			} catch (Exception e) {
				httpTransException = new HttpTransException(UKEXCEPTION + e.getMessage());
			}
			// Errors on earlier passes are dropped; only the exception from the final attempt
			// reaches the caller, wrapped as HttpTransException with the cause's type lost.
			if (i == (reTryCount - 1)) {
				// 最后一次重试
				throw httpTransException;
			}
		}

		return fileLength;
	}

	/**
	 * Same retry rule as above, but on a caller-supplied connection that is never returned to the
	 * pool here; the caller keeps ownership of it.
	 */
	public long getHttpFile(HttpConnection httpConnection, String url, String lFilePath, String lFilename,
			int bufferSize, int flushSize, int reTryCount) throws HttpTransException {
		long fileLength = 0;
		HttpTransException httpTransException = null;
		for (int i = 0; i < reTryCount; i++) {
			try {
				fileLength = getHttpFile2File(httpConnection, url, lFilePath, lFilename, bufferSize, flushSize);
				return fileLength;
			} catch (MalformedURLException e) { // 协议错误
				httpTransException = new HttpTransException(MAL);
			} catch (UnknownHostException e) {
				httpTransException = new HttpTransException(UNKNOWN);
			} catch (FileNotFoundException e) {// 文件未找到
				httpTransException = new HttpTransException(FILE);
			} catch (IOException e) {// IO 错误
				httpTransException = new HttpTransException(IOEXCEPTION + e.getMessage());
			} catch (HttpTransException e) {
				httpTransException = new HttpTransException(e.getMessage());
			} catch (Exception e) {
				httpTransException = new HttpTransException(UKEXCEPTION + e.getMessage());
			}
			if (i == (reTryCount - 1)) {
				// 最后一次重试
				throw httpTransException;
			}
		}

		return fileLength;
	}

	/**
	 * 下载到输出流
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param out
	 * @param bufferSize
	 * @param flushSize
	 * @param reTryCount
	 * @return
	 * @throws HttpTransException
	 */
	public long getHttpFile2Stream(String host, int port, String url, OutputStream out, int bufferSize, int flushSize,
			int reTryCount) throws HttpTransException {
		// A failure once the answer came is not retried: its bytes may already be in out.
		long fileLength = 0;
		HttpTransException httpTransException = null;
		for (int i = 0; i < reTryCount; i++) {
			try {
				fileLength = getHttpFile2OutputStream(host, port, url, out, bufferSize, flushSize);
				return fileLength;
			} catch (MalformedURLException e) { // 协议错误
				httpTransException = new HttpTransException(MAL);
			} catch (UnknownHostException e) {
				httpTransException = new HttpTransException(UNKNOWN);
			} catch (FileNotFoundException e) {// 文件未找到
				httpTransException = new HttpTransException(FILE);
			} catch (IOException e) {// IO 错误
				httpTransException = new HttpTransException(IOEXCEPTION + e.getMessage());
			} catch (HttpTransException e) {
				throw new HttpTransException(e.getMessage());
			} catch (Exception e) {
				httpTransException = new HttpTransException(UKEXCEPTION + e.getMessage());
			}
			if (i == (reTryCount - 1)) {
				// 最后一次重试
				throw httpTransException;
			}
		}

		return fileLength;
	}

	/**
	 * Up to TRY_TIMES (3) tries. An IOException reopens the connection and loops again; the last one is
	 * thrown.
	 */
	private long getHttpFile2File(String host, int port, String url, String lFilePath, String lFilename,
			int bufferSize, int flushSize) throws IOException, HttpTransException {
		File file = null;
		OutputStream out = null;
		HttpConnection httpConnection = null;
		long readFileLength = 0;
		int retry = 0;
		// retry++ is checked before incrementing, so the body runs for retry values 0, 1 and 2:
		// three passes.
		while (retry++ < TRY_TIMES) {
			try {
				httpConnection = HttpClient.getHttpConnection(host, port);
				StringBuilder builder = new StringBuilder();
				builder.append(HTTP).append(host).append(":").append(port).append(url);
				httpConnection.openGetURL(new URL(builder.toString()));
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == 200) { // OK
					if (httpConnection.getException() != null) {
						throw new HttpTransException(httpConnection.getException() + "");
					} else {
						// lFilePath gets a separator and the name joined to it, so lFilePath
						// should not end with a separator; missing parent directories are created
						// first.
						file = new File(lFilePath + File.separator + lFilename);
						File fileParent = file.getParentFile();
						if (fileParent != null && !fileParent.exists()) { // 建立文件根目录
							fileParent.mkdirs();
						}
						out = new FileOutputStream(file);
						readFileLength = httpConnection.getResponseText2OutputStream(out, flushSize);
						// A length mismatch deletes the partly written file before throwing, so a
						// failed transfer leaves no truncated file at the target path.
						if (readFileLength != httpConnection.getContentLength()) {
							// 传送到文件的长度不等,
							out.close(); // some platforms delete no open file
							boolean flag = file.delete();
							logger.error("file delete flag:" + flag + "," + "Trans data Error: Trans "
									+ readFileLength + " not equal " + (httpConnection.getContentLength() + "")
									+ " or equal 0!");
							throw new HttpTransException("Trans data Error: Trans " + readFileLength + " not equal "
									+ (httpConnection.getContentLength() + "") + " or equal 0!");
						}
					}
					return readFileLength;
				} else if (responseCode == 302) { // 重定向
					// The Location header is read before the connection is handed back, since it
					// is not used after release. Setting it to null stops the finally block from
					// returning it a second time.
					URL location = new URL(httpConnection.getLocation());
					if (httpConnection != null) {// 释放连接
						HttpClient.putHttpConnection(httpConnection, host, port);
						httpConnection = null;
					}
					// location.getPort() is -1 when the redirect URL has no explicit port, so its
					// default port is taken. Redirects are followed by recursion with no depth limit.
					return getHttpFile2File(location.getHost(), HttpClient.portOf(location), location.getFile(),
							lFilePath, lFilename, bufferSize, flushSize);
				} else if (responseCode == -1) {
					// 连接出错
					httpConnection.reopenConnection();
					// A -1 code throws HttpTransException, which the catch for IOException does
					// not handle, so this leaves the inner retry loop at once.
					throw new HttpTransException("链接trans失败");
				} else {
					// file is only set on the 200 path of this same pass, which always returns or
					// throws, so at this point it is still null from its initial value.
					if (file != null) {
						boolean flag = file.delete();
						if (flag) {
							logger.info("file has delete success");
						}
					}
					throw new HttpTransException(RESPONSE + responseCode);
				}
			} catch (IOException e) {
				if (httpConnection != null) {
					httpConnection.reopenConnection();
				}
				if (retry >= TRY_TIMES) {
					throw e;
				}
			} finally {
				// both are reset, so a later pass neither closes the stream again nor hands back a
				// connection already returned
				if (out != null) {
					out.close();
					out = null;
				}
				if (httpConnection != null) {
					HttpClient.putHttpConnection(httpConnection, host, port);
					httpConnection = null;
				}
			}
		}
		return readFileLength;
	}

	/**
	 * 建立连接的下载文件调用的方法
	 * 
	 * @param httpConnection
	 * @param url
	 * @param lFilePath
	 * @param lFilename
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws HttpTransException
	 * @throws IOException
	 */
	private long getHttpFile2File(HttpConnection httpConnection, String url, String lFilePath, String lFilename,
			int bufferSize, int flushSize) throws IOException, HttpTransException {
		File file = null;
		OutputStream out = null;
		long readFileLength = 0;
		try {
			StringBuilder builder = new StringBuilder();
			// The URL is built from the connection's own host and port, so url must be only the
			// path plus query.
			builder.append(HTTP).append(httpConnection.getHost()).append(":").append(httpConnection.getPort()).append(
					url);
			httpConnection.openGetURL(new URL(builder.toString()));
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) { // OK
				if (httpConnection.getException() != null) {
					throw new HttpTransException(httpConnection.getException() + "");
				} else {
					// Unlike the pooled variant, parent directories are not created here; a
					// missing directory fails in FileOutputStream with FileNotFoundException.
					file = new File(lFilePath + File.separator + lFilename);
					out = new FileOutputStream(file);
					readFileLength = httpConnection.getResponseText2OutputStream(out, flushSize);
					if (readFileLength != httpConnection.getContentLength()) {
						// 传送到文件的长度不等,
						boolean flag = file.delete();
						if (flag) {
							logger.info("file has delete success");
						}
						throw new HttpTransException("Trans data Error: Trans " + readFileLength + " not equal "
								+ (httpConnection.getContentLength() + "") + " or equal 0!");
					}
				}
				return readFileLength;
			} else if (responseCode == 302) { // 重定向
				URL location = new URL(httpConnection.getLocation());
				// The redirect goes through the pooled host/port variant, so the file is fetched
				// over a new pooled connection, not the one the caller passed in.
				return getHttpFile2File(location.getHost(), HttpClient.portOf(location), location.getFile(),
						lFilePath, lFilename, bufferSize, flushSize);
			} else {
				throw new HttpTransException(RESPONSE + responseCode);
			}
		} finally { // 只关闭文件流,连接由调用方管理
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException t) {
				logger.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * 导入输出流
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param out
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws IOException
	 * @throws HttpTransException
	 */
	private long getHttpFile2OutputStream(String host, int port, String url, OutputStream out, int bufferSize,
			int flushSize) throws IOException, HttpTransException {
		long readFileLength = 0;
		// A fresh connection is opened per call and closed when it ends, however it ends.
		HttpConnection httpConnection = new HttpConnection(new SocketProvider(port, host));
		httpConnection.openConnection();
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(HTTP).append(host).append(":").append(port).append(url);
			httpConnection.openGetURL(new URL(builder.toString()));
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) { // OK
				if (httpConnection.getException() != null) {
					throw new HttpTransException(httpConnection.getException() + "");
				} else {
					try {
						readFileLength = httpConnection.getResponseText2OutputStream(out, flushSize);
					} catch (IOException e) {
						// part of the answer may be in out, so the caller must not retry
						throw new HttpTransException(TRANS + e.getMessage());
					}
					if (readFileLength != httpConnection.getContentLength()) {
						// 传送到文件的长度不等,
						// The data has already been written to the caller's stream by now; only the
						// exception reports that it is short.
						throw new HttpTransException(TRANS + readFileLength + NOTEQUAL
								+ (httpConnection.getContentLength() + "") + EQUAL);
					}
				}
				return readFileLength;
			} else if (responseCode == 302) { // 重定向
				URL location = new URL(httpConnection.getLocation());
				httpConnection.closeConnection();
				return getHttpFile2OutputStream(location.getHost(), HttpClient.portOf(location), location.getFile(),
						out, bufferSize, flushSize);
			} else {
				throw new HttpTransException(RESPONSE + responseCode);
			}
		} finally {
			httpConnection.closeConnection();
		}
	}

}
