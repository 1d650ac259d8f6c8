/*
 * Plain mutable holder pairing a local File with two path strings, one named for HDFS and one for
 * HBase; the fields start null and change only through the setters.
 */
package net.velnotia.httpfiletrans.service;

import java.io.File;

public class FileCommon{
	
	private File localFile;
	
	private String hdfsFilePath;
	
	private String hBaseFilePath;

	public File getLocalFile() {
		return localFile;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public String getHdfsFilePath() {
		return hdfsFilePath;
	}

	public void setHdfsFilePath(String hdfsFilePath) {
		this.hdfsFilePath = hdfsFilePath;
	}

	public String gethBaseFilePath() {
		return hBaseFilePath;
	}

	public void sethBaseFilePath(String hBaseFilePath) {
		this.hBaseFilePath = hBaseFilePath;
	}
}
