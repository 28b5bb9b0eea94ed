package app.reader.ui;

import java.util.Calendar;
import java.util.Date;

/**
 * The year, month (1 to 12) and day of month of a date, in the device's calendar and time zone.
 */
public class DateFields {
    public final int year;
    public final int month;
    public final int day;

    public DateFields(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
