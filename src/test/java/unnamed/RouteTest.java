/*
 * Exercises Route's lookups over one four-stop tree with runs starting at 600 and 1430 minutes:
 * next departures in a direction, connections between two stops, and the first run at or after a
 * time, including runs of the day before that pass midnight.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * A trip over stops 1, 2, 3 and 4, started at 10:00 and at 23:50: it leaves stop 1 at once, stop
 * 2 after 6 minutes, stop 3 after 12 and arrives at stop 4 after 20.
 */
public class RouteTest {
    private final Route route = new Route((byte) 0, (short) 0, new short[] { 600, 1430 });

    public RouteTest() {
        Tree tree = new Tree(new short[] { 1, 2, 3, 4 }, new short[] { -1, 5, 10, 20 }, new short[] { 0, 6, 12, -1 });
        // The Line built here is not kept; the tests use only route afterwards.
        new Line("9", new Tree[] { tree }, new Route[] { route });
    }

    @Test
    public void nextDepartureTakesOnlyItsDirection() {
        // 1 to 3 is null as well, so the second stop must be the one right after the first.
        assertNull(route.nextDeparture((short) 2, (short) 1, false));
        assertNull(route.nextDeparture((short) 1, (short) 3, false));

        Departure departure = route.nextDeparture((short) 2, (short) 3, false);
        assertArrayEquals(new short[] { 600, 1430 }, departure.minutes);
        assertEquals(6, departure.offset);
        // the arrival at the last stop, which has no departure
        assertEquals(20, departure.end);

        // of the day before, only the run that leaves stop 3 after midnight
        Departure night = route.nextDeparture((short) 3, (short) 4, true);
        // The 23:50 run becomes −10 when taken from the day before; it leaves stop 3 at −10 + 12 =
        // 2, within hour 0.
        assertArrayEquals(new short[] { 1430 - 1440 }, night.minutes);
        assertEquals(0, night.getHour(0));
    }

    @Test
    public void addConnectionsNeedsTheTargetAfterTheStart() {
        Vector result = new Vector();
        route.addConnections(result, (short) 3, 2, false);
        route.addConnections(result, (short) 4, 1, false);
        assertEquals(0, result.size());

        route.addConnections(result, (short) 2, 4, false);
        Departure departure = (Departure) result.elementAt(0);
        // 14 is 20 − 6, the arrival at stop 4 less the departure from stop 2.
        assertEquals(14, departure.end - departure.offset);
    }

    @Test
    public void findDepartureTakesTheFirstRunAtOrAfterTheTime() {
        Node node = route.findDeparture((short) 2, (short) 3, (short) 606, false);
        assertEquals(606, node.time);
        assertEquals(600, node.startTime);

        node = route.findDeparture((short) 2, (short) 3, (short) 607, false);
        // At 607 the 600 run, which left stop 2 at 606, is missed, so the 1430 run is taken: 1430
        // + 6 = 1436.
        assertEquals(1436, node.time);
        assertEquals(1430, node.startTime);

        assertNull(route.findDeparture((short) 2, (short) 3, (short) 1437, false));
        assertNull(route.findDeparture((short) 3, (short) 2, (short) 0, false));
    }

    @Test
    public void findDepartureOfTheDayBeforeLeavesAfterMidnight() {
        Node node = route.findDeparture((short) 3, (short) 4, (short) 2, true);
        // Time 2 of the next day matches 1430 + 12 = 1442, and timeAt(3) gives the arrival at the
        // fourth stop, 1430 + 20 = 1450.
        assertEquals(1442, node.time);
        assertEquals(1430, node.startTime);
        assertEquals(1450, node.timeAt(3));

        assertNull(route.findDeparture((short) 3, (short) 4, (short) 3, true));
    }
}
