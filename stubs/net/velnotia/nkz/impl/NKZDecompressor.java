package net.velnotia.nkz.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.velnotia.nkz.api.DeCompressor;

/**
 * Stand-in for the nkz library's decompressor: extracts every file of an nkz (zip) archive.
 */
public class NKZDecompressor implements DeCompressor {

	@Override
	public int deCompressFile(String nkzPath, String destDir) {
		try (ZipFile zip = new ZipFile(nkzPath)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (!entry.isDirectory()) {
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, new File(destDir, new File(entry.getName()).getName()).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			return NKZBrowser.OK;
		} catch (IOException e) {
			return NKZBrowser.ERROR_WRITE;
		}
	}

	@Override
	public void releaseRes() {
		// each call to deCompressFile closes its own archive
	}
}
