/*
 * Extracts one named entry from an NKZ archive by running an external program, whose path comes
 * from the config key NKZ.extractor.path, and waits at most about four seconds for it. In run, a
 * helper thread starts the program and waits for it to exit, while the calling thread joins the
 * helper with a timeout. The two threads share the running process through a ProcessWrapper: the
 * helper sets it after exec and clears it when done, and the caller destroys the process if it is
 * still set after the join.
 */
package net.velnotia.httpfiletrans.fileextractor.nkz;

import java.io.File;
import java.io.IOException;

import net.velnotia.httpfiletrans.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractFileShellWorker implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ExtractFileShellWorker.class);
	private File nkzFile = null;
	private File destFile = null;
	
	/**
	 * The value is read once, when the class initializes, so later config changes are not seen.
	 */
	private static String exec = Config.getValue("NKZ.extractor.path","/opt/nkz/TestDecompressByName");

	/**
	 * Lets callers choose between this worker and the in-process decoder. Any exception during the
	 * check, such as a SecurityException, counts as the program being absent.
	 */
	static public boolean shellExists() {
		try {
			return new File(exec).exists();
		} catch (Exception e) {
			return false;
		}
	}

	public ExtractFileShellWorker(File nkzFile, File destFile) {
		this.nkzFile = nkzFile;
		this.destFile = destFile;
	}

	@Override
	public void run() {
		if (nkzFile == null || nkzFile.exists() == false)
			return;
		if (destFile == null)
			return;
		ProcessWrapper processWrapper = new ProcessWrapper();
		// If the destination file already exists, nothing runs.
		if (!destFile.exists()) {
			// The program gets three arguments: the archive path, the entry name taken from
			// destFile's name, and the output directory. For example, /data/out/a.jpg gives entry
			// a.jpg and directory /data/out.
			final String[] shellCommand = new String[] { exec,
					nkzFile.getAbsolutePath(), destFile.getName(),
					destFile.getParentFile().getAbsolutePath() };
			Thread t = new Thread() {// 执行解压操作的线程
				public void run() {
					int retVal = 0;
					Process process = null;
					try {
						process = Runtime.getRuntime().exec(shellCommand);
						processWrapper.process = process;
						//关键解压过程
						retVal = process.waitFor();

						logger.info("Shell return = {}", retVal);

					} catch (IOException e) {
						logger.error(e.getMessage(),e);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
						// 重置线程的中断状态，If this thread blocked 方法抛出InterruptedException，
						// 在抛出此异常之前，Java虚拟机会将该线程的中断标识位清除，然后抛出InterruptedException，
						// 此时调用isInterrupted()方法将会返回false
						Thread.currentThread().interrupt();
					} finally {
						if (process != null) {
							process.destroy();
							processWrapper.process = null;
						}
					}
				}
			};
			t.start();
			try {
				// Waits up to 4000 ms. If the helper is still blocked in waitFor, the process is
				// still set, and destroying it makes waitFor return so the helper's finally block
				// runs.
				t.join(4000);
				if (processWrapper.process != null) {
					processWrapper.process.destroy();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}
}
