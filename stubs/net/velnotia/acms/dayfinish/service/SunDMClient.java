package net.velnotia.acms.dayfinish.service;

import net.velnotia.acms.dayfinish.config.ConfigureConfigure;

/**
 * Stand-in for the client of the SunDM archive server (an outside server): it only builds the
 * URL at which that server gives out a file, from the base URL in setting archive.sunDm.url.
 */
public class SunDMClient {
	private static final SunDMClient INST = new SunDMClient();

	private SunDMClient() {
	}

	public static SunDMClient getInst() {
		return INST;
	}

	public String getSunDMURL(String filePath) {
		return ConfigureConfigure.getValue("archive.sunDm.url", "") + filePath;
	}
}
