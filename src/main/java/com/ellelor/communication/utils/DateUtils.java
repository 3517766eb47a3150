package com.ellelor.communication.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is about calculating time between two times in format of view, such as days, hours,
 * miniutes and seconds between them.
 * <p/>
 */
public class DateUtils {
    /**
     * @param strTime1 String date expression1, eg: "201101010101","202201011010" .
     * @param strTime2 String date expression2 ,eg: "201111010101","202211011212" .
     * @param pattern  String type of date expression be given:"yyyyMMddHHmm" or
     *                 "yyyyMMddHHmmss","yyyyMMdd","yyyy".
     * @return array with 4 elements with class of long, each elements indicate days,hours ,minutes
     * and seconds separately
     */
    public static long[] getDistanceTimes(String strTime1, String strTime2, String pattern) {
        DateFormat df = new SimpleDateFormat(pattern);
        Date d1;
        Date d2;
        long daysLong = 0;
        long hoursLong = 0;
        long minutesLong = 0;
        long secondsLong = 0;
        try {
            d1 = df.parse(strTime1);
            d2 = df.parse(strTime2);
            long diff = 0;
            // The order of the two arguments does not matter; the difference is always taken as
            // positive.
            if (d1.getTime() < d2.getTime()) {
                diff = d2.getTime() - d1.getTime();
            } else {
                diff = d1.getTime() - d2.getTime();
            }
            daysLong = diff / (1000 * 60 * 60 * 24);
            // Each unit subtracts the larger units already counted, e.g. a difference of 90061000
            // ms gives 1 day, 1 hour, 1 minute, 1 second.
            hoursLong = diff / (1000 * 60 * 60) - daysLong * 24;
            minutesLong = diff / (1000 * 60) - daysLong * 24 * 60 - hoursLong * 60;
            secondsLong = diff / 1000 - daysLong * 24 * 60 * 60 - hoursLong * 60 * 60
                    - minutesLong * 60;
        } catch (ParseException e) {
            // On a parse failure every element of the result is 0.
            e.printStackTrace();
        }
        return new long[]{daysLong, hoursLong, minutesLong, secondsLong};
    }

    /**
     * @param strTime1 String date expression1 with format of {@code pattern}, eg: "20110101","2011"
     *                 .
     * @param strTime2 String date expression2 .
     * @param pattern  String type of date expression be given:"yyyyMMddHHmm" or
     *                 "yyyyMMddHHmmss" or "yyyy".
     * @return returns second value for seperating between the two data expressions .
     */
    public static int getSecondsOfDistanceTimes(String strTime1, String strTime2, String pattern) {
        // A new format is created per call because SimpleDateFormat is not thread safe.
        DateFormat df = new SimpleDateFormat(pattern);
        long l1 = 0;
        long l2 = 0;
        try {
            Date d1 = df.parse(strTime1);
            Date d2 = df.parse(strTime2);
            l1 = d1.getTime();
            l2 = d2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (l1 < l2) {
            // The cast to int overflows for differences beyond about 68 years.
            return (int) ((l2 - l1) / 1000);
        } else {
            return (int) ((l1 - l2) / 1000);
        }
    }

}
