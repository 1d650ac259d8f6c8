/*
 * Declares a single callback method that is handed a file path string.
 */
package net.velnotia.httpfiletrans.service;

public interface FileSaveListener {
	void onSaveFileOK(String filePath);
}
