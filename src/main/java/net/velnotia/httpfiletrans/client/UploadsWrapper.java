/*
 * Carries everything one multi-file upload needs, together with progress state that the upload
 * code updates as it goes. The inputs are the target host, port and request path, the files and
 * their header strings, the byte totals and the buffer sizes. The transfer, success and retry
 * counters start at zero and change only through their setters or add methods. Error text builds
 * up in a builder that is created on first use and read back through getSzErr. Nothing here
 * validates inputs or checks the counters against the retry limits; the caller makes those
 * decisions.
 */
package net.velnotia.httpfiletrans.client;

import java.io.File;

import net.velnotia.httpfiletrans.constant.Constant;

public class UploadsWrapper {
	/**
	 * Leaves every field at its declared default, so host, url, files and header strings stay null
	 * until a setter fills them.
	 */
	public UploadsWrapper() {

	}

	public UploadsWrapper(String host, int port, String url, File[] uploadFiles, String[] headDatas, long contentLength, long headDataLength, int bufferSize, int flushSize) {
		this.host = host;
		this.port = port;
		this.url = url;
		this.uploadFiles = uploadFiles;
		this.headDatas = headDatas;
		this.contentLength = contentLength;
		this.headDataLength = headDataLength;
		this.bufferSize = bufferSize;
		this.flushSize = flushSize;
	}
	
	/**
	 * Field initializers run before this body, so bufferSize and flushSize keep Constant.K64
	 * (65536 bytes) here; use the nine-argument constructor to set other sizes.
	 */
	public UploadsWrapper(String host, int port, String url, File[] uploadFiles, String[] headDatas, long contentLength, long headDataLength) {
		this.host = host;
		this.port = port;
		this.url = url;
		this.uploadFiles = uploadFiles;
		this.headDatas = headDatas;
		this.contentLength = contentLength;
		this.headDataLength = headDataLength;
	}
	// 远端的由http://配置的httpfiletrans服务的主机名
	private String host = null;
	// 远端的由http://配置的httpfiletrans服务的端口号
	private int port = 80;
	// 远端的由http://配置的httpfiletrans服务的方法和参数
	private String url = null;
	// 要上传的文件数据
	private File[] uploadFiles = null;
	// 要上传的文件的文件名
	private String[] headDatas = null;
	// 上传文件的总字节数 = 要上传的文件的文件名字节数+要上传的文件的文件大小
	private long contentLength = 0;
	// 要上传的文件的文件名字节数
	private long headDataLength = 0;
	// 上传文件的数据时，一次从文件读取数据到内存的缓冲区大小字节：默认64K大小
	private int bufferSize = Constant.K64;
	// 上传文件的数据时，一次从内存的缓冲区flush到网络端口的大小字节：默认64K大小
	private int flushSize = Constant.K64;

	// 上传后返回的成功的字节数
	private long successContentLength = 0;
	// 上传的总次数
	private int transCount = 0;
	// 上传的成功次数
	private int succCount = 0;

	// 上传的一个文件失败时最大重试传输的次数，默认3
	private int retryPerCount = 3;
	// 上传文件失败的最大重试传输的次数，默认10
	private int retryAllCount = 10;
	// 上传文件失败的重试计数器
	private int retryCount = 0;

	/**
	 * Stays null until the first appendError call, which is why getSzErr maps null to an empty
	 * string.
	 */
	private StringBuilder sbErr = null;
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public File[] getUploadFiles() {
		return uploadFiles;
	}
	public void setUploadFiles(File[] uploadFiles) {
		this.uploadFiles = uploadFiles;
	}
	public String[] getHeadDatas() {
		return headDatas;
	}
	public void setHeadDatas(String[] headDatas) {
		this.headDatas = headDatas;
	}
	public long getContentLength() {
		return contentLength;
	}
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	public long getHeadDataLength() {
		return headDataLength;
	}
	public void setHeadDataLength(long headDataLength) {
		this.headDataLength = headDataLength;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	public int getFlushSize() {
		return flushSize;
	}
	public void setFlushSize(int flushSize) {
		this.flushSize = flushSize;
	}
	public long getSuccessContentLength() {
		return successContentLength;
	}
	public void setSuccessContentLength(long successContentLength) {
		this.successContentLength = successContentLength;
	}
	public int getTransCount() {
		return transCount;
	}
	public void setTransCount(int transCount) {
		this.transCount = transCount;
	}
	/**
	 * Pre-increments and returns the new value, so the first call on a fresh wrapper returns 1;
	 * addSuccCount and addRetryCount work the same way.
	 */
	public int addTransCount(){
		return ++this.transCount;
	}
	public int getSuccCount() {
		return succCount;
	}
	public void setSuccCount(int succCount) {
		this.succCount = succCount;
	}
	public int addSuccCount(){
		return ++this.succCount;
	}
	public String getSzErr() {
		// Empty if appendError was never called.
		return sbErr == null ? "" : sbErr.toString();
	}
	/**
	 * Text is concatenated with no separator, so callers supply their own line breaks; a null
	 * argument first drops the builder, discarding everything appended before it.
	 */
	public void appendError(String szErr) {
		if (szErr == null) {
			this.sbErr = null;
		}
		if (sbErr == null) {
			sbErr = new StringBuilder();
		}
		sbErr.append(szErr);
	}
	public int getRetryPerCount() {
		return retryPerCount;
	}
	public void setRetryPerCount(int retryPerCount) {
		this.retryPerCount = retryPerCount;
	}

	public int getRetryAllCount() {
		return retryAllCount;
	}

	public void setRetryAllCount(int retryAllCount) {
		this.retryAllCount = retryAllCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	/**
	 * Only counts; comparing the result with retryPerCount or retryAllCount is left to the caller.
	 */
	public int addRetryCount(){
		return ++this.retryCount;
	} 

}
