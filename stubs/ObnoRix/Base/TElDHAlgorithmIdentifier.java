/* Stand-in for the base library's Diffie-Hellman AlgorithmIdentifier (ObnoRix.Base, absent here):
   dhpublicnumber with its X9.42 DomainParameters (P, G, Q) through BouncyCastle. */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x9.DomainParameters;

public class TElDHAlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected BigInteger FP;
    protected BigInteger FG;
    protected BigInteger FQ;

    public TElDHAlgorithmIdentifier() {
        super(6);
    }

    void setParameters(BigInteger P, BigInteger G, BigInteger Q) {
        FP = P;
        FG = G;
        FQ = Q;
    }

    @Override
    protected ASN1Encodable parameters() {
        return FP == null ? null : new DomainParameters(FP, FG, FQ == null ? BigInteger.ZERO : FQ, null, null);
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        DomainParameters p = DomainParameters.getInstance(Params);
        setParameters(p.getP(), p.getG(), p.getQ());
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElDHAlgorithmIdentifier) {
            TElDHAlgorithmIdentifier s = (TElDHAlgorithmIdentifier) Source;
            setParameters(s.FP, s.FG, s.FQ);
        }
    }
}
