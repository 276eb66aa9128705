/*
 * Implements an OCSP responder that turns one request buffer into one signed response.
 * processRequest Base64-decodes the buffer when it looks like Base64 and then calls
 * readRequestFromASN1. The parser records where the signed part sits, along with the nonce, the
 * signature algorithm and value, and the requester certificates. For each single request it calls
 * the certificate-check event, and addToReply appends an encoded entry to FCertReplies.
 * processRequest then copies the signed bytes into FTBS for validateSignature and builds the
 * response data. It signs that data with calculateSignature and can attach certificates through
 * writeCertificates. All of this passes through instance fields, so two overlapping calls on one
 * instance would mix their data.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOCSPError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateOCSPCheckParams;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPClass;
import ObnoRix.Base.TElOCSPServerReply;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateOCSPCheckEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBOCSPCertificateNeededEvent;
import ObnoRix.Base.TSBOCSPSignatureValidateEvent;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Keeps the results of parsing one request in protected fields that later steps of the same
 * processRequest call read. Examples are FTBSOffset/FTBSSize, FNonce, FSignatureAlg and
 * FCertReplies.
 */
public class TElOCSPServer extends TElOCSPClass {

    @Override
    public void Destroy() {
        // Each reference is wrapped in a one-element array so that freeAndNil and releaseArrays
        // can replace it. The value is then copied back into the field, so after this method every
        // released field holds whatever the helper left in the wrapper.
        Object[] os = new Object[1];
        os[0] = FRequestCertificates;
        SBUtils.freeAndNil(os);
        FRequestCertificates = (TElMemoryCertStorage) os[0];
        byte[][] NonceRef = new byte[][]{FNonce};
        byte[][] CertIDDataRef = new byte[][]{FCertIDdata};
        byte[][] SigAlgorithmRef = new byte[][]{FSigAlgorithm};
        byte[][] SigValueRef = new byte[][]{FSigValue};
        byte[][] TBSRef = new byte[][]{FTBS};
        byte[][] SignatureValueRef = new byte[][]{FSignatureValue};
        byte[][] SignatureAlgRef = new byte[][]{FSignatureAlg};
        byte[][] SignatureAlgParamsRef = new byte[][]{FSignatureAlgParams};
        SBUtils.releaseArrays(NonceRef, CertIDDataRef, SigAlgorithmRef, SigValueRef, TBSRef, SignatureValueRef,
                SignatureAlgRef, SignatureAlgParamsRef);
        FNonce = NonceRef[0];
        FCertIDdata = CertIDDataRef[0];
        FSigAlgorithm = SigAlgorithmRef[0];
        FSigValue = SigValueRef[0];
        FTBS = TBSRef[0];
        FSignatureValue = SignatureValueRef[0];
        FSignatureAlg = SignatureAlgRef[0];
        FSignatureAlgParams = SignatureAlgParamsRef[0];
        // The base teardown runs only after this class has released its own storage and byte
        // arrays.
        super.Destroy();
    }

