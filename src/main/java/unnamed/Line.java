/*
 * Holds one decoded line's routes and trips and answers departure queries for a chosen date and
 * stop. filterTrips must run first. It fills the per-trip match flags for the date, the previous
 * day and optionally the next day, drops trips and routes that match none, and sets routeUsed,
 * which every route-scanning method reads. computeNextStops then fixes startStop and the candidate
 * following stops, which addTrips and nextDeparture pass to each Route's own search. mergeStops,
 * assignStopNames and stopName build and look up stop names across the used routes.
 */
package unnamed;

import java.util.Vector;

public final class Line {
	public String name;
	private Tree[] routes;
	public Route[] trips;
	/**
	 * Parallel to routes and set by filterTrips. Every route loop checks it before touching a
	 * route, because unused routes are nulled.
	 */
	private boolean[] routeUsed;
	public boolean[] matchesDate;
	private boolean[] matchesNext;
	public boolean[] matchesPrev;
	public short startStop;
	public short[] nextStops;
	public int cursor;
	public int nextStopCount;

	public Line(String name, Tree[] routes, Route[] trips) {
		this.name = name;
		this.routes = routes;
		this.trips = trips;

		// Each trip's route index must be a valid index into routes. The constructor links the trip
		// to that route, and links every route back to this line.
		for (int i = 0; i < this.trips.length; i++) {
			Route trip = this.trips[i];
			trip.route = this.routes[trip.routeIndex];
		}

		for (int i = 0; i < this.routes.length; i++) {
			Tree tree = this.routes[i];
			tree.line = this;
		}

	}

	public final void filterTrips(DayRule[] rules, CzechDate d, boolean includeNext) {
		this.matchesDate = new boolean[this.trips.length];
		this.matchesPrev = new boolean[this.trips.length];
		this.matchesNext = new boolean[this.trips.length];
		CzechDate prevDate = d.previousDay();
		CzechDate nextDate = d.nextDay();

		for (int i = 0; i < this.matchesDate.length; i++) {
			// Only the low twelve bits of ruleIndex select the DayRule.
			if (rules[this.trips[i].ruleIndex & 4095].appliesTo(d, false))
				this.matchesDate[(i)] = true;
			else
				this.matchesDate[(i)] = false;

			if (rules[this.trips[i].ruleIndex & 4095].appliesTo(prevDate, false))
				this.matchesPrev[(i)] = true;
			else
				this.matchesPrev[(i)] = false;

			// Without includeNext, matchesNext keeps its default value of false.
			if (includeNext)
				if (rules[this.trips[i].ruleIndex & 4095].appliesTo(nextDate, false))
					this.matchesNext[(i)] = true;
				else
					this.matchesNext[(i)] = false;

			// Later loops reach trips only behind a true flag, so these null entries are not
			// dereferenced.
			if ((this.matchesDate[(i)]  || this.matchesPrev[(i)]  || this.matchesNext[(i)] ) == false) {
				this.trips[(i)] = null;
			}
		}

		this.routeUsed = new boolean[this.routes.length];

		for (int i = 0; i < this.routeUsed.length; i++)
			this.routeUsed[(i)] = false;

		for (int i = 0; i < this.trips.length; i++) {
			// routeIndex & 255 reads the byte as unsigned.
			if (this.matchesDate[(i)]  || this.matchesPrev[(i)]  || this.matchesNext[(i)] )
				this.routeUsed[this.trips[(i)].routeIndex & 255] = true;

		}

		for (int i = 0; i < this.routeUsed.length; i++) {
			if (this.routeUsed[(i)] == false)
				this.routes[(i)] = null;
		}

	}

	/**
	 * Pairs stops and names by position. Each node of a used route gets the name of its first
	 * equal entry in stops, or stays null.
	 */
	public final void assignStopNames(short[] stops, String[] names) {
		for (int i = 0; i < this.routes.length; i++) {
			if (this.routeUsed[(i)] == false)
				continue;

			Tree t;
			(t = this.routes[(i)]).names = new String[t.nodes.length];

			for (int j = 0; j < t.nodes.length; j++) {
				for (int k = 0; k < stops.length; k++)
					if (stops[(k)] == t.nodes[(j)]) {
						t.names[(j)] = names[(k)];
						break;
					}

			}

		}

	}

