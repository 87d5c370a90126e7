package unnamed;

import java.util.Vector;

/**
 * One trip pattern of a line: its route variant run at several start times on the days of one
 * day rule. The time at a stop is the start time plus the stop's offset in the route.
 */
public final class Route {
	// index of its route in the line's routes
	public byte routeIndex;
	// index into the day rules
	public short ruleIndex;
	// the route, set by Line's constructor
	public Tree route;
	// start times in minutes after midnight, ascending
	private short[] startTimes;

	public Route(byte routeIndex, short ruleIndex, short[] startTimes) {
		this.routeIndex = routeIndex;
		this.ruleIndex = ruleIndex;
		this.startTimes = startTimes;
	}

	/**
	 * The departure offset at the i-th node of the route, or the arrival where there is none.
	 */
	private int offsetAt(int i) {
		if (this.route.departures[i] >= 0)
			return this.route.departures[i];
		return this.route.arrivals[i];
	}

	/**
	 * The node where startStop is directly followed by nextStop, or -1.
	 */
	private int positionOf(short startStop, short nextStop) {
		for (int i = 0; i < this.route.nodes.length - 1; i++) {
			if (this.route.nodes[i] == startStop && this.route.nodes[i + 1] == nextStop)
				return i;
		}
		return -1;
	}

	/**
	 * All runs from startStop towards nextStop, or null when the route does not go that way.
	 */
	public final Departure nextDeparture(short startStop, short nextStop, boolean prevDay) {
		int i = positionOf(startStop, nextStop);
		if (i < 0)
			return null;
		return new Departure(this, this.startTimes, offsetAt(i), offsetAt(this.route.nodes.length - 1), prevDay);
	}

	/**
	 * Adds all runs from startStop to stopTo when the route reaches stopTo after startStop.
	 */
	public final void addConnections(Vector result, short startStop, int stopTo, boolean prevDay) {
		for (int i = 0; i < this.route.nodes.length - 1; i++) {
			if (this.route.nodes[i] != startStop)
				continue;

			for (int j = i + 1; j < this.route.nodes.length; j++) {
				if (this.route.nodes[j] == stopTo) {
					result.addElement(new Departure(this, this.startTimes, offsetAt(i), offsetAt(j), prevDay));
					return;
				}
			}
		}
	}

	/**
	 * The earliest run leaving startStop towards nextStop at or after time, as a node of its
	 * departure and start minutes. A run of the day before must leave at time + 1440 or later.
	 */
	public final Node findDeparture(short startStop, short nextStop, short time, boolean prevDay) {
		int i = positionOf(startStop, nextStop);
		if (i < 0)
			return null;

		int from = prevDay ? time + 1440 : time;
		for (int k = 0; k < this.startTimes.length; k++) {
			if (this.startTimes[k] + offsetAt(i) >= from)
				return new Node(this, this.startTimes[k] + offsetAt(i), this.startTimes[k]);
		}
		return null;
	}
}
