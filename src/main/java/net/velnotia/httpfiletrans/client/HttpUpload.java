/*
 * Uploads local files or input streams to an HTTP file-transfer servlet through HttpConnection. A
 * single upload goes from putHttpFile through the putHttpFile2File overloads, which send one PUT
 * body and check the server's reported length, and the public method retries the whole call. A
 * directory upload needs prepareUploadsWrapper first: it lists the files, builds a header for
 * each, totals the lengths and builds the URL in an UploadsWrapper. putHttpFiles then reuses that
 * wrapper and its retry and success counters across attempts of myPutHttpFiles.
 */
package net.velnotia.httpfiletrans.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.io.ByteWrapper;
import net.velnotia.httpfiletrans.io.HttpConnection;
import net.velnotia.httpfiletrans.io.SocketProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUpload {

	private static Logger logger = LoggerFactory.getLogger(HttpUpload.class);

	private static final String HTTPHEAD = "http://";

	private static final String RESPCODE = "Response Code:";

	private static final String DESCRIPTION = " Description:";

	/**
	 * 调用上传方法
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param lFilePath
	 * @param lFilename
	 * @param bufferSize
	 * @param flushSize
	 * @param reTryCount
	 * @return
	 * @throws HttpTransException
	 */
	public long putHttpFile(String host, int port, String url, String lFilePath, String lFilename, int bufferSize,
			int flushSize, int reTryCount) throws HttpTransException {
		// A count below 1 is raised to 1, so at least one attempt runs and the method ends by
		// returning a length or throwing.
		if (reTryCount < 1) {
			reTryCount = 1;
		}
		long fileLength = 0;
		// Only the last failure is kept; earlier ones are just logged, and this one's message
		// becomes the thrown HttpTransException's.
		Throwable httpTransException = null;
		for (int i = 0; i < reTryCount; i++) {
			try {
				fileLength = putHttpFile2File(host, port, url, lFilePath, lFilename, bufferSize, flushSize);
				return fileLength;
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				httpTransException = e;
			}
		}
		if (httpTransException != null) {
			logger.error(httpTransException.getMessage(), httpTransException);
			throw new HttpTransException(httpTransException.getMessage() + "");
		} else {
			throw new HttpTransException("putHttpFile error");
		}
	}

	public long putHttpFile(String host, int port, String url, InputStream in, int bufferSize, int flushSize,
			int reTryCount) throws HttpTransException {
		if (reTryCount < 1) {
			reTryCount = 1;
		}
		long fileLength = 0;
		HttpTransException httpTransException = null;
		for (int i = 0; i < reTryCount; i++) {
			try {
				fileLength = putHttpFile2File(host, port, url, in, bufferSize, flushSize);
				return fileLength;
			} catch (Exception e) {
				httpTransException = new HttpTransException("UnKnowException:" + e.getMessage());
			}
		}
		if (httpTransException != null) {
			throw httpTransException;
		} else {
			throw new HttpTransException("putHttpFile error");
		}
	}

	/**
	 * 导入文件
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param filePath
	 * @param filename
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws IOException
	 * @throws HttpTransException
	 */
	private long putHttpFile2File(String host, int port, String url, String filePath, String filename, int bufferSize,
			int flushSize) throws IOException, HttpTransException {
		// The FileInputStream opened here is closed by the stream overload's finally block, even
		// on failure; if the file can't be opened, the FileNotFoundException reaches the retry
		// loop like any other failure.
		return putHttpFile2File(host, port, url, new FileInputStream(filePath + File.separator + filename), bufferSize,
				flushSize);
	}

	/**
	 * 上传整个文件夹
	 * 
	 * @param localPath
	 * @param fileRegex
	 * @param host
	 * @param port
	 * @param remotePath
	 * @throws IOException
	 */
	public void uploadDir(String localPath, String fileRegex, String host, int port, String remotePath,
			long bufferSize, long flushSize) throws IOException {
		uploadDir(localPath, fileRegex, host, port, "httpfiletrans", remotePath, bufferSize, flushSize);
	}

	public void uploadDir(String localPath, String fileRegex, String host, int port, String appName, String remotePath,
			long bufferSize, long flushSize) throws IOException {
		// prepareUploadsWrapper returns null when localPath doesn't exist or is a plain file. When
		// no file passes the filter, it returns a wrapper it set nothing on.
		UploadsWrapper uploadsWrapper = prepareUploadsWrapper(localPath, fileRegex, host, port, appName, remotePath,
				bufferSize, flushSize);
		if (uploadsWrapper == null) {
			throw new IOException("No directory " + localPath);
		}
		if (uploadsWrapper.getUploadFiles() == null) {
			return; // no file matches fileRegex
		}
		putHttpFiles(uploadsWrapper);
		// putHttpFiles stops only on success or when the retry counter reaches the limit, so a
		// counter at the limit here means every try failed.
		if (uploadsWrapper.getRetryCount() >= uploadsWrapper.getRetryAllCount()) {
			throw new IOException("Upload of " + localPath + " failed " + uploadsWrapper.getRetryCount() + " times "
					+ uploadsWrapper.getSzErr());
		}
	}

	/**
	 * 准备好uploadwrapper
	 * 
	 * @param localPath
	 * @param fileRegex
	 * @param host
	 * @param port
	 * @param appName
	 * @param remotePath
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws IOException
	 */
	public UploadsWrapper prepareUploadsWrapper(String localPath, String fileRegex, String host, int port,
			String appName, String remotePath, long bufferSize, long flushSize) throws IOException {
		UploadsWrapper uploadsWrapper = new UploadsWrapper();
		FilterImp filterImp = new FilterImp(fileRegex);
		File fileDir = new File(localPath);
		if (fileDir.exists() && !fileDir.isFile()) {
			File[] files = fileDir.listFiles(filterImp);
			if (files == null) {
				throw new IOException("No file in " + fileDir.getPath());
			}
			long contentLength = 0;
			long headDataLength = 0;
			long fileLen = 0;
			String headString = null;
			// The request body is, for each file in order, its header followed by its raw bytes,
			// so contentLength is the sum of both.
			if (files.length > 0) {
				String[] headDatas = new String[files.length];
				for (int index = 0; index < files.length; index++) {
					fileLen = files[index].length();
					// Example: a file a.txt of 10 bytes gives the 23-byte inner header
					// "FZYN:a.txt\r\n" + "FZYL:10\r\n" + "\r\n". Prefixing "HZYL:23\r\n" makes 32
					// bytes, so contentLength grows by 42 and headDataLength by 32.
					headString = "FZYN:" + files[index].getName() + "\r\n" + "FZYL:" + fileLen
							+ "\r\n" + "\r\n";
					// getBytes uses the platform default charset, so byte counts for non-ASCII
					// names depend on that charset.
					headString = "HZYL:" + headString.getBytes().length + "\r\n" + headString;
					headDatas[index] = headString;
					headDataLength += headString.getBytes().length;
					contentLength += fileLen;
					contentLength += headString.getBytes().length;
				}
				uploadsWrapper.setHost(host);
				uploadsWrapper.setPort(port);
				uploadsWrapper.setUploadFiles(files);
				uploadsWrapper.setHeadDatas(headDatas);
				uploadsWrapper.setContentLength(contentLength);
				uploadsWrapper.setHeadDataLength(headDataLength);
				// The long sizes are narrowed to int, so values above Integer.MAX_VALUE wrap.
				uploadsWrapper.setBufferSize((int) bufferSize);
				uploadsWrapper.setFlushSize((int) flushSize);
				StringBuilder url = new StringBuilder();
				// FileLength is contentLength minus headDataLength, which is the file bytes alone,
				// for example 10 for the single a.txt above. remotePath is appended as given.
				url.append("/").append(appName).append("/HttpFileTrans?").append("method=uploads&BufferSize=").append(
						bufferSize).append("&FlushSize=").append(flushSize).append("&FilePath=").append(remotePath)
						.append("&FileCount=").append(uploadsWrapper.getUploadFiles().length).append("&FileLength=")
						.append(contentLength - headDataLength);
				uploadsWrapper.setUrl(url.toString());
				return uploadsWrapper;
			}
			return uploadsWrapper;
		}
		return null;
	}

	/**
	 * 可重试的 上传多个文件
	 * 
	 * @param uploadsWrapper
	 */
	public void putHttpFiles(UploadsWrapper uploadsWrapper) {
		// This loop ends only on success or when the retry counter reaches the limit; every failure
		// counts.
		while (uploadsWrapper.getRetryCount() < uploadsWrapper.getRetryAllCount()) {
			try {
				myPutHttpFiles(uploadsWrapper);
				break;
			} catch (HttpTransException hte) {
				// No count is added here because myPutHttpFiles increments the counter before each
				// HttpTransException it throws. Any other exception is counted below, so each
				// failed try adds one.
				logger.error(hte.getMessage(), hte);
			} catch (Exception te) {
				uploadsWrapper.addRetryCount();
				logger.error(te.getMessage(), te);
			}
		}
	}

	private void myPutHttpFiles(UploadsWrapper uploadsWrapper) throws HttpTransException {
		HttpConnection httpConnection = null;
		InputStream in = null;
		try {
			File[] files = uploadsWrapper.getUploadFiles();
			String[] headDatas = uploadsWrapper.getHeadDatas();
			int bufferSize = uploadsWrapper.getBufferSize();
			int flushSize = uploadsWrapper.getFlushSize();
			// A new connection is opened each try and closed in finally. The PUT declares the full
			// contentLength, headers included, so the body must carry every header and file in
			// full.
			httpConnection = new HttpConnection(new SocketProvider(uploadsWrapper.getPort(), uploadsWrapper.getHost()));
			httpConnection.openConnection();
			StringBuilder builder = new StringBuilder();
			builder.append(HTTPHEAD).append(uploadsWrapper.getHost()).append(":").append(uploadsWrapper.getPort())
					.append(uploadsWrapper.getUrl());

			httpConnection.openPutURL(new URL(builder.toString()), uploadsWrapper.getContentLength());
			// Each try is a new request that declares every file, so it sends every file.
			uploadsWrapper.setTransCount(0);
			int tmp = uploadsWrapper.getTransCount();
			// 按序上传
			for (int index = tmp; index < files.length; index++) {
				if (files[index].isFile()) {
					// Successes are counted after the server's acknowledgement.
					uploadsWrapper.addTransCount();
					in = new FileInputStream(files[index]);
					// The header goes right before the file's bytes. headDatas and files line up
					// by index because prepareUploadsWrapper built both from the same listFiles
					// result.
					httpConnection.putData(headDatas[index].getBytes());
					httpConnection.putData(in, bufferSize, flushSize);
				}
			}

			// The response is read only after the whole body has been sent.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) { // OK
				if (httpConnection.getException() != null) {
					uploadsWrapper.addRetryCount();
					throw new HttpTransException(httpConnection.getException() + "");
				} else {
					// 逐个读取服务端对每个文件的确认行
					int index = tmp;
					while (index < files.length) {
						if (files[index].isFile()) {
							boolean bOk = false;
							// One acknowledgement line is read per regular file, in upload order;
							// a line starting with "ZYBYDOK:" counts one success and moves to the
							// next file.
							ByteWrapper byteWrapper = httpConnection.getResponseLine();
							String strLine = byteWrapper.getStrLine();
							if (strLine.startsWith("ZYBYDOK:")) {
								bOk = true;
								index += 1;
							} else if (strLine.equals("Finished")) {
								break;
							}
							// Any other line counts a retry and fails this try, so putHttpFiles
							// resends the whole set.
							if (!bOk) {
								uploadsWrapper.addRetryCount();
								throw new HttpTransException("Server Response:" + uploadsWrapper.getSzErr());
							} else {
								uploadsWrapper.addSuccCount();
							}
						} else {
							// Entries that are not regular files were never sent, so no line is
							// expected for them.
							index += 1;
						}
					}
				}
			} else {
				uploadsWrapper.addRetryCount();
				throw new HttpTransException(RESPCODE + responseCode + DESCRIPTION + httpConnection.getException());
			}
		} catch (IOException e) {
			// Socket or file errors are counted as a retry and turned into HttpTransException,
			// which putHttpFiles catches without counting again.
			uploadsWrapper.addRetryCount();
			throw new HttpTransException("IOException:" + e.getMessage());
		} finally {
			if (httpConnection != null) {
				try {
					httpConnection.closeConnection();
				} catch (Exception t) {
					logger.error(t.getMessage(), t);
				}
			}
		}
	}

	/**
	 * 按序上传 长连接多个文件
	 * 
	 * @param port
	 * @param host
	 * @param url
	 * @param files
	 * @param headDatas
	 * @param contentLength
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws HttpTransException
	 */
	public String putHttpFiles(int port, String host, String url, File[] files, String[] headDatas,
			long contentLength, int bufferSize, int flushSize) throws HttpTransException {
		HttpConnection httpConnection = null;
		InputStream in = null;
		try {
			httpConnection = new HttpConnection(new SocketProvider(port, host));
			httpConnection.openConnection();
			StringBuilder builder = new StringBuilder();
			builder.append(HTTPHEAD).append(host).append(":").append(port).append(url);
			httpConnection.openPutURL(new URL(builder.toString()), contentLength);
			// Unlike myPutHttpFiles, this overload reads the response code right after opening the
			// PUT, before any data is sent. Each file must then be answered by a line starting
			// with "OK". A null or other line stops the upload with an exception, and success
			// returns an empty string.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) {
				for (int index = 0; index < files.length; index++) {
					if (files[index].isFile()) {
						in = new FileInputStream(files[index]);
						httpConnection.putData(headDatas[index].getBytes());
						httpConnection.putData(in, bufferSize, flushSize);
						String line = httpConnection.getResponseLine().getStrLine();
						if (line == null || !line.startsWith("OK")) {
							throw new HttpTransException("Server Exception! response:" + line);
						}
					}
				}
			} else {
				throw new HttpTransException(RESPCODE + responseCode + DESCRIPTION + httpConnection.getException());
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new HttpTransException("IOException:" + e.getMessage());
		} finally {
			// The connection is closed only if it was opened, so a failure in the constructor or
			// in openConnection skips closing.
			if (httpConnection != null && httpConnection.isConnectionOpened()) {
				try {
					httpConnection.closeConnection();
				} catch (Exception t) {
					logger.error(t.getMessage(), t);
				}
			}
		}
		return "";
	}

	/**
	 * 上传输入流,结束后关闭输入流
	 * 
	 * @param host
	 * @param port
	 * @param url
	 * @param in
	 * @param bufferSize
	 * @param flushSize
	 * @return
	 * @throws IOException
	 * @throws HttpTransException
	 */
	private long putHttpFile2File(String host, int port, String url, InputStream in, int bufferSize, int flushSize)
			throws IOException, HttpTransException {
		HttpConnection httpConnection = null;
		long readFileLength = 0;
		try {
			httpConnection = new HttpConnection(new SocketProvider(port, host));
			// The declared body length is in.available(), which for a freshly opened
			// FileInputStream is the file size. The server's reported length must equal it.
			int fileRealLength = in.available();
			httpConnection.openConnection();
			StringBuilder builder = new StringBuilder();
			builder.append(HTTPHEAD).append(host).append(":").append(port).append(url);
			httpConnection.openPutURL(new URL(builder.toString()), fileRealLength);
			httpConnection.putData(in, bufferSize, flushSize);
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == 200) { // OK
				if (httpConnection.getException() != null) {
					throw new HttpTransException(httpConnection.getException() + "");
				} else {
					String s = httpConnection.getResponseText();
					// Example: for the reply "OK-upload\r\nReceiveFileLen=42\r\n", the marker sits
					// at index 11. indexStart is 11 + 15 = 26 and the substring up to the next
					// CRLF is "42".
					if (s.indexOf("OK-upload\r\n") > -1) {
						int indexStart = s.indexOf("ReceiveFileLen=") + "ReceiveFileLen=".length();
						int indexEnd = s.indexOf("\r\n", indexStart);
						String receiveLenText = s.substring(indexStart, indexEnd);
						int receiveLength = Integer.parseInt(receiveLenText);
						// A length the server reports that differs from the declared length fails
						// the upload, even though the server answered 200.
						if (fileRealLength != receiveLength) {
							throw new HttpTransException("server receive length not equal file length");
						}
						readFileLength = receiveLength;
					} else {
						throw new HttpTransException("server exception: " + s);
					}
				}
			} else {
				throw new HttpTransException(RESPCODE + responseCode + DESCRIPTION + httpConnection.getException());
			}
		} catch (Exception e) {
			// Errors are logged and rethrown unchanged, including a NumberFormatException from a
			// length that isn't a number. The public putHttpFile loops wrap them and retry.
			logger.error("upload file error", e);
			throw e;
		} finally {
			// The input stream is closed here whatever the outcome, so a stream passed in is used
			// up by one call.
			if (in != null) {
				try {
					in.close();
				} catch (Exception t) {
					logger.error(t.getMessage(), t);
				}
			}
			if (httpConnection != null && httpConnection.isConnectionOpened()) {
				try {
					httpConnection.closeConnection();
				} catch (Exception t) {
					logger.error(t.getMessage(), t);
				}
			}
		}

		return readFileLength;
	}
}
