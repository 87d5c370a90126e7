package unnamed;

// Vrchol stromu spoju

public final class Node {
    
    public Route trip;
    
    // Minute at the stop, and the minute the run starts.
    public short time;
    public short startTime;

    public Node(Route trip, int time, int startTime) {
        this.trip = trip;
        // Time and start time are truncated to short.
        this.time = (short) time;
        this.startTime = (short) startTime;
    }
    
    /**
     * Returns startTime plus the offset at stopIndex, or -1 when both offsets are negative. When
     * both are non-negative, the arrival wins because it is checked last.
     */
    public final int timeAt(int stopIndex) {
        Tree route = this.trip.route;
        int target = -1;
        if (route.departures[stopIndex] >= 0)
            target = this.startTime + route.departures[stopIndex];
        if (route.arrivals[stopIndex] >= 0)
            target = this.startTime + route.arrivals[stopIndex];
        return target;
    }
}
