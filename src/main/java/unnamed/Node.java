package unnamed;

// Vrchol stromu spoju

public final class Node {
    
    public Route map;
    
    // Pozice v mape
    public short column;
    public short row;

    public Node(Route map, int column, int row) {
        this.map = map;
        // Column and row are truncated to short.
        this.column = (short) column;
        this.row = (short) row;
    }
    
    /**
     * Returns row plus the link offset for trainTrip, or -1 when both links are negative. When
     * both are non-negative, leftLinks wins because it is checked last.
     */
    public final int edgeTarget(int trainTrip) {
        Tree tree = this.map.data;
        int target = -1;
        if (tree.rightLinks[trainTrip] >= 0)
            target = this.row + tree.rightLinks[trainTrip];
        if (tree.leftLinks[trainTrip] >= 0)
            target = this.row + tree.leftLinks[trainTrip];
        return target;
    }
}
