/*
 * Orders strings ascending by delegating to TextUtil's null-safe comparison.
 */
package app.util;

import java.util.Comparator;

final class AscendingComparator implements Comparator<String> {
    
    public final int compare(String o1, String o2) {
        return TextUtil.compareNullSafe(o1, o2);
    }
}
