/*
 * Holds a route as a sequence of shorts in nodes, with per-position arrival and departure offsets.
 * It copies either the first depth entries or the last depth entries reversed into a caller's
 * array, which must hold at least depth entries.
 */
package unnamed;

// Strom prostredi

public final class Tree {
    
	public short[] nodes;
    public short[] arrivals;
    public short[] departures;
	
    public Line line;
    public String[] names;

	public Tree(short[] nodes, short[] arrivals, short[] departures) {
		this.nodes = nodes;
		this.arrivals = arrivals;
		this.departures = departures;
	}
	
	public final String lastName() {
		return names[names.length - 1];
	}
	
	public final void copyPrefix(short[] where, int depth) {
        for (int i = 0; i < depth; i++)
            where[i] = nodes[i];
	}
	
	public final void copyReversed(short[] where, int depth) {
		for (int i = 0; i < depth; i++)
			where[i] = nodes[nodes.length - 1 - i];
	}
}
