/*
 * Sorts the list in place by binary insertion: each element from index 1 is located by binary
 * search in the already sorted prefix, then removed and reinserted there when its slot lies
 * earlier.
 */
package app.util;

import java.util.ArrayList;
import java.util.Comparator;

public final class InsertionSortList<E> extends ArrayList<E>
{
	@SuppressWarnings("unchecked")
	public final void sort(Comparator<? super E> cmp)
	{
		for (int i = 1; i < size(); i++) {
			E e = get(i);
			int a = 0;
			int b = i - 1;
			int c = -1;

			while (true) {

				if (a > b) {
					c = -a - 1;
					break;
				}

				c = a + (b - a) / 2;

				int k = cmp.compare(get(c), e);
				if (k == 0) {
					break;
				} else if (k > 0) {
					b = c - 1;
				} else {
					a = c + 1;
				}
			}

			// A match puts e just after the equal element; a miss decodes -a-1 back to a.
			if (c >= 0) {
				c += 1;
			} else {
				c = -c - 1;
			}
			if (c < i) {
				remove(i);
				add(c, e);
			}
		}
	}
}
