package net.velnotia.httpfiletrans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velnotia.httpfiletrans.service.FileSaveListener;

/** A FileSaveListener deployed with a test node; it keeps the paths it is told of. */
public class RecordingListener implements FileSaveListener {
	/**
	 * Thread-safe, as saves can be reported from request threads while a test reads the list.
	 */
	public static final List<String> SAVED = new CopyOnWriteArrayList<String>();

	@Override
	public void onSaveFileOK(String filePath) {
		SAVED.add(filePath);
	}
}
