package com.taldelin.cookn.core.util;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 *  Utility functions for working with dates using Joda time. Most of the date functions in this class work with 
 *  Joda DateTime and LocalDate objects.
 */
public final class DateTimeUtil {

	public static final String STYLE_ISO = "I";
	public static final String STYLE_ISO2 = "ISO";
	public static final String STYLE_SHORT = "S";
	public static final String STYLE_MEDIUM = "M";
	public static final String STYLE_LONG = "L";
	public static final String STYLE_FULL = "F";
	
	public static final String STYLE_OMIT = "-";
	
	/** Date string format to use when displaying a date/time to the user in a long date often used in error messages etc */
	public static final String LONG_FORMAT = "MMM d, yyyy H:mm:ss z";
	
	public static final DateTimeFormatter MEDIUM_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z");
	
	/** Array of ISO date formatters to use on various ISO date strings */
	public static final DateTimeFormatter[] ISO_DATE_FORMATTERS = new DateTimeFormatter[] {
		ISODateTimeFormat.date(),
		ISODateTimeFormat.basicDate(),
		ISODateTimeFormat.dateParser()
	};
	
	/** Array of ISO date/time formatters to use on various ISO date and date/time strings */
	public static final DateTimeFormatter[] ISO_DATE_TIME_FORMATTERS = new DateTimeFormatter[] {
		ISODateTimeFormat.dateTime(),
		ISODateTimeFormat.dateTimeNoMillis(),
		ISODateTimeFormat.basicDateTime(),
		ISODateTimeFormat.basicDateTimeNoMillis(),
		ISODateTimeFormat.dateTimeParser()
	};
	
	/** Time zone code for UTC */
	public static final String TIME_ZONE_CODE_UTC = DateTimeZone.UTC.getID();
	
	/**
	 * Tries each formatter in ISO_DATE_FORMATTERS order and keeps the first that parses, so the
	 * stricter extended and basic forms win over the lenient dateParser. Any time or zone part is
	 * dropped by toLocalDate.
	 */
	public static LocalDate getDateFromIsoString(String isoDate) {
		LocalDate date = null;
		
		for (DateTimeFormatter fmt : ISO_DATE_FORMATTERS) {
			try {
				date = fmt.parseDateTime(isoDate).toLocalDate();
				break;
			} catch (Exception e) {
				// Do nothing
			}
		}
		
		// If nothing parsed, retry on the first 10 characters only, e.g. "2020-01-15junk" becomes
		// "2020-01-15". A string of exactly 10 characters does not recurse further, so this goes
		// at most one level deep.
		if (date == null) {
			if (isoDate.length() > 10) {
				// Try again with just 10 characters -- ISO date string part
				try { 
					date = getDateFromIsoString(isoDate.substring(0,10)); 
				} catch (Exception e) {
					// Do nothing, this is the last time!
				}
			}
		}
		
		if (date == null) {
			throw new IllegalArgumentException("Unable to parse the date string '" +isoDate+"'");
		}
		
		return date;
	}
	
