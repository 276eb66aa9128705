/* Stand-in for the base library's GOST R 34.10 public-key AlgorithmIdentifier (ObnoRix.Base, absent
   here): GostR3410-94/2001 with the public-key and digest parameter-set OIDs (content bytes),
   through BouncyCastle's GOST3410PublicKeyAlgParameters. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;

public class TElGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected byte[] FPublicKeyParamSet = new byte[0];
    protected byte[] FDigestParamSet = SBConstants.oidBytes(CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet.getId());

    public TElGOST3410AlgorithmIdentifier() {
        super(24);
    }

    /** The GOST 28147 parameter set of the key (absent from the parameters when empty). */
    protected byte[] FEncryptionParamSet = new byte[0];

    public byte[] getDigestParamSet() {
        return FDigestParamSet.clone();
    }

    public byte[] getEncryptionParamSet() {
        return FEncryptionParamSet.clone();
    }

    public byte[] getPublicKeyParamSet() {
        return FPublicKeyParamSet.clone();
    }

    public void setPublicKeyParamSet(byte[] Value) {
        FPublicKeyParamSet = Value == null ? new byte[0] : Value.clone();
    }

    @Override
    protected ASN1Encodable parameters() {
        if (FPublicKeyParamSet.length == 0) {
            return null;
        }
        return new GOST3410PublicKeyAlgParameters(new ASN1ObjectIdentifier(SBConstants.oidString(FPublicKeyParamSet)),
                new ASN1ObjectIdentifier(SBConstants.oidString(FDigestParamSet)),
                FEncryptionParamSet.length == 0 ? null : new ASN1ObjectIdentifier(SBConstants.oidString(FEncryptionParamSet)));
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        GOST3410PublicKeyAlgParameters p = GOST3410PublicKeyAlgParameters.getInstance(Params);
        FPublicKeyParamSet = SBConstants.oidBytes(p.getPublicKeyParamSet().getId());
        if (p.getDigestParamSet() != null) {
            FDigestParamSet = SBConstants.oidBytes(p.getDigestParamSet().getId());
        }
        FEncryptionParamSet = p.getEncryptionParamSet() == null ? new byte[0] : SBConstants.oidBytes(p.getEncryptionParamSet().getId());
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElGOST3410AlgorithmIdentifier) {
            FPublicKeyParamSet = ((TElGOST3410AlgorithmIdentifier) Source).FPublicKeyParamSet.clone();
            FDigestParamSet = ((TElGOST3410AlgorithmIdentifier) Source).FDigestParamSet.clone();
        }
    }
}
