/* Stand-in for ObnoRix.Base.TElECDomainParameters (absent here): a named curve's domain
   parameters, taken from BouncyCastle's curve tables by OID. */
package ObnoRix.Base;

import org.bouncycastle.jce.spec.ECParameterSpec;

import org.freepascal.rtl.TObject;

public class TElECDomainParameters extends TObject {
    ECParameterSpec FSpec;

    public TElECDomainParameters() {
    }

    public void reset() {
        FSpec = null; // an unsupported curve leaves none
    }

    /** The curve with this OID (content bytes, or a whole OBJECT IDENTIFIER). */
    public void setCurveOID(byte[] Value) {
        byte[] v = Value.length > 1 && Value[0] == 6 && (Value[1] & 0xff) == Value.length - 2 ? java.util.Arrays.copyOfRange(Value, 2, Value.length) : Value;
        FSpec = null; // an unsupported curve leaves none
        FSpec = TElECKeyMaterial.namedCurve(v);
    }
}
