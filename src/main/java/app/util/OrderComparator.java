/*
 * Orders strings by TextUtil's case-insensitive, null-safe comparison, keeping the arguments in
 * their given order.
 */
package app.util;

import java.util.Comparator;

final class OrderComparator implements Comparator<String> {
    
    public final int compare(String o1, String o2) {
        return TextUtil.compareIgnoreCaseNullSafe(o1, o2);
    }
}
