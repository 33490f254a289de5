package com.zallero.mturk.date;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for unit conversion, date parsing and time zone checks; not instantiable.
 */
public class DateTimeUtils {

    private static final Logger logger = LoggerFactory.getLogger(DateTimeUtils.class);

    public static final long MILLIS_PER_SECOND = 1000;

    public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    public static final int SEC_PER_MINUTE = 60;

    public static final int SEC_PER_HOUR = SEC_PER_MINUTE * 60;

    public static final int SEC_PER_DAY = SEC_PER_HOUR * 24;

    /**
     * Used as default year and pivot year when parsing dates
     */
    public static final int CURRENT_YEAR = 2000;

    /**
     * The date formats tried when no formats are given
     */
    public static final List<String> DATE_FORMATS = Lists.newArrayList("MM/dd/yy", "M/d/yy", "M/d/yyyy", "MM/dd/yyyy",

            "MMM. d yy", "MMM dd, yy", "MMMMM dd, yy", "MMM. dd, yy", "MMM. dd yy", "MMM. d, yy", "MMM d yy", "MMM-dd-yy", "dd-MMM-yy",
            "MMM d, yy", "yyyy-MM-dd",

            "MMM-dd-yyyy", "dd-MMM-yyyy", "MMMMM dd yyyy", "MMMMM dd, yyyy", "MMM. dd, yyyy", "MMM. dd yyyy", "MMM dd yyyy", "MMM dd, yyyy", "MMM. d, yyyy", "MMM. d yyyy", "MMM d, yyyy", "MMM d yyyy",

            "MMMMM d", "MMM. d", "MMM d",

            // month and day only
            "M/d", "MM/dd", "MM-dd", "dd-MMM", "MMM-dd", "MMM dd", "MMM. dd", "MMMMM dd",

            // Dot date formats
            "MM.dd.yyyy",

            "yy/MM/dd", "yyyy/MM/dd",

            // Full month text
            "MMMM dd, yyyy");

    public static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String PERIOD_ALL = "all";

    private static final String GMT_ID = "GMT";

    private static final int GMT_ID_LENGTH = 3;

    private static final String SPEND_TIME_FORMAT = "%02d:%02d:%02d";

    private DateTimeUtils() {
    }

    /**
     * This method converts the given time in milliseconds to the given measured time.
     *
     * @param mills millisecond time value
     * @param measure the given measured time
     * @return the given measured time
     */
    public static long convertTimeToMeasuredTime(final Long mills, final TimeMeasureEnum measure) {
        // A null duration counts as zero. Other units return 0 unless the value is an exact
        // multiple, e.g. 5,400,000 ms gives 90 Minutes but 0 Hours.
        if (mills == null)
        {
            return 0;
        }

        switch (measure)
        {
            case Days:
                return (mills % MILLIS_PER_DAY == 0) ? (mills / MILLIS_PER_DAY) : 0;
            case Hours:
                return (mills % MILLIS_PER_HOUR == 0) ? (mills / MILLIS_PER_HOUR) : 0;
            case Minutes:
                return (mills % MILLIS_PER_MINUTE == 0) ? (mills / MILLIS_PER_MINUTE) : 0;
            case Seconds:
                return (mills % MILLIS_PER_SECOND == 0) ? (mills / MILLIS_PER_SECOND) : 0;
            default:
                return 0;
        }
    }

    /**
     * This method converts the given time in seconds to the given measured time.
     *
     * @param sec second time value
     * @param measure the measured time
     * @return the given measured time
     */
    public static int convertTimeSecToMeasuredTime(final int sec, final TimeMeasureEnum measure) {

        // A value that is not a whole multiple yields 0, e.g. 5,400 s gives 90 Minutes and 0 Hours.
        switch (measure)
        {
            case Days:
                return (sec % SEC_PER_DAY == 0) ? (sec / SEC_PER_DAY) : 0;
            case Hours:
                return (sec % SEC_PER_HOUR == 0) ? (sec / SEC_PER_HOUR) : 0;
            case Minutes:
                return (sec % SEC_PER_MINUTE == 0) ? (sec / SEC_PER_MINUTE) : 0;
            case Seconds:
                return sec;
            default:
                return 0;
        }
    }

