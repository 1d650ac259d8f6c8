package net.velnotia.nkz.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the nkz library's archive browser. An nkz archive is taken to be a zip archive
 * whose entries are named by file name.
 */
public class NKZBrowser {
	public static final int OK = 0;
	public static final int ERROR_OPEN = 1;
	public static final int ERROR_NO_ENTRY = 2;
	public static final int ERROR_WRITE = 3;

	private ZipFile zip;

	public NKZBrowser(String nkzPath) {
		try {
			zip = new ZipFile(nkzPath);
		} catch (IOException e) {
			zip = null;
		}
	}

	/**
	 * Writes the entry folderInArchive + name to destPath.
	 *
	 * @return 0 on success, else an error code; no file is left on error
	 */
	public int extractFileByName(String name, String folderInArchive, String destPath) {
		if (zip == null) {
			return ERROR_OPEN;
		}
		ZipEntry entry = zip.getEntry(folderInArchive + name);
		if (entry == null || entry.isDirectory()) {
			return ERROR_NO_ENTRY;
		}
		File dest = new File(destPath);
		try (InputStream in = zip.getInputStream(entry)) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return OK;
		} catch (IOException e) {
			dest.delete();
			return ERROR_WRITE;
		}
	}

	public void releaseRes() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				// nothing left to release
			}
			zip = null;
		}
	}
}