    /*!<
    Processes an OCSP request from buffer and generates a response.
    */
    public final int processRequest(byte[] Request, TElOCSPServerReply Reply) {
        // Closure frame that carries self and the chosen ResponderCert into
        // adjustSignatureAlgorithm, which is static and so cannot see this method's locals
        // directly.
        SBOCSPServer_fpcNestedvarsClosure19 nestedVars = new SBOCSPServer_fpcNestedvarsClosure19();
        byte[] Resp = new byte[0];
        byte[][] Comps = new byte[0][];
        byte[] TmpBuf = new byte[0];
        int Result = 0;
        nestedVars.hiddenResponderCert = null;
        int c = 0;
        int TmpBufSize = 0;
        int Index = 0;
        int SigAlg = 0;
        nestedVars.self = this;
        // The configured signing storage is read once here. If it is null or empty, the
        // signing-certificates event may replace it after the request has been parsed.
        TElCustomCertStorage TmpCertStorage = getSigningCertStorage();

        try {
            // The license check runs before any input is touched, and failures surface as
            // EElLicenseError rather than as a result code.
            SBUtils.checkLicenseKey();
            if (!SBUtils.swSPackageIncluded(1)) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }

            // Starts as the full input length. The decoders take it by reference as the buffer
            // capacity and overwrite it with the number of bytes they actually decoded.
            TmpBufSize = (Request == null) ? 0 : Request.length;
            // Base64 text in Unicode form is tried first, then plain Base64. Anything else is
            // taken as binary DER and passed on through cloneArray.
            if (SBPEM.isBase64UnicodeSequence(Request, 0, (Request == null) ? 0 : Request.length)) {
                // The input length is a sufficient capacity because Base64 decodes to at most
                // three bytes per four characters. For example, a 100-character request yields at
                // most 75 bytes.
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf,
                        new byte[(Request == null) ? 0 : Request.length], false, true);
                byte[][] TmpBufRef = new byte[][]{TmpBuf};
                int[] TmpBufSizeRef = new int[]{TmpBufSize};
                SBEncoding.base64UnicodeDecode(Request, TmpBufRef, TmpBufSizeRef);
                TmpBuf = TmpBufRef[0];
                TmpBufSize = TmpBufSizeRef[0];
                // Trims the buffer to the decoded size reported by the decoder, so later length
                // checks and offsets see only real data. For example, 75 bytes out of a 100-byte
                // allocation.
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
            } else if (SBPEM.isBase64Sequence(Request, 0, (Request == null) ? 0 : Request.length)) {
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf,
                        new byte[(Request == null) ? 0 : Request.length], false, true);
                byte[][] TmpBufRef = new byte[][]{TmpBuf};
                int[] TmpBufSizeRef = new int[]{TmpBufSize};
                SBEncoding.base64Decode(Request, TmpBufRef, TmpBufSizeRef);
                TmpBuf = TmpBufRef[0];
                TmpBufSize = TmpBufSizeRef[0];
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
            } else {
                // Binary input is used as is, so FTBSOffset later indexes the same layout the
                // caller supplied.
                TmpBuf = SBUtils.cloneArray(Request);
            }

            // Without a certificate-check handler no status can be produced for any request. The
            // call therefore ends with code 79876 before parsing, and Reply.Value is not assigned.
            if (FOnCertificateCheck.method.code == null) {
                Result = 79876;
                return Result;
            }

            // An empty or null request, or Base64 that decodes to nothing, ends with code 79875,
            // again without setting Reply.Value.
            if (((TmpBuf == null) ? 0 : TmpBuf.length) == 0) {
                Result = 79875;
                return Result;
            }

            // Clears the per-call state so that entries, signature data or certificates from a
            // previous request cannot leak into this reply.
            nestedVars.ResponderCert = null;
            FCertReplies = new byte[0][];
            FRequestCertificates.clear();

            // Cleared before parsing so that an unsigned request leaves it empty. The
            // signed/unsigned decision further down depends on this.
            FSignatureValue = new byte[0];

            // Parses the decoded buffer, not Request, so the TBS offset it records matches TmpBuf.
            // Any malformed input throws EElOCSPError out of processRequest, with TmpBuf still
            // released by the outer finally. This call also runs the certificate-check event and
            // fills FCertReplies.
            readRequestFromASN1(TmpBuf);

            // The signing-certificates event is consulted only when no usable storage was
            // configured. Whatever it returns, including null, replaces TmpCertStorage.
            if ((TmpCertStorage == null) || (TmpCertStorage.getCount() == 0)) {
                if (FOnSigningCertificatesNeeded.method.code != null)
                    TmpCertStorage = FOnSigningCertificatesNeeded.invoke(this);
            }

            // The first certificate with a private key becomes the responder, so storage order
            // decides which one signs when several qualify.
            if (TmpCertStorage != null) {
                int LastIndex = TmpCertStorage.getCount() - 1;
                for (c = 0; c <= LastIndex; c++) {
                    if (TmpCertStorage.getCertificate(c).getPrivateKeyExists()) {
                        nestedVars.ResponderCert = TmpCertStorage.getCertificate(c);
                        break;
                    }
                }
                // A storage with no private-key certificate is treated like a missing storage and
                // yields code 79873.
                if (nestedVars.ResponderCert == null) {
                    Result = 79873;
                    return Result;
                }
            } else {
                Result = 79873;
                return Result;
            }

            // Copies the exact signed bytes of the request out of the decoded buffer, using the
            // offset and size that readRequestFromASN1 recorded. This must follow parsing and
            // precede validateSignature, which verifies FTBS. For example, offset 4 and size 120
            // copy TmpBuf[4..123].
            FTBS = (byte[]) system.fpc_setlength_dynarr_generic(FTBS, new byte[FTBSSize], false, true);
            SBUtils.sbMove(TmpBuf, FTBSOffset, FTBS, 0, FTBSSize);

            // A request that carries a signature is always verified, whether or not
            // FSignatureRequired is set. A failed check, or a missing signature when one is
            // required, produces an error reply built from the still-empty Resp and returns 79879.
            if (((FSignatureValue == null) ? 0 : FSignatureValue.length) > 0) {
                if (!validateSignature()) {
                    Reply.Value = SBOCSPServer.writeResponse(6, Resp);
                    Result = 79879;
                    return Result;
                }
            } else if (FSignatureRequired) {
                Reply.Value = SBOCSPServer.writeResponse(6, Resp);
                Result = 79879;
                return Result;
            }

            // Index is the next free slot in Comps. Each optional part grows the array by one
            // before filling it, so the component order is fixed by the order of these blocks.
            Index = 0;

            Comps = new byte[0][];

            // The version element is emitted only when the osoIncludeVersion bit is set in
            // FOptions. It is an INTEGER 0 wrapped in an explicit tag.
            if (SBOCSPServer.osoIncludeVersion == (SBOCSPServer.osoIncludeVersion & FOptions)) {
                Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[Index + 1][], false, true);
                Comps[Index] = SBASN1.writeExplicit(SBASN1.writeInteger(0, (byte) 2));
                Index++;
            }

            Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[Index + 1][], false, true);
            // A nonzero responder ID type uses the hash of the responder's public key inside an
            // OCTET STRING under context tag 0xA2. Zero uses the responder's subject name under
            // context tag 0xA1.
            if (getResponderIdType() != 0)
                Comps[Index] = SBASN1.writePrimitive((byte) -94,
                        SBASN1.writeOctetString(SBOCSPServer.publicKeyHash(nestedVars.ResponderCert)));
            else
                Comps[Index] = SBASN1.writePrimitive((byte) -95,
                        SBOCSPServer.writeName(nestedVars.ResponderCert.getSubjectRDN()));
            Index++;

            Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[Index + 1][], false, true);
            // The production time is the current UTC time at signing.
            Comps[Index] = SBASN1.writeGeneralizedTime(SBUtils.utcNow());
            Index++;

            Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[Index + 1][], false, true);
            // All single responses collected during parsing go into one SEQUENCE. A request with
            // an empty request list gives an empty SEQUENCE here.
            Comps[Index] = SBASN1.writeArraySequence(FCertReplies);
            Index++;

            // The nonce is echoed only when the request carried one. With both version and nonce
            // present Comps has five parts; with neither it has three.
            if (((FNonce == null) ? 0 : FNonce.length) > 0) {
                Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[Index + 1][], false, true);
                Comps[Index] = SBASN1.writePrimitive((byte) -95, SBOCSPServer.writeNonce(FNonce));
                Index++;
            }
            // Resp now holds the encoded response data, which is exactly what calculateSignature
            // signs. Comps is reused for the outer structure.
            Resp = SBASN1.writeArraySequence(Comps);

            // The outer structure has three slots (data, algorithm, signature), or four when
            // certificates are attached. Resizing may drop or add slots, but every slot kept is
            // overwritten below.
            if (!getIncludeCertificates())
                Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[3][], false, true);
            else
                Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, new byte[4][], false, true);

            Comps[0] = Resp;

            // The algorithm must be resolved before both the algorithm identifier and the
            // signature are written, so that the two always agree.
            SigAlg = adjustSignatureAlgorithm(nestedVars);
            Comps[1] = SBOCSPServer.writeHashAlgorithm(SBConstants.getOIDByAlgorithm(SigAlg),
                    nestedVars.ResponderCert.getKeyMaterial());
            // Signs the encoded Resp bytes with the responder's key and stores the result as a BIT
            // STRING. If no signer exists for SigAlg, the BIT STRING wraps an empty value.
            Comps[2] = SBASN1.writeBitString(calculateSignature(Resp, SigAlg, nestedVars.ResponderCert));
            if (getIncludeCertificates())
                Comps[3] = SBASN1.writePrimitive((byte) -96, writeCertificates(TmpCertStorage));

            try {
                // Status 0 wraps the signed structure. Resp is released in the finally block even
                // if encoding throws, after Reply.Value has taken the result.
                Resp = SBASN1.writeArraySequence(Comps);
                Reply.Value = SBOCSPServer.writeResponse(0, Resp);
            } finally {
                byte[][] RespRef = new byte[][]{Resp};
                SBUtils.releaseArray(RespRef);
                Resp = RespRef[0];
            }
            Result = 0;
            // The replies are cleared only on success. On the early error returns FCertReplies
            // keeps the entries built during parsing until the next call clears them.
            FCertReplies = new byte[0][];
            return Result;
        } finally {
            // Runs on every exit, including the early returns and exceptions from parsing or
            // signing.
            byte[][] TmpBufRef = new byte[][]{TmpBuf};
            SBUtils.releaseArray(TmpBufRef);
            TmpBuf = TmpBufRef[0];
            Resp = new byte[0];
            Comps = new byte[0][];
        }
    }

    // Picks a signature algorithm matching the responder key when none was set explicitly
    public static final int adjustSignatureAlgorithm(SBOCSPServer_fpcNestedvarsClosure19 parentFrame) {
        int Result = 0;
        // 32767 is the value the constructor stores in FSignatureAlgorithm. Only in that case is
        // the algorithm derived from the class of the responder's key material, and any other
        // value is returned unchanged. A key type not listed here gives 32767 back, which is
        // passed on as is. ResponderCert must be set, which processRequest ensures before calling.
        if (parentFrame.self.FSignatureAlgorithm == 32767) {
            if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElRSAKeyMaterial)
                Result = 3;
            else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElDSAKeyMaterial)
                Result = 5;
            else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElElGamalKeyMaterial)
                Result = 14;
            else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElECKeyMaterial)
                Result = 15;
            else
                Result = 32767;
        } else
            Result = parentFrame.self.FSignatureAlgorithm;
        return Result;
    }

    /**
     * Creates a signer for SigAlg through the public-key factory, binds it to the certificate's
     * key material and returns a detached signature over Data. If the factory yields no instance,
     * an empty array is returned.
     */
    protected final byte[] calculateSignature(byte[] Data, int SigAlg, TElX509Certificate Cert) {
        TElPublicKeyCryptoFactory Factory = null;
        TElPublicKeyCrypto Crypto = null;
        int Size = 0;
        byte[] Result = new byte[0];

        Result = new byte[0];
        // The factory is freed right after creating the instance; the signer it produced is used
        // and freed separately below.
        Factory = new TElPublicKeyCryptoFactory(null);
        try {
            Crypto = Factory.createInstance(SigAlg);
        } finally {
            Object[] os = new Object[1];
            os[0] = Factory;
            SBUtils.freeAndNil(os);
            Factory = (TElPublicKeyCryptoFactory) os[0];
        }
        if (Crypto != null) {
            try {
                // The signer receives the raw data rather than a precomputed hash.
                Crypto.setInputIsHash(false);
                Size = 0;
                // Each branch casts the key material to the type its signer expects, so a
                // certificate whose key does not match SigAlg throws ClassCastException here.
                if (Crypto instanceof TElRSAPublicKeyCrypto) {
                    ((TElRSAPublicKeyCrypto)Crypto).setKeyMaterial((TElRSAKeyMaterial)Cert.getKeyMaterial());
                    ((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
                } else if (Crypto instanceof TElDSAPublicKeyCrypto)
                    ((TElDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElDSAKeyMaterial)Cert.getKeyMaterial());
                else if (Crypto instanceof TElDHPublicKeyCrypto)
                    ((TElDHPublicKeyCrypto)Crypto).setKeyMaterial((TElDHKeyMaterial)Cert.getKeyMaterial());
                else if (Crypto instanceof TElECDSAPublicKeyCrypto)
                    ((TElECDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElECKeyMaterial)Cert.getKeyMaterial());
                else if (Crypto instanceof TElSRPPublicKeyCrypto)
                    ((TElSRPPublicKeyCrypto)Crypto).setKeyMaterial((TElSRPKeyMaterial)Cert.getKeyMaterial());
                else if (Crypto instanceof TElElGamalPublicKeyCrypto)
                    ((TElElGamalPublicKeyCrypto)Crypto).setKeyMaterial((TElElGamalKeyMaterial)Cert.getKeyMaterial());
                else
                    Crypto.setKeyMaterial(Cert.getKeyMaterial());

                // first call reports the required size, second one produces the signature
                Size = Crypto.signDetached(Data, 0, (Data == null) ? 0 : Data.length, Result, 0, Size);
                // The first call, with Size 0 and an empty Result, returns the needed length; the
                // buffer is then allocated to that length.
                Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[Size], false, true);
                Size = Crypto.signDetached(Data, 0, (Data == null) ? 0 : Data.length, Result, 0, Size);
                // Trimmed to the length the second call reports as written, so the returned array
                // holds only signature bytes.
                Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[Size], false, true);
            } finally {
                Object[] os = new Object[1];
                os[0] = Crypto;
                SBUtils.freeAndNil(os);
                Crypto = (TElPublicKeyCrypto) os[0];
            }
        }
        return Result;
    }

    /**
     * Serializes each certificate of the storage in index order and returns them as one DER
     * SEQUENCE. Certificates must be non-null; processRequest passes TmpCertStorage only after
     * checking it. An empty storage yields an empty SEQUENCE.
     */
    protected final byte[] writeCertificates(TElCustomCertStorage Certificates) {
        byte[] Result = new byte[0];

        byte[][] Buffers = new byte[0][];
        byte[] Buf = new byte[0];

        int i;
        TElX509Certificate Cert = null;
        try {
            // Buffers is preallocated to the certificate count so that slot i can be filled
            // directly in the loop.
            byte[][] NewBuffers = new byte[Certificates.getCount()][];
            system.fpc_initialize_array_dynarr(NewBuffers, 0);
            Buffers = (byte[][]) system.fpc_setlength_dynarr_generic(Buffers, NewBuffers, false, true);
            {
                i = 0;
                int _stop = Certificates.getCount() - 1;
                // The guard makes an empty storage skip the do-while entirely instead of reading
                // index 0.
                if (i <= _stop) {
                    do {
                        Cert = Certificates.getCertificate(i);
                        Buf = new byte[0];
                        // A fresh one-element holder receives each certificate's encoding, so one
                        // buffer is never shared between slots.
                        byte[][] BufRef = new byte[1][];
                        Cert.saveToBuffer(BufRef);
                        Buf = BufRef[0];
                        Buffers[i] = Buf;
                        i++;
                    } while (i <= _stop);
                }
            }
            Result = SBASN1.writeArraySequence(Buffers);
        } finally {
            Buffers = new byte[0][];
            Buf = new byte[0];
        }
        return Result;
    }

    /**
     * Parses a DER request of this shape: an outer SEQUENCE of one or two elements; a TBS SEQUENCE
     * with an optional [0] version, an optional [1] requestor name, a request list and optional
     * [2] extensions; and an optional [0] signature block. Results are written into fields, and
     * every structural mismatch ends in raiseInvalidFormatException.
     */
    protected final void readRequestFromASN1(byte[] Request) {
        SBOCSPServer_fpcNestedvarsClosure16 nestedVars = new SBOCSPServer_fpcNestedvarsClosure16();
        TElASN1ConstrainedTag Root = TElASN1ConstrainedTag.createInstance();

        TElASN1ConstrainedTag Req, TBS, Expl, SingleRequest, Seq, Ext, Sig;

        int CurrTagIndex = 0, CurrExtIndex = 0, Ver, i;

        byte[] AlgID = new byte[0];
        byte[] IssuerNameHash = new byte[0];
        byte[] IssuerKeyHash = new byte[0];
        byte[] Serial = new byte[0];
        byte[] ExtOID = new byte[0];
        byte[] ExtValue = new byte[0];
        byte[] Buf = new byte[0];

        TElCertificateOCSPCheckParams CCP = null;

        TElX509Certificate Cert = null;

        int Size, ReqLen;

        CCP = null;

        try {
            // A return of -1 means the buffer did not parse as one ASN.1 element. Any other value
            // is only tested against -1.
            ReqLen = Root.loadFromBufferSingle(Request, 0, (Request == null) ? 0 : Request.length);
            if (ReqLen == -1)
                raiseInvalidFormatException(nestedVars);

            // The buffer must hold exactly one top-level SEQUENCE (tag 48). The second argument of
            // checkType is true for constructed tags and false for primitive ones throughout this
            // method.
            if ((Root.getCount() != 1) || !Root.getField(0).checkType((byte) 48, true))
                raiseInvalidFormatException(nestedVars);

            Req = (TElASN1ConstrainedTag)Root.getField(0);
            // One element means an unsigned request; two means the second is the signature block
            // handled at the end.
            if ((Req.getCount() < 1) || (Req.getCount() > 2))
                raiseInvalidFormatException(nestedVars);

            if (!Req.getField(0).checkType((byte) 48, true))
                raiseInvalidFormatException(nestedVars);
            TBS = (TElASN1ConstrainedTag)Req.getField(0);
            CurrTagIndex = 0;
            if (TBS.getCount() <= CurrTagIndex)
                raiseInvalidFormatException(nestedVars);

            // Records where the TBS element sits in Request, header included. processRequest uses
            // these values to copy the signed bytes.
            FTBSOffset = (int)TBS.getTagOffset();
            FTBSSize = (int)TBS.getTagSize();

            // The version is optional. If present with one child, that child must be INTEGER 0; a
            // [0] with no children is skipped without a check.
            if (TBS.getField(CurrTagIndex).checkType((byte) -96, true)) {
                Expl = (TElASN1ConstrainedTag)TBS.getField(CurrTagIndex);
                if (Expl.getCount() == 1) {
                    if (!Expl.getField(0).checkType((byte) 2, false))
                        raiseInvalidFormatException(nestedVars);
                    Ver = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Expl.getField(0));
                    if (Ver != 0)
                        raiseInvalidFormatException(nestedVars);
                }
                CurrTagIndex++;
            }

            // Each optional element advances CurrTagIndex, and the index must still point inside
            // TBS before the next element is read.
            if (TBS.getCount() <= CurrTagIndex)
                raiseInvalidFormatException(nestedVars);

            if (TBS.getField(CurrTagIndex).checkType((byte) -95, true)) {
                Expl = (TElASN1ConstrainedTag)TBS.getField(CurrTagIndex);
                if (Expl.getCount() != 1) {
                    raiseInvalidFormatException(nestedVars);
                }
                // The requestor name is stored in FRequestorName when the [1] element holds
                // exactly one child.
                FRequestorName.loadFromTag(Expl.getField(0));
                CurrTagIndex++;
            }

            if (TBS.getCount() <= CurrTagIndex)
                raiseInvalidFormatException(nestedVars);

            // The request list is mandatory and must be a SEQUENCE. Each entry is one single
            // request.
            if (!TBS.getField(CurrTagIndex).checkType((byte) 48, true)) {
                raiseInvalidFormatException(nestedVars);
            } else {
                Expl = (TElASN1ConstrainedTag)TBS.getField(CurrTagIndex);
                {
                    i = 0;
                    int _stop = Expl.getCount() - 1;
                    if (i <= _stop) {
                        do {
                            if (!Expl.getField(i).checkType((byte) 48, true))
                                raiseInvalidFormatException(nestedVars);
                            else {
                                SingleRequest = (TElASN1ConstrainedTag)Expl.getField(i);
                                // A single request holds a CertID and at most one further element.
                                if ((SingleRequest.getCount() < 1) || (SingleRequest.getCount() > 2))
                                    raiseInvalidFormatException(nestedVars);

                                if (SingleRequest.getField(0).checkType((byte) 48, true)) {
                                    Seq = (TElASN1ConstrainedTag)SingleRequest.getField(0);
                                    // A CertID must have exactly four parts: hash algorithm,
                                    // issuer name hash, issuer key hash and serial number.
                                    if (Seq.getCount() != 4)
                                        raiseInvalidFormatException(nestedVars);
                                    // With the header switched off, FCertIDdata receives only the
                                    // CertID content. addToReply later re-wraps it in a SEQUENCE.
                                    Seq.setWriteHeader(false);
                                    // Two-pass save. A size of 0 makes the first call report the
                                    // needed length, the buffer is sized to it, and the second
                                    // call fills it and reports the bytes written.
                                    Size = 0;
                                    byte[][] CertIDRef = new byte[][]{FCertIDdata};
                                    int[] SizeRef = new int[]{Size};
                                    Seq.saveToBuffer(CertIDRef, SizeRef);
                                    FCertIDdata = CertIDRef[0];
                                    Size = SizeRef[0];
                                    FCertIDdata = (byte[]) system.fpc_setlength_dynarr_generic(FCertIDdata,
                                            new byte[Size], false, true);
                                    CertIDRef = new byte[][]{FCertIDdata};
                                    SizeRef = new int[]{Size};
                                    Seq.saveToBuffer(CertIDRef, SizeRef);
                                    FCertIDdata = CertIDRef[0];
                                    Size = SizeRef[0];
                                    FCertIDdata = (byte[]) system.fpc_setlength_dynarr_generic(FCertIDdata,
                                            new byte[Size], false, true);
                                    TElASN1CustomTag field = Seq.getField(0);
                                    byte[][] AlgIDRef = new byte[][]{AlgID};
                                    byte[][] AlgParamsRef = new byte[1][];
                                    // The algorithm OID is kept and its parameters are discarded.
                                    // A nonzero result means the identifier could not be read.
                                    int AlgResult = SBPKCS7Utils.processAlgorithmIdentifier(field, AlgIDRef,
                                            AlgParamsRef, false);
                                    AlgID = AlgIDRef[0];
                                    if (AlgResult != 0)
                                        raiseInvalidFormatException(nestedVars);

                                    // The two hashes must be OCTET STRINGs and the serial an
                                    // INTEGER. Their raw contents, without tag and length, are
                                    // what the event receives.
                                    if ((!Seq.getField(1).checkType((byte) 4, false)) ||
                                            (!Seq.getField(2).checkType((byte) 4, false)) ||
                                            (!Seq.getField(3).checkType((byte) 2, false)))
                                        raiseInvalidFormatException(nestedVars);
                                    IssuerNameHash = ((TElASN1SimpleTag)Seq.getField(1)).getContent();
                                    IssuerKeyHash = ((TElASN1SimpleTag)Seq.getField(2)).getContent();
                                    Serial = ((TElASN1SimpleTag)Seq.getField(3)).getContent();
                                }

                                // single request extensions are not processed
                                if (SingleRequest.getCount() == 2) {
                                }

                                // processRequest returns earlier when no handler is assigned, so
                                // CCP is always created and filled by the handler before it is
                                // read below.
                                if (FOnCertificateCheck.method.code != null) {
                                    CCP = new TElCertificateOCSPCheckParams();
                                    FOnCertificateCheck.invoke(this, AlgID, IssuerNameHash, IssuerKeyHash, Serial, CCP);
                                }

                                // addToReply takes its status values by reference through
                                // one-element arrays, and anything it stores there is copied back
                                // into CCP.
                                short[] CertStatus = new short[]{CCP.CertStatus};
                                int[] Reason = new int[]{CCP.Reason};
                                Date[] RevocationTime = new Date[]{CCP.RevocationTime};
                                Date[] ThisUpdate = new Date[]{CCP.ThisUpdate};
                                Date[] NextUpdate = new Date[]{CCP.NextUpdate};
                                // Must run in the same iteration as the CertID save above, because
                                // addToReply encodes whatever FCertIDdata holds at that moment.
                                addToReply(i, CertStatus, Reason, RevocationTime, ThisUpdate, NextUpdate);
                                CCP.CertStatus = CertStatus[0];
                                CCP.Reason = Reason[0];
                                CCP.RevocationTime = RevocationTime[0];
                                CCP.ThisUpdate = ThisUpdate[0];
                                CCP.NextUpdate = NextUpdate[0];
                            }
                            i++;
                        } while (i <= _stop);
                    }
                }
                CurrTagIndex++;
            }

            // The request extensions are an optional [2] element that wraps exactly one SEQUENCE
            // of extensions.
            if ((TBS.getCount() > CurrTagIndex) && TBS.getField(CurrTagIndex).checkType((byte) -94, true)) {
                Seq = (TElASN1ConstrainedTag)TBS.getField(CurrTagIndex);
                if ((Seq.getCount() != 1) || !Seq.getField(0).checkType((byte) 48, true)) {
                    raiseInvalidFormatException(nestedVars);
                } else {
                    Seq = (TElASN1ConstrainedTag) Seq.getField(0);
                    {
                        i = 0;
                        int _stop = Seq.getCount() - 1;
                        if (i <= _stop) {
                            do {
                                // Entries that are not SEQUENCEs are skipped silently rather than
                                // rejected.
                                if (Seq.getField(i).checkType((byte) 48, true)) {
                                    Ext = (TElASN1ConstrainedTag)Seq.getField(i);
                                    CurrExtIndex = 0;
                                    if (Ext.getCount() <= CurrExtIndex)
                                        raiseInvalidFormatException(nestedVars);
                                    // Reads the extension's OID, steps over a BOOLEAN if one
                                    // follows, and reads the OCTET STRING value.
                                    if (Ext.getField(CurrExtIndex).checkType((byte) 6, false)) {
                                        ExtOID = ((TElASN1SimpleTag)Ext.getField(CurrExtIndex)).getContent();
                                        CurrExtIndex++;
                                    }
                                    if (Ext.getCount() <= CurrExtIndex)
                                        raiseInvalidFormatException(nestedVars);
                                    if (Ext.getField(CurrExtIndex).checkType((byte) 1, false))
                                        CurrExtIndex++;

                                    if (Ext.getCount() <= CurrExtIndex)
                                        raiseInvalidFormatException(nestedVars);
                                    if (Ext.getField(CurrExtIndex).checkType((byte) 4, false))
                                        ExtValue = ((TElASN1SimpleTag)Ext.getField(CurrExtIndex)).getContent();
                                    // Only the nonce extension is used, and its value is kept as
                                    // FNonce for processRequest to echo. Any other extension is
                                    // read and ignored.
                                    if (SBUtils.compareContent(ExtOID, TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE)))
                                        FNonce = SBUtils.cloneArray(ExtValue);
                                }

                                i++;
                            } while (i <= _stop);
                        }
                    }
                }
            }
            // The optional signature block is a [0] holding a SEQUENCE of at least two elements:
            // algorithm and BIT STRING, then optionally the certificates.
            if (Req.getCount() == 2) {
                if (Req.getField(1).checkType((byte) -96, true)) {
                    if (!((TElASN1ConstrainedTag)Req.getField(1)).getField(0).checkType((byte) 48, true))
                        raiseInvalidFormatException(nestedVars);
                    Sig = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag)Req.getField(1)).getField(0);
                    if (Sig.getCount() < 2)
                        raiseInvalidFormatException(nestedVars);

                    TElASN1CustomTag field = Sig.getField(0);
                    byte[][] SignatureAlgRef = new byte[][]{FSignatureAlg};
                    byte[][] SignatureAlgParamsRef = new byte[][]{FSignatureAlgParams};
                    // The algorithm OID and its parameters are kept for validateSignature, which
                    // chooses the verifier and the PSS or DSA parameters from them.
                    int AlgResult = SBPKCS7Utils.processAlgorithmIdentifier(field, SignatureAlgRef,
                            SignatureAlgParamsRef, false);
                    FSignatureAlg = SignatureAlgRef[0];
                    FSignatureAlgParams = SignatureAlgParamsRef[0];
                    if (AlgResult != 0)
                        raiseInvalidFormatException(nestedVars);
                    if (!Sig.getField(1).checkType((byte) 3, false))
                        raiseInvalidFormatException(nestedVars);
                    else
                        FSignatureValue = ((TElASN1SimpleTag)Sig.getField(1)).getContent();
                    // drop the unused-bits byte of the BIT STRING
                    if (((FSignatureValue == null) ? 0 : FSignatureValue.length) > 0) {
                        // For example, content 00 AB CD becomes AB CD. A nonzero first byte leaves
                        // the value unchanged.
                        if ((FSignatureValue[0] & 0xFF) == 0)
                            FSignatureValue = SBUtils.cloneArray(FSignatureValue, 1, FSignatureValue.length - 1);
                    }
                    // Requester certificates sit in a [0] wrapping one SEQUENCE. Each entry is
                    // re-encoded with the same two-pass sizing and loaded into a single
                    // certificate object that is reused for every entry and freed after the loop.
                    if (Sig.getCount() == 3) {
                        if (Sig.getField(2).checkType((byte) -96, true)) {
                            Seq = (TElASN1ConstrainedTag)Sig.getField(2);
                            if (Seq.getCount() != 1 || !Seq.getField(0).checkType((byte) 48, true))
                                raiseInvalidFormatException(nestedVars);
                            else {
                                Seq = (TElASN1ConstrainedTag) Seq.getField(0);
                                Cert = new TElX509Certificate(null);
                                try {
                                    {
                                        i = 0;
                                        int _stop = Seq.getCount() - 1;
                                        if (i <= _stop) {
                                            do {
                                                Size = 0;
                                                TElASN1CustomTag field1 = Seq.getField(i);
                                                byte[][] BufRef = new byte[][]{Buf};
                                                int[] SizeRef = new int[]{Size};
                                                field1.saveToBuffer(BufRef, SizeRef);
                                                Buf = BufRef[0];
                                                Size = SizeRef[0];
                                                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf,
                                                        new byte[Size], false, true);
                                                TElASN1CustomTag field2 = Seq.getField(i);
                                                BufRef = new byte[][]{Buf};
                                                SizeRef = new int[]{Size};
                                                field2.saveToBuffer(BufRef, SizeRef);
                                                Buf = BufRef[0];
                                                Size = SizeRef[0];
                                                Cert.loadFromBuffer(Buf, 0, Size);
                                                // Adds the certificate just loaded to
                                                // FRequestCertificates, which validateSignature
                                                // reads to find the verifying certificate.
                                                FRequestCertificates.add(Cert, true);
                                                i++;
                                            } while (i <= _stop);
                                        }
                                    }
                                } finally {
                                    Object[] os = new Object[1];
                                    os[0] = Cert;
                                    SBUtils.freeAndNil(os);
                                    Cert = (TElX509Certificate) os[0];
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The parse tree is freed on every exit, including the exceptions raised for malformed
            // input.
            Object[] os = new Object[1];
            os[0] = Root;
            SBUtils.freeAndNil(os);
            Root = (TElASN1ConstrainedTag) os[0];
            AlgID = new byte[0];
            IssuerNameHash = new byte[0];
            IssuerKeyHash = new byte[0];
            Serial = new byte[0];
            ExtOID = new byte[0];
            ExtValue = new byte[0];
            Buf = new byte[0];
        }
    }

    public static final void raiseInvalidFormatException(SBOCSPServer_fpcNestedvarsClosure16 parentFrame) {
        // Always throws, with an empty message. In readRequestFromASN1, the statements after each
        // call to it therefore run only when the preceding check passed.
        throw new EElOCSPError("");
    }

    /**
     * Chooses a verifying certificate, builds a verifier for the request's signature algorithm and
     * checks FSignatureValue over FTBS. The signature-validate event may then override the
     * outcome. It returns false when no certificate or verifier is available, or when the PSS or
     * DSA parameters cannot be read, and the event is not called in those cases.
     */
    protected final boolean validateSignature() {
        TSBInteger HAlg = new TSBInteger();
        TSBInteger SaltSize = new TSBInteger();
        TSBInteger MGF = new TSBInteger();
        TSBInteger MGFHAlg = new TSBInteger();
        TSBInteger TrField = new TSBInteger();
        TSBInteger Size = new TSBInteger();
        TSBBoolean Res = new TSBBoolean();

        byte[] P = new byte[0];
        byte[] Q = new byte[0];
        byte[] G = new byte[0];
        byte[] Y = new byte[0];

        boolean Result = false;

        TElPublicKeyCrypto Crypto = null;
        TElPublicKeyCryptoFactory Factory = null;
        TElX509Certificate Cert = null;
        TElASN1ConstrainedTag Tag = null;

        try {
            SBUtils.checkLicenseKey();
            if (!SBUtils.swSPackageIncluded(1)) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }
            Result = false;
            Cert = null;
            // No embedded certificate asks the certificate-needed event, one certificate is used
            // directly, and several use the index returned by getChain(0). Index 0 is used when
            // there are no chains or that index is -1.
            if (((TElCustomCertStorage)getRequestCertificates()).getCount() <= 0) {
                if (((TSBOCSPCertificateNeededEvent)super.FOnCertificateNeeded).method.code != null)
                    Cert = ((TSBOCSPCertificateNeededEvent)super.FOnCertificateNeeded).invoke(this);
            } else if (((TElCustomCertStorage)getRequestCertificates()).getCount() == 1) {
                Cert = ((TElCustomCertStorage)getRequestCertificates()).getCertificate(0);
            } else if (((TElCustomCertStorage)getRequestCertificates()).getChainCount() == 0) {
                Cert = ((TElCustomCertStorage)getRequestCertificates()).getCertificate(0);
            } else if (((TElCustomCertStorage)getRequestCertificates()).getChain(0) == -1) {
                Cert = ((TElCustomCertStorage)getRequestCertificates()).getCertificate(0);
            } else {
                Cert = ((TElCustomCertStorage)getRequestCertificates()).getCertificate(((TElCustomCertStorage)getRequestCertificates()).getChain(0));
            }

            if (Cert != null) {
                Factory = new TElPublicKeyCryptoFactory(null);
                try {
                    // The factory is chosen by the algorithm OID taken from the request, not by
                    // FSignatureAlgorithm, which only governs how responses are signed.
                    Crypto = Factory.createInstance(FSignatureAlg);
                } finally {
                    Object[] os = new Object[1];
                    os[0] = Factory;
                    SBUtils.freeAndNil(os);
                    Factory = (TElPublicKeyCryptoFactory) os[0];
                }
                if (Crypto != null) {
                    Crypto.setInputIsHash(false);
                    // The hash algorithm is derived from the same OID, so the verifier hashes FTBS
                    // itself.
                    Crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(FSignatureAlg));
                    if (Crypto instanceof TElRSAPublicKeyCrypto) {
                        ((TElRSAPublicKeyCrypto)Crypto).setKeyMaterial((TElRSAKeyMaterial)Cert.getKeyMaterial());
                        ((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
                        // RSASSA-PSS
                        if (SBConstants.getAlgorithmByOID(FSignatureAlg, false) == 11) {
                            // PSS verification needs the salt size, hash, trailer field and MGF
                            // hash taken from the algorithm parameters. Unreadable parameters
                            // return false before verification.
                            if (!TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, FSignatureAlgParams, 0,
                                    (FSignatureAlgParams == null) ? 0 : FSignatureAlgParams.length, HAlg, SaltSize, MGF,
                                    MGFHAlg, TrField))
                                return Result;
                            ((TElRSAKeyMaterial)((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial()).setSaltSize(
                                    TSBInteger.assign(SaltSize));
                            ((TElRSAKeyMaterial)((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial()).setHashAlgorithm(
                                    TSBInteger.assign(HAlg));
                            ((TElRSAKeyMaterial)((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial()).setTrailerField(
                                    TSBInteger.assign(TrField));
                            ((TElRSAKeyMaterial)((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial()).setMGFAlgorithm(
                                    TSBInteger.assign(MGFHAlg));
                        }
                    }
                    else if (Crypto instanceof TElDSAPublicKeyCrypto) {
                        ((TElDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElDSAKeyMaterial)Cert.getKeyMaterial());
                        // DSA domain parameters come from the signature algorithm parameters, a
                        // SEQUENCE of exactly three INTEGERs read as P, Q and G.
                        Tag = TElASN1ConstrainedTag.createInstance();
                        boolean ParamsRead;
                        try {
                            if (Tag.loadFromBuffer(FSignatureAlgParams) && Tag.getField(0).checkType((byte) 48, true) &&
                                    ((TElASN1ConstrainedTag)Tag.getField(0)).getCount() == 3 &&
                                    ((TElASN1ConstrainedTag)Tag.getField(0)).getField(0).checkType((byte) 2, false) &&
                                    ((TElASN1ConstrainedTag)Tag.getField(0)).getField(1).checkType((byte) 2, false) &&
                                    ((TElASN1ConstrainedTag)Tag.getField(0)).getField(2).checkType((byte) 2, false)) {
                                P = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(0)).getContent());
                                Q = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(1)).getContent());
                                G = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(2)).getContent());

                                /* load public key part from the certificate */
                                TSBInteger.assign(0).fpcDeepCopy(Size);
                                // Size is set to 0 first, so the first savePublic reports the
                                // length of the encoded public key. Y is then sized to it and
                                // filled by the second call.
                                Cert.getKeyMaterial().savePublic(Y, 0, Size);
                                Y = (byte[]) system.fpc_setlength_dynarr_generic(Y,
                                        new byte[TSBInteger.assign(Size)], false, true);
                                Cert.getKeyMaterial().savePublic(Y, 0, Size);

                                /* extract the Y value from the encoded public key */
                                Tag.clear();
                                // The encoded public key must parse as an INTEGER, which becomes
                                // Y. Together with P, Q and G it is imported into the verifier's
                                // key material.
                                if (Tag.loadFromBuffer(Y) && Tag.getField(0).checkType((byte) 2, false)) {
                                    Y = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)Tag.getField(0)).getContent());

                                    ((TElDSAKeyMaterial)((TElDSAPublicKeyCrypto)Crypto).getKeyMaterial()).importPublicKey(P, 0, (P == null) ? 0 : P.length,
                                            Q, 0, (Q == null) ? 0 : Q.length, G, 0, (G == null) ? 0 : G.length,
                                            Y, 0, (Y == null) ? 0 : Y.length);
                                    ParamsRead = true;
                                } else
                                    ParamsRead = false;
                            } else
                                ParamsRead = false;
                        } finally {
                            Object[] os = new Object[1];
                            os[0] = Tag;
                            SBUtils.freeAndNil(os);
                            Tag = (TElASN1ConstrainedTag) os[0];
                        }
                        // Any failure while reading P, Q, G or Y returns false after the temporary
                        // tag has been freed.
                        if (!ParamsRead)
                            return Result;
                    }
                    else if (Crypto instanceof TElDHPublicKeyCrypto) {
                        ((TElDHPublicKeyCrypto)Crypto).setKeyMaterial((TElDHKeyMaterial)Cert.getKeyMaterial());
                    }
                    else if (Crypto instanceof TElECDSAPublicKeyCrypto) {
                        ((TElECDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElECKeyMaterial)Cert.getKeyMaterial());
                    }
                    else if (Crypto instanceof TElSRPPublicKeyCrypto) {
                        ((TElSRPPublicKeyCrypto)Crypto).setKeyMaterial((TElSRPKeyMaterial)Cert.getKeyMaterial());
                    }
                    else if (Crypto instanceof TElElGamalPublicKeyCrypto) {
                        ((TElElGamalPublicKeyCrypto)Crypto).setKeyMaterial((TElElGamalKeyMaterial)Cert.getKeyMaterial());
                    }
                    else
                        Crypto.setKeyMaterial(Cert.getKeyMaterial());
                    try {
                        // Only an ordinal result of 0 counts as a valid signature; any other
                        // result gives false.
                        if (Crypto.verifyDetached(FTBS, 0, (FTBS == null) ? 0 : FTBS.length,
                                FSignatureValue, 0, (FSignatureValue == null) ? 0 : FSignatureValue.length).fpcOrdinal() != 0)
                            Result = false;
                        else
                            Result = true;
                    } finally {
                        Object[] os = new Object[1];
                        os[0] = Crypto;
                        SBUtils.freeAndNil(os);
                        Crypto = (TElPublicKeyCrypto) os[0];
                    }

                    // The handler receives the computed result in Res and may change it, and its
                    // value is what the method returns.
                    if (FOnSignatureValidate.method.code != null) {
                        TSBBoolean.assign(Result).fpcDeepCopy(Res);
                        FOnSignatureValidate.invoke(this, Res);
                        Result = TSBBoolean.assign(Res);
                    }
                }
            }
            return Result;
        } finally {
            P = new byte[0];
            Q = new byte[0];
            G = new byte[0];
            Y = new byte[0];
        }
    }

    /**
     * Zero puts the responder's subject name in the responder ID, and any other value puts the
     * hash of its public key there.
     */
    public short getResponderIdType() {
        short result = 0;
        result = FResponderIdType;
        return result;
    }

    public void setResponderIdType(short __fpc_newval__) {
        FResponderIdType = __fpc_newval__;
    }

    /**
     * Holds the certificates embedded in the last parsed request. It is cleared at the start of
     * each processRequest call.
     */
    public TElMemoryCertStorage getRequestCertificates() {
        TElMemoryCertStorage result = null;
        result = FRequestCertificates;
        return result;
    }

    public int getSignatureAlgorithm() {
        int result = 0;
        result = FSignatureAlgorithm;
        return result;
    }

    /**
     * The value 32767 makes processRequest derive the signing algorithm from the responder's key
     * type.
     */
    public void setSignatureAlgorithm(int __fpc_newval__) {
        FSignatureAlgorithm = __fpc_newval__;
    }

    public Date getProducedAt() {
        Date result = null;
        result = FProducedAt;
        return result;
    }

    /**
     * Stores the value in FProducedAt, whose constructor default is OLE Automation date 0.
     */
    public void setProducedAt(Date __fpc_newval__) {
        FProducedAt = __fpc_newval__;
    }

    /*!<
    Specifies whether OCSP requests must be signed.
    */
    public boolean getSignatureRequired() {
        boolean result = false;
        result = FSignatureRequired;
        return result;
    }

    /**
     * When true, an unsigned request is answered with an error reply and code 79879. A signed
     * request is verified whatever this is set to.
     */
    public void setSignatureRequired(boolean __fpc_newval__) {
        FSignatureRequired = __fpc_newval__;
    }

    public int getOptions() {
        int result = 0;
        result = FOptions;
        return result;
    }

    /**
     * A bit set; osoIncludeVersion adds the version element to response data.
     */
    public void setOptions(int __fpc_newval__) {
        FOptions = __fpc_newval__;
    }

    public int getIssuerHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setIssuerHashAlgorithm(int __fpc_newval__) {
        FHashAlgorithm = __fpc_newval__;
    }

    public TSBCertificateOCSPCheckEvent getOnCertificateCheck() {
        // Returns a new event object filled from the stored handler by fpcDeepCopy, rather than
        // the field itself.
        TSBCertificateOCSPCheckEvent result = new TSBCertificateOCSPCheckEvent();
        ((FpcBaseProcVarType) FOnCertificateCheck).fpcDeepCopy(result);
        return result;
    }

    /**
     * Writes the given handler into the existing field object instead of replacing it, so the
     * object created by the constructor is kept.
     */
    public void setOnCertificateCheck(TSBCertificateOCSPCheckEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnCertificateCheck);
    }

    public TSBOCSPSignatureValidateEvent getOnSignatureValidate() {
        TSBOCSPSignatureValidateEvent result = new TSBOCSPSignatureValidateEvent();
        ((FpcBaseProcVarType) FOnSignatureValidate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSignatureValidate(TSBOCSPSignatureValidateEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnSignatureValidate);
    }

    public TSBOCSPSigningCertificatesNeededEvent getOnSigningCertificatesNeeded() {
        TSBOCSPSigningCertificatesNeededEvent result = new TSBOCSPSigningCertificatesNeededEvent();
        ((FpcBaseProcVarType) FOnSigningCertificatesNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnSigningCertificatesNeeded(TSBOCSPSigningCertificatesNeededEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnSigningCertificatesNeeded);
    }

    /**
     * Creates the three event holders up front, so the method.code checks in processRequest and
     * validateSignature always have an object to test.
     */
    public TElOCSPServer() {
        super();
        FOnCertificateCheck = new TSBCertificateOCSPCheckEvent();
        FOnSignatureValidate = new TSBOCSPSignatureValidateEvent();
        FOnSigningCertificatesNeeded = new TSBOCSPSigningCertificatesNeededEvent();
        // Certificates are attached to responses by default.
        FIncludeCertificates = true;
        FRequestCertificates = new TElMemoryCertStorage(null);
        FSignatureRequired = false;
        FProducedAt = SBUtils.dateTimeFromOADate(0.0);
        FOptions = 0;
        FHashAlgorithm = 28929;
        // 32767 means no explicit choice, and adjustSignatureAlgorithm derives the algorithm from
        // the key.
        FSignatureAlgorithm = 32767;
    }

    /*!<
    OCSP requester certificates
    */
    TElMemoryCertStorage FRequestCertificates;

    /*!<
    Called when server determines if it can serve request for a certain certificate.
    */
    protected TSBCertificateOCSPCheckEvent FOnCertificateCheck;

    /*!<
    Called when OCSP request is checked for signature.
    */
    protected TSBOCSPSignatureValidateEvent FOnSignatureValidate;

    /*!<
    Called when no signing certificates are available.
    */
    protected TSBOCSPSigningCertificatesNeededEvent FOnSigningCertificatesNeeded;

    /*!<
    Defines whether ResponderID field will contain name or key hash.
    */
    protected short FResponderIdType;

    /*!<
    Nonce extension value.
    */
    protected byte[] FNonce;

    /*!<
    Serialized CertID value.
    */
    protected byte[] FCertIDdata;

    /*!<
    Array of single replies.
    */
    protected byte[][] FCertReplies;

    protected byte[] FSigAlgorithm;

    /*!<
    Hashing algorithm to use for issuer-based operations
    */
    protected int FHashAlgorithm;

    protected byte[] FSigValue;

    /*!<
    Offset of the enclosing request ToBeSigned field.
    */
    protected int FTBSOffset;

    /*!<
    Size of the enclosing request ToBeSigned field.
    */
    protected int FTBSSize;

    /*!<
    Enclosed request ToBeSigned field value.
    */
    protected byte[] FTBS;

    /*!<
    Signature value of the enclosing request.
    */
    protected byte[] FSignatureValue;

    /*!<
    Signature algorithm field value of the enclosing request.
    */
    protected byte[] FSignatureAlg;

    /*!<
    Signature algorithm parameters (if any) of the enclosing request.
    */
    protected byte[] FSignatureAlgParams;

    /*!<
    Specifies whether OCSP requests must be signed.
    */
    protected boolean FSignatureRequired;

    /*!<
    Signature algorithm used to sign responses.
    */
    protected int FSignatureAlgorithm;

    protected Date FProducedAt;

    /*!<
    Options modifying the behaviour of the OCSP server.
    */
    protected int FOptions;

    /**
     * Builds one single response from FCertIDdata, the status, thisUpdate and an optional
     * nextUpdate, and appends it to FCertReplies. The status values arrive in one-element arrays;
     * only RevocationTime and Reason are stored in the closure, for revokedInfo to read.
     */
    protected final void addToReply(int CertID, short[] CertStatus, int[] Reason, Date[] RevocationTime,
            Date[] ThisUpdate, Date[] NextUpdate) {
        SBOCSPServer_fpcNestedvarsClosure15 nestedVars = new SBOCSPServer_fpcNestedvarsClosure15();
        byte[][] Comps = new byte[0][];
        byte[] CertIDSeq = new byte[0];
        byte[] Empty = new byte[0];
        nestedVars.Reason = Reason;
        nestedVars.RevocationTime = RevocationTime;
        try {
            byte[][] NewComps = new byte[3][];
            system.fpc_initialize_array_dynarr(NewComps, 0);
            Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, NewComps, false, true);
            CertIDSeq = SBASN1.writePrimitive((byte) 48, FCertIDdata);
            Comps[0] = CertIDSeq;
            Empty = new byte[0];
            short Status = CertStatus[0];
            // Status 0 gives an empty primitive under tag 0x80, and status 1 gives the structure
            // built by revokedInfo. Any other value, negative ones included, gives an empty
            // primitive under tag 0x82. For example, 2 and -1 both end as 0x82.
            if (Status >= 0) {
                if (Status == 0) {
                    Comps[1] = SBASN1.writePrimitive((byte) -128, Empty);
                } else {
                    switch (Status - 1) {
                        case 0:
                            Comps[1] = revokedInfo(nestedVars);
                            break;
                        default:
                            Comps[1] = SBASN1.writePrimitive((byte) -126, Empty);
                            break;
                    }
                }
            } else {
                Comps[1] = SBASN1.writePrimitive((byte) -126, Empty);
            }
            Comps[2] = SBASN1.writeGeneralizedTime(ThisUpdate[0]);
            // nextUpdate is written only when its OLE date differs from 0. A handler that leaves
            // that value unset gets a three-part entry.
            if (SBUtils.dateTimeToOADate(NextUpdate[0]) != 0.0) {
                byte[][] ExtendedComps = new byte[4][];
                system.fpc_initialize_array_dynarr(ExtendedComps, 0);
                Comps = (byte[][]) system.fpc_setlength_dynarr_generic(Comps, ExtendedComps, false, true);
                Comps[3] = SBASN1.writeExplicit(SBASN1.writeGeneralizedTime(NextUpdate[0]));
            }
            // Grows the reply list by one slot, keeping the earlier entries, and puts the new
            // entry in the last slot. For example, with two entries the new one lands at index 2.
            byte[][] NewReplies = new byte[((FCertReplies == null) ? 0 : FCertReplies.length) + 1][];
            system.fpc_initialize_array_dynarr(NewReplies, 0);
            FCertReplies = (byte[][]) system.fpc_setlength_dynarr_generic(FCertReplies, NewReplies, false, true);
            byte[] Reply = SBASN1.writeArraySequence(Comps);
            FCertReplies[((FCertReplies == null) ? 0 : FCertReplies.length) - 1] = Reply;
        } finally {
            CertIDSeq = new byte[0];
            Empty = new byte[0];
        }
    }

    /**
     * Encodes the revocation time, adds the reason only when Reason exceeds 1, and wraps the items
     * under constructed tag 0xA1. Reasons 0 and 1 therefore produce a time-only structure.
     */
    public static final byte[] revokedInfo(SBOCSPServer_fpcNestedvarsClosure15 parentFrame) {
        byte[] Result = new byte[0];
        byte[] ReasonData = new byte[0];
        byte[][] Items = new byte[0][];
        try {
            byte[][] NewItems = new byte[1][];
            system.fpc_initialize_array_dynarr(NewItems, 0);
            Items = (byte[][]) system.fpc_setlength_dynarr_generic(Items, NewItems, false, true);
            Items[0] = SBASN1.writeGeneralizedTime(parentFrame.RevocationTime[0]);
            if (parentFrame.Reason[0] > 1) {
                ReasonData = (byte[]) system.fpc_setlength_dynarr_generic(ReasonData, new byte[3], false, true);
                // The reason flag is turned into its enumerated value by reasonFlagToEnum, written
                // with tag 10, and then wrapped under context tag 0xA0.
                ReasonData = SBASN1.writeInteger(SBOCSPCommon.reasonFlagToEnum(parentFrame.Reason[0]), (byte) 10);
                byte[][] ExtendedItems = new byte[2][];
                system.fpc_initialize_array_dynarr(ExtendedItems, 0);
                Items = (byte[][]) system.fpc_setlength_dynarr_generic(Items, ExtendedItems, false, true);
                Items[1] = SBASN1.writePrimitive((byte) -96, ReasonData);
            }
            Result = SBASN1.writePrimitiveArraySeq((byte) -95, Items);
        } finally {
            ReasonData = new byte[0];
            Items = new byte[0][];
        }
        return Result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
