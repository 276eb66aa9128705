/* Stand-in for the base library's EC public-key AlgorithmIdentifier (ObnoRix.Base, absent here):
   id-ecPublicKey with a named curve (OID content bytes) or explicit parameters kept as DER. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class TElECAlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected byte[] FCurve = new byte[0];

    public TElECAlgorithmIdentifier() {
        super(21);
    }

    /** The named curve's OID content bytes, empty when none is set. */
    public byte[] getCurve() {
        return FCurve.clone();
    }

    public void setCurve(byte[] Value) {
        FCurve = Value == null ? new byte[0] : Value.clone();
        FRawParameters = new byte[0];
    }

    /** Explicit ECParameters as DER (empty with a named curve). */
    byte[] getExplicitParameters() {
        return FCurve.length == 0 ? FRawParameters.clone() : new byte[0];
    }

    @Override
    protected ASN1Encodable parameters() {
        if (FCurve.length > 0) {
            return new ASN1ObjectIdentifier(SBConstants.oidString(FCurve));
        }
        if (FRawParameters.length > 0) {
            try {
                return ASN1Primitive.fromByteArray(FRawParameters);
            } catch (java.io.IOException e) {
                throw new EObnoRixError("Invalid EC parameters", e);
            }
        }
        return null;
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        if (Params instanceof ASN1ObjectIdentifier) {
            FCurve = SBConstants.oidBytes(((ASN1ObjectIdentifier) Params).getId());
        }
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElECAlgorithmIdentifier) {
            FCurve = ((TElECAlgorithmIdentifier) Source).FCurve.clone();
        }
    }
}
