package app.epg;

/**
 * One guide entry. Times are epoch seconds and the interval is half-open: the programme is on air
 * while start <= now < end.
 */
public final class Program {

    public final String title;
    public final long start;
    public final long end;

    public Program(String title, long start, long end) {
        this.title = title;
        this.start = start;
        this.end = end;
    }
}
