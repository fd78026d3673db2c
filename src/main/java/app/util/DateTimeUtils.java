/*
 * Converts between Dates and timestamp strings with a numeric zone offset, and formats dates for
 * display through Android's DateUtils. Every string path goes through OffsetDateFormat: formatting
 * writes the offset as "+09:00" or "Z", and parsing undoes that so the Z field of SimpleDateFormat
 * accepts it. Parsing uses the SECOND pattern and currentTimestamp uses MILLISECOND. A parse
 * failure yields false or 0, but formatParsedDateTime rethrows it.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeUtils {

	/**
	 * Compared with the formatter's calendar zone to decide whether the offset is written as "Z".
	 */
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static String currentTimestamp() {
		// Formats in the formatter's default zone; emptyIfBlank maps a null or empty result to "".
		return StringUtils.emptyIfBlank(new OffsetDateFormat(DatePattern.MILLISECOND).format(new Date()));
	}

	/**
	 * For internal use.
	 * @param date date to be checked
	 * @return whether the date lies before now
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	private static boolean isBeforeNow(final Date date) {
		// Strictly before, so a date equal to the current millisecond returns false.
		return date.before(new Date());
	}

	public static boolean isPast(final String dateStr) {
		try {
			// Input needs whole seconds and an offset; unparseable text counts as not past.
			return isBeforeNow(new OffsetDateFormat(DatePattern.SECOND).parse(dateStr));
		} catch (final ParseException e) {
			return false;
		}
	}

    public static boolean isInRange(long now, long from, long to) {
        // Both bounds are inclusive: now 20 with from 10 and to 20 returns true.
        return from <= now && now <= to;
    }

	/**
	 * Strictly after the current time; public, unlike isBeforeNow.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public static boolean isAfterNow(final Date date) {
		return date.after(new Date());
	}

	public static boolean isFuture(final String dateStr) {
		try {
			// As in isPast, unparseable text returns false, so false means either not future or
			// invalid.
			return isAfterNow(new OffsetDateFormat(DatePattern.SECOND).parse(dateStr));
		} catch (final ParseException e) {
			return false;
		}
	}

	public static String formatParsedDateTime(final Context context, final String strDate) throws ParseException {
		// Unlike its siblings, this lets ParseException reach the caller; 4 is the DateUtils flag
		// set passed.
		return DateUtils.formatDateTime(context, new OffsetDateFormat(DatePattern.SECOND).parse(strDate).getTime(), 4);
	}

	public static String formatRelative(final Context context,
			final Date date, final boolean forceDate) {
		int timePeriod;
		final Calendar specificDate = Calendar.getInstance();
		specificDate.setTime(date);

		// Flag 4 is chosen when forced or when the date's year differs from the current year,
		// otherwise 16; both years come from default-zone calendars.
		if (forceDate || specificDate.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
			timePeriod = 4;
		} else {
			timePeriod = 16;
		}

		final long dateTime = date.getTime();
		return StringUtils.emptyIfBlank(DateUtils.formatDateTime(context, dateTime, timePeriod));
	}

	/**
	 * Parse datetime string into Long.
	 * @param date datetime string
	 * @return long number
	 */
	public static long parseToMillis(final String date) {
		// Returns 0 on a parse error, which matches the epoch itself.
		try {
			return new OffsetDateFormat(DatePattern.SECOND).parse(date).getTime();
		} catch (final ParseException e) {
			return 0;
		}
	}

	/**
	 * hasZone marks the patterns that end in a Z offset field, the only ones whose output
	 * fixZoneSuffix rewrites.
	 */
	private enum DatePattern {
		YYYYMMDD("yyyyMMdd", false),
		YYYYMMDDHHMMSS("yyyyMMddHHmmss", false),
		SLASH_DAY("yyyy/MM/dd", false),
		SLASH_SECOND("yyyy/MM/dd-HH:mm:ss", false),
		MILLISECOND("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true),
	    SECOND("yyyy-MM-dd'T'HH:mm:ssZ", true),
		MINUTE("yyyy-MM-dd'T'HH:mmZ", true),
		DAY("yyyy-MM-dd", false),
		MONTH("yyyy-MM", false),
		YEAR("yyyy", false);

		private final String pattern;
		private final boolean hasZone;

		DatePattern(final String pattern, final boolean hasZone) {
			this.pattern = pattern;
			this.hasZone = hasZone;
		}
	}

	/**
	 * SimpleDateFormat subclass that writes and reads offsets in colon form; callers create a new
	 * instance per call.
	 */
	private static class OffsetDateFormat extends SimpleDateFormat {

		private final DatePattern type;

		private static final long serialVersionUID = 1L;

		OffsetDateFormat(final DatePattern type) {
			super(type.pattern);
			this.type = type;
		}

		/**
		 * Recover zone suffix.
		 * @param buffer string buffer
		 */
		private void fixZoneSuffix(final StringBuffer buffer) {
			// Relies on the buffer ending with the five-character "+hhmm" offset that the Z field
			// writes.
			final int length = buffer.length();
			if (GMT.equals(calendar.getTimeZone())) {
				// GMT output "+0000" becomes "Z".
				buffer.replace(length - 5, length, "Z");
			} else {
				// "+0900" becomes "+09:00" by inserting before the last two digits.
				buffer.insert(length-2, ':');
			}
		}

		private static String removeColonFromOffset(final String str) {
			int length = str.length();
			// Reverses fixZoneSuffix: "Z" becomes "+0000" and "+09:00" becomes "+0900"; other text
			// passes unchanged.
			if (str.endsWith("Z")) {
				return str.substring(0, length - 1) + "+0000";
			} else if (length >= 3 && str.charAt(length - 3) == ':') {
				return str.substring(0, length - 3) + str.substring(length -2);
			}
			return str;
		}

		@Override
		public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
			final boolean hasZone = type.hasZone;
			// super.format appends to toAppendTo, so the offset sits at the end of the buffer even
			// if it already held text.
			super.format(date, toAppendTo, fieldPosition);
			if (hasZone) {
				fixZoneSuffix(toAppendTo);
			}
			return toAppendTo;
		}

		@Override
		public Date parse(final String text, final ParsePosition pos) {
			// DateFormat.parse(String) delegates here, so each parse in this class sees the
			// normalized offset.
			return super.parse(removeColonFromOffset(text), pos);
		}
    }
}
