/*
 * Orders File objects by absolute path using FileUtils.NATURAL_ORDER, putting null before any file
 * and treating two nulls as equal.
 */
package app.util;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		File file1 = (File) first;
		File file2 = (File) second;
		int result = 0;
		if (file1 == null) {
			if (file2 == null) {
				return result;
			} else {
				return -1;
			}
		} else if (file2 == null) {
			return 1;
		}

		result = FileUtils.NATURAL_ORDER.compare(file1.getAbsolutePath(), file2.getAbsolutePath());

		return result;
	}
}
