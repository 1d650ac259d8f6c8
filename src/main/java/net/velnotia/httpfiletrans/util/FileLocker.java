/*
 * Holds an exclusive lock on one file by opening it and taking a channel lock, retrying until a
 * timeout. It releases the lock by closing the file and deleting it. The open RandomAccessFile is
 * the state shared by these methods; unlock only acts while it is set.
 */
package net.velnotia.httpfiletrans.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLocker {
	File lockedFile = null;
	RandomAccessFile raf = null;
	private Logger log = LoggerFactory.getLogger(FileLocker.class);
	public FileLocker(File file) {
		lockedFile = file;
	}

	/**
	 * try to use lock this file.The timeout should a long value.
	 * 
	 * @return boolean
	 * @param lockTimeout
	 *            long milliseconds of timeout
	 */
	public boolean lockFile(long lockTimeout) {
		// Polls every 10 ms until lock succeeds or the elapsed time reaches lockTimeout; 50 ms
		// gives about five attempts. A timeout of 0 or less gives exactly one attempt.
		Date lastTime = new Date();
		do {
			try {
				if (lock()) {
					return true;
				}
			} catch (Exception e) {				
				Date currTime = new Date();
				if (currTime.getTime() - lastTime.getTime() >= lockTimeout) {
					return false;
				}
			}
			Date currTime = new Date();
			if (currTime.getTime() - lastTime.getTime() >= lockTimeout) {
				return false;
			}

			// to check is file locked ,try 10 milliseconds later.
			try {				
				Thread.sleep(10);				
			} catch (InterruptedException e1) {				
				log.error(e1.getMessage(), e1);
				Thread.currentThread().interrupt();
				
			}
		} while (true);
	}

	public void trycatch(){
		try {				
			raf.close();
		} catch (IOException e1) {
			log.error(e1.getMessage(), e1);						
		}
		// Always throws after closing, so a caller never continues past it.
		throw new RuntimeException("can't get lock of "+lockedFile);
	}


	public boolean lock() {
		try {
			// Mode "rws" creates the file if it does not exist.
			raf = new RandomAccessFile(lockedFile, "rws");
		} catch (FileNotFoundException e2) {
			throw new RuntimeException(e2);
		}
		FileLock fl = null;
		try {
			// tryLock returns null when another process holds the lock and throws when this JVM
			// already holds an overlapping one. Either way the catch block closes the file, clears
			// raf and throws, so lock returns true or throws, never false.
			fl = raf.getChannel().tryLock();

			if (fl == null) {
				trycatch();
			} else {
				if (!fl.isValid()) {
					trycatch();
				}
			}
			return true;
		} catch (Exception e) {
			try {
				trycatch();
			} finally {
				// a failed lock holds nothing for unlock to release
				raf = null;
			}
			throw new RuntimeException(e);
		}
	}

	public void unlock() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			// Closing the file released its lock; the lock file is then deleted. Because raf is
			// cleared, a second unlock does nothing.
			boolean flag = lockedFile.delete();
			if(!flag){
				//if delete fail?must be problem!
				log.warn("delete file fail");
			}
			raf = null;
		}
	}
}
