/*
 * Holds a static directory path that Config uses, once it is non-null, instead of deriving one
 * from its class location.
 */
package net.velnotia.httpfiletrans.config;

public class ConfigConfig {

	private ConfigConfig() {

	}

	public static String getConfigPath() {
		return configPath;
	}

	public static void setConfigPath(String configPath) {
		ConfigConfig.configPath = configPath;
	}

	// 配置文件的路径，用来替换Config类中的此路径
	private static String configPath = null;
}
