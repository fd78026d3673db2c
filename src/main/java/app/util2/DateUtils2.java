/*
 * Formats the current time as text in patterns chosen from DatePrecision. It uses a
 * SimpleDateFormat subclass that rewrites the numeric zone suffix into ISO 8601 form: Z for GMT,
 * +HH:mm otherwise. In AUTO mode the subclass switches its own pattern on every call, choosing by
 * the date's nonzero fields when formatting or trying each pattern in turn when parsing. For that
 * reason the cached shared instances are used only while holding the DateUtils2 class lock.
 * formatDate builds a fresh formatter for any fixed precision.
 */
package app.util2;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils2 {
	
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	
	/**
	 * hasZone marks patterns ending in the Z letter, whose +0000-style output the format must
	 * rewrite. AUTO has no pattern of its own and picks one per call.
	 */
	public enum DatePrecision {
		YYYYMMDD("yyyyMMdd", false),
		YYYYMMDDHHMMSS("yyyyMMddHHmmss", false),
		SLASH_DAY("yyyy/MM/dd", false),
		SLASH_SECOND("yyyy/MM/dd-HH:mm:ss", false),
		MILLISECOND("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true),
		SECOND("yyyy-MM-dd'T'HH:mm:ssZ", true),
		MINUTE("yyyy-MM-dd'T'HH:mmZ", true),
		DAY("yyyy-MM-dd", false),
		MONTH("yyyy-MM", false),
		YEAR("yyyy", false),
		AUTO("", true),
		;
		
		private final String pattern;
		private final boolean hasZone; 
		
		private DatePrecision(String pattern, boolean hasZone) {
			this.pattern = pattern;
			this.hasZone = hasZone;
		}
	}
	
	private static class IsoDateFormat extends SimpleDateFormat {
		private final DatePrecision precision;
		
		public IsoDateFormat() {
			this(DatePrecision.AUTO);
		}
		
		public IsoDateFormat(DatePrecision precision) {
			super(precision.pattern);
			this.precision = precision;
		}
		
		/**
		 * Turns ISO zone forms into what the Z letter parses. A trailing Z becomes +0000, and a
		 * colon three characters from the end is dropped, so 10:30+09:00 becomes 10:30+0900.
		 * Strings shorter than three characters come back unchanged.
		 */
		private static String normalizeZone(String s) {
			int sl = s.length();
			// 'Z' suffix -> "+0000"
			if (s.endsWith("Z")) {
				sl--;
				s = s.substring(0, sl);
				s += "+0000";
				return s;
			}
			// "+HH:mm" zone -> "+HHmm"
			if (sl >= 3) {
				int idx = sl - 3;
				if (s.charAt(idx) == ':') {
					s = s.substring(0, idx) + s.substring(idx + 1);
					return s;
				}
			}
			return s;
		}
		
		/**
		 * Tries each fixed pattern in declaration order and returns the first date parsed. The
		 * formatter keeps the last pattern it tried.
		 */
		private Date parseAuto(String s, ParsePosition pp) {
			for (DatePrecision pp_enum: DatePrecision.values()) {
				if (pp_enum == DatePrecision.AUTO) continue;
				applyPrecision(pp_enum);
				Date r = super.parse(s, pp);
				if (r != null) return r;
			}
			return null;
		}
		
		/**
		 * Edits only the end of the buffer, so it relies on the text ending with the Z field.
		 * +0000 becomes Z when the formatter's zone is GMT; otherwise +0900 becomes +09:00.
		 */
		private void fixZoneSuffix(StringBuffer sb) {
			int sl = sb.length();
			if (GMT_ZONE.equals(calendar.getTimeZone())) {
				sb.replace(sl - 5, sl, "Z");
			} else {
				sb.insert(sl - 2, ':');
			}
		}
		
		/**
		 * Fields are read in the formatter's calendar zone. 10:30:15.000 has seconds, so it gets
		 * SECOND; 10:30:00.000 gets MINUTE; exact midnight gets DAY, which prints the date alone
		 * with no zone.
		 */
		private boolean choosePattern(Date d) {
			if (calendar == null) calendar = new GregorianCalendar();
			calendar.setTime(d);
			DatePrecision actualPrecision;
			if (calendar.get(Calendar.MILLISECOND) > 0) {
				actualPrecision = DatePrecision.MILLISECOND;
			} else if (calendar.get(Calendar.SECOND) > 0) {
				actualPrecision = DatePrecision.SECOND;
			} else if (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) > 0) {
				actualPrecision = DatePrecision.MINUTE;
			} else {
				actualPrecision = DatePrecision.DAY;
			}
			return applyPrecision(actualPrecision);
		}
		
		private boolean applyPrecision(DatePrecision dp) {
			applyPattern(dp.pattern);
			return dp.hasZone;
		}
		
		/**
		 * The pattern must be chosen before super.format runs, and the zone is rewritten only
		 * afterwards because that step edits the produced text.
		 */
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			boolean needFixZone = this.precision.hasZone;
			if (this.precision == DatePrecision.AUTO) {
				needFixZone = choosePattern(date);
			}
			super.format(date, toAppendTo, pos);
			if (needFixZone) {
				fixZoneSuffix(toAppendTo);
			}
			return toAppendTo;
		}
		
		@Override
		public Date parse(String s, ParsePosition pp) {
			final String normalized = normalizeZone(s);
			if (this.precision == DatePrecision.AUTO) {
				return parseAuto(normalized, pp);
			} else {
				return super.parse(normalized, pp);
			}
		}
	}
	
	private static IsoDateFormat autoFormatCache = null;
	private static IsoDateFormat millisecondFormatCache = null;
	private static IsoDateFormat spareFormat = null;
	
	private static IsoDateFormat autoFormat() {
		if (autoFormatCache == null) {
			autoFormatCache = new IsoDateFormat();
		}
		return autoFormatCache;
	}
	
	private static IsoDateFormat millisecondFormat() {
		if (millisecondFormatCache == null) {
			millisecondFormatCache = new IsoDateFormat(DatePrecision.MILLISECOND);
		}
		return millisecondFormatCache;
	}
	
	/**
	 * <p>現在日時を，指定した表現精度の形式の文字列にフォーマットして返します．
	 * AUTOを指定した場合は，日時の値に応じて精度が選ばれます．</p>
	 * 
	 * @param rep
	 * 表現精度．
	 * @return
	 * フォーマットされた現在日時．
	 */
	public static String formatDate(DatePrecision rep) {
		final Date d = new Date();
		String formatted;
		if (rep == DatePrecision.AUTO) {
			synchronized (DateUtils2.class) {
				IsoDateFormat f = autoFormat();
				formatted = f.format(d);
			}
		} else {
			IsoDateFormat f = new IsoDateFormat(rep);
			formatted = f.format(d);
		}
		return StringUtils.nullToEmpty(formatted);
	}
	
	
	/**
	 * 現在日時をISO8601形式の文字列でフォーマットして返します．
	 * フォーマットはミリ秒単位まで表現したものとなります．
	 * 
	 * @return
	 * フォーマットされた現在日時．
	 */
	public static String formatNow() {
		synchronized (DateUtils2.class) {
			return StringUtils.nullToEmpty(millisecondFormat().format(new Date()));
		}
	}

}
