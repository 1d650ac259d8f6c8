/*
 * Provides static shortcuts that write messages through java.util.logging loggers, each given a
 * file handler whose path, size limit, file count, append mode and level come from Config. Every
 * shortcut goes through getLogger, which keeps one logger per name in a map guarded by a lock, so
 * each name gets its file handler only once. The nested formatter renders each record as a
 * bracketed timestamp, level, source class and method, then the message and any stack trace.
 */
package net.velnotia.httpfiletrans.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import net.velnotia.httpfiletrans.config.Config;

/**
 * 日志管理类
 */
public class Log {
	/**
	 * The private constructor leaves only the static members; the class is never instantiated.
	 */
	private Log() {

	}

	// 日志文件的路径
	private static final String LOG_PATH = Config.getValue("LogPath", "httpfiletrans/");

	// 日志FileHandler的文件大小
	private static final int LIMIT = (int) Config.getLongValue("FileHandler.limit", 100 * 1024 * 1024);

	// 日志FileHandler的文件个数
	private static final int COUNT = (int) Config.getLongValue("FileHandler.count", 1);

	// 日志FileHandler是覆写还是追加
	private static final boolean APPEND = Config.getBooleanValue("FileHandler.append", true);

	// 日志的默认level
	private static final Level DEFAULT_LEVEL = Config.getLevelValue("FileHandler.defaultLevel", Level.FINEST);

	// 依据className缓存日志logger对象，便于提升效率
	private static final HashMap HM_LOGGER = new HashMap();

	// 同步锁
	private static final Object SYNC_LOCK = new Object();

	// 换行
	private static final String LINE = "line.separator";

	/**
	 * println方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void println(String logName, String msg) {
		// println writes at SEVERE, the same level as severe below, not at INFO.
		Log.getLogger(logName).severe(msg);

	}

	/**
	 * warning方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void warning(String logName, String msg) {
		Log.getLogger(logName).warning(msg);

	}

	/**
	 * severe方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void severe(String logName, String msg) {
		Log.getLogger(logName).severe(msg);

	}

	/**
	 * info方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void info(String logName, String msg) {
		Log.getLogger(logName).info(msg);

	}

	/**
	 * fine方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void fine(String logName, String msg) {
		Log.getLogger(logName).fine(msg);

	}

	/**
	 * finer方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void finer(String logName, String msg) {
		Log.getLogger(logName).finer(msg);

	}

	/**
	 * finest方法
	 * 
	 * @param logName
	 *            日志名称
	 * @param msg
	 *            输出消息
	 */
	static public void finest(String logName, String msg) {
		Log.getLogger(logName).finest(msg);

	}

	/**
	 * 启用日志功能
	 * 
	 * @param strClassName
	 *            - 启用日志的类名
	 * @return - logger 日志对象
	 */
	public static Logger getLogger(String strClassName) {
		Logger logger = null;
		// Both the lookup and the put happen under the lock, so two threads asking for a new name
		// cannot both attach a handler to it.
		synchronized (SYNC_LOCK) {
			// 未指定类名时使用默认logger
			if (null == strClassName) {
				// A null name falls back to this class's own name, so such callers share one
				// logger and one handler.
				String strDefaultClassName = Log.class.getName();
				logger = (Logger) HM_LOGGER.get(strDefaultClassName);
				if (null == logger) {
					// Logger.getLogger hands back the same JDK logger for the same name. The map
					// is what stops addHandler from running on every call, which would write each
					// record once per attached handler.
					logger = Logger.getLogger(strDefaultClassName);
					// If getFileHandler throws, nothing is put in the map, so the next call for
					// that name tries again.
					logger.addHandler(getFileHandler());
					HM_LOGGER.put(strDefaultClassName, logger);
				}
			} else {
				logger = (Logger) HM_LOGGER.get(strClassName);
				if (null == logger) {
					logger = Logger.getLogger(strClassName);
					logger.addHandler(getFileHandler());
					HM_LOGGER.put(strClassName, logger);
				}
			}
		}

		// 设置level
		if (null != DEFAULT_LEVEL) {
			// The level is set again on each call, outside the lock, so a level changed elsewhere
			// on a cached logger lasts only until the next getLogger for that name.
			logger.setLevel(DEFAULT_LEVEL);
		}

		return logger;
	}

