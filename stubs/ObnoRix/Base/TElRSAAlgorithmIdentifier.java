/* Stand-in for the base library's RSA AlgorithmIdentifier (ObnoRix.Base, absent here):
   rsaEncryption and the PKCS#1 v1.5 signature ids, parameters NULL. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;

public class TElRSAAlgorithmIdentifier extends TElAlgorithmIdentifier {
    public TElRSAAlgorithmIdentifier() {
        super(0);
    }

    /** The hash of the signature id, or 32767 for the plain key id. */
    public int getHashAlgorithm() {
        return getSignatureHashAlgorithm();
    }

    @Override
    protected ASN1Encodable parameters() {
        return DERNull.INSTANCE;
    }
}