    /**
     * This method converts measured time to time in seconds.
     *
     * @param duration the measured time
     * @param measure the measured time
     * @return time in seconds
     */
    public static int convertMeasuredTimeToSec(final int duration, final TimeMeasureEnum measure) {

        // The int product wraps silently past Integer.MAX_VALUE, e.g. for more than 24,855 days.
        switch (measure)
        {
            case Days:
                return duration * SEC_PER_DAY;
            case Hours:
                return duration * SEC_PER_HOUR;
            case Minutes:
                return duration * SEC_PER_MINUTE;
            case Seconds:
                return duration;
            default:
                return 0;
        }
    }

    /**
     * This method converts seconds from now to Date.
     *
     * @param sec the offset of seconds
     * @return the final Date
     */
    public static Date convertSecondsToDueDateWithTimeZone(final Long sec) {

        // sec must not be null; its value is cut to int before being added to the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, sec.intValue());

        return calendar.getTime();

    }

    /**
     * This method returns Date with TimZone offset
     *
     * @param millis milliseconds
     * @return the calendar for date with TimeZone
     */
    public static Date convertWithTimeZone(final Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        return calendar.getTime();
    }

    /**
     * This method returns Date with TimZone offset
     *
     * @param date the input date without time zone
     * @param timeZone the tending timeZone
     * @return the date with TimeZone
     */
    public static Date convertWithTimeZone(final Date date, final TimeZone timeZone) {
        // Only the raw offset is subtracted, so daylight saving is ignored. A zone at +02:00 moves
        // the date two hours earlier.
        int offset = timeZone.getRawOffset();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MILLISECOND, -offset);
        return calendar.getTime();
    }

    /**
     * This method figures out the most large measure time unit from the given seconds.
     *
     * @param sec the given seconds
     * @return selected measured time
     */
    public static TimeMeasureEnum figureOutMeasureSec(final int sec) {
        // Picks the largest unit that divides sec exactly. If none does, as for 0, the result falls
        // back to Minutes.
        TimeMeasureEnum result = TimeMeasureEnum.Minutes;
        for (TimeMeasureEnum measure : new TimeMeasureEnum[] { TimeMeasureEnum.Days, TimeMeasureEnum.Hours, TimeMeasureEnum.Minutes, TimeMeasureEnum.Seconds })
        {
            if (convertTimeSecToMeasuredTime(sec, measure) != 0)
            {
                result = measure;
                break;
            }
        }
        return result;
    }

    /**
     * This method figures out the most large measure time unit from the given millisecond.
     *
     * @param mills the given millisecond
     * @return selected measured time
     */
    public static TimeMeasureEnum figureOutMeasure(final Long mills) {
        // Same rule for milliseconds, but the fallback is Seconds. 0 or a null value gives
        // Seconds.
        TimeMeasureEnum result = TimeMeasureEnum.Seconds;
        for (TimeMeasureEnum measure : new TimeMeasureEnum[] { TimeMeasureEnum.Days, TimeMeasureEnum.Hours, TimeMeasureEnum.Minutes, TimeMeasureEnum.Seconds })
        {
            if (convertTimeToMeasuredTime(mills, measure) != 0)
            {
                result = measure;
                break;
            }
        }
        return result;
    }

    /**
     * This method converts measure time to the time in millisecond.
     *
     * @param duration measure time
     * @param measure the measured time
     * @return millisecond
     */
    public static Long convertMeasuredTimetoTime(final Long duration, final TimeMeasureEnum measure) {
        if (duration == null)
        {
            return null;
        }

        switch (measure)
        {
            case Days:
                return duration * MILLIS_PER_DAY;
            case Hours:
                return duration * MILLIS_PER_HOUR;
            case Minutes:
                return duration * MILLIS_PER_MINUTE;
            case Seconds:
                return duration * MILLIS_PER_SECOND;
            default:
                return null;
        }
    }

    /**
     * Uses the fixed year 2000 as both default year and pivot year.
     */
    public static Date parseDate(final String strDate, final List<String> formats) {
        return parseDate(strDate, formats, CURRENT_YEAR);
    }

    public static Date parseDate(final String strDate, final List<String> formats, final int pivotYear) {
        List<DateTimeParser> parsers = new ArrayList<>();
        // A null list means the built-in DATE_FORMATS are tried.
        List<String> selectedFormats = (formats == null) ? DATE_FORMATS : formats;

        for (String pattern : selectedFormats)
        {
            parsers.add(DateTimeFormat.forPattern(pattern).getParser());
        }

        DateTimeParser[] dateTimeParsers = parsers.toArray(new DateTimeParser[parsers.size()]);

        // When several patterns match, list order decides which one wins. The pivot year puts
        // two-digit years in pivot-50 to pivot+49; with 2000, "49" is 2049 and "50" is 1950.
        // Patterns without a year, such as "M/d", get the default year.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, dateTimeParsers).toFormatter().withDefaultYear(pivotYear).withPivotYear(pivotYear);

        Date date;
        try
        {
            date = formatter.parseDateTime(strDate).toDate();
        }
        catch (IllegalArgumentException ex)
        {
            // Retries with US month names, e.g. "Jan", when the default locale does not match. A
            // second failure throws IllegalArgumentException to the caller.
            logger.warn("Failed to parse date {} with default locale", strDate);
            date = formatter.withLocale(Locale.US).parseDateTime(strDate).toDate();
        }

        return date;
    }

    public static Date parseDate(final String strDate) {
        return parseDate(strDate, null);
    }

    public static String reformatDate(final String strDate, final List<String> formats, final String desiredFormat) {
        Date date = parseDate(strDate, formats);

        // Output uses the default locale and time zone of the JVM.
        SimpleDateFormat sf = new SimpleDateFormat(desiredFormat);
        return sf.format(date);
    }

    public static String reformatDate(final String strDate, final String[] formats, final String desiredFormat) {
        return reformatDate(strDate, Arrays.asList(formats), desiredFormat);
    }

    public static String reformatDate(final String strDate, final String desiredFormat) {
        return reformatDate(strDate, (List<String>) null, desiredFormat);
    }

    /**
     * Convert string to local date time.
     *
     * @param dateStr the string of the date
     * @return the date
     */
    public static LocalDateTime convertStringToDate(final String dateStr) {
        // "all" means one year back from now in UTC, and a blank string means now in UTC. Anything
        // else has its double quotes removed and is parsed as an ISO date-time.
        if (PERIOD_ALL.equals(dateStr))
        {
            return new LocalDateTime(DateTimeZone.UTC).minusYears(1);
        }
        else if (StringUtils.isBlank(dateStr))
        {
            return new LocalDateTime(DateTimeZone.UTC);
        }
        else
        {
            // '24:00:00' cannot be parsed, so it is replaced with '23:59:00'
            return new LocalDateTime(dateStr.replace("\"", "").replace("24:00:00", "23:59:00"));
        }
    }

    /**
     * Truncates minutes to get hours since the epoch.
     *
     * @param hour the given local date time
     * @return the truncated date and time
     */
    public static LocalDateTime truncateMinutes(final LocalDateTime hour) {
        // Example: 10:45:30 becomes 10:00:00.
        return hour.hourOfDay().roundFloorCopy();
    }

    /**
     * Rounds minutes up to the next whole hour.
     *
     * @param hour the given local date time
     * @return the rounded date and time
     */
    public static LocalDateTime roundCeilingMinutes(final LocalDateTime hour) {
        // Example: 10:45 becomes 11:00; a value already on the hour stays unchanged.
        return hour.hourOfDay().roundCeilingCopy();
    }

    /**
     * This method checks if the input time zone is valid.
     *
     * @param timeZone the input time zone character string
     * @return If the time zone is valid, it returns true else false
     */
    public static boolean isValidTimeZone(final String timeZone) {

        // The lookup is exact and case-sensitive. Ids that are not listed may still pass as custom
        // GMT offsets.
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids)
        {
            if (id.equals(timeZone))
            {
                return true;
            }
        }

        return parseCustomTimeZone(timeZone) != null;

    }

    /**
     * Gives the last second of the range, e.g. midnight plus one day returns 23:59:59 of the same
     * day.
     */
    public static Date addDaysWithoutOneSecond(final Date startDate, final int numDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.DATE, numDays);
        cal.add(Calendar.SECOND, -1);
        return cal.getTime();
    }

    /**
     * Returns null for any id that is not accepted. Every accepted custom id maps to the default
     * time zone, so only the null check matters to callers.
     */
    private static TimeZone parseCustomTimeZone(final String id) {
        if (id == null)
        {
            return null;
        }

        int length;

        // Check if it's a custom time zone id. Accepted format is:
        // GMT(+|-)hh[:mm] or GMT(+|-)hhmm
        if ((length = id.length()) >= GMT_ID_LENGTH + 2 && id.indexOf(GMT_ID) == 0) {
            int pos = GMT_ID_LENGTH;
            char c = id.charAt(pos++);
            boolean negative = false;
            if (c == '-')
            {
                negative = true;
            }
            else if (c != '+')
            {
                return null;
            }

            int hour = 0;
            int count = 0;
            int num = 0;
            int n = 0;

            while (pos < length)
            {
                c = id.charAt(pos++);

                if (c == ':')
                {
                    if (count > 0)
                    {
                        return null;
                    }

                    // The hour part before a colon may have at most two digits.
                    if (num > 2)
                    {
                        return null;
                    }

                    hour = n;
                    count++;
                    n = num = 0;
                }
                else if (c >= '0' && c <= '9')
                {
                    n = n * 10 + c - '0';
                    num++;
                }
                else
                {
                    return null;
                }
            }

            if (pos != length)
            {
                return null;
            }

            if (count == 0)
            {
                // Without a colon, up to two digits are the hour and longer values split as hhmm.
                // For example, "GMT+0530" gives hour 5 and minute 30, and "GMT+123" gives 1:23.
                if (num <= 2)
                {
                    hour = n;
                    n = 0;
                }
                else
                {
                    hour = n / 100;
                    n = n % 100;
                }
            }
            else
            {
                // With a colon the minutes need exactly two digits, so "GMT+5:3" is rejected.
                if (num != 2)
                {
                    return null;
                }
            }

            // Offsets may range from -12 to +14 hours.
            if (negative)
            {
                if (hour > 12)
                {
                    return null;
                }

            }
            else if (hour > 14)
            {
                return null;
            }

            if (n > 59)
            {
                return null;
            }
        }
        else
        {
            return null;
        }

        return TimeZone.getDefault();
    }

    /**
     * This method returns expired date status.
     *
     * @param date to be checked for expired status.
     *
     * @return true, if the passed date parameter is expired.
     */
    public static boolean isExpired(final Date date) {
        // A null date never counts as expired.
        return date != null && date.before(new Date());
    }

    /**
     * This method converts the date to its timestamp value.
     *
     * @param date to be converted to timestamp.
     *
     * @return the time value.
     */
    public static Long getTime(final Date date) {
        Long result = null;
        if (null != date)
        {
            result = date.getTime();
        }
        return result;
    }

    /**
     * Convert seconds to readable: hr min sec
     *
     * @param object the seconds, as a number or a numeric string
     * @return the duration as hh:mm:ss, or an empty string for null
     */
    public static String convertSecondsToTaskDuration(final Object object) {
        // Accepts a Number or a numeric string; any other text throws NumberFormatException.
        if (object == null)
        {
            return "";
        }
        long totalSeconds = object instanceof Number ? ((Number) object).longValue() : Long.valueOf(object.toString());
        // Hours do not wrap at 24, e.g. 3,725 s gives "01:02:05" and 90,000 s gives "25:00:00".
        int hr = (int) (totalSeconds / SEC_PER_HOUR);
        int min = (int) ((totalSeconds % SEC_PER_HOUR) / SEC_PER_MINUTE);
        int sec = (int) ((totalSeconds % SEC_PER_HOUR) % SEC_PER_MINUTE);
        return String.format(SPEND_TIME_FORMAT, hr, min, sec);
    }
}
