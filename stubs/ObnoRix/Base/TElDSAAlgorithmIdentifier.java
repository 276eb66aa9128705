/* Stand-in for the base library's DSA AlgorithmIdentifier (ObnoRix.Base, absent here): id-dsa with
   its Dss-Parms (P, Q, G) and the DSA signature ids (no parameters). */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DSAParameter;

public class TElDSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected BigInteger FP;
    protected BigInteger FQ;
    protected BigInteger FG;

    public TElDSAAlgorithmIdentifier() {
        super(4);
    }

    void setParameters(BigInteger P, BigInteger Q, BigInteger G) {
        FP = P;
        FQ = Q;
        FG = G;
    }

    @Override
    protected ASN1Encodable parameters() {
        return FAlgorithm == 4 && FP != null ? new DSAParameter(FP, FQ, FG) : null;
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        if (FAlgorithm == 4 && Params instanceof org.bouncycastle.asn1.ASN1Sequence) {
            DSAParameter p = DSAParameter.getInstance(Params);
            setParameters(p.getP(), p.getQ(), p.getG());
        }
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElDSAAlgorithmIdentifier) {
            TElDSAAlgorithmIdentifier s = (TElDSAAlgorithmIdentifier) Source;
            setParameters(s.FP, s.FQ, s.FG);
        }
    }
}
