/* Stand-in for ObnoRix.Base.TElOCSPResponderID (absent here): who signed an OCSP response, by
   name or by the SHA-1 hash of its public key (RFC 6960 ResponderID); one of the two is set. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElOCSPResponderID extends TObject {
    private final TElRelativeDistinguishedName FName = new TElRelativeDistinguishedName();
    private byte[] FSHA1KeyHash = new byte[0];

    public TElOCSPResponderID() {
    }

    public TElRelativeDistinguishedName getName() {
        return FName;
    }

    public byte[] getSHA1KeyHash() {
        return FSHA1KeyHash;
    }

    public void setSHA1KeyHash(byte[] Value) {
        FSHA1KeyHash = SBUtils.cloneArray(Value);
    }

    public void clear() {
        FName.setCount(0);
        FSHA1KeyHash = new byte[0];
    }
}
