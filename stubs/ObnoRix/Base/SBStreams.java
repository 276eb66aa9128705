/* Stand-in for ObnoRix.Base.SBStreams (absent here): copying between the library's streams. */
package ObnoRix.Base;

public final class SBStreams {
    private SBStreams() {
    }

    /** Copies Count bytes from Source's position into Dest from DestPosition; with Truncate, Dest
        then ends where the copy ends, so it holds only what was written from its start. */
    public static void copyStream(TElStream Source, TElMemoryStream Dest, long DestPosition, long Count, boolean Truncate) {
        Dest.setPosition(DestPosition);
        copyStream(Source, Dest, Count);
        if (Truncate) {
            Dest.truncate(Dest.getPosition());
        }
    }

    /** Copies Count bytes (fewer if the source ends first) from Source's position to Dest's. */
    public static void copyStream(TElStream Source, TElMemoryStream Dest, long Count) {
        byte[] buf = new byte[16384];
        long left = Count;
        while (left > 0) {
            int n = Source.read(buf, 0, (int) Math.min(buf.length, left));
            if (n <= 0) {
                break;
            }
            Dest.write(buf, 0, n);
            left -= n;
        }
    }
}
