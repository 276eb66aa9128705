/* Stand-in for the base library's RSAES-OAEP AlgorithmIdentifier (ObnoRix.Base, absent here): the
   RSAES-OAEP-params (hash, MGF1 hash, label) through BouncyCastle's RSAESOAEPparams; with
   WriteDefaults the fields equal to their defaults are written too. MGF1 is the one mask
   generation function (id 513). */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class TElRSAOAEPAlgorithmIdentifier extends TElAlgorithmIdentifier {
    protected int FHashAlgorithm = 28929;
    protected int FMGFHashAlgorithm = 28929;
    protected byte[] FLabel = new byte[0];
    protected boolean FWriteDefaults;

    public TElRSAOAEPAlgorithmIdentifier() {
        super(12);
    }

    public int getHashAlgorithm() {
        return FHashAlgorithm;
    }

    public void setHashAlgorithm(int Value) {
        FHashAlgorithm = Value;
    }

    public int getMGFHashAlgorithm() {
        return FMGFHashAlgorithm;
    }

    public void setMGFHashAlgorithm(int Value) {
        FMGFHashAlgorithm = Value;
    }

    public void setMGF(int Value) {
        if (Value != 513) {
            throw new EObnoRixError("Unsupported mask generation function " + Value);
        }
    }

    public void setWriteDefaults(boolean Value) {
        FWriteDefaults = Value;
    }

    @Override
    protected ASN1Encodable parameters() {
        if (FWriteDefaults) {
            RSAESOAEPparams p = (RSAESOAEPparams) plainParameters();
            org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
            v.add(new org.bouncycastle.asn1.DERTaggedObject(true, 0, p.getHashAlgorithm()));
            v.add(new org.bouncycastle.asn1.DERTaggedObject(true, 1, p.getMaskGenAlgorithm()));
            v.add(new org.bouncycastle.asn1.DERTaggedObject(true, 2, p.getPSourceAlgorithm()));
            return new org.bouncycastle.asn1.DERSequence(v);
        }
        return plainParameters();
    }

    private ASN1Encodable plainParameters() {
        return new RSAESOAEPparams(TElRSAPSSAlgorithmIdentifier.hashIdentifier(FHashAlgorithm),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, TElRSAPSSAlgorithmIdentifier.hashIdentifier(FMGFHashAlgorithm)),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_pSpecified, new DEROctetString(FLabel)));
    }

    @Override
    protected void readParameters(ASN1Primitive Params) {
        if (Params instanceof DERNull) {
            return;
        }
        RSAESOAEPparams p = RSAESOAEPparams.getInstance(Params);
        FHashAlgorithm = TElRSAPSSAlgorithmIdentifier.hashOf(p.getHashAlgorithm());
        AlgorithmIdentifier mgf = p.getMaskGenAlgorithm();
        FMGFHashAlgorithm = mgf.getParameters() != null
                ? TElRSAPSSAlgorithmIdentifier.hashOf(AlgorithmIdentifier.getInstance(mgf.getParameters())) : FHashAlgorithm;
        ASN1Encodable label = p.getPSourceAlgorithm().getParameters();
        FLabel = label == null ? new byte[0] : ASN1OctetString.getInstance(label).getOctets();
    }

    @Override
    protected void copyParameters(TElAlgorithmIdentifier Source) {
        if (Source instanceof TElRSAOAEPAlgorithmIdentifier) {
            TElRSAOAEPAlgorithmIdentifier s = (TElRSAOAEPAlgorithmIdentifier) Source;
            FHashAlgorithm = s.FHashAlgorithm;
            FMGFHashAlgorithm = s.FMGFHashAlgorithm;
            FLabel = s.FLabel.clone();
        }
    }
}
