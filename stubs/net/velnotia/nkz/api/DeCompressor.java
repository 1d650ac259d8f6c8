package net.velnotia.nkz.api;

/**
 * Stand-in for the nkz library's decompressor interface, with the members httpfiletrans calls.
 */
public interface DeCompressor {

	/**
	 * Extracts every file of the archive into destDir.
	 *
	 * @return 0 on success, else an error code
	 */
	int deCompressFile(String nkzPath, String destDir);

	void releaseRes();
}
