/*
 * Date helpers built on SimpleDateFormat with the default locale and time zone. The parsers read
 * the "yyyy.MM.dd kk:mm:ss" form and either return the Date or reformat it to month/day and
 * hour:minute. The getters format the current clock. The kk patterns count hours from 1 to 24, so
 * midnight appears as 24. The HH pattern counts from 0 to 23.
 */
package com.ih.app.btsdlsvc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLog {
    public static final String TAG = "BLETEST";

    private static final boolean DEBUG1 = false;
    private static final boolean DEBUG2 = false;
    private static final boolean DEBUG3 = false;
    private static final boolean DEBUG4 = true;

    private static final String CONNECT_LOG_FILE = "/download/connect_log.txt";
    private static final String AUTO_CONNECT_LOG_FILE = "/download/ble_autoconnect.txt";
    private static final String LOCATION_LOG_FILE = "/download/LocationTest.txt";


    /**
     * On a parse failure it returns the current time, so callers cannot tell a bad string apart
     * from now.
     */
    public static Date getDateToDataToSte2(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd kk:mm:ss");
        try {
            Date date = sdf.parse(dateString);
            return  date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Returns an empty string when the input does not match the parse pattern.
     */
    public static String getStrToDataToSte2(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd kk:mm:ss");
        try {
            Date date = sdf.parse(dateString);

            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd kk:mm");
            return sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Produces the same output as getStrToDataToSte2 for the same input.
     */
    public static String getStrToDataToSte_two(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd kk:mm:ss");
        try {
            Date date = sdf.parse(dateString);

            SimpleDateFormat sdf2;
            sdf2 =  new SimpleDateFormat("MM/dd kk:mm");

            return sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }



    public static String getDate_5() {
        long systemTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        // DateFormat.format accepts the boxed long as epoch milliseconds.
        return dateFormat.format(systemTime);
    }

    public static String getDate_3() {
        long systemTime = System.currentTimeMillis();
        // Uses HH, so midnight shows as 00 here, while getDate_5 shows it as 24.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm");
        return dateFormat.format(systemTime);
    }



}
