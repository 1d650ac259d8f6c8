/*
 * Loads the httpfiletrans.cfg properties file into one shared static Properties object when the
 * class initializes. Typed getters serve its values and fall back to a default the caller
 * supplies. The file's directory comes from ConfigConfig when that holds a path. Otherwise it is
 * derived from where Config.class sits, cut just before WEB-INF, and stored back into ConfigConfig
 * so later reloads reuse it. readConfig can be called again to reload; setValue changes only the
 * in-memory copy, which a successful reload replaces.
 */
package net.velnotia.httpfiletrans.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import net.velnotia.acms.dayfinish.config.ConfigureConfigure;
import net.velnotia.httpfiletrans.constant.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config.<br>
 * An util class to get information of configuration, read from httpfiletrans.cfg in the directory above WEB-INF!
 *
 */
public class Config {

	/**
	 * Config.
	 */
	private Config() {
		super();
		
	}

	/** Config filename. */
	
	private static final String CONFIG_FILE_NAME = "httpfiletrans.cfg";

	/** File coding. */
	private static final String FILE_CODING = Constant.ENCODING;

	
	/** Properties. */
	private static Properties properties = new Properties();
	
	/**
	 * log.
	 */
	private static Logger log = LoggerFactory.getLogger(Config.class);

	static {
		// Must stay below the properties and log initializers: static members initialize in source
		// order, and readConfig needs both to be non-null.
		readConfig();
	}

