package app.main;

import java.util.Comparator;

import app.issue.Issue;
import app.util.DateTimeUtils;

/**
 * Orders issues by one key: 10 the released date (the shelf), 11 the updated date (catalogue
 * pages and articles), 20 the catalogue Index (category lists). Dates are compared as instants, a
 * date that does not parse counting as the epoch. Indexes are compared as numbers when both are
 * whole numbers, else as text. order 1 sorts ascending and -1 descending.
 */
public class ShelfItemComparator implements Comparator<Issue> {

	private final int sortKey;
	private final int order;

	public ShelfItemComparator(int sortKey, int order) {
		this.sortKey = sortKey;
		this.order = order;
	}

	@Override
	public int compare(Issue lhs, Issue rhs) {
		int result;
		switch (sortKey) {
			case 10:
				result = compareDates(lhs.getReleased(), rhs.getReleased());
				break;
			case 11:
				result = compareDates(lhs.getUpdated(), rhs.getUpdated());
				break;
			default:
				result = compareIndexes(lhs.getIndex(), rhs.getIndex());
				break;
		}
		// order flips the sign. With -1, a key that sorts first ascending sorts last.
		return result * order;
	}

	private static int compareDates(String lhs, String rhs) {
		long l = DateTimeUtils.parseToMillis(lhs);
		long r = DateTimeUtils.parseToMillis(rhs);
		// Compares instead of subtracting, because l - r can overflow a long and give the wrong
		// sign.
		return (l < r) ? -1 : ((l == r) ? 0 : 1);
	}

	private static int compareIndexes(String lhs, String rhs) {
		try {
			// A null or non-numeric index on either side falls back to text. "9" comes before "10"
			// as numbers, but "10" comes before "9a" as text.
			return Integer.compare(Integer.parseInt(lhs), Integer.parseInt(rhs));
		} catch (NumberFormatException e) {
			return String.valueOf(lhs).compareTo(String.valueOf(rhs));
		}
	}
}
