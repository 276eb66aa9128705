package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralNames;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

/**
 * One certificate identifier of a signing-certificate or certificate-refs attribute: ESSCertID
 * (RFC 2634), ESSCertIDv2 (RFC 5035) or OtherCertID (the CAdES form), as SignerIdentifierType says.
 * Each is the certificate hash and an optional IssuerSerial.
 */
public class TElCMSSignerIdentifier extends TObject
{
    protected TElCMSHash FHash = new TElCMSHash();
    protected TElGeneralNames FIssuer = new TElGeneralNames();
    protected byte[] FSerialNumber = new byte[0];
    protected TSBCMSSignerIdentifierType FSignerIdentifierType = TSBCMSSignerIdentifierType.sitESSCertID;

    public final void setSignerIdentifierType(TSBCMSSignerIdentifierType Value)
    {
        FSignerIdentifierType = Value;
    }

    /**
     * Fills the identifier from a certificate: its hash with the given algorithm, its issuer and
     * serial number.
     */
    public final void import_(TElX509Certificate Cert, int HashAlgorithm)
    {
        FHash.setHashAlgorithm(HashAlgorithm);
        // The value and algorithm come as a pair from the same HashAlgorithm, which corresponds
        // relies on.
        FHash.FHashValue = Cert.getCertificateHash(HashAlgorithm);
        FSerialNumber = SBX509.getOriginalSerialNumber(Cert);
        FIssuer.clear();
        // The issuer is held as a single directory name, the certificate's issuer RDN.
        FIssuer.add();
        FIssuer.getName(0).setNameType(TSBGeneralName.gnDirectoryName);
        FIssuer.getName(0).getDirectoryName().assign(Cert.getIssuerRDN());
    }

    /**
     * True when the certificate's hash is the one held and, where an IssuerSerial is held, its
     * serial number is that serial.
     */
    public final boolean corresponds(TElX509Certificate Cert)
    {
        if (!SBUtils.compareContent(Cert.getCertificateHash(FHash.getHashAlgorithm()), FHash.getHashValue()))
            return false;
        // An empty serial means no IssuerSerial is held, and then the hash alone decides.
        return FSerialNumber.length == 0 || SBX509.serialNumberCorresponds(Cert, FSerialNumber);
    }

    public final byte[] save()
    {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        tag.setTagId((byte)48);
        if (FSignerIdentifierType == TSBCMSSignerIdentifierType.sitOtherCertID)
        {
            // OtherCertID writes its hash as one structure through saveToTag, with no separate
            // OCTET STRING.
            FHash.saveToTag((TElASN1ConstrainedTag)tag.getField(tag.addField(true)));
        }
        else
        {
            // ESSCertIDv2 names its hash algorithm, which defaults to SHA-256 when left out
            if (FSignerIdentifierType == TSBCMSSignerIdentifierType.sitESSCertIDV2 && FHash.getHashAlgorithm() != 28932)
            {
                // Left out only for algorithm 28932, which load assumes for ESSCertIDv2 when none
                // is present. ESSCertID never writes one.
                SBPKCS7Utils.saveAlgorithmIdentifier((TElASN1ConstrainedTag)tag.getField(tag.addField(true)),
                    SBConstants.getOIDByAlgorithm(FHash.getHashAlgorithm()), FHash.getHashAlgorithmParams(), (byte)0, true);
            }
            TElASN1SimpleTag value = (TElASN1SimpleTag)tag.getField(tag.addField(false));
            value.setTagId((byte)4);
            value.setContent(FHash.getHashValue());
        }
        // IssuerSerial is written only with a serial number: GeneralNames, then the INTEGER.
        if (FSerialNumber.length > 0)
        {
            TElASN1ConstrainedTag issuerSerial = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
            issuerSerial.setTagId((byte)48);
            FIssuer.saveToTag((TElASN1ConstrainedTag)issuerSerial.getField(issuerSerial.addField(true)));
            TElASN1SimpleTag serial = (TElASN1SimpleTag)issuerSerial.getField(issuerSerial.addField(false));
            serial.setTagId((byte)2);
            serial.setContent(FSerialNumber);
        }
        // the first call asks the size, the second writes
        byte[][] buf = new byte[][] {null};
        int[] size = new int[] {0};
        tag.saveToBuffer(buf, size);
        tag.saveToBuffer(buf, size);
        return buf[0];
    }

    public final void load(byte[] Buffer)
    {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        // The first element of the buffer must be a constructed SEQUENCE.
        if (!tag.loadFromBuffer(Buffer) || !tag.getField(0).checkType((byte)48, true))
            throw new EElCMSError(9225, "Invalid certificate identifier");
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)tag.getField(0);
        int index = 0;
        FHash.clear();
        // FSignerIdentifierType must be set before loading, since it selects the form being
        // parsed.
        if (FSignerIdentifierType == TSBCMSSignerIdentifierType.sitOtherCertID)
        {
            FHash.loadFromTag(seq.getField(index++));
        }
        else
        {
            // These are the defaults when no AlgorithmIdentifier is present. A leading SEQUENCE is
            // read as one for either form.
            FHash.setHashAlgorithm(FSignerIdentifierType == TSBCMSSignerIdentifierType.sitESSCertID ? 28929 : 28932);
            if (seq.getCount() > 0 && seq.getField(0).checkType((byte)48, true))
            {
                byte[][] oid = new byte[][] {null};
                byte[][] params = new byte[][] {null};
                SBPKCS7Utils.processAlgorithmIdentifier((TElASN1ConstrainedTag)seq.getField(index++), oid, params, false);
                FHash.setHashAlgorithm(SBConstants.getAlgorithmByOID(oid[0], false));
                FHash.setHashAlgorithmParams(params[0]);
            }
            // The hash OCTET STRING is required, right after the optional AlgorithmIdentifier.
            if (index < seq.getCount() && seq.getField(index).checkType((byte)4, false))
                FHash.FHashValue = ((TElASN1SimpleTag)seq.getField(index)).getContent();
            else
                throw new EElCMSError(9225, "Invalid certificate identifier");
            index++;
        }
        FIssuer.clear();
        FSerialNumber = SBUtils.emptyArray();
        // The next element, if any, is taken as IssuerSerial and must have exactly two elements;
        // anything after it is ignored.
        if (index < seq.getCount())
        {
            TElASN1CustomTag issuerSerial = seq.getField(index);
            if (!issuerSerial.checkType((byte)48, true) || ((TElASN1ConstrainedTag)issuerSerial).getCount() != 2
                || !FIssuer.loadFromTag((TElASN1ConstrainedTag)((TElASN1ConstrainedTag)issuerSerial).getField(0), false))
                throw new EElCMSError(9225, "Invalid certificate identifier");
            FSerialNumber = ((TElASN1SimpleTag)((TElASN1ConstrainedTag)issuerSerial).getField(1)).getContent();
        }
    }
}
