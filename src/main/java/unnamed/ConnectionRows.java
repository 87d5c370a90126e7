package unnamed;

/**
 * One row per (line, stop index) pair, each holding the next departure found for that pair.
 */
public final class ConnectionRows implements StopSource
{

    private String header;
    private CzechDate nextDate;
    private Line routes[];
    private int routeIndices[];
    Node connections[];
    private boolean fallbackUsed[];
    private int searchTime;

    public final String describe()
    {
        return header;
    }

    public final boolean isAvailable(int i)
    {
        return connections[i] != null;
    }

    public final int count()
    {
        return connections.length;
    }

    /**
     * Labels read as name, time, the next day's date in parentheses when the fallback search was
     * used, and then the last stop name. Without a departure, a fixed message follows the name.
     * The result is always passed through localize.
     */
    public final String labelAt(int i)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(routes[i].name);
        stringbuffer.append(" ");
        if (connections[i] != null)
        {
            stringbuffer.append(Line.formatTime(connections[i].time));
            stringbuffer.append(" ");
            if (fallbackUsed[i])
            {
                stringbuffer.append("(");
                stringbuffer.append(nextDate.toString());
                stringbuffer.append(") ");
            }
            stringbuffer.append(connections[i].trip.route.lastName());
        } else
        {
            stringbuffer.append("nen\u00ed dal\u0161\u00ed spoj");
        }
        return TextUtil.localize(stringbuffer.toString());
    }

    public final int indexOf(byte digits[])
    {
        return 0;
    }

    public final void reset()
    {
    }

    /**
     * Searches from one past the current departure's time so the same departure is not returned
     * again. On the first miss, it retries once from time 0 with the fallback flag set; the flag
     * then stays set. If nothing is found, the previous departure is kept.
     */
    public final void resolveConnection(int i)
    {
        short from;
        if (connections[i] != null)
            from = (short) (connections[i].time + 1);
        else
            from = (short) searchTime;
        Node found = routes[i].nextDeparture(from, routeIndices[i], fallbackUsed[i]);
        if (found == null && !fallbackUsed[i])
        {
            fallbackUsed[i] = true;
            found = routes[i].nextDeparture((short) 0, routeIndices[i], fallbackUsed[i]);
        }
        if (found != null)
            connections[i] = found;
    }

    /**
     * Two passes: first the rows are counted to size the arrays, then they are filled. For
     * example, lines with 2 and 3 next stops give 5 rows; rows 2 to 4 use the second line with
     * indices 0 to 2.
     */
    public ConnectionRows(short stopId, String title, Line lines[], int time, CzechDate nextDate)
    {
        header = CzechDate.formatMinutes(time) + title;
        this.nextDate = nextDate;
        int cntRoutes = 0;
        for (int l1 = 0; l1 < lines.length; l1++)
        {
            // nextStopCount is read right after this call, so the call must come first.
            lines[l1].computeNextStops(stopId);
            cntRoutes += lines[l1].nextStopCount;
        }

        routes = new Line[cntRoutes];
        routeIndices = new int[cntRoutes];
        connections = new Node[cntRoutes];
        fallbackUsed = new boolean[cntRoutes];
        int i1 = 0;
        for (int k1 = 0; k1 < lines.length; k1++)
        {
            int j1 = lines[k1].nextStopCount;
            for (int j = 0; j < j1; j++)
            {
                routes[i1 + j] = lines[k1];
                routeIndices[i1 + j] = j;
                connections[i1 + j] = null;
                fallbackUsed[i1 + j] = false;
            }

            i1 += j1;
        }

        // Must be set before the loop, because resolveConnection starts from searchTime for every
        // empty row.
        searchTime = time;
        for (int l = 0; l < connections.length; l++)
            resolveConnection(l);

    }
}
