package net.velnotia.acms.dayfinish.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the archive module's settings reader. httpfiletrans's Config sets configFilePath,
 * so both read httpfiletrans.cfg.
 */
public class ConfigureConfigure {
	public static String configFilePath;

	private ConfigureConfigure() {
	}

	public static String getValue(String key, String defaultValue) {
		Properties properties = new Properties();
		if (configFilePath != null) {
			try (InputStream in = new FileInputStream(configFilePath)) {
				properties.load(in);
			} catch (IOException e) {
				return defaultValue;
			}
		}
		return properties.getProperty(key, defaultValue);
	}
}
