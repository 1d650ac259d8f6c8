package net.velnotia.httpfiletrans.inject;

import java.io.File;

/**
 * 当文件在本地不存在时的动作处理
 */
public interface InjectBiz {
	/**
	 * 无nkz文件时的处理方法
	 * @param nkzFile
	 * @param destFile
	 * @param fileName
	 */
	public void onNoLocalNKZFile(File nkzFile, File destFile, String fileName);
	/**
	 * 无本地文件的处理方法
	 * @param destFile
	 * @param nkzFileUrlPath
	 */
	public void onNoLocalFile(File destFile, String nkzFileUrlPath);
	
}
