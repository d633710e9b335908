/*
 * Static date helpers built on SimpleDateFormat, Calendar and the system clock: parsing and
 * formatting with caller-supplied formatters, same-day and age checks, and timestamp strings at
 * millisecond or second resolution.
 */
package com.dratelin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Returns null instead of throwing when the string does not parse, so callers must check the
     * result for null.
     */
    public static Date stringToDate(SimpleDateFormat formatter, String dateString) {
        Date date = null;
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Formats whatever date is passed, not necessarily today, with the caller's formatter.
     */
    public static String todayStr(SimpleDateFormat formatter, Date date) {
        return formatter.format(date);
    }

    public static long now() {
        return new Date().getTime();
    }

    /**
     * Compares year, month and day of month in the default time zone, so a time just after local
     * midnight counts as a new day.
     */
    public static boolean isToday(Date target) {
        Calendar today, targetDate;
        today = Calendar.getInstance();
        targetDate = Calendar.getInstance();
        targetDate.setTime(target);
        if (today.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == targetDate.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    public static boolean moreThanOneWeek(Date target) {
        // 604,800,000 ms is 7 * 24 * 3600 * 1000, i.e. seven days; an age of exactly seven days
        // returns false because the test is strictly greater.
        return (System.currentTimeMillis() - target.getTime()) > 604800000L;
    }

    /**
     * Unlike the two-month variant, a parse failure propagates as ParseException.
     */
    public static boolean moreThanOneWeek(SimpleDateFormat formatter, String target) throws ParseException {
        return moreThanOneWeek(formatter.parse(target));
    }

    public static boolean moreThanOneMonth(Date target) {
        // 2,592,000,000 ms is 30 days of 86,400,000 ms each, so this measures 30 days, not a
        // calendar month.
        return (System.currentTimeMillis() - target.getTime()) > 2592000000L;
    }

    public static boolean moreThanOneMonth(SimpleDateFormat formatter, String target) throws ParseException {
        return moreThanOneMonth(formatter.parse(target));
    }

    public static boolean moreThanTwoMonths(Date target) {
        // 5,184,000,000 ms is 60 days.
        return (System.currentTimeMillis() - target.getTime()) > 5184000000L;
    }

    /**
     * Swallows ParseException and returns false, so an unparsable date counts as not older than 60
     * days.
     */
    public static boolean moreThanTwoMonths(SimpleDateFormat formatter, String target) {
        boolean res = false;
        try {
            res = moreThanTwoMonths(formatter.parse(target));
        } catch (ParseException pe) {
        }
        return res;
    }

    public static String getCurrentTimestampISODateGMTMillisResolution() {
        Date timeStamp = new Date();
        return getTimestampISODateGMTMillisResolution(timeStamp);
    }

    /**
     * Formats with millisecond precision and a numeric offset such as +0100, in the device's
     * default time zone.
     */
    public static String getTimestampISODateGMTMillisResolution(Date timeStamp) {
        TimeZone tzone = TimeZone.getDefault();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        df.setTimeZone(tzone);
        return df.format(timeStamp);
    }

    /**
     * No zone is set, so the formatter uses its default time zone and the output has no offset.
     */
    public static String getTimestampISODateGMTSecondsResultion(Date timeStamp) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return df.format(timeStamp);
    }
}