	/**
	 * Get the config file path.
	 * @return file path
	 */
	private static synchronized String getConfigFilePath() {

		if (ConfigConfig.getConfigPath() == null) {
			ConfigConfig.setConfigPath(Config.class.getResource("Config.class").getPath());
			// Cuts the class resource path just before WEB-INF, so
			// .../app/WEB-INF/classes/net/.../Config.class becomes .../app/ and the file resolves
			// to .../app/httpfiletrans.cfg; a path without WEB-INF makes indexOf return -1 and
			// substring throw.
			ConfigConfig.setConfigPath(ConfigConfig.getConfigPath().substring(0, ConfigConfig.getConfigPath().indexOf("WEB-INF")));
			try {
				// Resource paths are URL-encoded, for example %20 for a space; if decoding fails,
				// the error is logged and the still-encoded path is kept.
				ConfigConfig.setConfigPath(URLDecoder.decode(ConfigConfig.getConfigPath(), System.getProperty("file.encoding")));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		File tmpFile = new File(ConfigConfig.getConfigPath());

		String absolutePath = new File(tmpFile, CONFIG_FILE_NAME).getAbsolutePath();
		// Writes the resolved path to ConfigureConfigure on every call, not only the first.
		ConfigureConfigure.configFilePath = absolutePath;
		return absolutePath;

	}

	/**
	 * @param key key
	 * @param defaultValue default value
	 * @return value
	 */
	
	public static String getValue(String key, String defaultValue) {

		String sRet = defaultValue;

		try {

			String value = properties.getProperty(key);

			if (value != null) {
				sRet = value;
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return sRet;

	}
	
	/**
	 * @param key key
	 * @param defaultValue default value
	 * @return value
	 */
	
	public static boolean getBooleanValue(final String key, final boolean defaultValue) {
		
		boolean bRet = defaultValue;
		
		try {

			String value = properties.getProperty(key);

			if (value != null) {
				// A present value other than true, in any letter case, yields false rather than
				// the default.
				bRet = Boolean.parseBoolean(value);
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return bRet;
		
	}
	
	/**
	 * @param key key
	 * @param defaultValue default value
	 * @return value
	 */
	
	public static int getIntValue(String key, int defaultValue) {

		if (properties == null){
		
			return defaultValue;
			
		}
		
		int lRet = defaultValue;

		try {

			String value = properties.getProperty(key);

			if (value != null) {
				// A value such as 12a throws NumberFormatException, which is logged, and the
				// default stays in place; getLongValue behaves the same.
				lRet = Integer.parseInt(value);
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return lRet;

	}
	
	/**
	 * @param key key
	 * @param defaultValue default value
	 * @return value
	 */
	
	public static long getLongValue(String key, long defaultValue) {

		long lRet = defaultValue;

		try {

			String value = properties.getProperty(key);

			if (value != null) {
				lRet = Long.parseLong(value);
			}
		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return lRet;

	}
	/**
	 *  @param key key
	 *  @param defaultValues comma separated default values
	 *  @return values 
	 */
	public static int[] getIntValues(final String key, final String defaultValues){
		
		String value = getValue(key, defaultValues);
		// Nothing is trimmed or caught: with 1, 2 the element " 2" makes parseInt throw
		// NumberFormatException out to the caller, and an empty value does the same.
		String[] strValues = value.split(",");
		int[] intValues = new int[strValues.length];
		for (int i = 0; i < strValues.length; i++) {
			intValues[i] = Integer.parseInt(strValues[i]);
		}
		return intValues;
		
	}
	
	/**
	 * @return true - non-cluster mode or false - cluster mode
	 */
	
	public static boolean noCluster() {
		
		String noCluster = properties.getProperty("noCluster");
			
		if (noCluster == null || "true".equalsIgnoreCase(noCluster)) {
			
			// default mode
			return true;
			
		} else {
			
			return false;
			
		}
		
	}
	
	/**
	 * @return cluster id
	 */
	
	public static String getClusterId() {
		
		return properties.getProperty("clusterId");
		
	}
	
	/**
	 * @return isCenter 
	 */
	
	public static boolean isCenter() {
		
		return "true".equalsIgnoreCase(properties.getProperty("isCenter")) || "1".equalsIgnoreCase(properties.getProperty("isCenter"));
		
	}
	
	/**
	 * @param key key
	 * @param defaultValue default value
	 * @return value
	 */
	
	public static Level getLevelValue(final String key, final Level defaultValue) {

		Level levelRet = defaultValue;

		try {

			// A missing key passes null, whose split throws before the helper's try, so the
			// exception lands here and the default is returned.
			levelRet = getLevelValueFromProp(properties.getProperty(key));

		} catch (Exception t) {
			log.error(t.getMessage(), t);
		}

		return levelRet;

	}
	
	/**
	 * @param key key
	 * @param value value
	 */
	
	public static void setValue(String key, String value) {

		properties.setProperty(key, value);
		
	}

	/**
	 * Read config file.
	 */
	public static void readConfig() {
		File configFile = null;

		try {
			log.info("Prepare Load Config File: " + CONFIG_FILE_NAME);
			configFile = new File(getConfigFilePath());
			final FileInputStream in = new FileInputStream(configFile);
			try {
				// Clearing only after the stream has opened means a missing file leaves the
				// previous settings untouched; clearing here drops keys that were removed from the
				// file.
				properties.clear();
				properties.load(in);
				log.info("Load Config File: " + configFile.getAbsolutePath());
				Enumeration<?> names = properties.propertyNames();
				while (names.hasMoreElements()) {
					String key = (String) names.nextElement();
					String value = properties.getProperty(key);
					// Properties.load reads bytes as ISO-8859-1, so each value is turned back into
					// its raw bytes and decoded with the fileCode setting, which defaults to
					// UTF-8.
					properties.setProperty(key, new String(value.getBytes("iso-8859-1"), getValue("fileCode", FILE_CODING)));
				}
				File logFile = new File(Config.getValue("LogPath", ""));
				File rootPath = new File(Config.getValue("RootPath", ""));
				if (logFile.exists() && logFile.isDirectory() && rootPath.exists() && rootPath.isDirectory()) {
					log.info("LogPath and RootPath check Successed!");
				} else {
					log.info("LogPath and RootPath check failed!");
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// On a first load this leaves properties empty, so the defaulted getters return their
			// defaults.
			log.error("Config file load failed ：FileNotFoundException " + configFile.getAbsolutePath());

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * @param prop prop
	 * @return levelRet
	 */
	public static Level getLevelValueFromProp(final String prop) {
		// Expects a form like Level.INFO, because the field name is taken from the second
		// dot-separated part; java.util.logging.Level.INFO would look up util. An unknown name is
		// logged and yields Level.ALL, not the caller's default.
		String[] value = prop.split("\\.");
		Class<?> levelClass = null;
		try {
			levelClass = Class.forName("java.util.logging.Level");
			Field field = levelClass.getDeclaredField(value[1].trim());
			return (Level) field.get(levelClass);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Level.ALL;
		}
	}
	
	/**
	 * @return htmlString
	 */
	
	public static String toHtmlString() {

		StringBuilder htmlString = new StringBuilder();

		Enumeration<?> e = properties.propertyNames();

		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();

			String value = properties.getProperty(key);

			// Emits bare table rows with each key and value inserted as they are, leaving the
			// enclosing table markup to the caller.
			htmlString.append("<tr>").append("<td>").append(key).append("</td>").append("<td>").append(value).append("</td>").append("</tr>");

		} 	    
		return htmlString.toString(); 
	} 

}
