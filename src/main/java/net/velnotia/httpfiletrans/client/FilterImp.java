package net.velnotia.httpfiletrans.client;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts only regular files whose names match a wildcard mask, e.g. "*.txt" matches "A.TXT",
 * compared without regard to case.
 */
class FilterImp implements FilenameFilter {
	private Pattern pattern = null;

	public FilterImp(String regEx) {
		// turn a simple wildcard mask into a case-insensitive regex; all but "*" is taken as it is
		pattern = Pattern.compile(

		Pattern.quote(regEx).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);

	}

	@Override
	public boolean accept(File dir, String name) {
		if (!(new File(dir.getAbsoluteFile() + File.separator + name).isFile())) {
			return false;
		}

		if (pattern.matcher(name).matches()) {
			return true;
		} else {
			return false;
		}
	}

}
