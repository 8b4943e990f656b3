/*
 * Orders strings descending by passing the operands to TextUtil.compareNullSafe swapped.
 */
package app.util;

import java.util.Comparator;

final class DescendingComparator implements Comparator<String> {
    
    public final int compare(String o1, String o2) {
        return TextUtil.compareNullSafe(o2, o1);
    }
}
