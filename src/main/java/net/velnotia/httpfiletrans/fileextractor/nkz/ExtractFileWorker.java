/*
 * Extracts one named entry from an NKZ archive in-process through NKZBrowser and always releases
 * the browser afterwards. The browser is opened in the constructor and set to null after run, so a
 * second run on the same instance extracts nothing.
 */
package net.velnotia.httpfiletrans.fileextractor.nkz;

import java.io.File;

import net.velnotia.nkz.impl.NKZBrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractFileWorker implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ExtractFileWorker.class);
	private File nkzFile = null;
	private File destFile = null;
	private NKZBrowser nkzBrowser = null;
	public ExtractFileWorker(File nkzFile, File destFile) {
		this.nkzFile = nkzFile;
		this.destFile = destFile;
		// The archive is opened here, before run checks that it exists, so nkzFile must be
		// non-null.
		this.nkzBrowser = new NKZBrowser(nkzFile.getAbsolutePath());
	}

	@Override
	public void run() {
		try {
			if (nkzFile == null || nkzFile.exists() == false)
				return;
			if (destFile == null)
				return;
			if (!destFile.exists()) {
				int retVal = 0;
				if (nkzBrowser != null) {
					//按文件名解压
					retVal = nkzBrowser.extractFileByName(destFile.getName(), "",destFile.getAbsolutePath());
				}
				// A non-zero return is treated as an error code and logged at info level; nothing
				// is thrown.
				if (retVal != 0)
					logger.info("解压错误：ErrorCode=" + retVal);
			}
		}finally{
			if(nkzBrowser!=null){
				try{
					nkzBrowser.releaseRes();
					nkzBrowser = null;
				}catch(Exception e){
					logger.error(e.getMessage(),e);
				}
			}
		}
	}
}
