/*
 * Supplies one shared FileSaveListener, built on first request from the class named by the
 * ListenerClassname setting. FileSaveListenerImp is the default, and also the fallback when
 * loading, instantiating or casting that class fails.
 */
package net.velnotia.httpfiletrans.service;

import net.velnotia.httpfiletrans.config.Config;

public class ListenerFactory {

	private static FileSaveListener fileSaveListener;
	static {
		fileSaveListener = null;
	}

	private ListenerFactory() {

	}

	public static FileSaveListener getInstance() {
		try {
			if (fileSaveListener == null) {
				fileSaveListener = (FileSaveListener) Class.forName(
						Config.getValue("ListenerClassname",
								"net.velnotia.httpfiletrans.service.FileSaveListenerImp"))
						.newInstance();
			}
		} catch (Exception e) {
			fileSaveListener = new FileSaveListenerImp();
		}
		return fileSaveListener;

	}
}
