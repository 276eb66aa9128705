/*
 * Builds, signs and serializes a certificate revocation list, as DER or PEM, into a byte buffer or
 * a stream, signing with the private key of a given certificate. saveToBuffer(byte[], TSBInteger,
 * ...) does the work: it picks a signature algorithm from the certificate's key algorithm and
 * FPreferredHashAlg, copies the certificate's subject into FIssuer, encodes the to-be-signed list
 * through the inherited saveCertList, signs it with signCertList and stores the final encoding in
 * FCRLBinary. The other save methods wrap it with a size protocol. A Size of -1 means no limit,
 * and a Size that is too small returns 8717 with Size raised. A Size of 0 makes signCertList
 * return a zero-filled placeholder, so the first sizing pass of the DER stream methods computes no
 * real signature. The PEM variants first obtain the DER bytes and then pass them to SBPEM.encode
 * under the "X509 CRL" label, while a real signing leaves copies of the signed bytes and signature
 * in FTBS and FSignature for getTBS to prefer.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCRLError;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;

import java.io.OutputStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCertificateRevocationListEx extends TElCertificateRevocationList
{
    /**
     * Hash preference read only by saveToBuffer's inner switches. The default 32767 matches none
     * of their cases, so each key algorithm gets the value from its default branch (3, 5 or 15).
     * Key algorithms 11, 23 and 24 ignore the preference entirely.
     */
    int FPreferredHashAlg = 32767;
    /**
     * Copy of the bytes last passed to a real (non-size-check) signCertList call. While it is
     * empty, getTBS falls back to the inherited result.
     */
    byte[] FTBS;

    static
    {
        // The helper's body is empty, so loading the class performs no extra setup.
        fpc_init_typed_consts_helper();
    }
    
    /**
     * <p>Signs the generated CRL.</p>
     *
     * @param Buffer Buffer with data to sign
     * @param Certificate Certificate to be used for signing
     * @param SizeCheck True only determines the signature size and returns
     * a zero-filled buffer of that size; False calculates the signature and
     * keeps copies of the signed data and the signature
     *
     * @return signed data
     */
    protected final byte[] signCertList(byte[] Buffer, TElX509Certificate Certificate, boolean SizeCheck)
    {
        byte[] result;
        TElPublicKeyCrypto Crypto;
        TElPublicKeyMaterial KeyMaterial;
        TElPublicKeyCryptoFactory Factory;
        int SigSize;
        
        result = new byte[0];
        Crypto = null;
        KeyMaterial = null;
        SigSize = 0;
        
        // The factory is needed only to create the engine, so it is freed in the finally block
        // right after, even if creation or getKeyMaterial throws. The engine it returned is used
        // and freed later.
        Factory = new TElPublicKeyCryptoFactory(null);
        try
        {
            Crypto = Factory.createInstance(FSignatureAlgorithm.getAlgorithm());
            KeyMaterial = Certificate.getKeyMaterial();
        }
        finally
        {
            {
                // freeAndNil takes a one-element array so it can clear the reference it frees, and
                // reading localBuf[0] back copies that cleared value into the variable. The same
                // pattern recurs for every freed object and released array in this class.
                Object[] localBuf = new Object[1];
                localBuf[0] = Factory;
                SBUtils.freeAndNil(localBuf);
                Factory = (TElPublicKeyCryptoFactory)(localBuf[0]);
                localBuf = null;
            }
        }
        
        // A null engine or null key material is reported by throwing rather than by a code.
        // saveToBuffer turns that exception into 8715 when defaultExceptionHandler returns false.
        if ((Crypto == null) || (KeyMaterial == null))
            throw new EElCRLError("Cryptographic engine or Key Material are empty");
        
        try
        {
            // Both the key material and the engine load the same algorithm identifier. Parameters
            // assigned to FSignatureAlgorithm in saveToBuffer, for example copied from a PSS key,
            // therefore reach both before signing.
            KeyMaterial.loadParameters(FSignatureAlgorithm);
            Crypto.setKeyMaterial(KeyMaterial);
            if ((Crypto instanceof TElRSAPublicKeyCrypto))
                ((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
            
            // adjust the signature algorithm parameters, if needed
            Crypto.loadParameters(FSignatureAlgorithm);
            
            SigSize = 0;
            // First pass uses a zero-length output and SigSize 0. The returned value becomes the
            // length used to size result, so both the size-check and the real path start from a
            // buffer of that length.
            SigSize = Crypto.signDetached(Buffer, 0, (Buffer != null) ? Buffer.length : 0, result, 0, SigSize);
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[SigSize], false, true);
            // With SizeCheck only the length matters. The result is zero-filled instead, so
            // saveToBuffer can measure the encoded list without a second signing operation and
            // without touching FTBS or FSignature.
            if (!SizeCheck)
            {
                // Second pass signs into the sized buffer, and result is then trimmed to the
                // length this call returns.
                SigSize = Crypto.signDetached(Buffer, 0, (Buffer != null) ? Buffer.length : 0, result, 0, SigSize);
                result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[SigSize], false, true);
                
                // FTBS and FSignature are resized and filled by copying, so they share no array
                // with the caller's Buffer or the returned result. getTBS later reads FTBS.
                FTBS = (byte[])system.fpc_setlength_dynarr_generic(FTBS, new byte[(Buffer != null) ? Buffer.length : 0], false, true);
                FSignature = (byte[])system.fpc_setlength_dynarr_generic(FSignature, new byte[SigSize], false, true);
                SBUtils.sbMove(Buffer, 0, FTBS, 0, (FTBS != null) ? FTBS.length : 0);
                SBUtils.sbMove(result, 0, FSignature, 0, (FSignature != null) ? FSignature.length : 0);
            }
            else
                system.fillchar(result, SigSize, ((byte)0));
        }
        finally
        {
            {
                // The engine is freed even when signing throws; the exception still reaches the
                // caller.
                Object[] localBuf = new Object[1];
                localBuf[0] = Crypto;
                SBUtils.freeAndNil(localBuf);
                Crypto = (TElPublicKeyCrypto)(localBuf[0]);
                localBuf = null;
            }
        }
        
        return result;
    }
    
    @Override
    public byte[] getTBS()
    {
        byte[] result;
        
        result = new byte[0];
        // A non-empty FTBS means this object produced a signature, so the exact signed bytes are
        // returned as a copy; otherwise the inherited encoding is used.
        if (((FTBS != null) ? FTBS.length : 0) <= 0)
            result = super.getTBS();
        else
            result = SBUtils.cloneArray(FTBS);
        
        return result;
    }
    
    /**
     * Creates an instance of the class.
     *
     * @param Owner         the owner component.
     */
    public TElCertificateRevocationListEx(TObject Owner)
    {
    }

    public TElCertificateRevocationListEx()
    {
        this(null);
    }

    /**
     * Convenience form that passes a Size of -1, which the main overload treats as no limit, so
     * 8717 cannot occur. Because Size is not 0, a real signature is made. On success the caller
     * gets a copy of FCRLBinary; on failure Buffer[0] stays null.
     */
    public final int saveToBuffer(byte[][] Buffer, TElX509Certificate Certificate)
    {
        int result = 0;
        
        TSBInteger Sz = new TSBInteger();
        Buffer[0] = null;
        TSBInteger.assign(-1).fpcDeepCopy(Sz);
        result = saveToBuffer(Buffer[0], Sz, Certificate);
        if (result == 0)
            Buffer[0] = SBUtils.cloneArray(FCRLBinary);
        return result;
    }

    /**
     * Returns 0 or an error code: 8714 without a private key, 8715 for a key algorithm value the
     * switch does not handle or a declined signing exception, 8706 when the identifier cannot be
     * created, 8716 for empty signature content, 8717 when Size is too small. Size is in/out. -1
     * is replaced by the encoded length, 0 requests a sizing pass with a placeholder signature,
     * and other values are a capacity.
     */
    public final int saveToBuffer(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate)
    {
        int result;
        byte[] Buf;
        int I1;
        int Sz;
        TElASN1ConstrainedTag TagCertList;
        TElASN1ConstrainedTag CTag;
        TElASN1ConstrainedTag Tag;
        TElASN1SimpleTag STag;
        int SigAlg;
        
        result = 0;
        Buf = new byte[0];
        I1 = 0;
        Sz = 0;
        
        Tag = null;
        CTag = null;
        TagCertList = null;
        STag = null;
        SigAlg = 0;
        // do some preliminary checks
        SBUtils.checkLicenseKey();
        // The license check runs before the try block, so a license failure throws instead of
        // returning a code.
        if (!(SBUtils.swSPackageIncluded(1)))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        try
        {
            // 1) generate signature algorithm
            // first check, maybe cert is bad or has no private key
            if (!(Certificate.getPrivateKeyExists()))
            {
                result = 8714;
                return result;
            }
            
            // pick the signature algorithm from the key algorithm and the preferred hash algorithm
            switch (Certificate.getPublicKeyAlgorithm())
            {
                // Key algorithm 0 has the largest table. For example preference 28935 yields 7,
                // while an unlisted preference such as the default 32767 yields 3.
                case 0:
                    switch (FPreferredHashAlg)
                    {
                        case 28929:
                            SigAlg = 3;
                            break;
                        case 28930:
                            SigAlg = 2;
                            break;
                        case 28931:
                            SigAlg = 1;
                            break;
                        case 28932:
                            SigAlg = 8;
                            break;
                        case 28933:
                            SigAlg = 9;
                            break;
                        case 28934:
                            SigAlg = 10;
                            break;
                        case 28935:
                            SigAlg = 7;
                            break;
                        case 28937:
                            SigAlg = 13;
                            break;
                        case 28943:
                            SigAlg = 48;
                            break;
                        case 28944:
                            SigAlg = 50;
                            break;
                        case 28945:
                            SigAlg = 51;
                            break;
                        case 28946:
                            SigAlg = 49;
                            break;
                        case 28947:
                            SigAlg = 62;
                            break;
                        case 28948:
                            SigAlg = 63;
                            break;
                        case 28949:
                            SigAlg = 64;
                            break;
                        case 28950:
                            SigAlg = 65;
                            break;
                        case 28951:
                            SigAlg = 66;
                            break;
                        case 28952:
                            SigAlg = 67;
                            break;
                        case 28953:
                            SigAlg = 68;
                            break;
                        case 28954:
                            SigAlg = 69;
                            break;
                        default:
                            SigAlg = 3;
                            break;
                    }
                
                    break;
                                        
                // Fixed value for key algorithm 11; the hash preference is not consulted, as also
                // for 23 and 24 below.
                case 11:
                    SigAlg = 11;
                    break;
                
                // Key algorithm 4 accepts only seven preferences. Any other, including a value
                // such as 28930 that key algorithm 0 accepts, falls back to 5.
                case 4:
                    switch (FPreferredHashAlg)
                    {
                        case 28929:
                            SigAlg = 5;
                            break;
                        case 28932:
                            SigAlg = 35;
                            break;
                        case 28935:
                            SigAlg = 34;
                            break;
                        case 28943:
                            SigAlg = 60;
                            break;
                        case 28946:
                            SigAlg = 61;
                            break;
                        case 28949:
                            SigAlg = 86;
                            break;
                        case 28950:
                            SigAlg = 87;
                            break;
                        default:
                            SigAlg = 5;
                            break;
                    }
                
                    break;
                
                // Key algorithm 21 accepts the same preferences as key algorithm 0 except 28930
                // and 28931, which fall to the default 15.
                case 21:
                    switch (FPreferredHashAlg)
                    {
                        case 28929:
                            SigAlg = 15;
                            break;
                        case 28932:
                            SigAlg = 18;
                            break;
                        case 28933:
                            SigAlg = 19;
                            break;
                        case 28934:
                            SigAlg = 20;
                            break;
                        case 28935:
                            SigAlg = 17;
                            break;
                        case 28937:
                            SigAlg = 32;
                            break;
                        case 28943:
                            SigAlg = 56;
                            break;
                        case 28944:
                            SigAlg = 58;
                            break;
                        case 28945:
                            SigAlg = 59;
                            break;
                        case 28946:
                            SigAlg = 57;
                            break;
                        case 28947:
                            SigAlg = 78;
                            break;
                        case 28948:
                            SigAlg = 79;
                            break;
                        case 28949:
                            SigAlg = 80;
                            break;
                        case 28950:
                            SigAlg = 81;
                            break;
                        case 28951:
                            SigAlg = 82;
                            break;
                        case 28952:
                            SigAlg = 83;
                            break;
                        case 28953:
                            SigAlg = 84;
                            break;
                        case 28954:
                            SigAlg = 85;
                            break;
                        default:
                            SigAlg = 15;
                            break;
                    }
                
                    break;
                
                case 23:
                    SigAlg = 25;
                    break;
                    
                case 24:
                    SigAlg = 26;
                    break;
                    
                default:
                    // Returns before FSignatureAlgorithm is freed, so the previous identifier is
                    // kept.
                    result = 8715;
                    return result;
            }
            
            if (FSignatureAlgorithm != null)
            {
                {
                    Object[] localBuf = new Object[1];
                    localBuf[0] = FSignatureAlgorithm;
                    SBUtils.freeAndNil(localBuf);
                    FSignatureAlgorithm = (TElAlgorithmIdentifier)(localBuf[0]);
                    localBuf = null;
                }

            }

            try
            {
                FSignatureAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigAlg);
            }
            catch (Exception e)
            {
                // The same handler decides around signing below. A false answer becomes a code
                // (8706 here); otherwise the exception is rethrown.
                if (!SBUtils.defaultExceptionHandler(e))
                {
                    result = 8706;
                    return result;
                }
                throw e;
            }
            
            // processing PSS algs
            if ((((FSignatureAlgorithm) instanceof TElRSAPSSAlgorithmIdentifier)) && (((Certificate.getPublicKeyAlgorithmIdentifier()) instanceof TElRSAPSSAlgorithmIdentifier)))
                FSignatureAlgorithm.assign(Certificate.getPublicKeyAlgorithmIdentifier());
            
            // 2) Fill the Issuer data
            FIssuer.setCount(Certificate.getSubjectRDN().getCount());
            // OIDs and values are cloned so FIssuer shares no arrays with the certificate, and
            // each tag is masked to its low byte. The count is set first so every index I1 is
            // valid for the setters.
            for (I1 = 0; I1 <= (Certificate.getSubjectRDN().getCount() - 1); I1++)
            {
                FIssuer.setOID(I1, SBUtils.cloneArray(Certificate.getSubjectRDN().getOID(I1)));
                FIssuer.setValue(I1, SBUtils.cloneArray(Certificate.getSubjectRDN().getValue(I1)));
                FIssuer.setTag(I1, (byte)(Certificate.getSubjectRDN().getTag(I1) & 255));
                FIssuer.setGroup(I1, Certificate.getSubjectRDN().getGroup(I1));
            }
            
            // Outer SEQUENCE (tag 48, 0x30) holding, in order, the to-be-signed list, the
            // algorithm identifier and the signature. The order of the addField calls fixes the
            // field order in the encoding.
            Tag = TElASN1ConstrainedTag.createInstance();
            (((TElASN1CustomTag)(Tag))).setTagId((byte)48);
            
            // saveCertList is inherited and fills this child from the object's state and the
            // certificate. It runs only after FIssuer and FSignatureAlgorithm are set.
            TagCertList = ((TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)))); // TBS certificate list
            saveCertList(TagCertList, Certificate);
            
            // Now signature algorithm
            CTag = (TElASN1ConstrainedTag)(Tag.getField(Tag.addField(true)));
            // The identifier written here is the same one signCertList uses, so the declared and
            // the applied algorithm agree.
            FSignatureAlgorithm.saveToTag(CTag);
            
            // And finally the signature field
            STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
            (((TElASN1CustomTag)(STag))).setTagId((byte)3);
            
            // HERE WE DEPLOY THE SIGNING
            // Saving the TBS field
            Sz = 0;
            // The TBS bytes are obtained in two calls. The size written back by the first call,
            // made with an empty Buf and Sz 0, allocates Buf for the second call, and the final
            // resize trims Buf to the length written.
            Buf = new byte[0];
            {
                // saveToBuffer takes a one-element array and an int array as out parameters; their
                // contents are copied back into Buf and Sz after the call.
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                localBuf[0] = Buf;
                int[] localBuf0 = new int[1];
                localBuf0[0] = Sz;
                ((TElASN1CustomTag)(TagCertList)).saveToBuffer(localBuf, localBuf0);
                Buf = localBuf[0];
                Sz = localBuf0[0];
                localBuf = null;
                localBuf0 = null;
            }
            
            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
            {
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                localBuf[0] = Buf;
                int[] localBuf0 = new int[1];
                localBuf0[0] = Sz;
                ((TElASN1CustomTag)(TagCertList)).saveToBuffer(localBuf, localBuf0);
                Buf = localBuf[0];
                Sz = localBuf0[0];
                localBuf = null;
                localBuf0 = null;
            }
            
            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
            // Size 0 turns on SizeCheck, so a sizing pass gets a zero-filled signature of the
            // right length. The signature field is a BIT STRING (tag 3), and the leading 0 byte is
            // its unused-bits count, making the content one byte longer than the signature.
            try
            {
                // Signing
                STag.setContent(SBUtils.sbConcatArrays(((byte)(0)), signCertList(Buf, Certificate, TSBInteger.equal(Size, 0))));
            }
            catch (Exception e)
            {
                // A declined signing failure becomes 8715, the same code as an unhandled key
                // algorithm.
                if (!SBUtils.defaultExceptionHandler(e))
                {
                    result = 8715;
                    return result;
                }
                throw e;
            }
            
            if (((STag.getContent() != null) ? STag.getContent().length : 0) == 0)
                result = 8716;
            else
            {
                // The whole CRL is encoded once with Sz 0 to learn its length before it is checked
                // against the caller's capacity.
                Sz = 0;
                {
                    byte[][] localBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(localBuf, 0);
                    localBuf[0] = Buffer;
                    int[] localBuf0 = new int[1];
                    localBuf0[0] = Sz;
                    ((TElASN1CustomTag)(Tag)).saveToBuffer(localBuf, localBuf0);
                    Buffer = localBuf[0];
                    Sz = localBuf0[0];
                    localBuf = null;
                    localBuf0 = null;
                }
                
                // Worked case from saveToStream: Size 0 with an encoded length of 800 sets Size to
                // 832 and returns 8717, and the retry with Size 832 passes this check. The extra
                // 32 bytes give the retry a margin over the measured length.
                if ((TSBInteger.greater(TSBInteger.assign(Sz), Size)) && (TSBInteger.not_equal(Size, -1)))
                {
                    TSBInteger.assign(Sz + 32).fpcDeepCopy(Size);
                    result = 8717;
                }
                else
                {
                    // -1 is replaced by the measured length, so the write below always proceeds
                    // for the unlimited form.
                    if (TSBInteger.equal(Size, -1))
                        TSBInteger.assign(Sz).fpcDeepCopy(Size);
                    
                    {
                        byte[][] localBuf = new byte[1][];
                        system.fpc_initialize_array_dynarr(localBuf, 0);
                        localBuf[0] = Buffer;
                        int[] localBuf0 = new int[1];
                        localBuf0[0] = Sz;
                        ((TElASN1CustomTag)(Tag)).saveToBuffer(localBuf, localBuf0);
                        Buffer = localBuf[0];
                        Sz = localBuf0[0];
                        localBuf = null;
                        localBuf0 = null;
                    }
                    
                    // After the second encoding Size holds the actual length, which can be below
                    // the capacity the caller passed. FCRLBinary receives exactly that many bytes
                    // copied from Buffer.
                    TSBInteger.assign(Sz).fpcDeepCopy(Size);
                    result = 0;
                    FCRLBinary = (byte[])system.fpc_setlength_dynarr_generic(FCRLBinary, new byte[TSBInteger.assign(Size)], false, true);
                    SBUtils.sbMove(Buffer, 0, FCRLBinary, 0, (FCRLBinary != null) ? FCRLBinary.length : 0);
                }
            }
            
            {
                // The ASN.1 tree is freed after its bytes are copied, on the normal path, which
                // includes the 8716 and 8717 outcomes.
                Object[] localBuf = new Object[1];
                localBuf[0] = Tag;
                SBUtils.freeAndNil(localBuf);
                Tag = (TElASN1ConstrainedTag)(localBuf[0]);
                localBuf = null;
            }
        } 
        finally
        {
            {
                // Releasing Buf in finally also covers the early returns with 8714, 8715 and 8706.
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                localBuf[0] = Buf;
                SBUtils.releaseArray(localBuf);
                Buf = localBuf[0];
                localBuf = null;
            }
    
        }
        
        return result;
    }

    /**
     * As in the DER convenience form, Size -1 removes the capacity check. On success FCRLBinary is
     * PEM-encoded under the "X509 CRL" label with Passphrase passed through, and the output is
     * placed in Buffer[0].
     */
    public final int saveToBufferPEM(byte[][] Buffer, TElX509Certificate Certificate, String Passphrase)
    {
        int result;
        
        TSBInteger Sz = new TSBInteger();
        Buffer[0] = null;
        TSBInteger.assign(-1).fpcDeepCopy(Sz);
        result = saveToBufferPEM(Buffer[0], Sz, Certificate, Passphrase);
        if (result == 0)
            SBPEM.encode(FCRLBinary, Buffer, new int[] {-1}, "X509 CRL", false, Passphrase);
        return result;
    }

    /**
     * The DER form always comes from the unlimited convenience overload, so a real signature is
     * computed on every call, sizing passes included. A non-zero DER code is returned unchanged,
     * and a false result from SBPEM.encode becomes 8716.
     */
    public final int saveToBufferPEM(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate, String Passphrase)
    {
        int result;
        byte[] Buf;
        TSBInteger Sz = new TSBInteger();
        
        result = 0;
        Buf = new byte[0];
        try
        {
            TSBInteger.assign(0).fpcDeepCopy(Sz);
            {
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                result = saveToBuffer(localBuf, Certificate);
                Buf = localBuf[0];
                localBuf = null;
            }
            
            if (result != 0)
                return result;
            else
            {
                {
                    byte[][] localBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(localBuf, 0);
                    localBuf[0] = Buffer;
                    int[] localBuf0 = new int[1];
                    // Size.value goes in, and the value encode writes back is copied into Size.
                    // saveToStreamPEM allocates its retry buffer from it.
                    localBuf0[0] = Size.value;
                    boolean localResult = SBPEM.encode(Buf, localBuf, localBuf0, "X509 CRL", false, Passphrase);
                    Buffer = localBuf[0];
                    Size.value = localBuf0[0];
                    localBuf = null;
                    localBuf0 = null;
                    if (!localResult)
                        result = 8716;
                }
            }
        }
        finally
        {
            {
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                localBuf[0] = Buf;
                SBUtils.releaseArray(localBuf);
                Buf = localBuf[0];
                localBuf = null;
            }
    
        }
        
        return result;
    }

    /**
     * Two-pass save. The first call, with Size 0, measures using a placeholder signature, and its
     * return code is ignored. Buf is then allocated at the Size it reported, and the second call
     * signs for real.
     */
    public final int saveToStream(OutputStream Stream, TElX509Certificate Certificate)
    {
        // OutputStream.write throws IOException, which this method does not declare. The outer
        // catch hands any throwable to rethrowUnchecked, which rethrows it unchanged.
        try
        {
            int result;
            byte[] Buf;
            TSBInteger Size = new TSBInteger();
            
            result = 0;
            Buf = new byte[0];
            try
            {
                TSBInteger.assign(0).fpcDeepCopy(Size);
                Buf = new byte[0];
                saveToBuffer(Buf, Size, Certificate);
                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                result = saveToBuffer(Buf, Size, Certificate);
                // Only the final Size bytes are written, not Buf's full length, which was set
                // before the margin was removed from Size.
                if (result == 0)
                    Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
            }
            finally
            {
                {
                    byte[][] localBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(localBuf, 0);
                    localBuf[0] = Buf;
                    SBUtils.releaseArray(localBuf);
                    Buf = localBuf[0];
                    localBuf = null;
                }
        
            }
            
            return result;
        }
        catch (Throwable undeclared)
        {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Same two-pass scheme through the PEM overload, but each pass signs, since the PEM path
     * always uses the unlimited DER save. A non-zero second result returns before writing, and the
     * finally block still releases Buf.
     */
    public final int saveToStreamPEM(OutputStream Stream, TElX509Certificate Certificate, String Passphrase)
    {
        try
        {
            int result;
            byte[] Buf;
            TSBInteger Size = new TSBInteger();
            
            result = 0;
            Buf = new byte[0];
            try
            {
                TSBInteger.assign(0).fpcDeepCopy(Size);
                saveToBufferPEM(Buf, Size, Certificate, Passphrase);
                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
                result = saveToBufferPEM(Buf, Size, Certificate, Passphrase);
                if (result == 0)
                    Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
                else
                    return result;
            }
            finally
            {
                {
                    byte[][] localBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(localBuf, 0);
                    localBuf[0] = Buf;
                    SBUtils.releaseArray(localBuf);
                    Buf = localBuf[0];
                    localBuf = null;
                }
        
            }
            
            return result;
        }
        catch (Throwable undeclared)
        {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * TElStream variant of the DER save. It writes Buf without conversion and has no try/finally;
     * clearing Buf at the end only drops the reference.
     */
    public final int saveToStream(TElStream Stream, TElX509Certificate Certificate)
    {
        int result;
        byte[] Buf;
        TSBInteger Size = new TSBInteger();
        
        result = 0;
        Buf = new byte[0];
        TSBInteger.assign(0).fpcDeepCopy(Size);
        Buf = new byte[0];
        saveToBuffer(Buf, Size, Certificate);
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
        result = saveToBuffer(Buf, Size, Certificate);
        if (result == 0)
            Stream.write(Buf, 0, TSBInteger.assign(Size));
        
        Buf = new byte[0];
        return result;
    }

    /**
     * The sizing call runs before the try block, so only the second pass is covered by the finally
     * that releases Buf.
     */
    public final int saveToStreamPEM(TElStream Stream, TElX509Certificate Certificate, String Passphrase)
    {
        int result;
        byte[] Buf;
        TSBInteger Size = new TSBInteger();
        
        result = 0;
        Buf = new byte[0];
        TSBInteger.assign(0).fpcDeepCopy(Size);
        saveToBufferPEM(Buf, Size, Certificate, Passphrase);
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
        try
        {
            result = saveToBufferPEM(Buf, Size, Certificate, Passphrase);
            if (result == 0)
                Stream.write(Buf, 0, TSBInteger.assign(Size));
            else
                return result;
        }
        finally
        {
            {
                byte[][] localBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(localBuf, 0);
                localBuf[0] = Buf;
                SBUtils.releaseArray(localBuf);
                Buf = localBuf[0];
                localBuf = null;
            }
    
        }
        
        return result;
    }

    public int getPreferredHashAlgorithm()
    {
        int result = 0;
        result = FPreferredHashAlg;
        return result;
    }

    /**
     * Any int is accepted. A value not listed in saveToBuffer's switches selects the default
     * algorithm for the key type at the next save.
     */
    public void setPreferredHashAlgorithm(int newValue)
    {
        FPreferredHashAlg = newValue;
    }

    /**
     * Empty; invoked once from the static initializer.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    // lets checked exceptions pass through methods that don't declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown unchanged without a throws clause for its checked type. The RuntimeException
        // return type lets callers write throw rethrowUnchecked(...).
        throw (T)thrown;
    }
}
