/*
 * Orders labels so that empty or null ones come first. The rest are ordered by parsed name
 * ignoring case, then by parsed number as a value, then by extension ignoring case. The whole
 * string, compared ignoring case, breaks any remaining tie.
 */
package app.util;

import java.util.Comparator;

final class LabelComparator implements Comparator<String> {
    
    public final int compare(String a, String b) {
        final int r;
        
        if (TextUtil.isEmpty(a)) {
            r = TextUtil.isEmpty(b) ? 0 : -1;
        } else if (TextUtil.isEmpty(b)) {
            r = 1;
        } else {
            final FileUtils.FileNameParts ap = new FileUtils.FileNameParts(a);
            final FileUtils.FileNameParts bp = new FileUtils.FileNameParts(b);
            int i = String.CASE_INSENSITIVE_ORDER.compare(ap.name, bp.name);
            
            if (i != 0) {
                r = i;
            } else if (ap.number > bp.number) {
                r = 1;
            } else if (ap.number < bp.number) {
                r = -1;
            } else if ((i = String.CASE_INSENSITIVE_ORDER.compare(ap.extension, bp.extension)) != 0) {
                r = i;
            } else {
                r = String.CASE_INSENSITIVE_ORDER.compare(a, b);
            }
        }
        return r;
    }
}
