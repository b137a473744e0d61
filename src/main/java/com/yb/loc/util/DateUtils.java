package com.yb.loc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers, plus the null-safe string checks the screens use.
 */
public class DateUtils {
    /** The format of the track time fields; now() and getThreeHoursAgo() parse back with it. */
    private static final String MINUTE_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * True for null or "". Whitespace counts as text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String now() {
        return format2(new Date(), MINUTE_PATTERN);
    }

    public static String getThreeHoursAgo() {
        return format2(new Date(System.currentTimeMillis() - 3 * 60 * 60 * 1000L), MINUTE_PATTERN);
    }

    /** 1 = January. */
    public static int currentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int currentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Days in month1to12 of year, with February 29 in leap years.
     */
    public static int daysInMonth(int year, int month1to12) {
        switch (month1to12) {
            case 2:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Returns null when text is null or does not match pattern.
     */
    public static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format2(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
