/*
 * Represents a calendar date as day, month and year, plus a one-bit weekday mask computed whenever
 * a date is built, either from a Date or from a packed int. The mask and a table of fixed-date
 * holidays and specific Mondays classify each day as a working day, Saturday, or Sunday/holiday.
 * Day stepping goes through a noon Date, and a week number supplies the even/odd week test. Static
 * helpers format the clock, shifted by the shared hourOffset.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class CzechDate {
    
    /**
     * Offset of current time from real time in hours. Used to simulate
     * different times of day.
     */
    public static int hourOffset = 0;
    private byte day; // Day of month, 1 to 31.
    private byte month; // Month, 1 to 12. The numbers are month index + 1
    private short year;
    /**
     * Exactly one bit is set: bit 0 is Monday through bit 6 Sunday, so the values are 1, 2, 4, 8,
     * 16, 32 and 64.
     */
    private byte dayMask;
    
    public CzechDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        year = (short) cal.get(Calendar.YEAR);
        month = (byte) (cal.get(Calendar.MONTH) + 1);
        day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        computeWeekdayMask();
    }

    /**
     * Packed layout: bits 0-6 hold year minus 2000, bits 7-10 the month and bits 11-15 the day.
     * For example, 10634 gives 10634 & 0x7F = 10, so year 2010, then (394 & 0x780) >> 7 = 3 and
     * 10240 >> 11 = 5, so 5.3.2010. The day is not range-checked.
     */
    public CzechDate(int encodedDate) {
        year = (short) (2000 + (encodedDate & 0x7F));
        month = (byte) ((encodedDate & 0x780) >> 7);
        // Month 0 and values above 13 fall back to January.
        if (month == 0 || month > 13)
            month = 1;
        day = (byte) ((encodedDate & 0xF800) >> 11);
        computeWeekdayMask();
    }
    
    /**
     * January and February are counted as months of the previous year, so a leap day falls at the
     * end of that year. The raw result is 0 for Sunday, then it is remapped to Monday 0 … Sunday
     * 6. For 1.1.2010: y = 2009, 2009 + 502 - 20 + 5 + 0 + 1 = 2497, and 2497 % 7 = 5 (Friday).
     * That becomes 4, so the mask is 16.
     */
    private void computeWeekdayMask() {
        // Compute day of week; Monday is bit 0, Sunday bit 6.
        int y = this.year;
        int m = this.month;
        if (month < 3)
            y--;
        int weekday = (y + y / 4 - y / 100 + y / 400 + weekdayTable[m - 1] + day) % 7;
        if (weekday == 0)
            weekday = 7;
        weekday--;

        dayMask = (byte) (1 << weekday);
    }

    private static final int[] weekdayTable = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6,
            2, 4 };

    /**
     * Orders by year, then month, then day; dayMask plays no part.
     */
    public final int compareTo(CzechDate other) {
        if (year < other.year)
            return -1;
        if (year > other.year)
            return 1;
        if (month < other.month)
            return -1;
        if (month > other.month)
            return 1;
        if (day < other.day)
            return -1;
        if (day > other.day)
            return 1;
        return 0;
    }

    /**
     * The week of interest is set at 06:00 and 1 January at 04:00, so the millisecond difference
     * is whole days plus 2 hours (±1 for DST), and division truncates to the exact day count. When
     * 1 January is Monday-Thursday, 7 is added so that week counts as week 1. For 2010 (1 January
     * a Friday), firstDay is 4: 1 January gives 4 / 7 = 0, but Monday 4 January gives (3 + 4) / 7
     * = 1.
     */
    private static final int getWeekNumber(int year, int month, int day) {

        Calendar gc = Calendar.getInstance();
        gc.set(Calendar.YEAR, year);
        gc.set(Calendar.MONTH, month - 1);
        gc.set(Calendar.DATE, day);
        gc.set(Calendar.HOUR_OF_DAY, 6); // Avoid DST disruptions
        long weekStart = gc.getTime().getTime();
        // The same calendar keeps the year and moves to 1 January.
        gc.set(Calendar.MONTH, 0);
        gc.set(Calendar.DATE, 1);
        gc.set(Calendar.HOUR_OF_DAY, 4); // Avoid DST disruptions
        long yearStart = gc.getTime().getTime();
        int firstDay = gc.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstDay == 0)
            firstDay = 7;
        firstDay--; // makes 0 denote monday.
        if (firstDay < 4)
            firstDay += 7;
        int daysFromStart = (int) ((weekStart - yearStart) / 86400000 + firstDay);
        int result = daysFromStart / 7;
        // Days before the first week belong to the last week of the previous year
        if (result == 0)
            result = getWeekNumber(year - 1, 12, 31);
        return result;
    }

    /**
     * Fixed day-month dates apply in every year; the four Monday dates apply only in the years
     * listed.
     */
    private boolean isHoliday() {
        if (day == 1 && month == 1)
            return true;
        if (day == 1 && month == 5)
            return true;
        if (day == 8 && month == 5)
            return true;
        if (day == 5 && month == 7)
            return true;
        if (day == 6 && month == 7)
            return true;
        if (day == 28 && month == 9)
            return true;
        if (day == 28 && month == 10)
            return true;
        if (day == 17 && month == 11)
            return true;
        if (day == 24 && month == 12)
            return true;
        if (day == 25 && month == 12)
            return true;
        if (day == 26 && month == 12)
            return true;

        // Mask 1 is Monday.
        if (dayMask == 1) {
            if (year == 2007 && month == 4 && day == 9)
                return true;
            if (year == 2008 && month == 3 && day == 24)
                return true;
            if (year == 2009 && month == 4 && day == 13)
                return true;
            if (year == 2010 && month == 4 && day == 5)
                return true;
        }

        return false;
    }

    public final boolean isWorkingDay() {
        // Monday to Friday have masks 1 to 16, all below 32.
        if (dayMask < 32 && !isHoliday())
            return true;
        return false;
    }

    public final boolean isSaturday() {
        if (dayMask == 32 && !isHoliday())
            return true;
        return false;

    }

    /**
     * A holiday that falls on a Saturday returns true here and false from isSaturday.
     */
    public final boolean isSundayOrHoliday() {
        if (dayMask == 64)
            return true;
        if (isHoliday())
            return true;
        return false;
    }

    /**
     * The argument may combine bits, e.g. 0x60 matches a Saturday or a Sunday.
     */
    public final boolean hasDayFlag(byte theDayMask) {
        if ((dayMask & theDayMask) != 0)
            return true;
        return false;
    }

    /**
     * Adding 24 hours to noon stays within the next date even on 23- or 25-hour days.
     */
    public final CzechDate nextDay() {
        return new CzechDate(new Date(toDate().getTime() + 86400000));
    }

    public final CzechDate previousDay() {
        return new CzechDate(new Date(toDate().getTime() - 86400000));
    }

    /**
     * Noon of the day, so that nextDay and previousDay, which add or subtract 24 hours, land on
     * the next or previous date across a daylight-saving switch too.
     */
    private Date toDate() {
        // Minutes and seconds are left from the current time, which still keeps the result between
        // 12:00 and 13:00 of the target day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12); // Avoid DST disruptions
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        return cal.getTime();
    }

    /**
     * Hours are not padded but minutes are, so 9:05 gives "(9:05) ".
     */
    public static String formatCurrentTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getAdjustedNow());
        int h = cal.get(Calendar.HOUR_OF_DAY);
        String m = Integer.toString(cal.get(Calendar.MINUTE));
        if (m.length() == 1)
        	m = "0" + m;
        return "(" + h + ":" + m + ") ";
    }

    public static String formatTimeOffset(int offset) {
        Calendar cal = Calendar.getInstance();
        // This offset is in hours and is applied instead of hourOffset, not in addition to it.
        cal.setTime(new Date(new Date().getTime() + offset * 3600000));
        int h = cal.get(Calendar.HOUR_OF_DAY);
        String m = Integer.toString(cal.get(Calendar.MINUTE));
        if (m.length() == 1)
        	m = "0" + m;
        return "(" + h + ":" + m + ") ";
    }

    public static int currentHour() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getAdjustedNow());
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Hours do not wrap at 24: 125 gives "(2:05) " and 1500 gives "(25:00) ".
     */
    public static String formatMinutes(int minutes) {
        int hours = minutes / 60;
        String m = Integer.toString(minutes % 60);
        if (m.length() == 1)
        	m = "0" + m;
        return "(" + hours + ":" + m + ") ";
    }

    public static Date getAdjustedNow() {
        return new Date((new Date().getTime()) + hourOffset * 3600000);
    }

    public final String toString() {
        return day + "." + month + "." + year;
    }

    /**
     * Uses the parity of the week number from getWeekNumber.
     */
    public final boolean isEvenWeek() {
        if (getWeekNumber(year, month, day) % 2 == 0)
            return true;
        return false;
    }
}
