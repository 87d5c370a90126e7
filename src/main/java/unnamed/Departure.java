/*
 * Holds one route's departure times as minutes, together with a minute offset added to each and an
 * end value. With wrapAroundMidnight, only the times that reach 1440 (midnight) or later after the
 * offset are kept, each shifted back by one day.
 */
package unnamed;

public final class Departure {
    public Route trip;
    public short[] minutes;
    public short offset;
    public short end;

    public Departure(Route aTrip, short[] someMinutes, int anOffset, int anEnd, boolean wrapAroundMidnight) {
        trip = aTrip;
        if (wrapAroundMidnight) {
            int count = 0;
            for (int i = 0; i < someMinutes.length; ++i) {
                // One pass counts the matches so the array is exactly sized, and a second pass
                // copies them. For minute 1430 with offset 20: 1450 ≥ 1440, so -10 is stored, and
                // getHour gives (-10 + 20) / 60 = 0.
                if (someMinutes[i] + anOffset >= 1440) {
                    count++;
                }
            }
            minutes = new short[count];
            int index = 0;
            for (int i = 0; i < someMinutes.length; ++i) {
                if (someMinutes[i] + anOffset >= 1440) {
                    minutes[index++] = (short) (someMinutes[i] - 1440);
                }
            }
        } else {
            minutes = someMinutes;
        }
        offset = (short) anOffset;
        end = (short) anEnd;
    }

    public final short getHour(int index) {
        // Uses the offset-adjusted minute, so the result can exceed 23.
        return (short) ((minutes[index] + offset) / 60);
    }
}
