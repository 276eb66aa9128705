/* Stand-in for ObnoRix.Base.TElStream (absent here): the positioned byte stream the library reads
   and writes; TElMemoryStream and TElFileStream hold the data. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElStream extends TObject {
    public abstract long getPosition();

    public abstract void setPosition(long Value);

    public abstract long getLength();

    /** Reads up to Count bytes into Buffer at Offset; returns the number read (0 at the end). */
    public abstract int read(byte[] Buffer, int Offset, int Count);

    public abstract void write(byte[] Buffer, int Offset, int Count);

    /** The stream's length (Pascal's Size). */
    public long getSize() {
        return getLength();
    }
}
