/* Stand-in for ObnoRix.Base.TMessageDigest160 (absent here): a 160-bit digest value (a record in
   the library), held as its 20 bytes. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public class TMessageDigest160 extends FpcBaseRecordType {
    public byte[] Digest = new byte[20];

    public TMessageDigest160() {
    }

    public void fpcDeepCopy(TMessageDigest160 Dest) {
        Dest.Digest = Digest.clone();
    }
}
