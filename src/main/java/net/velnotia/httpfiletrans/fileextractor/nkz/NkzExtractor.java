/*
 * A lazily created singleton that runs NKZ extraction jobs on a ThreadPool whose core and maximum
 * size both come from NKZ.threadpool.size (default 10). Every request goes through the pool's
 * executeAndJoin. Directory mode passes the first .nkz file it finds to DecompressDirectoryWorker.
 * Name mode uses ExtractFileWorker. Shell mode prefers the external program, falls back to the
 * in-process decoder, and drops the request when the pool is saturated.
 */
package net.velnotia.httpfiletrans.fileextractor.nkz;

import java.io.File;

import net.velnotia.httpfiletrans.config.Config;
import net.velnotia.httpfiletrans.util.ThreadPool;

public class NkzExtractor {
	private static NkzExtractor instance = null;
	private ThreadPool threadpool = null;

	private NkzExtractor() {
		// The configured long is cast to int.
		int poolSize = (int) Config.getLongValue("NKZ.threadpool.size", 10);
		threadpool = new ThreadPool(poolSize, poolSize);
	}

	/**
	 * 返回解码器单例实例
	 * 
	 * @return 单例实例
	 */
	public synchronized static NkzExtractor getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null)
			instance = new NkzExtractor();
		return instance;
	}

	/**
	 * 按目录解压，将目录下找到的第一个nkz解压到本级目录
	 * 
	 * @param dir
	 *            指定解包目录
	 */
	public void decompressDirectory(String dir) {
		File file = new File(dir);
		if (!file.exists() || !file.isDirectory())
			return;
		//找出目录下唯一的NKZ文件
		File nkzFile = null;
		//遍历目录下的文件
		for(File f:file.listFiles()){
			//查找目录下唯一的NKZ文件
			if(f.getName().toLowerCase().endsWith(".nkz")){
				nkzFile = f;
				break;
			}
		}
		if(nkzFile!=null){
			//解压缩到nkz文件所在的目录
			threadpool.executeAndJoin(new DecompressDirectoryWorker(nkzFile));
		}
	}

	/**
	 * 根据名字提取文件
	 * 
	 * @param nkzFile
	 *            nkz包文件
	 * @param destFile
	 *            输出文件
	 */
	public void extractFileByName(File nkzFile, File destFile) {
		if (nkzFile == null || nkzFile.exists() == false)
			return;
		if (destFile == null || destFile.getName()==null)
			return;
		threadpool.executeAndJoin(new ExtractFileWorker(nkzFile,destFile));
	}

	/**
	 * 根据名字提取文件 使用native程序
	 * 
	 * @param nkzFile
	 *            nkz包文件
	 * @param destFile
	 *            输出文件
	 */
	public void extractFileByNameShell(File nkzFile, File destFile) {
		if (nkzFile == null || nkzFile.exists() == false)
			return;
		if (destFile == null || destFile.getName()==null)
			return;
		// The request is dropped, not queued, when active threads reach the maximum; for example,
		// 10 of 10 busy means it returns at once. The caller gets no signal, and destFile stays
		// missing.
		if (threadpool.getActiveCount() >= threadpool
				.getMaximumPoolSize()) {// 线程池已满时不处理
			return;
		}
		if (ExtractFileShellWorker.shellExists())
			threadpool.executeAndJoin(new ExtractFileShellWorker(nkzFile,
					destFile));
		else
			threadpool.executeAndJoin(new ExtractFileWorker(nkzFile,
					 destFile));// shell不存在则直接走解码器的方法
	}
}
