/*
 * Holds SimpleDateFormat pattern strings and a helper that rewrites a dash-separated date into
 * slash-separated form.
 */
package com.ixleto.thundervpn.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

    public static String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static String DASH_DATE_TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    public static String TIME_OF_DAY_FORMAT = "HH:mm";

    public static String DAY_MONTH_YEAR_FORMAT = "dd/MM/yyyy";

    public static String DOT_DATE_FORMAT = "MM.dd.yyyy";

    public static String US_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * Parses with the device's default locale and time zone. Text after the date, such as an ISO
     * time part, is ignored, so only the date is output. Unparseable input is returned unchanged
     * after its stack trace is printed.
     */
    public static String reformatDate(String date) {
        SimpleDateFormat fromFormatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = fromFormatter.parse(date);
            SimpleDateFormat onFormatter = new SimpleDateFormat("yyyy/MM/dd");
            String formattedDate = onFormatter.format(d);
            formattedDate = formattedDate.replace("p.m.", "pm").replace("a.m.", "am");
            return formattedDate;
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }
}
