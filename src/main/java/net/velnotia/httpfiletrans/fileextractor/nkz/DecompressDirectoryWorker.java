/*
 * Runs a full decompression of one NKZ archive into the directory that holds it. Before
 * decompressing, it creates a marker file with a fixed name next to the archive, and the marker is
 * left in place afterwards.
 */
package net.velnotia.httpfiletrans.fileextractor.nkz;

import java.io.File;
import java.io.IOException;

import net.velnotia.nkz.api.DeCompressor;
import net.velnotia.nkz.impl.NKZDecompressor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解压目录下的nkz文件
 */

public class DecompressDirectoryWorker implements Runnable {
	//检测是否有提收文件
	public static final boolean CHECKENDFILE = true;
	
	private Logger log = LoggerFactory.getLogger(DecompressDirectoryWorker.class);
	
	//标识文件名
	public static final String MARKFILENAME = "nkz.extract.end";
	
	private File nkzFile = null;
	private File markFile = null;
	
	public DecompressDirectoryWorker(File nkzFile){
		this.nkzFile = nkzFile;
		// The marker path comes from the archive's parent directory, so getMarkFile works before
		// run. nkzFile must be non-null here because getParent is called on it.
		this.markFile = new File(nkzFile.getParent(),MARKFILENAME);
	}
	
	//获取标识文件
	public File getMarkFile() {
		return markFile;
	}

	@Override
	public void run() {
		if(nkzFile==null||nkzFile.exists()==false){
			return;
		}
		// If the marker cannot be created, the IOException is only logged and decompression still
		// goes ahead.
		if(markFile.exists()==false){
			try {
				boolean flag = markFile.createNewFile();
				if(flag)log.info("标识文件创建成功");
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		}
		
		DeCompressor proc = new NKZDecompressor();
		//关键解压结构
		proc.deCompressFile(nkzFile.getAbsolutePath(), nkzFile.getParent());
		proc.releaseRes();
	}
}
