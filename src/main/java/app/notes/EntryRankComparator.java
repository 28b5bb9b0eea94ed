/*
 * Orders list items by kind, highest first, so kinds 4, 1 and 0 sort in that order; equal kinds
 * compare as 0.
 */
package app.notes;

import java.util.Comparator;

class EntryRankComparator implements Comparator {
	EntryRankComparator(FilterTextWatcher filterTextWatcher) {

	}

	@Override
	public int compare(Object lhs, Object rhs) {
		final FloatOptionMenu.ListItem a = (FloatOptionMenu.ListItem) lhs;
		final FloatOptionMenu.ListItem b = (FloatOptionMenu.ListItem) rhs;

		final int type1 = a.kind;
		final int type2 = b.kind;

		return type1 < type2 ? 1 : type1 == type2 ? 0 : -1;
	}
}
