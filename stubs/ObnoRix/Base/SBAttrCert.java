/* Stand-in for ObnoRix.Base.SBAttrCert (absent here): the attribute certificate unit's
   BIT STRING helper, in plain Java. */
package ObnoRix.Base;

public class SBAttrCert {
    /** The content octets of a BIT STRING holding the signature: no unused bits, then the bytes. */
    public static byte[] acWriteBitString(byte[] Data) {
        byte[] d = SBUtils.cloneArray(Data);
        byte[] r = new byte[d.length + 1];
        System.arraycopy(d, 0, r, 1, d.length);
        return r;
    }
}
