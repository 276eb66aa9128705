/* Stand-in for the base library's AlgorithmIdentifier (ObnoRix.Base, absent here): a certificate
   algorithm id (SBConstants) with its OID and DER parameters; the parameters are built and read
   with BouncyCastle's ASN.1 classes, the SEQUENCE goes through the library's tag classes. */
package ObnoRix.Base;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

public class TElAlgorithmIdentifier extends TSBBaseObject {
    protected int FAlgorithm = SBConstants.UNKNOWN;
    /** OID content bytes. */
    protected byte[] FAlgorithmOID = new byte[0];
    /** DER of the parameters as read (an unknown algorithm keeps them as they came). */
    protected byte[] FRawParameters = new byte[0];

    public TElAlgorithmIdentifier() {
    }

    protected TElAlgorithmIdentifier(int Algorithm) {
        setAlgorithm(Algorithm);
    }

    protected void setAlgorithm(int Algorithm) {
        FAlgorithm = Algorithm;
        FAlgorithmOID = SBConstants.algorithmOID(Algorithm);
    }

    public byte[] getAlgorithmOID() {
        return FAlgorithmOID.clone();
    }

    public int getAlgorithm() {
        return FAlgorithm;
    }

    public boolean getIsSignatureAlgorithm() {
        return SBConstants.isSignatureAlgorithm(FAlgorithm);
    }

    /** The hash the signature algorithm uses, or 32767. */
    public int getSignatureHashAlgorithm() {
        return SBConstants.getHashAlgorithmBySigAlgorithm(FAlgorithm);
    }

    /** The identifier class for a certificate algorithm id, with that id set; another id the
        table has an OID for gets a plain identifier. */
    public static TElAlgorithmIdentifier createByAlgorithm(Class<TElAlgorithmIdentifier> c, int Algorithm) {
        TElAlgorithmIdentifier result;
        switch (SBConstants.keyAlgorithmOf(Algorithm)) {
            case 0:
                result = new TElRSAAlgorithmIdentifier();
                break;
            case 11:
                result = new TElRSAPSSAlgorithmIdentifier();
                break;
            case 12:
                result = new TElRSAOAEPAlgorithmIdentifier();
                break;
            case 4:
                result = new TElDSAAlgorithmIdentifier();
                break;
            case 6:
                result = new TElDHAlgorithmIdentifier();
                break;
            case 21:
                result = Algorithm == 21 ? new TElECAlgorithmIdentifier() : new TElECDSAAlgorithmIdentifier();
                break;
            case 23:
            case 24:
                result = Algorithm == 23 || Algorithm == 24
                        ? new TElGOST3410AlgorithmIdentifier() : new TElGOST3411WithGOST3410AlgorithmIdentifier();
                break;
            default:
                if (SBConstants.algorithmOID(Algorithm).length == 0) {
                    throw new EObnoRixError("Unsupported algorithm " + Algorithm);
                }
                result = new TElAlgorithmIdentifier(); // a hash, MAC or cipher id of the table
        }
        result.setAlgorithm(Algorithm);
        return result;
    }

    /** Reads an AlgorithmIdentifier SEQUENCE { OID, parameters OPTIONAL }. */
    public static TElAlgorithmIdentifier createFromTag(Class<TElAlgorithmIdentifier> c, TElASN1ConstrainedTag Tag) {
        if (Tag == null || Tag.getCount() < 1 || !Tag.getField(0).checkType((byte) 6, false)) {
            throw new EObnoRixError("Invalid algorithm identifier");
        }
        byte[] oid = ((TElASN1SimpleTag) Tag.getField(0)).getContent();
        byte[] params = Tag.getCount() > 1 ? Tag.getField(1).encode() : new byte[0];
        int alg = SBConstants.algorithmByOID(oid);
        TElAlgorithmIdentifier result;
        if (alg == SBConstants.UNKNOWN) {
            result = new TElAlgorithmIdentifier();
        } else {
            result = createByAlgorithm(c, alg);
        }
        result.FAlgorithmOID = oid;
        result.FRawParameters = params;
        if (params.length > 0) {
            try {
                result.readParameters(ASN1Primitive.fromByteArray(params));
            } catch (IOException e) {
                throw new EObnoRixError("Invalid algorithm parameters", e);
            }
        }
        return result;
    }

    /** Takes the parameters of a known algorithm; subclasses read theirs. */
    protected void readParameters(ASN1Primitive Params) {
    }

    /** The parameters to write, or null to leave them out. */
    protected ASN1Encodable parameters() {
        return FAlgorithm == SBConstants.UNKNOWN && FRawParameters.length > 0 ? rawParameters() : null;
    }

    private ASN1Encodable rawParameters() {
        try {
            return ASN1Primitive.fromByteArray(FRawParameters);
        } catch (IOException e) {
            return DERNull.INSTANCE;
        }
    }

    /** The DER of the parameters, empty when absent. */
    public byte[] writeParameters() {
        ASN1Encodable p = parameters();
        try {
            return p == null ? new byte[0] : p.toASN1Primitive().getEncoded("DER");
        } catch (IOException e) {
            throw new EObnoRixError("Cannot encode algorithm parameters", e);
        }
    }

    /** Makes Tag the AlgorithmIdentifier SEQUENCE. */
    public void saveToTag(TElASN1ConstrainedTag Tag) {
        Tag.setTagId((byte) 0x30);
        TElASN1SimpleTag oid = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        oid.setTagId((byte) 6);
        oid.setContent(FAlgorithmOID);
        byte[] params = writeParameters();
        if (params.length > 0) {
            TElASN1SimpleTag p = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
            p.setWriteHeader(false);
            p.setContent(params);
        }
    }

    /** The DER of the identifier. Size[0] is the room in Buffer[0]; when it is too small Size[0]
        gets the length needed and nothing is written. */
    public void saveToBuffer(byte[][] Buffer, int[] Size) {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        saveToTag(tag);
        tag.saveToBuffer(Buffer, 0, Size);
    }

    byte[] saveToBytes() {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        saveToTag(tag);
        return tag.encode();
    }

    /** Copies Source's algorithm and parameters; an identifier of another class takes only what
        both share. */
    public void assign(TElAlgorithmIdentifier Source) {
        if (Source.getClass() == getClass()) {
            FAlgorithm = Source.FAlgorithm;
            FAlgorithmOID = Source.FAlgorithmOID.clone();
            FRawParameters = Source.FRawParameters.clone();
        }
        copyParameters(Source);
    }

    /** Subclasses copy their parameter fields from Source when it is of their class. */
    protected void copyParameters(TElAlgorithmIdentifier Source) {
    }

    public Object clone() {
        TElAlgorithmIdentifier result;
        try {
            result = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EObnoRixError("Cannot clone " + getClass().getName(), e);
        }
        result.assign(this);
        return result;
    }

    @Override
    public boolean equals(Object Other) {
        return Other instanceof TElAlgorithmIdentifier
                && java.util.Arrays.equals(saveToBytes(), ((TElAlgorithmIdentifier) Other).saveToBytes());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(saveToBytes());
    }
}
