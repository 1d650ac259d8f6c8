/*
 * Receives uploaded files over HTTP and stores them under NewHttpProxy.ROOTPATH, optionally also
 * sending them to HDFS. putHttpFile takes one file: it either streams the request body to disk,
 * shrinking it through ImageCutter when a Scale parameter is set, or reads and discards the body;
 * in both cases the file at localFilePath can also be pushed to HDFS. putHttpFiles takes a batch.
 * It hands the body to saveFile, which parses framed records of header lines and file bytes,
 * writes each file and acknowledges it on the response stream. copyStream, compressFile, mkMyDir,
 * isInsideDirectory and readLineFromBytes are helpers for these two paths, and most failures
 * become response text rather than exceptions.
 */
package net.velnotia.httpfiletrans.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.exception.HttpTransException;
import net.velnotia.httpfiletrans.io.ByteWrapper;
import net.velnotia.httpfiletrans.util.ImageCutter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadMethod {
	private static Logger log = LoggerFactory.getLogger(UploadMethod.class);
	/**
	 * A resumed file larger than this (20 * 1024 * 1024 = 20,971,520 bytes) reports its on-disk
	 * length to the client and is appended to instead of overwritten.
	 */
	private static final int FILE_SIZE_THRESHOLD = 20 * 1024 * 1024;
	/**
	 * Default read buffer for putHttpFiles; a larger ioBufferSize replaces it.
	 */
	private static final int BUFFERSIZE = 64 * 1024;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String CONTENT = "Content-Length";
	private static final String CONNECTION = "Connection reset by peer";
	private static final String UTF = "UTF-8";

	/**
	 * The response body is written in the finally block, so both success and caught failures reach
	 * the client: OK-upload text with the stored path and the size of localFilePath, or NO-upload
	 * text that is also added as an "Exception:" header.
	 */
	public void putHttpFile(String filePath, String localFilePath, HttpServletRequest request, HttpServletResponse response, int ioBufferSize,
							int maxFlushBufferSize, Logger logger) throws IOException {
		log.info("come in putHttpFile method");
		String scale = request.getParameter("Scale"); //客户端传递的参数
		String responseText = "OK-upload\r\nFilePath=";

		InputStream in = null;
		OutputStream outFile = null;
		ByteArrayOutputStream byteArrayReceivedOut = null;
		InputStream byteArrayReceivedInput = null;
		long contentLength = -1;
		long receiveFilelen, fileLen;
		// Content-Length is read as a request parameter here; when it is absent it becomes "-1" so
		// Long.parseLong still succeeds.
		String strContentLength = request.getParameter(CONTENT);
		String traceId = (String) request.getAttribute("TraceId");
		if (strContentLength == null) {
			strContentLength = "-1";
		}

		String path = filePath;
		if (filePath != null) {
			// Backslashes become forward slashes, so a client path such as "a\b.jpg" becomes
			// "a/b.jpg" and resolves as a subdirectory under ROOTPATH.
			path = filePath.replace("\\", "/");
		}
		String fileAbsolutePath = new File(NewHttpProxy.ROOTPATH, path).getAbsolutePath();

		try {
			contentLength = Long.parseLong(strContentLength);
			//上传到HDFS
			if (Config.getBooleanValue("useHdfsUpload", false) || Config.getBooleanValue("useHdfs", false)) {
				HDFSReadAndWrite hdfsReadAndWrite = null;
				try {
					hdfsReadAndWrite = new HDFSReadAndWrite();
					hdfsReadAndWrite.upFile(localFilePath, path);
				} finally {
					if (hdfsReadAndWrite != null) {
						hdfsReadAndWrite.close();
					}
				}
			}
			if (Config.getBooleanValue("isUploadLocal", false)) {
				File outPath = new File(fileAbsolutePath).getParentFile();
				// The mkdirs result is ignored; if the directory cannot be made, the
				// FileOutputStream below throws FileNotFoundException, which the first catch
				// handles.
				outPath.mkdirs();

				outFile = new FileOutputStream(fileAbsolutePath);
				in = request.getInputStream();
				receiveFilelen = 0;
				fileLen = 0;
				// With Scale, the whole body is held in memory and shrunk, and only the shrunken
				// bytes reach disk. receiveFilelen keeps the received count for the Content-Length
				// check, while fileLen becomes the size that was written.
				if (scale != null && scale.length() > 0) //压缩
				{
					byteArrayReceivedOut = new ByteArrayOutputStream();
					// isUpload is false here, so SpeedLimit is applied once, on the later write to
					// disk, not also on the read into memory.
					receiveFilelen = copyStream(byteArrayReceivedOut, in, ioBufferSize, maxFlushBufferSize, false);
					fileLen = receiveFilelen;
					byteArrayReceivedInput = new ByteArrayInputStream(byteArrayReceivedOut.toByteArray());
					byte[] bytes = ImageCutter.getThumbnailBytes(byteArrayReceivedInput, Float.parseFloat(scale));
					byteArrayReceivedInput.close();
					byteArrayReceivedInput = new ByteArrayInputStream(bytes);
					//获取压缩后的byte[]长度
					fileLen = bytes.length;
					copyStream(outFile, byteArrayReceivedInput, ioBufferSize, maxFlushBufferSize, true);
				} else {
					// The marker is written outside copyStream, so receiveFilelen counts body
					// bytes only.
					if (Config.getBooleanValue("if_encrypt", false)) //是否加密
						outFile.write(DownloadMethod.NK_ENCRYPTED.getBytes());
					receiveFilelen = copyStream(outFile, in, ioBufferSize, maxFlushBufferSize, true);
					fileLen = receiveFilelen;
				}
				// Example: a declared length of 1000 with only 800 bytes received throws here, and
				// the generic catch turns this into a NO-upload response.
				if (contentLength != receiveFilelen) {
					throw new IllegalArgumentException("receive length " + receiveFilelen + " not equal send length " + contentLength + "!");
				}

				//Check the final length of file
				long fileLenReal = new File(fileAbsolutePath).length();
				if (fileLenReal != fileLen && fileLenReal != fileLen + DownloadMethod.NK_ENCRYPTED.length()) {   //加密时：fileLenReal == fileLen + NK_ENCRYPTED.length()
					throw new IOException("compressed length " + fileLen + " not equal final filesize " + fileLenReal + "!");
				}
			} else {
				// the file is read from localFilePath; its copy in the body is read off, or the
				// container cuts the connection while the client still sends it
				request.getInputStream().transferTo(OutputStream.nullOutputStream());
			}
			// The reported ReceiveFileLen is the length of the file at localFilePath, not the
			// number of bytes received.
			responseText += path + "\r\n" + "ReceiveFileLen=" + new File(localFilePath).length() + "\r\n\r\n";
			log.info(responseText);
			// Setting outFile to null after closing it stops the finally block from closing it a
			// second time.
			if (outFile != null) {
				outFile.close();
				outFile = null;
			}
		} catch (FileNotFoundException fnf) {
			// When a TraceId attribute is set, the error text names the trace and the FileId
			// attribute instead of the path.
			if (traceId != null) {
				responseText = "NO-upload\r\n" + traceId + " Put " + request.getAttribute("FileId") + " FileNotFoundException!";
			} else {
				responseText = "NO-upload\r\n" + path + " FileNotFoundException!";
			}
			log.warn(fnf.getMessage());
			log.info(fnf.getMessage() + ":@" + path);
			response.addHeader("Exception:", responseText);
		} catch (Exception t) {
			logger.info(t.getMessage() + ":@" + path);
			// Every failure goes to the caller's logger at info level, but only connection resets
			// also go to the class log at warn. Appending "" turns a null message into "null", so
			// indexOf cannot throw.
			if ((t.getMessage() + "").indexOf(CONNECTION) != -1) {
				log.warn(t.getMessage());
			}
			if (traceId != null) {
				responseText = "NO-upload\r\n" + traceId + " FileId=" + request.getAttribute("FileId") + "Exception:" + t.getMessage();
			} else {
				responseText = "NO-upload\r\nFilePath=" + path + "Exception:" + t.getMessage();
			}
			response.addHeader("Exception:", responseText);
		} finally {
			if (outFile != null) {
				outFile.close();
			}
			if (byteArrayReceivedOut != null) {
				byteArrayReceivedOut.close();
			}
			if (byteArrayReceivedInput != null) {
				byteArrayReceivedInput.close();
			}
			try {
				byte[] retBytes = responseText.getBytes();
				// The header value is the byte length in the platform default charset, which is
				// the same encoding used to write the body.
				response.addHeader(CONTENT, Integer.toString(retBytes.length));
				response.getOutputStream().write(retBytes);
				response.getOutputStream().flush();
			} catch (IOException te) {
				// Failures while writing the response are swallowed; only connection resets are
				// logged.
				if ((te.getMessage() + "").indexOf(CONNECTION) != -1) {
					log.warn("向客户端写：" + responseText, te);
				}
			}
		}
	}

	/**
	 * On success the client receives saveFile's per-file acknowledgements, then
	 * "Finished\r\n\r\n"; responseText stays "" so the finally block adds nothing. On failure the
	 * finally block writes an "Exception:" text that ends in Finished.
	 */
	public void putHttpFiles(String path, HttpServletRequest request, HttpServletResponse response, int ioBufferSize, Logger logger) {
		byte[] bytes = new byte[BUFFERSIZE];
		InputStream in = null;
		OutputStream out;
		String responseText = "";

		String url = path;
		if (path != null) {
			url = path.replace("\\", "/");
		}
		String filePath = new File(NewHttpProxy.ROOTPATH, url).getAbsolutePath();

		try {
			String strFileCount = request.getParameter("FileCount");
			// String.valueOf turns a missing parameter into "null", which fails parseInt and lands
			// in the NumberFormatException catch with its hint about FileCount and Content-Length.
			int fileCount = Integer.parseInt(String.valueOf(strFileCount).trim());
			if (filePath == null) {
				filePath = "";
			}

			String strContentLength = request.getHeader(CONTENT);
			// Here Content-Length comes from the header; it is the total number of body bytes that
			// saveFile must account for.
			long contentLength = Long.parseLong(String.valueOf(strContentLength).trim());
			response.addHeader(CONTENT, Integer.toString(fileCount * 1024));

			if (filePath.length() > 0) {
				mkMyDir(filePath);
			}

			// Example: an ioBufferSize of 131072 gives a 131072-byte buffer; smaller sizes keep
			// the 64 KB buffer.
			if (ioBufferSize > BUFFERSIZE) {
				bytes = new byte[ioBufferSize];
			}

			in = request.getInputStream();
			out = response.getOutputStream();
			// saveFile writes its acknowledgements to the same response stream that later receives
			// Finished.
			saveFile(request, in, out, filePath, contentLength, ioBufferSize, logger, bytes, url);
			out.write("Finished\r\n\r\n".getBytes());
			out.flush();
		} catch (NumberFormatException e) {
			responseText = "Exception:NumberFormatException:" + e.getMessage() + " Need FileCount and Content-Length parameters\r\nFinished\r\n\r\n";
			if ((e.getMessage() + "").indexOf(CONNECTION) != -1) {
				log.warn(e.getMessage(), e);
			}
		} catch (HttpTransException e) {
			log.warn(e.getMessage(), e);
			responseText = "Exception:" + e.getMessage() + "\r\nFinished\r\n\r\n";
		} catch (Exception t) {
			if ((t.getMessage() + "").indexOf(CONNECTION) != -1) {
				log.warn(t.getMessage(), t);
			}
			responseText = "Exception:UnknowException:" + t.getMessage() + "\r\nFinished\r\n\r\n";
		} finally {
			try {
				response.getOutputStream().write(responseText.getBytes());
				response.getOutputStream().flush();
			} catch (IOException te) {
				if ((te.getMessage() + "").indexOf(CONNECTION) != -1) {
					log.warn("向客户端写：" + responseText, te);
				}
			}
		}

	}
	
	/**
	 * The body is a series of records. Each starts with "HZYL:<n>\r\n", then n header bytes of
	 * "KEY:value\r\n" lines ending in a blank line, then the file bytes. FZYN names the file
	 * relative to path and FZYL gives its length. Example: "FZYN:a.txt\r\nFZYL:5\r\n\r\n" is
	 * 12+8+2 = 22 header bytes, followed by 5 content bytes.
	 */
	private void saveFile(HttpServletRequest request, InputStream in, OutputStream responseOut, String path, long contentLength,
						  int ioBufferSize, Logger logger, byte[] bytes, String remotePath) throws HttpTransException {
		long receiveLength = 0;
		long existLen = 0;

		//为true时代表是断点续传的方式进来的
		boolean isInterrupted = false;
		int index = 0;//用来辅助计算readLineFromBytes从byte[]中读取一行的起始偏移量。
		while (receiveLength < contentLength) {
			int bytesReadLen = 0;
			int offset = 0;
			int headLen = 1;
			long fileLen = 0;
			//上次中断的时候的文件的存在长度
			existLen = 0;
			String filePath = path;
			String shortFileName = "";
			boolean headDataOk = false;
			OutputStream out = null;
            ByteWrapper byteWrapper = new ByteWrapper();
			try {
				// ByteWrapper reads the record's first line; a zero-length line means the client
				// has stopped sending, and the method returns normally.
				byteWrapper.readLine(in);
				if (byteWrapper.length() == 0) {
					log.warn("quit because of client send 0");
					return;
				}
				String firstLine = byteWrapper.getStrLine();
				log.info(firstLine);
				String[] tagParts = firstLine.split(":");
				// Splitting "HZYL:22" gives ["HZYL","22"]. A first line with no colon throws an
				// unchecked index exception, which putHttpFiles reports as UnknowException.
				if (!"HZYL".equalsIgnoreCase(tagParts[0])) {
					throw new HttpTransException("Client Parameter Error: read header error, no tag HZYL.");
				} else {
					headLen = Integer.parseInt(tagParts[1].trim());
					if (headLen == 0)
						return;
					// The first line and the header block are counted before they are parsed; the
					// file bytes are added at the end of the record.
					receiveLength = receiveLength + byteWrapper.getReadDataLength();
					receiveLength = receiveLength + headLen;
                    log.info("{}, 已接收文件大小: {}", filePath, receiveLength);
					//处理读取一行数据的时候，预留一个头文件读取的长度
					if (headLen > ioBufferSize) {
						bytes = null;
						bytes = new byte[headLen];
					}
					bytesReadLen = 0;
					int len = 0;
					// read may return fewer bytes than asked for, so reading repeats until headLen
					// bytes arrive or the stream ends.
					while (bytesReadLen < headLen
							&& (len = in.read(bytes, bytesReadLen, headLen - bytesReadLen)) != -1) {
						bytesReadLen = bytesReadLen + len;
					}

					offset = 0;
					// Each pass takes one CRLF-terminated line starting at offset. A blank line
					// sets headDataOk; without one, no file is written for this record.
					while (offset < headLen) {
						index = readLineFromBytes(bytes, offset);
						String line = new String(bytes, offset, index - offset, UTF);
						if (line.endsWith("\r\n")) {
							line = line.substring(0, line.length() - 2);
						}
						if (line.trim().length() == 0) {
							headDataOk = true;
							break;
						} else {
							log.info(line);
							String[] lineParts = line.split(":");
							// A line with more than one colon, such as a name containing ':',
							// splits into more than two parts and is ignored.
							if (lineParts.length == 2) {
								if ("FZYN".equalsIgnoreCase(lineParts[0])) {
									shortFileName = lineParts[1];
									// The name is checked before any directory is created, so a
									// name like "../x" that resolves outside path is rejected.
									filePath = path + File.separator + shortFileName;
									if (!isInsideDirectory(path, filePath)) {
										throw new HttpTransException("Client Parameter Error: file name " + shortFileName + " is outside the upload path.");
									}
									File parentFile = new File(filePath).getParentFile();
									if (!parentFile.exists()) {
										parentFile.mkdirs();
									}
								} else if ("FZYL".equalsIgnoreCase(lineParts[0])) {
									fileLen = Long.parseLong(lineParts[1]);
                                    log.info("{}, 文件大小: {}", filePath, fileLen);
									// For a resumed file above the threshold, the server sends the
									// length already on disk as EXISTLENGTH, and writing later
									// counts from that amount.
									if (isInterrupted && fileLen > FILE_SIZE_THRESHOLD) {
										File fileTest = new File(filePath);
										if (fileTest.exists()) {
											existLen = fileTest.length();
										} else {
											existLen = 0;
										}
										responseOut.write(("EXISTLENGTH:" + existLen + "\r\n").getBytes(UTF));
										responseOut.flush();
									}
								}
							}
						}
						offset = index;
					}
				}
			} catch (IOException e) {
				throw new HttpTransException("IOException:" + e.getMessage());
			}

			if (headDataOk) {
				try {
					long bytesWriteLen = 0;
					//断点续传且文件大小大于20M时追加写入
					if (isInterrupted && fileLen > FILE_SIZE_THRESHOLD) {
						out = new FileOutputStream(filePath, true);
					} else {
						out = new FileOutputStream(filePath);
					}
                    isInterrupted = false;
					// Starting the count at existLen means a resumed write reads only fileLen -
					// existLen more bytes.
					bytesWriteLen = existLen;
                    // The marker is written only into an empty file, so an appended resume does
                    // not repeat it.
                    if (Config.getBooleanValue("if_encrypt", false) && existLen < 1) //是否加密
							out.write(DownloadMethod.NK_ENCRYPTED.getBytes());
					int tmp = 0;
					long leftBufferSize = 0;
					// Each read is capped at ioBufferSize and at the bytes still owed, so it never
					// consumes the next record. Example: fileLen 100000 with ioBufferSize 65536
					// reads up to 65536, then 34464.
					while (bytesWriteLen < fileLen
							&& (leftBufferSize = fileLen - bytesWriteLen) > 0) {
						if (leftBufferSize > ioBufferSize) {
							leftBufferSize = ioBufferSize;
						}
						bytesReadLen = in.read(bytes, 0, (int) leftBufferSize);
						if (bytesReadLen == -1) {
							throw new IOException("Read Remote File:" + filePath + " Exception");
						}

						SpeedLimit.uploadSpeedLimitKBytePerSec(bytesReadLen);
						out.write(bytes, 0, bytesReadLen);
						bytesWriteLen += bytesReadLen;
						tmp += bytesReadLen;
						if (tmp > ioBufferSize) {
							tmp = 0;
							out.flush();
						}
					}

					// The stream is closed before compressFile, which reopens the same file to
					// read and rewrite it.
					out.close();

					compressFile(request, filePath); //是否压缩
					out = null;
					//上传到HDFS
					if (Config.getBooleanValue("useHdfsUpload", false) || Config.getBooleanValue("useHdfs", false)) {
						HDFSReadAndWrite hdfsReadAndWrite = null;
						try {
							hdfsReadAndWrite = new HDFSReadAndWrite();
							hdfsReadAndWrite.upFile(filePath, remotePath + "/" + shortFileName);
						} finally {
							if (hdfsReadAndWrite != null) {
								hdfsReadAndWrite.close();
							}
						}
					}
					// bytesWriteLen includes existLen when resuming, so the whole file length is
					// counted toward contentLength.
					receiveLength += bytesWriteLen;
					// Each saved file is acknowledged immediately with ZYBYDOK and its name.
					responseOut.write(("ZYBYDOK:" + shortFileName + "\r\n").getBytes(UTF));
					responseOut.flush();
					FileSaveListener fileSaveListener = ListenerFactory.getInstance();
					if (fileSaveListener != null) {
						fileSaveListener.onSaveFileOK(filePath);
					}
				} catch (FileNotFoundException fe) {
					log.warn(" FileNotFoundException!", fe);
					throw new HttpTransException(" FileNotFoundException!" + filePath + fe.getMessage());
				} catch (IOException e) {
					if ((e.getMessage() + "").indexOf(CONNECTION) != -1) {
						log.error(e.getMessage(), e);
					}
					// After a failed write the partial file is deleted, and the rethrown error
					// ends the whole batch.
					boolean flag = new File(filePath).delete();
					if (!flag) {
						log.warn("delete file fail");
					}

					throw new HttpTransException("IOException:" + e.getMessage());
				} catch (Exception te) {
					if ((te.getMessage() + "").indexOf(CONNECTION) != -1) {
						log.warn(te.getMessage(), te);
					}
					boolean flag = new File(filePath).delete();
					if (!flag) {
						log.warn("delete file fail");
					}

					throw new HttpTransException("UnknowException:" + te.getMessage());
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							logger.info(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 获取图片尺寸进行压缩
	 *
	 * @param request
	 * @param filePath
	 * @throws IOException
	 */
	private void compressFile(HttpServletRequest request, String filePath) throws IOException {

		// Without Scale the file is left as written; a non-numeric Scale makes parseFloat throw
		// NumberFormatException.
		String scale = request.getParameter("Scale");
		if (scale != null && scale.length() > 0) {
			//先读完原文件再覆盖写入，避免输出流提前清空文件
			byte[] bytes;
			try (FileInputStream in = new FileInputStream(filePath)) {
				bytes = ImageCutter.getThumbnailBytes(in, Float.parseFloat(scale));
			}
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				out.write(bytes);
			}
		}

	}

	/**
	 * Only a SecurityException becomes an IOException, and any other exception becomes an
	 * HttpTransException. A false return from mkdirs, as for an existing directory, is not treated
	 * as an error.
	 */
	private void mkMyDir(String filePath) throws IOException, HttpTransException {
		String retString = "mkDirs: failed, path:" + filePath;
		try {
			File path = new File(filePath);
			path.mkdirs();
		} catch (SecurityException se) {
			throw new IOException(retString + "SecurityException:" + se.getMessage());
		} catch (Exception te) {
			throw new HttpTransException(retString + "UnknowException:" + te.getMessage());
		}
	}

	/**
	 * Copies until read returns -1 and returns the total byte count. Example: with readBufferSize
	 * 8192 and flushBufferSize 32768, a flush happens after every four full reads.
	 */
	private long copyStream(OutputStream out, InputStream in,
							int readBufferSize, int flushBufferSize, boolean isUpload) throws IOException {
		byte[] bytes = new byte[readBufferSize];
		int readLen = 0;
		int writeLen = 0;
		long fileLen = 0;
		while (true) {
			readLen = in.read(bytes, 0, readBufferSize);
			// A read of 0 writes nothing and loops again; only -1 ends the copy.
			if (readLen >= 0) {
                if (isUpload){
                    SpeedLimit.uploadSpeedLimitKBytePerSec(readLen);
                }
				out.write(bytes, 0, readLen);
				writeLen += readLen;
				fileLen += readLen;
				if (writeLen >= flushBufferSize) {
					writeLen = 0;
					out.flush();
				}
			} else {
				break;
			}
		}
		// The final flush pushes out the remainder left below the flush threshold.
		out.flush();
		return fileLen;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps a sibling such
	 * as "/data/up2/x" from matching base "/data/up", and the base directory itself never counts
	 * as inside.
	 */
	private boolean isInsideDirectory(String baseDir, String filePath) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Returns the position just after the next CRLF at or after offset, offset itself when there
	 * is none, or -1 for a null array. Example: "AB\r\nC" from offset 0 gives 4. The scan runs to
	 * the end of the array, not only to the header length.
	 */
	private int readLineFromBytes(byte[] bytes, int offset) {
		if (bytes == null) {
			return -1;
		}
		final int len = bytes.length;
		for (int index = offset; index < len; index++) {
			if (bytes[index] == 0x0d && index + 1 < len && bytes[index + 1] == 0x0a) {
				return index + 2;
			}
		}
		return offset;
	}
}