	/**
	 * Tries each formatter in order and keeps the first success. The lenient dateTimeParser is
	 * last, so it also accepts a plain date. The parsed zone or offset is kept on the result.
	 */
	public static DateTime getDateTimeFromIsoString(String isoDateTime) {
		 DateTime dateTime = null;
		
		for (DateTimeFormatter fmt : ISO_DATE_TIME_FORMATTERS) {
			try {
				dateTime = fmt.parseDateTime(isoDateTime);
				break;
			} catch (Exception e) {
				// Do nothing
			}
		}
		
		// Unparseable input always ends here, never in a null return.
		if (dateTime == null) {
			throw new IllegalArgumentException("Unable to parse the date/time string '" +isoDateTime+"'");
		}
		
		return dateTime;
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Parse dates and date/time from ISO strings
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Converts an ISO date string to a LocalDate
	 * 
	 * @param isoDate
	 * @return
	 */
	public static LocalDate isoStringToDate(String isoDate) {
		return getDateFromIsoString(isoDate);
	}
	
	/**
	 * Converts an ISO datetime string to a DateTime object.
	 * 
	 * @param isoDate an ISO date or date/time string
	 * @return
	 */
	public static DateTime isoStringToDateTime(String isoDate) {
		return getDateTimeFromIsoString(isoDate);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Format dates and date/times as strings
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Converts a LocalDate to an ISO date string without time zone information
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToIsoString(LocalDate date) {
		return date.toString(ISODateTimeFormat.date());
	}

	
	/**
	 * Converts a LocalDate to a short date string
	 * 
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String dateToShortString(LocalDate date, Locale locale) {
		// A null locale leaves the formatter on its default locale. Every locale ternary in this
		// class follows the same rule.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.shortDate() : DateTimeFormat.shortDate().withLocale(locale));
		return date.toString(fmt);
	}
	
	/**
	 * Converts a LocalDate to a medium date string
	 * 
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String dateToMediumString(LocalDate date, Locale locale) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.mediumDate() : DateTimeFormat.mediumDate().withLocale(locale));
		return date.toString(fmt);
	}
	
	/**
	 * Converts a LocalDate to a long date string
	 * 
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String dateToLongString(LocalDate date, Locale locale) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.longDate() : DateTimeFormat.longDate().withLocale(locale));
		return date.toString(fmt);
	}
	
	/**
	 * Converts a LocalDate to a full date string
	 * 
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String dateToFullString(LocalDate date, Locale locale) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.fullDate() : DateTimeFormat.fullDate().withLocale(locale));
		return date.toString(fmt);
	}
	
	/**
	 * Converts a DateTime (date/time object) to a date/time string in ISO format. Keeps the DateTime
	 * object in it's current time zone (so will keep the time zone information with the string). Does
	 * not modify the time based on any time zone.
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToIsoString(DateTime date) {
		return date.toString(ISODateTimeFormat.dateTime());
	}
	
	/**
	 * Converts a DateTime (date/time object) to a date/hour/minute/second string in ISO format. Does
	 * not modify the time based on any time zone.
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToIsoStringDateHourMinuteSecond(DateTime date) {
		return date.toString(ISODateTimeFormat.dateHourMinuteSecond());
	}
	
	/**
	 * Converts a DateTime to a date/time string in the specified locale at short. This source
	 * time is modified to the specified time zone and the short time zone name is appended.
	 * 
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToShortString(DateTime date, Locale locale, String timeZoneCode) {
		// The zone suffix is set only after forID and withZone succeed. An unknown zone code
		// leaves the value in its own zone and drops the suffix, e.g. "1/15/20 3:00 PM" with no "
		// EST".
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.shortDateTime() : DateTimeFormat.shortDateTime().withLocale(locale));
		String tz = "";
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
			// The short name is taken at this instant, so daylight saving is reflected, e.g. EST
			// versus EDT.
			tz = " " +dtz.getShortName(date.getMillis(),locale);
		} catch (Exception e) {
			tz = "";
		}
		return date.toString(fmt) + tz;
	}
	
	/**
	 * Converts a DateTime to a date string in the specified locale at long.
	 * 
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToLongDateString(DateTime date, Locale locale, String timeZoneCode) {
		// Same zone handling as dateToShortString. The zone can still shift the calendar day
		// shown, even though only the date is printed.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.longDate() : DateTimeFormat.longDate().withLocale(locale));
		String tz = "";
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
			tz = " " +dtz.getShortName(date.getMillis(),locale);
		} catch (Exception e) {
			tz = "";
		}
		return date.toString(fmt) + tz;
	}
	
	/**
	 * Converts a DateTime to a date/time string in the specified locale at medium. This source
	 * time is modified to the specified time zone and the short time zone name is appended.
	 * 
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToMediumString(DateTime date, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.mediumDateTime() : DateTimeFormat.mediumDateTime().withLocale(locale));
		String tz = "";
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
			tz = " " +dtz.getShortName(date.getMillis(),locale);
		} catch (Exception e) {
			tz = "";
		}
		return date.toString(fmt) + tz;
	}
	
	/**
	 * Converts a DateTime to a time string in the specified locale at medium.
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToMediumTimeString(DateTime date, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.mediumTime() : DateTimeFormat.mediumTime().withLocale(locale));
		String tz = "";
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
			tz = " " +dtz.getShortName(date.getMillis(),locale);
		} catch (Exception e) {
			tz = "";
		}
		return date.toString(fmt) + tz;
	}
	
	/**
	 * Converts a DateTime to a date/time string in the specified locale at long. This source
	 * time is modified to the specified time zone.
	 * 
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToLongString(DateTime date, Locale locale, String timeZoneCode) {
		// The long and full date/time styles print no appended zone name. A zone that cannot be
		// resolved leaves the value in its original zone.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.longDateTime() : DateTimeFormat.longDateTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
		return date.toString(fmt);
	}
	
	/**
	 * Converts a DateTime to a date/time string in the specified locale at full. This source
	 * time is modified to the specified time zone.
	 * 
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String dateToFullString(DateTime date, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.fullDateTime() : DateTimeFormat.fullDateTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			date = date.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
		return date.toString(fmt);
	}
	
	/**
	 * Each of these formats the current instant using the rules of the matching date/time method.
	 */
	public static String currentDateToShortString(Locale locale, String timeZoneCode) {
		return dateToShortString(new DateTime(),locale,timeZoneCode);
	}
	
	public static String currentDateToMediumString(Locale locale, String timeZoneCode) {
		return dateToMediumString(new DateTime(), locale,timeZoneCode);
	}
	
	public static String currentDateToLongString(Locale locale, String timeZoneCode) {
		return dateToLongString(new DateTime(), locale,timeZoneCode);
	}
	
	public static String currentDateToFullString(Locale locale, String timeZoneCode) {
		return dateToFullString(new DateTime(), locale,timeZoneCode);
	}
	
	/**
	 * This function converts a date/time value to a specific time zone and outputs just a time value
	 * without a date in the specified format/style
	 * 
	 * @param time
	 * @param locale
	 * @param timeZoneCode
	 * @return
	 */
	public static String timeToShortString(DateTime time, Locale locale, String timeZoneCode) {
		// The zone only changes the wall-clock time that is printed. A failed lookup keeps the
		// original zone.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.shortTime() : DateTimeFormat.shortTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			time = time.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
	
		return time.toString(fmt);
	}
	
	public static String timeToMediumString(DateTime time, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.mediumTime() : DateTimeFormat.mediumTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			time = time.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
		
		return time.toString(fmt);
	}
	
	public static String timeToLongString(DateTime time, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.longTime() : DateTimeFormat.longTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			time = time.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
		
		return time.toString(fmt);
	}
	
	public static String timeToFullString(DateTime time, Locale locale, String timeZoneCode) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.fullTime() : DateTimeFormat.fullTime().withLocale(locale));
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			time = time.withZone(dtz);
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
		
		return time.toString(fmt);
	}
	
