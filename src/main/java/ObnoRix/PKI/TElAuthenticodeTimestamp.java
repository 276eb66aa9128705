/*
 * Records the result of checking a timestamp attached to an Authenticode signature. It reads
 * either a legacy countersignature, through loadLegacy, or a CMS time-stamp token, through
 * loadTrusted. Both loaders copy the recorded digest, digest algorithm and its OID, signing time
 * and signer identity. They then hash the given data with that algorithm into FActualDigest and
 * set FValidity to acvCorrupted on a mismatch, before any signature validation. loadTrusted also
 * imports the token's certificates into a caller's storage and, with findSigningCertificate, finds
 * the signer's certificate by issuer and serial number.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCMSSignatureValidity;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAuthenticodeTimestamp extends TSBBaseObject
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Does nothing when a signing certificate is already set or no signer is known, and only then
     * is Certificates dereferenced. Otherwise the first certificate whose issuer RDN and serial
     * number both equal the signer's is kept.
     */
    protected final void findSigningCertificate(TElCustomCertStorage Certificates)
    {
        int I = 0;
        TElX509Certificate Cert = null;
        I = 0;
        Cert = null;
        if (this.FSigningCertificate == null && this.FSigner != null)
        {
            for (I = 0; I <= (Certificates.getCount() - 1); I++)
            {
                Cert = Certificates.getCertificate(I);
                if (SBRDN.compareRDN(Cert.getIssuerRDN(), this.FSigner.getIssuer()) && SBUtils.compareContent(Cert.getSerialNumber(), this.FSigner.getSerialNumber()))
                {
                    this.FSigningCertificate = Cert;
                    return;
                }
            }
        }
    }

    /**
     * ASignatureDigest is the data that the countersignature's message digest must cover; it is
     * hashed with the countersignature's own digest algorithm.
     */
    protected final void loadLegacy(TElCMSSignature ACountersignature, byte[] ASignatureDigest)
    {
        TSBCMSSignatureValidity Validity = TSBCMSSignatureValidity.csvValid;
        Validity = TSBCMSSignatureValidity.csvValid;
        this.FSignatureDigest = SBUtils.cloneArray(ACountersignature.getMessageDigest());
        this.FSignatureDigestAlgorithm = ACountersignature.getDigestAlgorithm();
        this.FSignatureDigestOID = SBConstants.getOIDByHashAlgorithm(this.FSignatureDigestAlgorithm);
        this.FSigningTime = ACountersignature.getSigningTime();
        this.FSigner = new TElPKCS7Issuer();
        this.FSigner.assign(ACountersignature.getSigner());

        this.FActualDigest = SBAuthenticode.hashBuffer(this.FSignatureDigestAlgorithm, ASignatureDigest);
        if (!SBUtils.compareContent(this.FActualDigest, this.FSignatureDigest))
        {
            this.FValidity = TSBAuthenticodeValidity.acvCorrupted;
            return;
        }

        // Validation runs first with Authenticode mode off and, if the result is not ordinal 0,
        // again with the mode on. The countersignature keeps whichever mode was used last. An
        // exception from the first attempt is rethrown only if SBUtils.defaultExceptionHandler
        // says so; otherwise it counts as csvGeneralFailure and triggers the retry. The second
        // attempt is not guarded.
        ACountersignature.setAuthenticodeMode(false);
        try
        {
            Validity = ACountersignature.validate();
        }
        catch (Exception __exception_1)
        {
            if (SBUtils.defaultExceptionHandler(__exception_1))
            {throw __exception_1;
            }
            Validity = TSBCMSSignatureValidity.csvGeneralFailure;
        }
        if (Validity.fpcOrdinal() != 0)
        {
            ACountersignature.setAuthenticodeMode(true);
            Validity = ACountersignature.validate();
        }
        // Ordinals 0, 1 and 2 map to acvValid, acvInvalid and acvNoSigner, and every other result
        // becomes acvCorrupted.
        switch  (Validity.fpcOrdinal())
        {
            case 0 : 
                this.FValidity = TSBAuthenticodeValidity.acvValid;
                return;
            case 1 : 
                this.FValidity = TSBAuthenticodeValidity.acvInvalid;
                return;
            case 2 : 
                this.FValidity = TSBAuthenticodeValidity.acvNoSigner;
                return;
            default : 
                this.FValidity = TSBAuthenticodeValidity.acvCorrupted;
                return;

        }
    }

    /**
     * The token's hashed data must equal the hash of Signature's encrypted digest, which ties the
     * timestamp to that signature. Data is used only to build the TElCMSTimestamp. The token is
     * freed in the finally block, so its certificates are read while it still exists.
     */
    protected final void loadTrusted(TElCMSSignature Signature, byte[] Data, TElCustomCertStorage LocalCertificates)
    {
        TElCMSTimestamp Timestamp = null;
        int I = 0;
        int Index = 0;
        TElX509Certificate Cert = null;
        Timestamp = null;
        I = 0;
        Index = 0;
        Cert = null;
        Timestamp = new TElCMSTimestamp(Signature, Data);
        try
        {
            this.FSignatureDigest = SBUtils.cloneArray(Timestamp.getInfo().getHashedData());
            this.FSignatureDigestAlgorithm = Timestamp.getInfo().getHashAlgorithm();
            this.FSignatureDigestOID = SBConstants.getOIDByHashAlgorithm(this.FSignatureDigestAlgorithm);
            this.FSigningTime = ((TElTSPInfo)(Timestamp.getInfo())).getTime();
            // The signer comes from the token's first signature. With no signatures FSigner stays
            // null, and no signing certificate can be matched.
            if (Timestamp.getSignatureCount() != 0)
            {
                this.FSigner = new TElPKCS7Issuer();
                this.FSigner.assign(Timestamp.getSignature(0).getSigner());
            }

            this.FActualDigest = SBAuthenticode.hashBuffer(this.FSignatureDigestAlgorithm, Signature.getEncryptedDigest());
            if (!SBUtils.compareContent(this.FActualDigest, this.FSignatureDigest))
            {
                this.FValidity = TSBAuthenticodeValidity.acvCorrupted;
            }
            else
            {
                // Certificates are imported whether or not the token validates, but only when the
                // digests matched.
                if (!Timestamp.validate())
                {
                    this.FValidity = TSBAuthenticodeValidity.acvInvalid;
                }
                else
                {
                    this.FValidity = TSBAuthenticodeValidity.acvValid;
                }
                if (LocalCertificates != null)
                {
                    for (I = 0; I <= (Timestamp.getCertificates().getCount() - 1); I++)
                    {
                        Cert = Timestamp.getCertificates().getCertificate(I);
                        if (!LocalCertificates.contains(Cert))
                        {
                            // The index is taken before add so that the new entry can be read back
                            // from LocalCertificates. The tag and any FSigningCertificate then
                            // refer to the object held by the storage, which relies on add
                            // appending at the end.
                            Index = LocalCertificates.getCount();
                            LocalCertificates.add(Cert, false);
                            Cert = LocalCertificates.getCertificate(Index);
                            (Cert).setTag(SBAuthenticode.AuthenticodeTagMark);
                            if (this.FSigningCertificate == null && this.FSigner != null && SBRDN.compareRDN(Cert.getIssuerRDN(), this.FSigner.getIssuer()) && SBUtils.compareContent(Cert.getSerialNumber(), this.FSigner.getSerialNumber()))
                            {
                                this.FSigningCertificate = Cert;
                            }
                        }
                    }
                    // Covers a signer certificate that LocalCertificates already held, which the
                    // loop above skips.
                    findSigningCertificate(LocalCertificates);
                }
            }
        }
        finally
        {
            Object[] tempObj = new Object[1];
            tempObj[0] = Timestamp;
            SBUtils.freeAndNil(tempObj);
            Timestamp = (TElCMSTimestamp)(tempObj[0]);
        }
    }

    /**
     * Releases the three byte arrays and frees FSigner. FSigningCertificate is only a reference
     * into a certificate storage passed in by the caller and is not freed here.
     */
    public void Destroy()
    {
        byte[][] tempArr = new byte[1][];
        system.fpc_initialize_array_dynarr(tempArr, 0);
        tempArr[0] = this.FActualDigest;
        SBUtils.releaseArray(tempArr);
        this.FActualDigest = tempArr[0];
        byte[][] tempArr2 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempArr2, 0);
        tempArr2[0] = this.FSignatureDigest;
        SBUtils.releaseArray(tempArr2);
        this.FSignatureDigest = tempArr2[0];
        byte[][] tempArr3 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempArr3, 0);
        tempArr3[0] = this.FSignatureDigestOID;
        SBUtils.releaseArray(tempArr3);
        this.FSignatureDigestOID = tempArr3[0];
        Object[] tempObj = new Object[1];
        tempObj[0] = this.FSigner;
        SBUtils.freeAndNil(tempObj);
        this.FSigner = (TElPKCS7Issuer)(tempObj[0]);
        super.Destroy();
    }

    /**
     * A timestamp made with the no-argument constructor has no owner, so the call then does
     * nothing.
     */
    public final void remove()
    {
        if (this.FOwner != null)
        {
            this.FOwner.removeTimestamp();
        }
    }

    public byte[] getActualDigest()
    {
        byte[] Result = new byte[0];
        Result = this.FActualDigest;
        return Result;
    }

    public TElPKCS7Issuer getSigner()
    {
        TElPKCS7Issuer Result = null;
        Result = this.FSigner;
        return Result;
    }

    public byte[] getSignatureDigest()
    {
        byte[] Result = new byte[0];
        Result = this.FSignatureDigest;
        return Result;
    }

    public int getSignatureDigestAlgorithm()
    {
        int Result = 0;
        Result = this.FSignatureDigestAlgorithm;
        return Result;
    }

    public byte[] getSignatureDigestOID()
    {
        byte[] Result = new byte[0];
        Result = this.FSignatureDigestOID;
        return Result;
    }

    public TElX509Certificate getSigningCertificate()
    {
        TElX509Certificate Result = null;
        Result = this.FSigningCertificate;
        return Result;
    }

    public Date getSigningTime()
    {
        Date Result = null;
        Result = this.FSigningTime;
        return Result;
    }

    public TSBAuthenticodeTimestampType getTimestampType()
    {
        TSBAuthenticodeTimestampType Result = TSBAuthenticodeTimestampType.actLegacy;
        Result = this.FType;
        return Result;
    }

    public TSBAuthenticodeValidity getValidity()
    {
        TSBAuthenticodeValidity Result = TSBAuthenticodeValidity.acvUnknown;
        Result = this.FValidity;
        return Result;
    }

    /**
     * FValidity stays acvUnknown, and the digests stay empty arrays, until one of the loaders
     * runs.
     */
    public TElAuthenticodeTimestamp(TElAuthenticodeSignature AOwner, TSBAuthenticodeTimestampType AType)
    {
        super();
        this.FOwner = AOwner;
        this.FActualDigest = SBUtils.emptyArray();
        this.FSignatureDigest = SBUtils.emptyArray();
        this.FSignatureDigestAlgorithm = 0;
        this.FSignatureDigestOID = SBUtils.emptyArray();
        this.FSigner = null;
        this.FSigningCertificate = null;
        this.FSigningTime = SBUtils.emptyDateTime();
        this.FType = AType;
        this.FValidity = TSBAuthenticodeValidity.acvUnknown;
    }

    /**
     * Sets none of this class's fields, so FValidity, FType and the arrays stay null.
     */
    public TElAuthenticodeTimestamp()
    {
        super();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    protected TElAuthenticodeSignature FOwner;

    protected TObject FData;

    protected TSBAuthenticodeTimestampType FType;

    protected TSBAuthenticodeValidity FValidity;

    protected byte[] FActualDigest;

    protected byte[] FSignatureDigest;

    protected int FSignatureDigestAlgorithm;

    protected byte[] FSignatureDigestOID;

    protected TElPKCS7Issuer FSigner;

    protected TElX509Certificate FSigningCertificate;

    protected Date FSigningTime;
}
