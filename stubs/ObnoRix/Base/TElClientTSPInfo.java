/* Stand-in for ObnoRix.Base.TElClientTSPInfo (absent here): reads a time-stamp token (RFC 3161)
   as a client receives it: BouncyCastle parses the CMS SignedData and the TSTInfo it carries. The
   token's signature is not checked here; the CMS layer validates its signers. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;

public class TElClientTSPInfo extends TElTSPInfo {
    /** parseCMS result for data that is no time-stamp token. */
    public static final int ERROR_INVALID_TOKEN = 1;

    /** The DER of the TSTInfo's MessageImprint: SEQUENCE { AlgorithmIdentifier, OCTET STRING }. */
    protected byte[] FMessageImprint = new byte[0];

    public TElClientTSPInfo() {
    }

    public int parseCMS(byte[] Buffer) {
        return parseCMS(Buffer, false);
    }

    /** Reads the token in Buffer: a ContentInfo, or with NoOuterContentInfo the bare SignedData.
        Returns 0, or ERROR_INVALID_TOKEN when Buffer is no single DER/BER value of that shape
        whose encapsulated content is a TSTInfo. */
    public int parseCMS(byte[] Buffer, boolean NoOuterContentInfo) {
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(Buffer);
            if (!NoOuterContentInfo) {
                ContentInfo ci = ContentInfo.getInstance(p);
                if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
                    return ERROR_INVALID_TOKEN;
                }
                p = ci.getContent().toASN1Primitive();
            }
            ContentInfo encap = SignedData.getInstance(p).getEncapContentInfo();
            if (!PKCSObjectIdentifiers.id_ct_TSTInfo.equals(encap.getContentType()) || encap.getContent() == null) {
                return ERROR_INVALID_TOKEN;
            }
            TSTInfo info = TSTInfo.getInstance(ASN1OctetString.getInstance(encap.getContent()).getOctets());
            FTime = info.getGenTime().getDate();
            FMessageImprint = info.getMessageImprint().getEncoded(ASN1Encoding.DER);
            return 0;
        } catch (Exception e) {
            return ERROR_INVALID_TOKEN;
        }
    }

    public byte[] getMessageImprint() {
        return FMessageImprint.clone();
    }

    /** The hash algorithm of the token's message imprint (SBConstants ids; 32767 when unknown or
        no token was read). */
    public int getHashAlgorithm() {
        return FMessageImprint.length == 0 ? SBConstants.UNKNOWN : SBConstants.getHashAlgorithmByOID(SBConstants.oidBytes(
            MessageImprint.getInstance(FMessageImprint).getHashAlgorithm().getAlgorithm().getId()));
    }

    /** The hashed message of the message imprint. */
    public byte[] getHashedData() {
        return FMessageImprint.length == 0 ? new byte[0]
            : MessageImprint.getInstance(FMessageImprint).getHashedMessage();
    }
}
