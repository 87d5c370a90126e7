/*
 * Checks that computeNextStops on a Line whose nine daily trips all leave stop 0 toward different
 * stops records only the first eight of those stops, in trip order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class LineTest {
    @Test
    public void aStopWithNineDirectionsKeepsTheFirstEight() throws IOException {
        // runs on every day of the week
        DayRule daily = new DayRule(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 127, 0, 0, 0 })));
        Tree[] routes = new Tree[9];
        Route[] trips = new Route[9];
        for (int i = 0; i < 9; i++) {
            // Each tree leads from stop 0 to stop i + 1, reached five minutes later, so every trip
            // has a distinct next stop.
            routes[i] = new Tree(new short[] { 0, (short) (i + 1) }, new short[] { -1, 5 }, new short[] { 0, -1 });
            trips[i] = new Route((byte) i, (short) 0, new short[] { 600 });
        }
        Line line = new Line("9", routes, trips);
        line.filterTrips(new DayRule[] { daily }, new CzechDate((18 << 11) | (12 << 7) | 26), false);

        line.computeNextStops((short) 0);
        assertEquals(8, line.nextStopCount);
        for (int i = 0; i < 8; i++)
            assertEquals(i + 1, line.nextStops[i]);
    }
}