	/**
	 * 设置FileHander
	 * 
	 * @return - FileHander
	 */
	private static Handler getFileHandler() {
		// LIMIT defaults to 100 * 1024 * 1024 = 104857600 bytes and COUNT to 1, both read as longs
		// and cast to int.
		FileStreamHandler fileHandler = null;
		try {

			// 创建fileHandler
			fileHandler = new FileStreamHandler(LOG_PATH, LIMIT, COUNT, APPEND);
			fileHandler.setLevel(DEFAULT_LEVEL);
			fileHandler.setEncoding("UTF-8");
			fileHandler.setFormatter(new TopoLoggerFormatter());
		} catch (Throwable e) {
			// Any failure, Errors included, leaves as an unchecked IllegalStateException naming
			// LOG_PATH, and it reaches the caller of getLogger and of every shortcut.
			throw new IllegalStateException("no log file in " + LOG_PATH, e);
		}
		return fileHandler;
	}

	/**
	 * 日志输出格式化类
	 */
	static final class TopoLoggerFormatter extends Formatter {

		/**
		 * 格式化日志输出，格式为：[时间] 级别, 类名,方法名 消息
		 */
		@Override
		public String format(LogRecord record) {
			// 存放输出的buffer
			StringBuilder strOutput = new StringBuilder();

			// 写入时间字符串
			strOutput.append("[");
			// getFormattedTime builds a fresh SimpleDateFormat per record, since that class holds
			// mutable state and is not safe to share between threads.
			strOutput.append(getFormattedTime(record.getMillis(), "yyyy-MM-dd HH:mm:ss.SSS"));
			strOutput.append("] ");

			// 写入级别
			strOutput.append(record.getLevel());
			strOutput.append(", ");

			// 写入来源类名
			strOutput.append(record.getSourceClassName());
			strOutput.append(",");

			// 写入来源方法名
			strOutput.append(record.getSourceMethodName());
			strOutput.append(" ");

			// 写入消息内容
			if (record.getResourceBundleName() != null) {
				// With a bundle, the message is a key into it and the parameters fill {0}, {1} and
				// so on in order. For bundle text "copied {0} of {1}" and parameters 3 and 5 the
				// output is "copied 3 of 5".
				Object[] object = record.getParameters();
				ResourceBundle resourceBundle = ResourceBundle.getBundle(record.getResourceBundleName());
				String str = resourceBundle.getString(record.getMessage());
				if (object != null) {
					for (int i = 0; i < object.length; i++) {
						String regEx = "\\{" + i + "\\}";
						// quoteReplacement keeps a '$' or '\' inside a parameter literal, so
						// replaceAll does not read it as a group reference.
						str = str.replaceAll(regEx, Matcher.quoteReplacement(String.valueOf(object[i])));
					}
				}
				strOutput.append(str);
			} else {
				strOutput.append(record.getMessage());
			}

			// 写入堆栈信息
			Throwable throwAble = record.getThrown();
			if (throwAble != null) {
				strOutput.append(":");
				// LINE is only the property key, and System.getProperty turns it into the platform
				// line separator. With a throwable, a colon ends the message line and the trace
				// follows; otherwise the separator alone ends the record.
				strOutput.append(System.getProperty(LINE));
				strOutput.append(getThrowAbleInfo(throwAble));
			} else {
				strOutput.append(System.getProperty(LINE));
			}

			return strOutput.toString();
		}

		/**
		 * 依据时间格式返回对应的时间字符串
		 * 
		 * @param lngMillTimes
		 *            - 时间的粒度
		 * @param strTimeFormat
		 *            - 时间打印格式
		 * @return - 时间字符串
		 */
		private String getFormattedTime(final long lngMillTimes, final String strTimeFormat) {
			Date lvDate = new Date();
			lvDate.setTime(lngMillTimes);
			SimpleDateFormat lvFormat = new SimpleDateFormat(strTimeFormat, Locale.CHINA);
			return lvFormat.format(lvDate);
		}

		/**
		 * 返回异常信息的堆栈情况
		 * 
		 * @param throwAble
		 *            - 抛出的异常
		 * @return - 异常堆栈信息
		 */
		private String getThrowAbleInfo(final Throwable throwAble) {
			String throwAbleInfo = "";
			StackTraceElement[] ste = throwAble.getStackTrace();
			// Each frame goes on its own line, prefixed by eight spaces and "at ", under the
			// throwable's toString(). Only this throwable's own frames are written, not those of
			// its causes.
			if (ste != null) {
				String strLineSeparator = System.getProperty(LINE);
				StringBuilder sbStackTraceEle = new StringBuilder();
				StackTraceElement stackTraceElement;
				for (int index = 0; index < ste.length; index++) {
					stackTraceElement = ste[index];
					sbStackTraceEle.append("        at ").append(stackTraceElement.toString())
							.append(strLineSeparator);
				}
				throwAbleInfo = throwAble.toString() + strLineSeparator + sbStackTraceEle;
			}
			return throwAbleInfo;
		}
	}
}