	/**
	 * Returns the sorted union of other and the nodes of every used route. Each route's result
	 * becomes other for the next route. A null other becomes an empty array once a route with
	 * nodes is seen, so null comes back only when no such route exists. When nothing is added, the
	 * array passed in is sorted in place and returned.
	 */
	public final short[] mergeStops(short[] other) {
		for (int j = 0; j < this.routes.length; j++) {
			if (this.routeUsed[(j)] == false)
				continue;

			short[] nodes = this.routes[(j)].nodes;
			short[] stops;
			if (nodes == null) {
				stops = other;
			} else {
				stops = other;

				if (stops == null)
					stops = new short[0];

				boolean[] nodeUsed = new boolean[nodes.length];
				int unusedCount = 0;

				for (int i = 0; i < nodes.length; i++) {
					boolean found = false;

					for (int k = 0; k < stops.length; k++) {
						if (stops[(k)] == nodes[(i)]) {
							found = true;
							break;
						}
					}

					if (found)
						nodeUsed[(i)] = true;
					else {
						nodeUsed[(i)] = false;
						unusedCount++;
					}
				}

				if (unusedCount == 0) {
					// every node is listed already
				} else {
					// A missing node that repeats later is appended only at its last occurrence.
					// For example, stops {3} and nodes {5,7,5} leave unusedCount at 2 and append 7
					// and 5.
					for (int i = 0; i < nodes.length; i++) {
						if (nodeUsed[(i)] == false) {
							for (int k = i + 1; k < nodes.length; k++)
								if (nodes[(i)] == nodes[(k)]) {
									nodeUsed[(i)] = true;
									unusedCount--;
									break;
								}
						}
					}

					short[] allStops = new short[stops.length + unusedCount];

					for (int x = 0; x < stops.length; x++)
						allStops[(x)] = stops[(x)];

					int index = stops.length;

					for (int k = 0; k < nodes.length; k++) {
						if (nodeUsed[(k)] == false) {
							allStops[(index)] = nodes[(k)];
							index++;
						}
					}

					stops = allStops;
				}
			}

			other = stops;
		}

		if (other == null)
			return null;
		short value;

		// Sorts ascending in place by insertion, so {3,7,5} becomes {3,5,7}.
		for (int h = 1; h < other.length; h++) {
			value = other[(h)];
			int r = h;

			while (r > 0 && other[(r - 1)] >= value) {
				other[(r)] = other[(r - 1)];
				r--;
			}

			other[(r)] = value;
		}

		return other;
	}

	/**
	 * For each used route, collects the stop after the first and after the second position where
	 * startStop is followed by a different node. For example, nodes {4,9,4,6} with startStop 4
	 * yield 9 and 6. Each value is kept once, at most eight are stored, and any beyond that are
	 * dropped.
	 */
	public final void computeNextStops(short startStop) {
		this.nextStops = new short[8];
		this.nextStopCount = 0;
		this.cursor = 0;
		this.startStop = startStop;

		for (int i = 0; i < this.routes.length; i++) {
			if (this.routeUsed[(i)] == false)
				continue;

			Tree t = this.routes[(i)];
			short following = -1;

			for (int j = 0; j < t.nodes.length - 1; j++) {
				if (t.nodes[(j)] == startStop && t.nodes[(j)] != t.nodes[(j + 1)]) {
					following = t.nodes[(j + 1)];
					break;
				}
			}

			if (following != -1) {
				boolean distinct = true;

				for (int k = 0; k < this.nextStopCount; k++) {
					if (this.nextStops[(k)] == following)
						distinct = false;
				}

				if (distinct && this.nextStopCount < this.nextStops.length)
					this.nextStops[this.nextStopCount++] = following;

				Tree t2 = this.routes[(i)];
				short following2 = -1;

				// Repeats the first search, then continues past that hit to find a second one.
				for (int j = 0; j < t2.nodes.length - 1; j++) {
					if (t2.nodes[(j)] == startStop && t2.nodes[(j)] != t2.nodes[(j + 1)]) {
						j++;

						while (j < t2.nodes.length - 1) {
							if (t2.nodes[(j)] == startStop && t2.nodes[(j)] != t2.nodes[(j + 1)]) {
								following2 = t2.nodes[(j + 1)];
								break;
							}

							j++;
						}

						break;
					}
				}

				if (following2 != -1) {
					boolean distinct2 = true;

					for (int k = 0; k < this.nextStopCount; k++) {
						if (this.nextStops[(k)] == following2)
							distinct2 = false;
					}

					if (distinct2 && this.nextStopCount < this.nextStops.length)
						this.nextStops[this.nextStopCount++] = following2;

				}
			}
		}

		this.cursor = 0;
	}

