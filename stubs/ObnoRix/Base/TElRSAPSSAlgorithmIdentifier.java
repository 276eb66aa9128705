/* Stand-in for the base library's RSASSA-PSS AlgorithmIdentifier (ObnoRix.Base, absent here): the
   RSASSA-PSS-params (hash, MGF1 hash, salt length, trailer) through BouncyCastle's RSASSAPSSparams. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class TElRSAPSSAlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected int FHashAlgorithm = 28929;
    protected int FMGFHashAlgorithm = 28929;
    protected int FSaltSize = 20;
    protected int FTrailerField = 1;

    public TElRSAPSSAlgorithmIdentifier() {
        super(11);
    }

    public int getHashAlgorithm() {
        return FHashAlgorithm;
    }

    @Override
    public int getSignatureHashAlgorithm() {
        return FHashAlgorithm;
    }

    static AlgorithmIdentifier hashIdentifier(int Hash) {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(SBConstants.oidString(SBConstants.algorithmOID(Hash))), DERNull.INSTANCE);
    }

    @Override
    protected ASN1Encodable parameters() {
        return new RSASSAPSSparams(hashIdentifier(FHashAlgorithm),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashIdentifier(FMGFHashAlgorithm)),
                new ASN1Integer(FSaltSize), new ASN1Integer(FTrailerField));
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        if (Params instanceof DERNull) {
            return;
        }
        RSASSAPSSparams p = RSASSAPSSparams.getInstance(Params);
        FHashAlgorithm = hashOf(p.getHashAlgorithm());
        AlgorithmIdentifier mgf = p.getMaskGenAlgorithm();
        FMGFHashAlgorithm = mgf.getParameters() != null ? hashOf(AlgorithmIdentifier.getInstance(mgf.getParameters())) : FHashAlgorithm;
        FSaltSize = p.getSaltLength().intValueExact();
        FTrailerField = p.getTrailerField().intValueExact();
    }

    static int hashOf(AlgorithmIdentifier Id) {
        return SBConstants.algorithmByOID(SBConstants.oidBytes(Id.getAlgorithm().getId()));
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElRSAPSSAlgorithmIdentifier) {
            TElRSAPSSAlgorithmIdentifier s = (TElRSAPSSAlgorithmIdentifier) Source;
            FHashAlgorithm = s.FHashAlgorithm;
            FMGFHashAlgorithm = s.FMGFHashAlgorithm;
            FSaltSize = s.FSaltSize;
            FTrailerField = s.FTrailerField;
        }
    }
}
