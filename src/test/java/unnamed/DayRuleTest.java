/*
 * Checks how a DayRule, read back from bytes laid out as a .jrj record, decides whether a trip
 * runs on a date and how it describes itself in Czech. Each test writes a record through rule,
 * parses it with the DayRule stream constructor, probes appliesTo with fixed 2026 dates and
 * compares toString.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DayRuleTest {
    private static final CzechDate SATURDAY = date(12, 12, 2026);
    private static final CzechDate SUNDAY = date(13, 12, 2026);
    // in week 51
    private static final CzechDate MONDAY = date(14, 12, 2026);
    private static final CzechDate FRIDAY = date(18, 12, 2026);
    // in week 52
    private static final CzechDate NEXT_MONDAY = date(21, 12, 2026);
    // a holiday, on a Wednesday
    private static final CzechDate HOLIDAY = date(28, 10, 2026);

    /**
     * Packs a date into 16 bits: the year past 2000 in the low 7 bits, the month in the next 4 and
     * the day above them, so 14.12.2026 gives 28672 + 1536 + 26 = 30234.
     */
    private static int encode(int day, int month, int year) {
        return (day << 11) | (month << 7) | (year - 2000);
    }

    private static CzechDate date(int day, int month, int year) {
        return new CzechDate(encode(day, month, year));
    }

    /** A record as the .jrj file holds it; dates are {day, month, year}. */
    private static DayRule rule(int kinds, int weekdays, int week, int[][] also, int[][] never) throws IOException {
        // The record is kinds, weekdays and week as single bytes, then a count byte and that many
        // packed dates for the extra days, then the same for the excluded days.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kinds);
        out.writeByte(weekdays);
        out.writeByte(week);
        out.writeByte(also.length);
        for (int i = 0; i < also.length; i++)
            out.writeShort(encode(also[i][0], also[i][1], also[i][2]));
        out.writeByte(never.length);
        for (int i = 0; i < never.length; i++)
            out.writeShort(encode(never[i][0], never[i][1], never[i][2]));
        return new DayRule(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void eachKindOfDay() throws IOException {
        // Kind 1 alone runs on the working Monday but not at the weekend or on the Wednesday
        // holiday.
        DayRule working = rule(1, 0, 0, new int[0][], new int[0][]);
        assertTrue(working.appliesTo(MONDAY, false));
        assertFalse(working.appliesTo(SATURDAY, false));
        assertFalse(working.appliesTo(SUNDAY, false));
        assertFalse(working.appliesTo(HOLIDAY, false));

        DayRule saturdays = rule(2, 0, 0, new int[0][], new int[0][]);
        assertTrue(saturdays.appliesTo(SATURDAY, false));
        assertFalse(saturdays.appliesTo(SUNDAY, false));

        // Kind 4 takes Sundays and holidays alike, even a holiday that falls on a weekday.
        DayRule sundays = rule(4, 0, 0, new int[0][], new int[0][]);
        assertTrue(sundays.appliesTo(SUNDAY, false));
        assertTrue(sundays.appliesTo(HOLIDAY, false));
        assertFalse(sundays.appliesTo(MONDAY, false));

        // Fridays only
        DayRule fridays = rule(0, 16, 0, new int[0][], new int[0][]);
        assertTrue(fridays.appliesTo(FRIDAY, false));
        assertFalse(fridays.appliesTo(MONDAY, false));
        assertEquals("jede v pátek", fridays.toString());
    }

    @Test
    public void weekParity() throws IOException {
        // Week 1 keeps even weeks, so the Monday of week 51 fails and that of week 52 passes,
        // while week 2 below does the opposite.
        DayRule even = rule(1, 0, 1, new int[0][], new int[0][]);
        assertFalse(even.appliesTo(MONDAY, false));
        assertTrue(even.appliesTo(NEXT_MONDAY, false));

        DayRule odd = rule(1, 0, 2, new int[0][], new int[0][]);
        assertTrue(odd.appliesTo(MONDAY, false));
        assertFalse(odd.appliesTo(NEXT_MONDAY, false));
        assertEquals("jede v pracovní dny, v lichých týdnech", odd.toString());
    }

    @Test
    public void listedDatesWinOverTheDayKinds() throws IOException {
        // A Saturday is added and two working days are removed, and the listed dates beat the
        // kinds; toString keeps them in the order they were written, 21.12 before 18.12.
        DayRule rule = rule(1, 0, 0, new int[][] { { 12, 12, 2026 } }, new int[][] { { 21, 12, 2026 }, { 18, 12, 2026 } });
        assertTrue(rule.appliesTo(SATURDAY, false));
        assertFalse(rule.appliesTo(NEXT_MONDAY, false));
        assertFalse(rule.appliesTo(FRIDAY, false));
        assertTrue(rule.appliesTo(MONDAY, false));
        assertEquals("jede v pracovní dny, také 12.12.2026, nejede 21.12.2026, nejede 18.12.2026", rule.toString());
    }
}