	/**
	 * Needs filterTrips and computeNextStops to have run first. Each matching trip adds its
	 * connections from startStop, with the last argument true for the previous day's run.
	 */
	public final void addTrips(Vector result, int now) {
		for (int i = 0; i < this.trips.length; i++) {
			if (this.matchesDate[(i)])
				this.trips[(i)].addConnections(result, this.startStop, now, false);

			if (this.matchesPrev[(i)])
				this.trips[(i)].addConnections(result, this.startStop, now, true);

		}

	}

	/**
	 * Returns the first name found among used routes, in route order. Routes given no names by
	 * assignStopNames are skipped, and an unknown stop gets a generated label with its number.
	 */
	public String stopName(short stopNumber) {

		for (int i = 0; i < this.routes.length; i++) {
			if (this.routeUsed[(i)] == false) {
				continue;
			}
			Tree tree = this.routes[(i)];
			String found = null;

			if (tree.names != null) {
				for (int j = 0; j < tree.nodes.length; j++) {
					if (stopNumber == tree.nodes[(j)]) {
						found = tree.names[(j)];
						break;
					}
				}
			}

			if (found != null) {
				return found;
			}
		}

		return "Zastávka číslo: " + stopNumber;
	}

	/**
	 * True when a used route has fromStop before its last node and toStop somewhere after it; a
	 * toStop of -1 accepts any. Only the first occurrence of fromStop is tested, since the inner
	 * search runs to the end of the route.
	 */
	public final boolean passesThrough(short fromStop, short toStop) {

		for (int i = 0; i < this.routes.length; i++) {
			if (this.routeUsed[(i)] == false) {
				continue;
			}

			Tree tree = this.routes[(i)];
			boolean ok = false;

			for (int j = 0; j < tree.nodes.length - 1; j++) {
				if (tree.nodes[(j)] != fromStop)
					continue;

				if (toStop == -1) {
					ok = true;
					break;
				}

				for (j++; j < tree.nodes.length; j++) {
					if (tree.nodes[(j)] == toStop) {
						ok = true;
						break;
					}
				}

				if (ok)
					break;
			}

			if (ok) {
				return true;
			}
		}

		return false;
	}

	/**
	 * sidx indexes nextStops. The earliest time wins. A previous-day hit past 1440 is shifted
	 * back a day, so 1450 becomes 10. Once a result exists, such a hit replaces it only if it is
	 * at or after time.
	 */
	public final Node nextDeparture(short time, int sidx, boolean nextDay) {
		Node result = null;

		for (int i = 0; i < this.trips.length; i++) {
			Node found;
			// sidx must be below nextStopCount. The current day uses matchesDate, and the next day
			// uses matchesNext.
			if (((nextDay == false && this.matchesDate[(i)])  || (nextDay && this.matchesNext[(i)])) && (found = this.trips[(i)].findDeparture(this.startStop, this.nextStops[(sidx)], time, false)) != null) {
				if (result == null)
					result = found;
				else if (found.time < result.time)
					result = found;
			}

			if (nextDay == false && this.matchesPrev[(i)] && (found = this.trips[(i)].findDeparture(this.startStop, this.nextStops[(sidx)], time, true)) != null) {
				if (found.time >= 1440)
					found.time -= 1440;

				if (result == null) {
					result = found;
				} else if (found.time >= time && found.time < result.time)
					result = found;

			}
		}

		return result;
	}

	/**
	 * Values of 1440 or more are reduced once, and negative values print as --:--. For example,
	 * 1505 becomes 65, shown as 1:05 with the hour unpadded.
	 */
	public static String formatTime(short minutes) {
		if (minutes >= 1440)
			minutes -= 1440;

		if (minutes < 0)
			return "--:--";
		String hour = Integer.toString(minutes / 60);
		String min = Integer.toString(minutes % 60);
		if (min.length() == 1)
			min = "0" + min;

		return hour + ":" + min;
	}

}
