package net.velnotia.httpfiletrans.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * Writes log files httpfiletrans0.log, httpfiletrans1.log, ... into the log folder, each up to
 * limit bytes, count files in turn.
 */
public class FileStreamHandler extends FileHandler {

	public FileStreamHandler(String logPath, int limit, int count, boolean append) throws IOException {
		// %g is the FileHandler generation number, 0 up to count - 1.
		super(pattern(logPath), limit, count, append);
	}

	private static String pattern(String logPath) {
		File folder = new File(logPath);
		// Made first because FileHandler opens the file there; an existing folder is fine.
		folder.mkdirs();
		return new File(folder, "httpfiletrans%g.log").getAbsolutePath();
	}
}
