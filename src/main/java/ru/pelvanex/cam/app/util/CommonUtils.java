/*
 * Formats and shifts timestamps in a compact year-MM-dd-HHmm form whose minutes are kept to whole
 * tens, and checks network reachability. dateToStr builds that string and str2date parses it back.
 * add10Minutes and sub10Minutes go from string to Date, move by ten minutes, then pass through
 * Calendar back into dateToStr.
 */
package ru.pelvanex.cam.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * Parameter order is day before month. Month, day and hour are zero-padded to two digits and
     * minute gets a trailing 0, e.g. month 3, day 5, hour 9, minute 4 gives yyyy-03-05-0940; year
     * is not padded.
     */
    public static String dateToStr(int year, int day, int month, int hour, int minute) {
        String sDay = Integer.toString(day);
        String sMonth = Integer.toString(month);
        String sHour = Integer.toString(hour);
        // minute is given in tens of minutes
        String sMinute = Integer.toString(minute) + "0";
        if (month < 10) sMonth = "0" + sMonth;
        if (day < 10) sDay = "0" + sDay;
        if (hour < 10) sHour = "0" + sHour;

        return Integer.toString(year) + "-" + sMonth+"-"+sDay+"-"+sHour+sMinute;
    }

    public static Date str2date(String date) throws ParseException {
        // Parses in the default time zone and throws ParseException for text that does not match
        // the pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.getDefault());
        return dateFormat.parse(date);
    }

    public static String add10Minutes(String date) throws ParseException {
        // Ten minutes in milliseconds: 1000*60*10 = 600000.
        long OFFSET = 1000*60*10;
        Date startDate = CommonUtils.str2date(date);
        Date endDate = new Date(startDate.getTime()+OFFSET);

        final Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1 to get 1 to 12.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Integer division keeps only the tens, e.g. 09:55 plus ten minutes is 10:05, minute 0,
        // giving 1000.
        int minute = c.get(Calendar.MINUTE)/10;

        return CommonUtils.dateToStr(year,day,month,hour,minute);
    }

    public static String sub10Minutes(String date) throws ParseException {
        long OFFSET = 1000*60*10;
        Date startDate = CommonUtils.str2date(date);
        Date endDate = new Date(startDate.getTime()-OFFSET);

        final Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Same truncation, e.g. 10:05 minus ten is 09:55, minute 5, giving 0950.
        int minute = c.get(Calendar.MINUTE)/10;

        return CommonUtils.dateToStr(year,day,month,hour,minute);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; a connection still being set up counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
