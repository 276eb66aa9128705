/* Stand-in for ObnoRix.Base.SBStreams (absent here): copying between the library's streams, and
   positioned reads and writes on them. */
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

    public static long streamPosition(TElStream Stream) {
        return Stream.getPosition();
    }

    public static long streamSize(TElStream Stream) {
        return Stream.getLength();
    }

    public static void streamRewind(TElStream Stream) {
        Stream.setPosition(0);
    }

    public static void streamSetPosition(TElStream Stream, long Position) {
        Stream.setPosition(Position);
    }

    public static void streamSkip(TElStream Stream, int Count) {
        Stream.setPosition(Stream.getPosition() + Count);
    }

    /** Reads Count bytes into Buffer[0] at Offset (the array grown when shorter); returns the
        number read, fewer only when the stream ends first. */
    public static int streamRead(TElStream Stream, byte[][] Buffer, int Offset, int Count) {
        if (Buffer[0] == null || Buffer[0].length < Offset + Count) {
            Buffer[0] = java.util.Arrays.copyOf(Buffer[0] == null ? new byte[0] : Buffer[0], Offset + Count);
        }
        int done = 0;
        while (done < Count) {
            int n = Stream.read(Buffer[0], Offset + done, Count - done);
            if (n <= 0) {
                break;
            }
            done += n;
        }
        return done;
    }

    public static void streamWrite(TElStream Stream, byte[] Buffer, int Offset, int Count) {
        Stream.write(Buffer, Offset, Count);
    }

    public static void streamWrite(TElStream Stream, byte[] Buffer) {
        Stream.write(Buffer, 0, Buffer.length);
    }
}
