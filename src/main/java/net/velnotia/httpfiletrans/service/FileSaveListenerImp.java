/*
 * Implements the callback by logging one fixed info message through SLF4J, the same text whatever
 * path is passed.
 */
package net.velnotia.httpfiletrans.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSaveListenerImp implements FileSaveListener {
	private Logger log = LoggerFactory.getLogger(FileSaveListenerImp.class);

	public FileSaveListenerImp() {

	}

	@Override
	public void onSaveFileOK(String localFileName) {
		log.info("file upload finished");
	}

}