	/**
	 * Converts a date/time object to a string based on the specified two-character Joda style code
	 * (date style then time style, each 'S', 'M', 'L', 'F' or '-' to omit). The time is moved to the
	 * given time zone when one is specified.
	 * 		
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @param style
	 * @return
	 */
	public static String dateToStringForStyle(DateTime date, Locale locale, String timeZoneCode, String style) {
		// Here the zone is applied only when a code is given. An invalid style makes forStyle
		// throw, and that exception is not caught in this method.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.forStyle(style) : DateTimeFormat.forStyle(style).withLocale(locale));
		try {
			if (StringUtil.notNullOrEmpty(timeZoneCode))
				date = date.withZone(DateTimeZone.forID(timeZoneCode));
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
			
		return date.toString(fmt);
	}
	
	/**
	 * Converts a date object to a string based on the specified two-character Joda style code
	 * (date style then time style, each 'S', 'M', 'L', 'F' or '-' to omit).
	 * 		
	 * @param date
	 * @param locale
	 * @param style
	 * @return
	 */
	public static String dateToStringForStyle(LocalDate date, Locale locale, String style) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.forStyle(style) : DateTimeFormat.forStyle(style).withLocale(locale));
			
		return date.toString(fmt);
	}
	
	/**
	 * Converts a date/time object to a string based on the specified format pattern.
	 * 		
	 * @param date
	 * @param locale
	 * @param timeZoneCode
	 * @param pattern
	 * @return
	 */
	public static String dateToStringForPattern(DateTime date, Locale locale, String timeZoneCode, String pattern) {
		// An invalid pattern throws from forPattern before any zone handling. Only a failed zone
		// lookup is swallowed.
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.forPattern(pattern) : DateTimeFormat.forPattern(pattern).withLocale(locale));
		try {
			if (StringUtil.notNullOrEmpty(timeZoneCode))
				date = date.withZone(DateTimeZone.forID(timeZoneCode));
		} catch (Exception e) {
			// Do nothing, leave it in the current time zone for the date/time
		}
			
		return date.toString(fmt);
	}
	
	/**
	 * Converts a date object to a string based on the specified format pattern.
	 * 		
	 * @param date
	 * @param locale
	 * @param pattern
	 * @return
	 */
	public static String dateToStringForPattern(LocalDate date, Locale locale, String pattern) {
		DateTimeFormatter fmt = (locale == null ? DateTimeFormat.forPattern(pattern) : DateTimeFormat.forPattern(pattern).withLocale(locale));
			
		return date.toString(fmt);
	}
	
	/**
	 * Rules for the format code. A single uppercase S, M, L or F becomes a date-only style, e.g.
	 * "M" becomes "M-". Any two characters from SMLF- are read as a style code, so "MM" is a style
	 * and never a month pattern. Everything else is a pattern. Any failure, including a null
	 * format, falls back to the medium date.
	 */
	public static String dateToStringForFormatMediumDefault(LocalDate date, Locale locale, String format) {
		// Medium date format is the default
		
		try {
			boolean style = false;
			// The one-character check is case-sensitive, so "m" is treated as a pattern.
			if (format.length() == 1 && ("SMLF".contains(format))) {
				format = format + "-";
				style = true;
			} else if (
					format.length() == 2
					&& ("SMLF-".contains(format.substring(0,1).toUpperCase()))
					&& ("SMLF-".contains(format.substring(1,2).toUpperCase())))
				 {
				// First character always is the date
				style = true;
			} 
			
			if (style) {
				return dateToStringForStyle(date, locale, format);
			} else {
				return dateToStringForPattern(date, locale, format);
			}
		} catch (Exception e) {
			return DateTimeUtil.dateToMediumString(date, locale);
		}
	}
	
	/**
	 * Same format rules as the LocalDate overload, with the zone applied. On failure it falls back
	 * to dateToMediumString with its appended short zone name.
	 */
	public static String dateToStringForFormatMediumDefault(DateTime date, Locale locale, String timeZoneCode, String format) {
		// Medium date format is the default
		
		try {
			boolean style = false;
			if (format.length() == 1 && ("SMLF".contains(format))) {
				format = format + "-";
				style = true;
			} else if (
					format.length() == 2
					&& ("SMLF-".contains(format.substring(0,1).toUpperCase()))
					&& ("SMLF-".contains(format.substring(1,2).toUpperCase())))
			{
				// First character always is the date
				style = true;
			}
			
			if (style) {
				return dateToStringForStyle(date, locale, timeZoneCode, format);
			} else {
				return dateToStringForPattern(date, locale, timeZoneCode, format);
			}
		} catch (Exception e) {
			return DateTimeUtil.dateToMediumString(date, locale, timeZoneCode);
		}
	}
	
	public static String timeToStringForFormatMediumDefault(DateTime date, Locale locale, String timeZoneCode, String format) {
		// Medium time is the default format
		
		try {
			boolean style = false;
			if (format.length() == 1 && ("SMLF".contains(format))) {
				// For times a single letter becomes the time half of the style, e.g. "S" becomes
				// "-S", which prints a time with no date.
				format = "-" +format;
				style = true;
			} else if (
					format.length() == 2
					&& ("SMLF-".contains(format.substring(0,1).toUpperCase()))
					&& ("SMLF-".contains(format.substring(1,2).toUpperCase())))
			{
				// First character always is the date
				style = true;
			}
			
			if (style) {
				return dateToStringForStyle(date, locale, timeZoneCode, format);
			} else {
				return dateToStringForPattern(date, locale, timeZoneCode, format);
			}
		} catch (Exception e) {
			return DateTimeUtil.timeToMediumString(date, locale, timeZoneCode);
		}
	}
	
	/**
	 * Builds a label such as "Eastern Standard Time (America/New_York, EST)" using the names in
	 * effect now. An unknown code returns the code itself unchanged.
	 */
	public static String getFullTimeZoneString(String timeZoneCode, Locale locale) {
		StringBuilder tz = new StringBuilder();
		try {
			DateTimeZone dtz = DateTimeZone.forID(timeZoneCode);
			tz.append(dtz.getName(DateTimeUtils.currentTimeMillis(), locale)).append(" (")
				.append(dtz.getID()).append(", ").append(dtz.getShortName(DateTimeUtils.currentTimeMillis(),locale)).append(')');
		} catch (Exception e) {
			// Clears any partly appended text before the raw code is used.
			tz.setLength(0);
			tz.append(timeZoneCode);
		}
		
		return tz.toString();
	}
	
	/**
	 * Returns the timezoneoffset in milliseconds for the current timezone
	 * @return int
	 */
	public static int getCurrentTimezoneOffset() {
		// Offset of the JVM default zone at this moment, including daylight saving, e.g. UTC-5
		// gives -18000000.
		TimeZone tz = TimeZone.getDefault();
		int offsetInMillis = tz.getOffset(System.currentTimeMillis());
		return offsetInMillis;
	}	
	
}
