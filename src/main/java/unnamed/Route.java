package unnamed;

import java.util.Vector;

/**
 * One trip pattern of a line: its route variant run at several start times on the days of one
 * day rule. The time at a stop is the start time plus the stop's offset in the route.
 */
public final class Route {
	// index of its route in the line's routes
	public byte days;
	// index into the day rules
	public short ruleIndex;
	// the route, set by Line's constructor
	public Tree data;
	// start times in minutes after midnight, ascending
	private short[] offsets;

	public Route(byte days, short ruleIndex, short[] offsets) {
		this.days = days;
		this.ruleIndex = ruleIndex;
		this.offsets = offsets;
	}

	/**
	 * The departure offset at the i-th node of the route, or the arrival where there is none.
	 */
	private int offsetAt(int i) {
		if (this.data.rightLinks[i] >= 0)
			return this.data.rightLinks[i];
		return this.data.leftLinks[i];
	}

	/**
	 * The node where startStop is directly followed by nextStop, or -1.
	 */
	private int positionOf(short startStop, short nextStop) {
		for (int i = 0; i < this.data.nodes.length - 1; i++) {
			if (this.data.nodes[i] == startStop && this.data.nodes[i + 1] == nextStop)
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
		return new Departure(this, this.offsets, offsetAt(i), offsetAt(this.data.nodes.length - 1), prevDay);
	}

	/**
	 * Adds all runs from startStop to stopTo when the route reaches stopTo after startStop.
	 */
	public final void addConnections(Vector result, short startStop, int stopTo, boolean prevDay) {
		for (int i = 0; i < this.data.nodes.length - 1; i++) {
			if (this.data.nodes[i] != startStop)
				continue;

			for (int j = i + 1; j < this.data.nodes.length; j++) {
				if (this.data.nodes[j] == stopTo) {
					result.addElement(new Departure(this, this.offsets, offsetAt(i), offsetAt(j), prevDay));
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
		for (int k = 0; k < this.offsets.length; k++) {
			if (this.offsets[k] + offsetAt(i) >= from)
				return new Node(this, this.offsets[k] + offsetAt(i), this.offsets[k]);
		}
		return null;
	}
}
