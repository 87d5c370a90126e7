/*
 * Builds a 24-row grid of departures from the Departure records, one row per hour, with each row
 * sorted by minute. Each slot packs the minute into its low byte and the record's index in
 * departures into its high byte, and a low byte of 255 marks an empty slot. The constructor counts
 * departures per hour, sizes every row to the busiest hour, then inserts each departure.
 * hasDeparture and describeSlot read the grid back.
 */
package unnamed;

public final class DepartureBoard {
    
    short[][] slots; // departure record index and minute, sorted by minute
    String lineName;
    String timestamp;
    String note;
    Departure[] departures;
    
    public DepartureBoard(String aLineName, String aStopName,
    		String aNote, Departure[] theDepartures) {
        lineName = TextUtil.localize(aLineName);
        timestamp = CzechDate.formatCurrentTime() + TextUtil.localize(aStopName);
        note = TextUtil.localize(aNote);
        departures = theDepartures;
        
        // The record index is stored in 8 bits of a slot.
        if (departures.length > 255)
            throw new TimetableException("Prilis mnoho odjezdu.");
        
        // Compute number of departures for each hour.
        int[] hours = new int[24];
        for (int i = 0; i < hours.length; ++i) {
            hours[i] = 0;
        }
        
        for (int i = 0; i < departures.length; ++i) {
            if (departures[i] == null)
                continue;
            for (int j = 0; j < departures[i].minutes.length; ++j) {
                // Hours of 24 or more are skipped both here and during insertion, so the counts
                // match the slots filled.
                if (departures[i].getHour(j) <= 23)
                    hours[departures[i].getHour(j)]++;
            }
        }
        
        // Find maximum number of departures.
        int maxSlots = 0;
        for (int i = 0; i < hours.length; ++i) {
            if (maxSlots < hours[i])
                maxSlots = hours[i];
        }
        
        // allocate space
        slots = new short[24][maxSlots];
        for (int h = 0; h < slots.length; ++h)
            for (int m = 0; m < slots[0].length; ++m)
            	slots[h][m] = 255; // unused slot

        // Sort into slots for corresponding hour.
        for (int i = 0; i < departures.length; ++i) {
            if (departures[i] == null)
                continue;
            for (int j = 0; j < departures[i].minutes.length; ++j) {
                short h = departures[i].getHour(j);
                if (h > 23)
                    continue;
                // Take the one hour remainder of this departure
                short[] slot = slots[h];
                short m = (short) ((departures[i].minutes[j] + departures[i].offset) % 60);
                // Use insertion sort to sort the departure in
                for (int k = slot.length - 2; k >= 0; --k) {
                    if (m >= (slot[k] & 0xFF)) {
                    	slot[k + 1] = (short) (m | (i << 8));
                        break;
                    } else {
                    	slot[k + 1] = slot[k];
                    }
                }
                // If every entry shifted, slot[0] now duplicates slot[1] and receives the new
                // value. For example, inserting 5 into [10, 30, 255] gives [10, 10, 30], then [5,
                // 10, 30]. A one-slot row skips the loop entirely.
                if (slot.length == 1)
                	slot[0] = (short) (m | (i << 8));
                else if (slot[0] == (slot[1]))
                	slot[0] = (short) (m | (i << 8));
            }
        }
    }
    
    public final boolean hasDeparture(int hour, int slot) {
        // Only a low byte below 60 is a real minute; 255 marks an empty slot.
        if ((slots[hour][slot] & 0xFF) < 60)
            return true;
        return false;
    }
    
    public final String describeSlot(int hour, int slot) {
        try {
            if (!hasDeparture(hour, slot))
                return "";
            // For the line name "z", the label shows the route's root name and end minus offset.
            // Otherwise it shows the line's last stop.
            if (lineName.equals("z")) {
                // The high byte recovers the index into departures.
                Departure d = departures[(slots[hour][slot] >> 8) & 0xFF];
                return d.trip.route.line.name + " (+"
                        + Line.formatTime((short) (d.end - d.offset)) + ")";
            } else {
                Departure d = departures[(slots[hour][slot] >> 8) & 0xFF];
                return TextUtil.localize("kone\u010dn\u00e1 " + d.trip.route.lastName());
            }
        } catch (RuntimeException x) {
            // Prints the hour, slot, packed index and record count, then rethrows.
            System.out.println(" " + hour + ", " + slot + " ");
            System.out.println(" " + ((slots[hour][slot] >> 8) & 0xFF));
            System.out.println(" " + departures.length);
            throw x;
        }
    }
}
