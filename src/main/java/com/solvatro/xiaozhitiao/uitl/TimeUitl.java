/*
 * Converts between server time strings and Date values, and builds the relative time labels. Every
 * parse and format uses a new SimpleDateFormat, because that class is not thread-safe, and uses
 * the device's default time zone.
 */
package com.solvatro.xiaozhitiao.uitl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversions for the server's "time" values and the relative times shown on cards,
 * comments and the chat list. Every method accepts null.
 */
public class TimeUitl {
	private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * "yyyy-MM-dd HH:mm:ss" or epoch milliseconds as text to a Date; null when it is neither.
	 */
	public static Date strToDateLong(String strDate) {
		if (strDate == null) {
			return null;
		}
		String s = strDate.trim();
		if (s.length() == 0) {
			return null;
		}
		// An optional minus sign and digits only. A value too large for a long, such as 20 digits,
		// fails parseLong and gives null.
		if (s.matches("-?\\d+")) {
			try {
				return new Date(Long.parseLong(s));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(LONG_FORMAT);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		// The ParsePosition form returns null on failure instead of throwing ParseException.
		Date date = format.parse(s, pos);
		// the whole text must be a date, not just its beginning
		if (date == null || pos.getIndex() != s.length()) {
			return null;
		}
		return date;
	}

	/**
	 * Date to "yyyy-MM-dd HH:mm:ss"; null for null.
	 */
	public static String DataToString(Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(LONG_FORMAT).format(date);
	}

	/**
	 * Display text for a time: 刚刚 (under a minute, or in the future), N分钟前, N小时前, N天前
	 * (under 30 days), else the date "yyyy-MM-dd". Text that is not a time comes back as it is,
	 * null as "".
	 */
	public static String getTimeFormatText(String time) {
		if (time == null) {
			return "";
		}
		Date date = strToDateLong(time);
		if (date == null) {
			return time;
		}
		// Negative for future times, which is why the first branch also covers those.
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			// Integer division rounds down. For example, 90 minutes is 5,400,000 ms, which is at
			// least HOUR, so the result is "1小时前".
			return (diff / MINUTE) + "分钟前";
		}
		if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		}
		if (diff < 30 * DAY) {
			// The upper bound is exclusive: 29.9 days gives "29天前", and 30 days switches to the
			// date.
			return (diff / DAY) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
