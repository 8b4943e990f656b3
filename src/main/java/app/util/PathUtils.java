/*
 * Appends the platform file separator to a path unless it already ends with one, and returns null
 * or empty paths unchanged.
 */
package app.util;

import android.text.TextUtils;

import java.io.File;

public abstract class PathUtils {
	static {
		Logger.get("DzCommon");
	}

	public static String withTrailingSeparator(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}

		String separator = File.separator;
		if (path.endsWith(separator)) {
			return path;
		}

		path += separator;
		return path;
	}

}
