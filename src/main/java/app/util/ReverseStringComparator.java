/*
 * Orders strings descending, ignoring case, with null after every non-null string.
 */
package app.util;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator<String> {
	public final int compare(String textA, String textB) {
		return TextUtil.compareIgnoreCaseNullSafe(textB, textA);
	}
}
