/*
 * Builds, signs and encodes X.509 certificates on top of the base certificate class, and adds
 * simple message signing and verification with the certificate. Each generate path first checks
 * the license. It then fills FGenPublicKeyAlgorithm, FGenSignatureAlgorithm and
 * FGenSigningKeyAlgorithm through setupAlgorithmIdentifiers and checks them with
 * algorithmsCorrespond. Next it obtains key material in FGenKeyMaterial, either by generating it
 * or by taking the preserved key, and ends in finishGeneration. finishGeneration moves that key
 * into FKeyMaterial, picks the signing key, fills the key identifiers and calls
 * internalSaveToBuffer, which, while FGenerate is set, encodes the TBS part through the write
 * methods and signs it before the result is parsed back. beginGenerate and endGenerate split the
 * same flow around a background RSA or DSA key computation held in FGenerationToken, and a
 * configured CA certificate supplies both the issuer name and the signing key.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElX509Error;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKIAsync;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDHAlgorithmIdentifier;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAAlgorithmIdentifier;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElDistributionPoint;
import ObnoRix.Base.TElECAlgorithmIdentifier;
import ObnoRix.Base.TElECDSAAlgorithmIdentifier;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST3411WithGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElGOST94PublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElPublicKeyAsyncCalculator;
import ObnoRix.Base.TElPublicKeyComputationToken;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAOAEPAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElSinglePolicyInformation;
import ObnoRix.Base.TElSinglePolicyQualifier;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

public class TElX509CertificateEx extends TElX509Certificate 
{
	
/**
 * Set by updateGenerationParams when the key comes from a certificate request. While it is true,
 * setupAlgorithmIdentifiers keeps the algorithms the caller passed instead of falling back to the
 * preserved key's own algorithms.
 */
protected boolean FGeneratingFromRequest;
/**
 * When true, generation reuses FKeyMaterial instead of creating a new key pair. generate then
 * requires that key to exist and, unless a CA signs, to contain its secret part.
 */
protected boolean FPreserveKeyMaterial;
/**
 * Algorithm of the key that will produce the signature. It is the new key's own algorithm for a
 * self-signed certificate, or a clone of the CA's public key identifier, and algorithmsCorrespond
 * compares it against FGenSignatureAlgorithm.
 */
protected TElAlgorithmIdentifier FGenSigningKeyAlgorithm;
/**
 * Identifier written into SubjectPublicKeyInfo; its subclass decides which key material class
 * generateKeyMaterial creates and which public key encoder writeSubjectPublicKey calls. It is
 * owned here and freed before each replacement.
 */
protected TElAlgorithmIdentifier FGenPublicKeyAlgorithm;
/**
 * Signature identifier written twice, inside the TBS part and after it; writeSignatureValue
 * chooses its signer class from this identifier's subclass.
 */
protected TElAlgorithmIdentifier FGenSignatureAlgorithm;
/**
 * Key produced during generation and held until finishGeneration. finishGeneration hands it to
 * FKeyMaterial and sets this field to null, so ownership passes exactly once.
 */
protected TElPublicKeyMaterial FGenKeyMaterial;
/**
 * Switches internalSaveToBuffer from copying the stored encoding to building and signing a fresh
 * one. It is set for the length of a generate call, and from beginGenerate until finishGeneration.
 */
protected boolean FGenerate;
/**
 * Token for the background key computation started by beginGenerate; endGenerate and
 * cancelGeneration both free it and set it back to null.
 */
protected TElPublicKeyComputationToken FGenerationToken;
/**
 * Key identifier assigned to new key material before generation; an empty array means none is
 * assigned.
 */
protected byte[] FAltKeyID;
/**
 * Hash constant that composeSigAlgorithmFromPKAndHashAlgorithms uses to pick a signature
 * algorithm. The constructor's 32767 matches no case there, so each key family falls back to its
 * default.
 */
protected int FPreferredHashAlg;
/**
 * Handed to the extension writer when writeTBSCertificate encodes the extensions.
 */
protected boolean FSaveDefaultASN1Tags;
/**
 * Makes the CA's subject the issuer of the certificate being built. Each named issuer field is
 * copied from the CA subject name, and FIssuerRDN takes the CA subject RDN, which writeIssuer
 * prefers whenever it is non-empty. FCAKeyIdentifier takes the CA's subject key identifier. Both
 * setCACertificate overloads call this after loading the CA.
 */
protected final void adjustCACertificateProperties() {
    TName name = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name);
    super.FNewIssuer.Country = name.Country;
    TName name1 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name1);
    super.FNewIssuer.StateOrProvince = name1.StateOrProvince;
    TName name2 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name2);
    super.FNewIssuer.Locality = name2.Locality;
    TName name3 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name3);
    super.FNewIssuer.Organization = name3.Organization;
    TName name4 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name4);
    super.FNewIssuer.OrganizationUnit = name4.OrganizationUnit;
    TName name5 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name5);
    super.FNewIssuer.CommonName = name5.CommonName;
    TName name6 = new TName();
    super.FCACert.getSubjectName().fpcDeepCopy(name6);
    super.FNewIssuer.EMailAddress = name6.EMailAddress;
    super.FIssuerRDN.assign(super.FCACert.getSubjectRDN());
    // Bit 2 of the included set marks the subject key identifier extension. Without it the CA key
    // identifier is an empty array, and that value is what finishGeneration copies into an empty
    // authority key identifier of a CA-signed certificate.
    if ((super.FCACert.getExtensions().getIncluded() & 2) != 2) {
        super.FCAKeyIdentifier = SBUtils.emptyArray();
    } else {
        super.FCAKeyIdentifier = SBUtils.cloneArray(super.FCACert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
    }
}

/**
 * Hands a request's key to this certificate. The key becomes FKeyMaterial and is owned from here
 * on. Both flags are set, so generation reuses that key rather than creating one, and
 * setupAlgorithmIdentifiers keeps the identifiers the caller passes rather than the key's own.
 */
protected final void updateGenerationParams(TElPublicKeyMaterial KeyMaterial) {
    super.FKeyMaterial = KeyMaterial;
    FGeneratingFromRequest = true;
    FPreserveKeyMaterial = true;
}

/**
 * Only defers to the base class; the generation identifiers, FGenKeyMaterial and the flags of this
 * class are left as they are.
 */
protected void clearData() {
    super.clearData();
}

/**
 * Resolves one algorithm constant into new public key, signature and signing key identifiers.
 * getKeyAndSignatureAlgorithm splits the constant, a preserved key or a CA can override parts of
 * the result, old identifiers are freed, and new ones are created from the final constants. A
 * constant that still resolves to 32767 throws before anything is freed.
 */
protected final void setupAlgorithmIdentifiers(int Algorithm) {
    int KeyAlg = 0;
    int SigAlg = 0;
    int Tmp = 0;
    KeyAlg = 0;
    SigAlg = 0;
    Tmp = 0;
    int prefHash = FPreferredHashAlg;
    int[] keyOut = new int[1];
    keyOut[0] = KeyAlg;
    int[] sigOut = new int[1];
    sigOut[0] = SigAlg;
    // The one-element arrays carry the two results back from getKeyAndSignatureAlgorithm, which
    // writes element 0 of each.
    getKeyAndSignatureAlgorithm(Algorithm, prefHash, keyOut, sigOut);
    KeyAlg = keyOut[0];
    SigAlg = sigOut[0];
    TElX509CertificateEx self = this;
    // A preserved key outside the request path wins over the requested algorithm: when the
    // normalized constants differ, the certificate's current public key and signature algorithms
    // are used instead, so the new identifiers always fit the key that is kept.
    if (self.FPreserveKeyMaterial && !self.FGeneratingFromRequest && SBConstants.normalizeAlgorithmConstant(((TElX509Certificate) this).getPublicKeyAlgorithm()) != SBConstants.normalizeAlgorithmConstant(KeyAlg)) {
        KeyAlg = ((TElX509Certificate) this).getPublicKeyAlgorithm();
        SigAlg = ((TElX509Certificate) this).getSignatureAlgorithm();
    }

    // When a CA signs, the signature algorithm follows from the CA's key, and Tmp receives the CA
    // key constant only to be discarded. For example, requesting key constant 6, whose own
    // signature slot is 32767, still gets a usable signature when the CA key constant is 0:
    // getKeyAndSignatureAlgorithm(0, prefHash) composes one from the preferred hash.
    if (super.FCAAvailable) {
        int publicKeyAlgorithm = super.FCACert.getPublicKeyAlgorithm();
        int prefHash1 = FPreferredHashAlg;
        int[] keyOut2 = new int[1];
        keyOut2[0] = Tmp;
        int[] sigOut2 = new int[1];
        sigOut2[0] = SigAlg;
        getKeyAndSignatureAlgorithm(publicKeyAlgorithm, prefHash1, keyOut2, sigOut2);
        Tmp = keyOut2[0];
        SigAlg = sigOut2[0];
    }

    // 32767 is the marker that getKeyAndSignatureAlgorithm and
    // composeSigAlgorithmFromPKAndHashAlgorithms return for no match. Without a CA, constants 6
    // and 12 end here every time, because their signature slot is 32767.
    if ((KeyAlg == 32767) || (SigAlg == 32767)) {
        throw new EElX509Error("Unknown algorithm");
    }

    // Identifiers left from an earlier call are freed before replacement; freeAndNil clears the
    // slot through the one-element array, and the null is written back to the field.
    if (FGenPublicKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenPublicKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenPublicKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenSignatureAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSignatureAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSignatureAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenSigningKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSigningKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }

    // createByAlgorithm picks the identifier subclass for the constant. The instanceof checks in
    // generateKeyMaterial, writeSubjectPublicKey and writeSignatureValue all depend on that
    // subclass.
    FGenPublicKeyAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, KeyAlg);
    FGenSignatureAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigAlg);
    // The two key constants that generateKeyMaterial turns into GOST 94 and GOST 2001 key material
    // get a default public key parameter set here, which loadParameters then reads during key
    // generation.
    switch (KeyAlg) {
        case 23:
            ((TElGOST3410AlgorithmIdentifier) FGenPublicKeyAlgorithm).setPublicKeyParamSet(TByteArrayConst.assign(SBConstants.SB_OID_GOST_R3410_1994_PARAM_CP_A));
            break;
        case 24:
            ((TElGOST3410AlgorithmIdentifier) FGenPublicKeyAlgorithm).setPublicKeyParamSet(TByteArrayConst.assign(SBConstants.SB_OID_EC_GOST_CP_A));
            break;
    }

    // The signing key identifier mirrors whoever signs: a new identifier for the new key when
    // self-signed, otherwise a clone of the CA's public key identifier.
    if (!super.FCAAvailable) {
        FGenSigningKeyAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, KeyAlg);
    } else {
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) super.FCACert.getPublicKeyAlgorithmIdentifier().clone();
    }
}

/**
 * Identifier-based counterpart of the constant variant. The arguments are cloned, so the caller
 * keeps ownership of them. Here the CA does not change the signature algorithm; a signature that
 * the CA key cannot produce is caught afterwards by algorithmsCorrespond in generate.
 */
protected final void setupAlgorithmIdentifiers(TElAlgorithmIdentifier KeyAlgorithm, TElAlgorithmIdentifier SignatureAlgorithm) {
    TElX509CertificateEx self = this;
    // Same preserved-key rule as the constant variant. Outside the request path, a preserved key
    // whose normalized algorithm differs from KeyAlgorithm replaces both arguments with the
    // certificate's current identifiers.
    if (self.FPreserveKeyMaterial && !self.FGeneratingFromRequest && SBConstants.normalizeAlgorithmConstant(((TElX509Certificate) this).getPublicKeyAlgorithm()) != SBConstants.normalizeAlgorithmConstant(KeyAlgorithm.getAlgorithm())) {
        KeyAlgorithm = ((TElX509Certificate) this).getPublicKeyAlgorithmIdentifier();
        SignatureAlgorithm = ((TElX509Certificate) this).getSignatureAlgorithmIdentifier();
    }

    // A null identifier, whether passed in or returned by the getters above, stops generation
    // before any old identifier is freed.
    if ((KeyAlgorithm == null) || (SignatureAlgorithm == null)) {
        throw new EElX509Error("Unknown algorithm");
    }

    if (FGenPublicKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenPublicKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenPublicKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenSignatureAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSignatureAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSignatureAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenSigningKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSigningKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }

    FGenPublicKeyAlgorithm = (TElAlgorithmIdentifier) KeyAlgorithm.clone();
    FGenSignatureAlgorithm = (TElAlgorithmIdentifier) SignatureAlgorithm.clone();
    if (!super.FCAAvailable) {
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) KeyAlgorithm.clone();
    } else {
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) super.FCACert.getPublicKeyAlgorithmIdentifier().clone();
    }
}

/**
 * Returns only the signature half of getKeyAndSignatureAlgorithm; the key half is discarded. For
 * example, key constant 21 with preferred hash 28932 gives 18, and an unmatched key constant gives
 * 32767.
 */
protected final int selectSignatureAlgorithm(int KeyAlgorithm, int PrefHashAlg) {
    int result = 0;
    int KeyAlg = 0;
    int SigAlg = 0;
    KeyAlg = 0;
    SigAlg = 0;
    int[] keyOut = new int[1];
    keyOut[0] = KeyAlg;
    int[] sigOut = new int[1];
    sigOut[0] = SigAlg;
    getKeyAndSignatureAlgorithm(KeyAlgorithm, PrefHashAlg, keyOut, sigOut);
    KeyAlg = keyOut[0];
    SigAlg = sigOut[0];
    result = SigAlg;
    return result;
}

/**
 * Builds a new signature identifier from KeyAlgorithm's constant and the preferred hash. The
 * caller owns the result and must free it, as generate(Request, ...) does in its finally block.
 */
protected final TElAlgorithmIdentifier selectSignatureAlgorithmIdentifier(TElAlgorithmIdentifier KeyAlgorithm, int PrefHashAlg) {
    int SigAlg = selectSignatureAlgorithm(KeyAlgorithm.getAlgorithm(), PrefHashAlg);
    TElAlgorithmIdentifier result = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigAlg);
    // For these two key identifier classes the result is then assigned from KeyAlgorithm, so
    // whatever that identifier holds is carried into the signature identifier.
    if ((KeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier) || (KeyAlgorithm instanceof TElGOST3410AlgorithmIdentifier)) {
        result.assign(KeyAlgorithm);
    }
    return result;
}

/**
 * Decides whether a key of one algorithm can produce a signature of another, using the same
 * families as getKeyAndSignatureAlgorithm. Key 0, 4 and 21 accept the signature constants listed
 * for them; 23 accepts only 25 and 24 only 26. Any key constant not listed returns false, so
 * generate reports a mismatch for it.
 */
protected final boolean algorithmsCorrespond(TElAlgorithmIdentifier KeyAlgorithm, TElAlgorithmIdentifier OperationAlgorithm) {
    boolean result = false;
    int OAlg = 0;
    int KAlg = KeyAlgorithm.getAlgorithm();
    OAlg = OperationAlgorithm.getAlgorithm();
    switch (KAlg) {
        // Besides the signature constants that getKeyAndSignatureAlgorithm maps to key 0, this
        // list also accepts 11 and 12.
        case 0:
            switch (OAlg) {
                case 0: 
                case 7: 
                case 8: 
                case 9: 
                case 10: 
                case 49: 
                case 50: 
                case 51: 
                case 1: 
                case 2: 
                case 3: 
                case 62: 
                case 63: 
                case 64: 
                case 65: 
                case 66: 
                case 67: 
                case 68: 
                case 69: 
                case 13: 
                case 48: 
                case 11: 
                case 12: 
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            break;
        case 4:
            switch (OAlg) {
                case 5: 
                case 34: 
                case 35: 
                case 60: 
                case 61: 
                case 86: 
                case 87: 
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            break;
        case 21:
            switch (OAlg) {
                case 15: 
                case 17: 
                case 18: 
                case 19: 
                case 20: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 70: 
                case 71: 
                case 72: 
                case 73: 
                case 74: 
                case 75: 
                case 76: 
                case 77: 
                case 16: 
                case 22: 
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            break;
        case 23:
            result = (OAlg == 25) ? true : false;
            break;
        case 24:
            result = (OAlg == 26) ? true : false;
            break;
        // For 11 and 12 the constants alone do not decide: the two identifiers must also compare
        // equal, so identifiers that differ in anything equals checks give false.
        case 11:
            result = (OAlg == 11) ? (KeyAlgorithm.equals(OperationAlgorithm)) : false;
            break;
        case 12:
            result = (OAlg == 12) ? (KeyAlgorithm.equals(OperationAlgorithm)) : false;
            break;
        default:
            result = false;
            break;
    }

    return result;
}

/**
 * Splits one algorithm constant into a public key constant and a signature constant, written to
 * element 0 of the two arrays. Bare key constants 0, 4 and 21 get a signature composed from
 * PrefHashAlg, signature constants map to their key family and keep themselves, and anything
 * unlisted yields 32767 for both. For example, 52 gives key 21 and signature 52, and 4 with an
 * unlisted hash gives key 4 and signature 5.
 */
protected final void getKeyAndSignatureAlgorithm(int Algorithm, int PrefHashAlg, int[] PublicKeyAlgorithm, int[] SignatureAlgorithm) {
    switch (Algorithm) {
        case 0:
            PublicKeyAlgorithm[0] = 0;
            SignatureAlgorithm[0] = composeSigAlgorithmFromPKAndHashAlgorithms(Algorithm, PrefHashAlg);
            break;
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
        case 9:
        case 10:
        case 13:
        case 48:
        case 49:
        case 50:
        case 51:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
            PublicKeyAlgorithm[0] = 0;
            SignatureAlgorithm[0] = Algorithm;
            break;
        case 5:
        case 34:
        case 35:
        case 60:
        case 61:
        case 86:
        case 87:
            PublicKeyAlgorithm[0] = 4;
            SignatureAlgorithm[0] = Algorithm;
            break;
        case 4:
            PublicKeyAlgorithm[0] = 4;
            SignatureAlgorithm[0] = composeSigAlgorithmFromPKAndHashAlgorithms(Algorithm, PrefHashAlg);
            break;
        // 6 and 12 name a key but no signature, so the signature slot is 32767 and only a CA key
        // can supply one in setupAlgorithmIdentifiers.
        case 6:
            PublicKeyAlgorithm[0] = 6;
            SignatureAlgorithm[0] = 32767;
            break;
        case 11:
            PublicKeyAlgorithm[0] = 11;
            SignatureAlgorithm[0] = 11;
            break;
        case 12:
            PublicKeyAlgorithm[0] = 12;
            SignatureAlgorithm[0] = 32767;
            break;
        case 21:
            PublicKeyAlgorithm[0] = 21;
            SignatureAlgorithm[0] = composeSigAlgorithmFromPKAndHashAlgorithms(Algorithm, PrefHashAlg);
            break;
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 22:
        case 52:
        case 53:
        case 54:
        case 55:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
            PublicKeyAlgorithm[0] = 21;
            SignatureAlgorithm[0] = Algorithm;
            break;
        // 23 and 24 each have a single signature constant, 25 and 26, so the preferred hash is not
        // consulted for them.
        case 23:
            PublicKeyAlgorithm[0] = 23;
            SignatureAlgorithm[0] = 25;
            break;
        case 24:
            PublicKeyAlgorithm[0] = 24;
            SignatureAlgorithm[0] = 26;
            break;
        case 25:
            PublicKeyAlgorithm[0] = 23;
            SignatureAlgorithm[0] = Algorithm;
            break;
        case 26:
            PublicKeyAlgorithm[0] = 24;
            SignatureAlgorithm[0] = Algorithm;
            break;
        default:
            PublicKeyAlgorithm[0] = 32767;
            SignatureAlgorithm[0] = 32767;
            break;
    }

}

/**
 * Picks a signature constant from a table indexed by key family and hash constant. Hashes a family
 * does not list fall to its default: 3 for family 0, 5 for 4 and 15 for 21, so the constructor's
 * preferred hash 32767 gives exactly those defaults. Any other family returns the 32767 marker.
 */
protected final int composeSigAlgorithmFromPKAndHashAlgorithms(int Algorithm, int PrefHashAlg) {
    int result = 0;
    switch (Algorithm) {
        case 0:
            switch (PrefHashAlg) {
                case 28929: 
                    result = 3;
                    break;
                case 28930: 
                    result = 2;
                    break;
                case 28931: 
                    result = 1;
                    break;
                case 28932: 
                    result = 8;
                    break;
                case 28933: 
                    result = 9;
                    break;
                case 28934: 
                    result = 10;
                    break;
                case 28935: 
                    result = 7;
                    break;
                case 28937: 
                    result = 13;
                    break;
                case 28943: 
                    result = 48;
                    break;
                case 28944: 
                    result = 50;
                    break;
                case 28945: 
                    result = 51;
                    break;
                case 28946: 
                    result = 49;
                    break;
                case 28947: 
                    result = 62;
                    break;
                case 28948: 
                    result = 63;
                    break;
                case 28949: 
                    result = 64;
                    break;
                case 28950: 
                    result = 65;
                    break;
                case 28951: 
                    result = 66;
                    break;
                case 28952: 
                    result = 67;
                    break;
                case 28953: 
                    result = 68;
                    break;
                case 28954: 
                    result = 69;
                    break;
                default:
                    result = 3;
                    break;
            }

            break;
        // Family 4 lists fewer hashes than the other two; for example, hash 28933 gives 9 under
        // family 0 and 19 under family 21, but here it falls to the default 5.
        case 4:
            switch (PrefHashAlg) {
                case 28929: 
                    result = 5;
                    break;
                case 28932: 
                    result = 35;
                    break;
                case 28935: 
                    result = 34;
                    break;
                case 28943: 
                    result = 60;
                    break;
                case 28946: 
                    result = 61;
                    break;
                case 28949: 
                    result = 86;
                    break;
                case 28950: 
                    result = 87;
                    break;
                default:
                    result = 5;
                    break;
            }

            break;
        case 21:
            switch (PrefHashAlg) {
                case 28929: 
                    result = 15;
                    break;
                case 28932: 
                    result = 18;
                    break;
                case 28933: 
                    result = 19;
                    break;
                case 28934: 
                    result = 20;
                    break;
                case 28935: 
                    result = 17;
                    break;
                case 28943: 
                    result = 52;
                    break;
                case 28944: 
                    result = 54;
                    break;
                case 28945: 
                    result = 55;
                    break;
                case 28946: 
                    result = 53;
                    break;
                case 28947: 
                    result = 70;
                    break;
                case 28948: 
                    result = 71;
                    break;
                case 28949: 
                    result = 72;
                    break;
                case 28950: 
                    result = 73;
                    break;
                case 28951: 
                    result = 74;
                    break;
                case 28952: 
                    result = 75;
                    break;
                case 28953: 
                    result = 76;
                    break;
                case 28954: 
                    result = 77;
                    break;
                default:
                    result = 15;
                    break;
            }

            break;
        default:
            result = 32767;
            break;
    }

    return result;
}

/**
 * Creates FGenKeyMaterial of the class that matches FGenPublicKeyAlgorithm's subclass and
 * generates it, after freeing any earlier generated key. An unlisted subclass, or a GOST constant
 * other than 23 or 24, leaves FGenKeyMaterial null, and finishGeneration rejects that.
 */
protected final void generateKeyMaterial(int Bits) {
    // setupAlgorithmIdentifiers must have run first; without an identifier there is no way to
    // choose the key class.
    if (FGenPublicKeyAlgorithm == null) {
        throw new EElX509Error("Internal Error. Please contact Acme support for details.");
    }

    if (FGenKeyMaterial != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenKeyMaterial;
        SBUtils.freeAndNil(wrap);
        FGenKeyMaterial = (TElPublicKeyMaterial) wrap[0];
    }

    // RSA-type keys load parameters from the identifier before generating. The DSA and DH branches
    // below generate from Bits alone, without loading parameters.
    if ((FGenPublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || (FGenPublicKeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier) || (FGenPublicKeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier)) {
        FGenKeyMaterial = new TElRSAKeyMaterial(super.FCryptoProvider);
        FGenKeyMaterial.loadParameters(FGenPublicKeyAlgorithm);
        // Every branch assigns a non-empty FAltKeyID to the new key before generation, so the
        // identifier is in place when the key is created.
        if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
            ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
        }
        FGenKeyMaterial.generate(Bits);
    } else if ((FGenPublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)) {
        FGenKeyMaterial = new TElDSAKeyMaterial(super.FCryptoProvider);
        if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
            ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
        }
        FGenKeyMaterial.generate(Bits);
    } else if ((FGenPublicKeyAlgorithm instanceof TElDHAlgorithmIdentifier)) {
        FGenKeyMaterial = new TElDHKeyMaterial(super.FCryptoProvider);
        if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
            ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
        }
        FGenKeyMaterial.generate(Bits);
    } else if ((FGenPublicKeyAlgorithm instanceof TElECAlgorithmIdentifier)) {
        // With no curve set, the smallest listed size that fits Bits is taken: up to 192 gives
        // secp192r1, 200 gives secp224r1, 256 gives secp256r1, 300 gives secp384r1 and anything
        // above 384 gives secp521r1. Bits of 0 therefore selects secp192r1. A curve already set on
        // the identifier is kept regardless of Bits.
        byte[] curve = ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).getCurve();
        if ( (curve != null ? curve.length : 0)  == 0) {
            if (Bits <= 192) {
                ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).setCurve(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP192R1));
            } else if (Bits <= 224) {
                ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).setCurve(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP224R1));
            } else if (Bits <= 256) {
                ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).setCurve(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1));
            } else if (Bits <= 384) {
                ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).setCurve(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1));
            } else {
                ((TElECAlgorithmIdentifier) FGenPublicKeyAlgorithm).setCurve(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1));
            }

        }

        FGenKeyMaterial = new TElECKeyMaterial(super.FCryptoProvider);
        FGenKeyMaterial.loadParameters(FGenPublicKeyAlgorithm);
        if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
            ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
        }
        // Size 0 is passed because the curve loaded from the identifier fixes the key size; GOST
        // 2001 below does the same.
        FGenKeyMaterial.generate(0);
    } else if ((FGenPublicKeyAlgorithm instanceof TElGOST3410AlgorithmIdentifier)) {
        switch (FGenPublicKeyAlgorithm.getAlgorithm()) {
            case 23:
                FGenKeyMaterial = new TElGOST94KeyMaterial(super.FCryptoProvider);
                FGenKeyMaterial.loadParameters(FGenPublicKeyAlgorithm);
                if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
                    ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
                }
                FGenKeyMaterial.generate(Bits);
                break;
            case 24:
                FGenKeyMaterial = new TElGOST2001KeyMaterial(super.FCryptoProvider);
                FGenKeyMaterial.loadParameters(FGenPublicKeyAlgorithm);
                if ( (FAltKeyID != null ? FAltKeyID.length : 0)  > 0) {
                    ((TElKeyMaterial) FGenKeyMaterial).setKeyID(FAltKeyID);
                }
                FGenKeyMaterial.generate(0);
                break;
        }

    }

}

/**
 * Completes generation. It takes ownership of the generated key, chooses the signing key, derives
 * the key identifier and encodes and signs the certificate. It then reloads this object from that
 * encoding and the saved key. FGenerate is cleared and the temporary buffers are released even
 * when a step throws.
 */
protected final void finishGeneration() {
    TSBInteger Size = new TSBInteger();
    byte[] Buf = new byte[0];
    byte[] KeyBuf = new byte[0];
    byte[] PubKeyBuf = new byte[0];
    int CertSz = 0;
    int KeySz = 0;
    TElHashFunction HashFunc = null;
    try 
    {
        if (FGenKeyMaterial == null) {
            throw new EElX509Error("Internal Error. Please contact Acme support for details.");
        }
        
        
        // The previous key is freed before FGenKeyMaterial takes its place. generate moves a
        // preserved key into FGenKeyMaterial and nulls FKeyMaterial first, so a preserved key is
        // not freed here.
        if (super.FKeyMaterial != null) {
            Object[] wrap = new Object[1];
            wrap[0] = super.FKeyMaterial;
            SBUtils.freeAndNil(wrap);
            super.FKeyMaterial = (TElPublicKeyMaterial) wrap[0];
        }
        ((TElX509Certificate) this).FKeyMaterial = FGenKeyMaterial;
        // Cleared so the key has a single owner; a later generation or Destroy therefore cannot
        // free it a second time.
        FGenKeyMaterial = null;
        // A self-signed certificate signs with its own new key; otherwise the CA's key material
        // signs, which is why the Parent and request paths check that the CA has a private key.
        if (!super.FCAAvailable) {
            TElX509Certificate certificate = this;
            certificate.FSigningKey = certificate.FKeyMaterial;
        } else {
            super.FSigningKey = super.FCACert.getKeyMaterial();
        }

        // For DSA and EC identifiers the key writes its parameters back into the identifier.
        // SubjectPublicKeyInfo then carries the parameters the key really uses, such as a curve
        // generateKeyMaterial chose from Bits.
        if ((FGenPublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)) {
            super.FKeyMaterial.saveParameters(FGenPublicKeyAlgorithm);
        }
        if ((FGenPublicKeyAlgorithm instanceof TElECAlgorithmIdentifier) || (FGenPublicKeyAlgorithm instanceof TElECDSAAlgorithmIdentifier)) {
            super.FKeyMaterial.saveParameters(FGenPublicKeyAlgorithm);
        }

        // First call queries the size, second writes the public key
        TSBInteger.assign(0).fpcDeepCopy(Size);
        // The call with the empty buffer only reports the size; the buffer is then sized to it and
        // filled by the second call.
        super.FKeyMaterial.savePublic(PubKeyBuf, 0, Size);
        PubKeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(PubKeyBuf, new byte[TSBInteger.assign(Size)], false, true);
        super.FKeyMaterial.savePublic(PubKeyBuf, 0, Size);

        // FOurKeyIdentifier is the digest of the whole public key blob, computed with hash
        // constant 28929 and no explicit crypto provider; the hash object is freed in the finally
        // block even when hashing throws.
        HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
        try 
        {
            HashFunc.update(PubKeyBuf, 0, TSBInteger.assign(Size));
            super.FOurKeyIdentifier = HashFunc.finish();
        } 
        finally
        {
            Object[] wrap = new Object[1];
            wrap[0] = HashFunc;
            SBUtils.freeAndNil(wrap);
            HashFunc = (TElHashFunction) wrap[0];
        }

        // An included subject key identifier extension without a value gets FOurKeyIdentifier. A
        // value the caller set beforehand is kept unchanged.
        if ((super.FCertificateExtensions.getIncluded() & 2) == 2) {
            if ( (super.FCertificateExtensions.getSubjectKeyIdentifier().getKeyIdentifier() != null ? super.FCertificateExtensions.getSubjectKeyIdentifier().getKeyIdentifier().length : 0)  == 0) {
                super.FCertificateExtensions.getSubjectKeyIdentifier().setKeyIdentifier(super.FOurKeyIdentifier);
            }
        }

        // An included authority key identifier without a value gets this key's identifier when
        // self-signed, or FCAKeyIdentifier from adjustCACertificateProperties when a CA signs.
        if ((super.FCertificateExtensions.getIncluded() & 1) == 1) {
            if ( (super.FCertificateExtensions.getAuthorityKeyIdentifier().getKeyIdentifier() != null ? super.FCertificateExtensions.getAuthorityKeyIdentifier().getKeyIdentifier().length : 0)  == 0) {
                if (!super.FCAAvailable) {
                    super.FCertificateExtensions.getAuthorityKeyIdentifier().setKeyIdentifier(super.FOurKeyIdentifier);
                } else {
                    super.FCertificateExtensions.getAuthorityKeyIdentifier().setKeyIdentifier(super.FCAKeyIdentifier);
                }
            }
        }

        // Fixed 16384-byte buffers are used. If the encoding needs more, internalSaveToBuffer
        // returns false and the method throws instead of growing the buffer.
        CertSz = 16384;
        KeySz = 16384;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[CertSz], false, true);
        KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[KeySz], false, true);

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = Buf;
        int[] sizeOut = new int[1];
        sizeOut[0] = CertSz;
        // FGenerate is still true here, so this call builds and signs a new encoding instead of
        // copying stored data.
        boolean internalSaveToBuffer = internalSaveToBuffer(holder1, sizeOut);
        Buf = holder1[0];
        CertSz = sizeOut[0];
        if (!internalSaveToBuffer) {
            throw new EElX509Error("Internal Error. Please contact Acme support for details.");
        }

        // The key is saved through the same holder pattern, and both buffers are then loaded back.
        // The parsed fields of this object therefore match exactly what was signed.
        byte[][] holder2 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        byte[][] holder3 = holder2;
        holder3[0] = KeyBuf;
        int[] sizeOut1 = new int[1];
        sizeOut1[0] = KeySz;
        ((TElX509Certificate) this).saveKeyToBuffer(holder3, sizeOut1);
        KeyBuf = holder3[0];
        KeySz = sizeOut1[0];

        ((TElX509Certificate) this).loadFromBuffer(Buf, 0, CertSz);
        ((TElX509Certificate) this).loadKeyFromBuffer(KeyBuf, 0, KeySz);
    }
    

    finally
    {
        // Cleared even on failure, so later calls to internalSaveToBuffer go back to copying the
        // stored encoding.
        FGenerate = false;
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = Buf;
        byte[][] holder2 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        byte[][] holder3 = holder2;
        holder3[0] = KeyBuf;
        SBUtils.releaseArrays(holder1, holder3);
        Buf = holder1[0];
        KeyBuf = holder3[0];
    }

}

/**
 * Encodes the TBS part as one SEQUENCE. It has seven fields, or eight when extensions exist, and
 * each field comes from its own write method.
 */
protected final byte[] writeTBSCertificate() {
    byte[] result = new byte[0];

    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    boolean WriteExts = false;
    TElExtensionWriter Writer = null;
    // Extensions are written when any standard extension bit is set or any other extension is
    // present. writeVersion applies the same test to raise the version to 3.
    if ((super.FCertificateExtensions.getIncluded() != 0) || (super.FCertificateExtensions.getOtherCount() > 0)) {
        WriteExts = true;
    } else {
        WriteExts = false;
    }

    if (WriteExts) {
        byte[][] holder1 = new byte[8][];
        system.fpc_initialize_array_dynarr(holder1, 0);
        Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder1, false, true);
    } else {
        byte[][] holder1 = new byte[7][];
        system.fpc_initialize_array_dynarr(holder1, 0);
        Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder1, false, true);
    }

    // The array order is the order of the TBS SEQUENCE: version first, extensions last. Reordering
    // these assignments changes the encoding.
    Fields[0] = writeVersion();
    Fields[1] = ((TElX509Certificate) this).writeSerialNumber();
    Fields[2] = writeSignature();
    Fields[3] = writeIssuer();
    Fields[4] = writeValidity();
    Fields[5] = writeSubject();
    Fields[6] = writeSubjectPublicKeyInfo();
    if (WriteExts) {
        // The extension writer is freed in the finally block even when writing the extensions
        // throws.
        Writer = new TElExtensionWriter(super.FCertificateExtensions, true);
        try 
        {
            Writer.setSaveDefaultASN1Tags(FSaveDefaultASN1Tags);
            Fields[7] = Writer.writeExtensions();
        }
        
        finally
        {

            Object[] wrap = new Object[1];
            wrap[0] = Writer;
            SBUtils.freeAndNil(wrap);
            Writer = (TElExtensionWriter) wrap[0];
        }

    }

    result = SBASN1.writeArraySequence(Fields);
    return result;
}

/**
 * Writes FGenSignatureAlgorithm for the outer signatureAlgorithm field. It first rejects a missing
 * identifier or one that does not report itself as a signature algorithm.
 */
protected final byte[] writeSignatureAlgorithm() {
    byte[] result = new byte[0];
    int Sz = 0;
    if (FGenSignatureAlgorithm == null) {
        throw new EElX509Error("Invalid signature algorithm");
    }

    if (!FGenSignatureAlgorithm.getIsSignatureAlgorithm()) {
        throw new EElX509Error("Invalid signature algorithm");
    }

    // Two-pass write: saveToBuffer with size 0 reports the needed length, the array is sized to
    // it, the second call fills it, and the array is trimmed to the length actually written.
    Sz = 0;
    TElAlgorithmIdentifier identifier = FGenSignatureAlgorithm;
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] holder1 = holder;
    holder1[0] = result;
    int[] sizeOut = new int[1];
    sizeOut[0] = Sz;
    identifier.saveToBuffer(holder1, sizeOut);
    result = holder1[0];
    Sz = sizeOut[0];
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);
    TElAlgorithmIdentifier identifier1 = FGenSignatureAlgorithm;
    byte[][] holder2 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder2, 0);
    byte[][] holder3 = holder2;
    holder3[0] = result;
    int[] sizeOut1 = new int[1];
    sizeOut1[0] = Sz;
    identifier1.saveToBuffer(holder3, sizeOut1);
    result = holder3[0];
    Sz = sizeOut1[0];
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);
    return result;
}

/**
 * Signs the TBS bytes with FSigningKey and returns the signature as a BIT STRING. The crypto class
 * follows the subclass of FGenSignatureAlgorithm; any other subclass, or a GOST signature constant
 * other than 25 or 26, throws before anything is signed.
 */
protected final byte[] writeSignatureValue(byte[] TBSCertificate) {
    byte[] result = new byte[0];
    byte[] S = new byte[0];
    int Size = 0;
    TElPublicKeyCrypto Crypto = null;
    result = SBUtils.emptyArray();
    if ((FGenSignatureAlgorithm instanceof TElRSAAlgorithmIdentifier) || (FGenSignatureAlgorithm instanceof TElRSAPSSAlgorithmIdentifier)) {
        // Only the RSA crypto is told to use its algorithm prefix; the other classes are created
        // without that setting.
        Crypto = new TElRSAPublicKeyCrypto(FGenSignatureAlgorithm.getAlgorithm(), null);
        ((TElRSAPublicKeyCrypto) Crypto).setUseAlgorithmPrefix(true);
    } else if ((FGenSignatureAlgorithm instanceof TElDSAAlgorithmIdentifier)) {
        Crypto = new TElDSAPublicKeyCrypto(FGenSignatureAlgorithm.getAlgorithm(), null);
    } else if ((FGenSignatureAlgorithm instanceof TElECDSAAlgorithmIdentifier)) {
        Crypto = new TElECDSAPublicKeyCrypto(FGenSignatureAlgorithm.getAlgorithm(), null);
    } else if ((FGenSignatureAlgorithm instanceof TElGOST3411WithGOST3410AlgorithmIdentifier)) {
        switch (FGenSignatureAlgorithm.getAlgorithm()) {
            case 25:
                Crypto = new TElGOST94PublicKeyCrypto(FGenSignatureAlgorithm.getAlgorithm(), null);
                break;
            case 26:
                Crypto = new TElGOST2001PublicKeyCrypto(FGenSignatureAlgorithm.getAlgorithm(), null);
                break;
            default:
                throw new EElX509Error("Invalid signature algorithm");
        }

    } else {
        throw new EElX509Error("Invalid signature algorithm");
    }

    try 
    {
        Crypto.loadParameters(FGenSignatureAlgorithm);
        // InputIsHash false means the crypto hashes the TBS bytes itself, so the full encoding is
        // passed rather than a digest.
        Crypto.setInputIsHash(false);
        Crypto.setKeyMaterial(super.FSigningKey);
        Size = 0;
        // signDetached is called twice. With Size 0 it returns the needed length; S is then sized,
        // filled by the second call, and trimmed to the length that call returned, so the final
        // signature length can be smaller than the first estimate.
        Size = Crypto.signDetached(TBSCertificate, 0,  (TBSCertificate != null ? TBSCertificate.length : 0) , S, 0, Size);
        S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[Size], false, true);
        Size = Crypto.signDetached(TBSCertificate, 0,  (TBSCertificate != null ? TBSCertificate.length : 0) , S, 0, Size);
        S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[Size], false, true);
        result = SBASN1.writeBitString(S);
    }
    

    finally
    {
        // The crypto object is freed even when signing throws.
        Object[] wrap = new Object[1];
        wrap[0] = Crypto;
        SBUtils.freeAndNil(wrap);
        Crypto = (TElPublicKeyCrypto) wrap[0];
    }

    return result;
}

/**
 * Writes the explicit version field after adjusting the stored version, which counts from 1. The
 * encoded INTEGER is therefore one less: a stored 3 is written as INTEGER 2.
 */
protected final byte[] writeVersion() {
    byte[] result = new byte[0];
    // Extensions force at least version 3; the later checks clamp the stored value to 1..4, so a
    // stored 0 becomes 1 and 7 becomes 4. The stored version itself is changed, not only the
    // output.
    if ( ((((TElX509Certificate) this).getExtensions().getIncluded() != 0) || (((TElX509Certificate) this).getExtensions().getOtherCount() > 0)) && ((super.FtbsCertificate.getVersion() & 0xff) < 3)) {
        super.FtbsCertificate.setVersion((byte) 3);
    }

    if ((super.FtbsCertificate.getVersion() & 0xff) < 1) {
        super.FtbsCertificate.setVersion((byte) 1);
    }

    if ((super.FtbsCertificate.getVersion() & 0xff) > 4) {
        super.FtbsCertificate.setVersion((byte) 4);
    }

    result = SBASN1.writeExplicit(SBASN1.writeInteger(((super.FtbsCertificate.getVersion() & 0xff) - 1), (byte) 2));
    return result;
}

/**
 * Writes FGenSignatureAlgorithm for the signature field inside the TBS part, using the same
 * two-pass sizing as writeSignatureAlgorithm, so both copies of the identifier are identical.
 */
protected final byte[] writeSignature() {
    byte[] result = new byte[0];
    int Size = 0;

    Size = 0;
    TElAlgorithmIdentifier identifier = FGenSignatureAlgorithm;
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] holder1 = holder;
    holder1[0] = result;
    int[] sizeOut = new int[1];
    sizeOut[0] = Size;
    identifier.saveToBuffer(holder1, sizeOut);
    result = holder1[0];
    Size = sizeOut[0];
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    TElAlgorithmIdentifier identifier1 = FGenSignatureAlgorithm;
    byte[][] holder2 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder2, 0);
    byte[][] holder3 = holder2;
    holder3[0] = result;
    int[] sizeOut1 = new int[1];
    sizeOut1[0] = Size;
    identifier1.saveToBuffer(holder3, sizeOut1);
    result = holder3[0];
    Size = sizeOut1[0];
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    return result;
}

/**
 * Writes the validity SEQUENCE of NotBefore and NotAfter, choosing the time form for each bound on
 * its own.
 */
protected final byte[] writeValidity() {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    byte[][] holder1 = new byte[2][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder1, false, true);
    // getYear counts from 1900, so adding 1900 gives the calendar year. Bounds in 2050 or later
    // use GeneralizedTime and earlier ones use UTCTime, so one certificate can mix the two forms.
    if((super.FtbsCertificate.getValidity().NotBefore.getYear() + 1900) >= 2050)
        Fields[0] = SBASN1.writeGeneralizedTime(super.FtbsCertificate.getValidity().NotBefore);
    else
        Fields[0] = SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(super.FtbsCertificate.getValidity().NotBefore, false));
    if((super.FtbsCertificate.getValidity().NotAfter.getYear() + 1900) >= 2050)
        Fields[1] = SBASN1.writeGeneralizedTime(super.FtbsCertificate.getValidity().NotAfter);
    else
        Fields[1] = SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(super.FtbsCertificate.getValidity().NotAfter, false));
    result = SBASN1.writeArraySequence(Fields);
    return result;
}

/**
 * Writes SubjectPublicKeyInfo as a SEQUENCE of the key algorithm identifier and the BIT STRING
 * key. The identifier may already hold parameters that finishGeneration saved from the key.
 */
protected final byte[] writeSubjectPublicKeyInfo() {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    byte[] Algorithm = new byte[0];
    int Size = 0;
    Size = 0;
    // Same two-pass identifier encoding as in writeSignature: the first call sizes, the second
    // fills, the last resize trims.
    TElAlgorithmIdentifier identifier = FGenPublicKeyAlgorithm;
    byte[][] holder1 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    byte[][] holder2 = holder1;
    holder2[0] = Algorithm;
    int[] sizeOut = new int[1];
    sizeOut[0] = Size;
    identifier.saveToBuffer(holder2, sizeOut);
    Algorithm = holder2[0];
    Size = sizeOut[0];
    Algorithm = (byte[]) system.fpc_setlength_dynarr_generic(Algorithm, new byte[Size], false, true);
    TElAlgorithmIdentifier identifier1 = FGenPublicKeyAlgorithm;
    byte[][] holder3 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder3, 0);
    byte[][] holder4 = holder3;
    holder4[0] = Algorithm;
    int[] sizeOut1 = new int[1];
    sizeOut1[0] = Size;
    identifier1.saveToBuffer(holder4, sizeOut1);
    Algorithm = holder4[0];
    Size = sizeOut1[0];
    Algorithm = (byte[]) system.fpc_setlength_dynarr_generic(Algorithm, new byte[Size], false, true);
    byte[][] holder5 = new byte[2][];
    system.fpc_initialize_array_dynarr(holder5, 0);
    Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder5, false, true);
    Fields[0] = Algorithm;
    Fields[1] = writeSubjectPublicKey();
    result = SBASN1.writeArraySequence(Fields);
    return result;
}

/**
 * Wraps two already encoded items in one SEQUENCE. The temporary list is freed after writing, and
 * only the returned bytes are kept.
 */
protected final byte[] writeAttributeTypeAndValue(byte[] AttributeType, byte[] AttributeValue) {
    byte[] result = new byte[0];
    TElByteArrayList Fields =  new TElByteArrayList();
    Fields.add(AttributeType);
    Fields.add(AttributeValue);

    result = SBASN1.writeListSequence(Fields);

    Object[] wrap = new Object[1];
    wrap[0] = Fields;
    SBUtils.freeAndNil(wrap);
    Fields = (TElByteArrayList) wrap[0];

    return result;
}

/**
 * Dispatches on FGenPublicKeyAlgorithm's subclass to the matching public key encoder. Each encoder
 * returns an empty array when FKeyMaterial is not of its expected class, and an unlisted subclass
 * or GOST constant also leaves the result empty.
 */
protected final byte[] writeSubjectPublicKey() {
    byte[] result = new byte[0];
    if ((FGenPublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || (FGenPublicKeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier) || (FGenPublicKeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier)) {
        result = writeRSAPublicKey();
    } else if ((FGenPublicKeyAlgorithm instanceof TElDHAlgorithmIdentifier)) {
        result = writeDHPublicKey();
    } else if ((FGenPublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)) {
        result = writeDSAPublicKey();
    } else if ((FGenPublicKeyAlgorithm instanceof TElECAlgorithmIdentifier)) {
        result = writeECPublicKey();
    } else if ((FGenPublicKeyAlgorithm instanceof TElGOST3410AlgorithmIdentifier)) {
        switch (FGenPublicKeyAlgorithm.getAlgorithm()) {
            case 23:
                result = writeGOST94PublicKey();
                break;
            case 24:
                result = writeGOST2001PublicKey();
                break;
        }

    }

    return result;
}

/**
 * Encodes the RSA public key as a BIT STRING around the blob that savePublic produces.
 */
protected final byte[] writeRSAPublicKey() {
    TSBInteger Size = new TSBInteger();
    byte[] result = new byte[0];
    byte[] Blob = new byte[0];
    if (!(super.FKeyMaterial instanceof TElRSAKeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        TSBInteger.assign(0).fpcDeepCopy(Size);
        ((TElRSAKeyMaterial) super.FKeyMaterial).setRawPublicKey(true);
        // Raw mode is set on the key before both savePublic calls. The first call, with the empty
        // blob, only reports the size.
        super.FKeyMaterial.savePublic(Blob, 0, Size);
        Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(Size)], false, true);
        super.FKeyMaterial.savePublic(Blob, 0, Size);
        // The second resize trims the blob to the size that savePublic actually wrote.
        Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(Size)], false, true);
        result = SBASN1.writeBitString(Blob);
    }

    return result;
}

/**
 * The DSA public value Y is written as an INTEGER, which is then wrapped in a BIT STRING. The
 * intermediate INTEGER bytes are released once wrapped.
 */
protected final byte[] writeDSAPublicKey() {
    byte[] result = new byte[0];
    byte[] Y = new byte[0];
    byte[] TmpBuf = new byte[0];
    Y = SBUtils.emptyArray();
    TmpBuf = SBUtils.emptyArray();
    if (!(super.FKeyMaterial instanceof TElDSAKeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        Y = SBUtils.cloneArray(((TElDSAKeyMaterial) super.FKeyMaterial).getY());
        TmpBuf = SBASN1.writeInteger(Y, (byte) 2);
        result = SBASN1.writeBitString(TmpBuf);

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = TmpBuf;
        SBUtils.releaseArray(holder1);
        TmpBuf = holder1[0];
    }

    return result;
}

/**
 * The EC public key bytes from savePublic go straight into the BIT STRING, without the INTEGER
 * layer used for DSA and DH. Size is queried first and the bytes are filled second.
 */
protected final byte[] writeECPublicKey() {
    TSBInteger Size = new TSBInteger();
    byte[] result = new byte[0];
    byte[] Y = new byte[0];
    if (!(super.FKeyMaterial instanceof TElECKeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        TSBInteger.assign(0).fpcDeepCopy(Size);
        ((TElECKeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[TSBInteger.assign(Size)], false, true);
        ((TElECKeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        result = SBASN1.writeBitString(Y);

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = Y;
        SBUtils.releaseArray(holder1);
        Y = holder1[0];
    }

    return result;
}

/**
 * The DH public value is encoded like the DSA one, as an INTEGER inside a BIT STRING. Y is reused
 * to hold the INTEGER bytes so they can be released after wrapping.
 */
protected final byte[] writeDHPublicKey() {
    byte[] result = new byte[0];
    byte[] Y = new byte[0];
    if (!(super.FKeyMaterial instanceof TElDHKeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        Y =  SBUtils.cloneArray(((TElDHKeyMaterial) super.FKeyMaterial).getY());
        result = SBASN1.writeInteger(Y, (byte) 2);

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = Y;
        SBUtils.releaseArray(holder1);
        Y = holder1[0];

        Y = result;
        result = SBASN1.writeBitString(result);

        byte[][] holder2 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        byte[][] holder3 = holder2;
        holder3[0] = Y;
        SBUtils.releaseArray(holder3);
        Y = holder3[0];
    }

    return result;
}

/**
 * The GOST 94 public key is wrapped as an OCTET STRING inside a BIT STRING, after the usual
 * size-then-fill pair of savePublic calls.
 */
protected final byte[] writeGOST94PublicKey() {
    TSBInteger Size = new TSBInteger();
    byte[] result = new byte[0];
    byte[] Y = new byte[0];
    if (!(super.FKeyMaterial instanceof TElGOST94KeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        TSBInteger.assign(0).fpcDeepCopy(Size);
        ((TElGOST94KeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[TSBInteger.assign(Size)], false, true);
        ((TElGOST94KeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        result = SBASN1.writeBitString(SBASN1.writeOctetString(Y));

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holder1 = holder;
        holder1[0] = Y;
        SBUtils.releaseArray(holder1);
        Y = holder1[0];
    }

    return result;
}

/**
 * Same OCTET STRING inside BIT STRING layout for GOST 2001 key material.
 */
protected final byte[] writeGOST2001PublicKey() {
    TSBInteger Size = new TSBInteger();
    byte[] result = new byte[0];
    byte[] Y = new byte[0];
    if (!(super.FKeyMaterial instanceof TElGOST2001KeyMaterial)) {
        result = SBUtils.emptyArray();
    } else {
        TSBInteger.assign(0).fpcDeepCopy(Size);
        ((TElGOST2001KeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[TSBInteger.assign(Size)], false, true);
        ((TElGOST2001KeyMaterial) super.FKeyMaterial).savePublic(Y, 0, Size);
        result = SBASN1.writeBitString(SBASN1.writeOctetString(Y));
    }

    return result;
}

/**
 * Wraps the built-in standard attributes from the byte-array overload in a one-element SEQUENCE.
 */
protected final byte[] writeORAddress(byte[] Value) {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Lst = holder;
    byte[][] holder1 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    Lst = (byte[][]) system.fpc_setlength_dynarr_generic(Lst, holder1, false, true);
    Lst[0] = writeBuiltInStandardAttributes(Value);
    result = SBASN1.writeArraySequence(Lst);
    return result;
}

/**
 * Writes Value as a PrintableString inside a primitive with tag byte 97, wrapped in a one-element
 * SEQUENCE.
 */
protected final byte[] writeBuiltInStandardAttributes(String Value) {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Lst = holder;
    byte[] Tmp = new byte[0];
    byte[][] holder1 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    Lst = (byte[][]) system.fpc_setlength_dynarr_generic(Lst, holder1, false, true);

    Tmp = SBASN1.writePrintableString(Value);
    Lst[0] = SBASN1.writePrimitive((byte) 97, Tmp);
    result = SBASN1.writeArraySequence(Lst);
    return result;
}

/**
 * Byte-array version of the overload above. The tagged element is released after the SEQUENCE is
 * built, and only the returned bytes remain.
 */
protected final byte[] writeBuiltInStandardAttributes(byte[] Value) {
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Lst = holder;

    byte[] result = new byte[0];
    byte[] Tmp = new byte[0];

    Tmp = SBASN1.writePrintableString(Value);
    Lst[0] = SBASN1.writePrimitive((byte) 97, Tmp);
    result = SBASN1.writeArraySequence(Lst);

    byte[][] holder1 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    byte[][] holder2 = holder1;
    holder2[0] = Lst[0];
    SBUtils.releaseArray(holder2);
    Lst[0] = holder2[0];

    return result;
}

/**
 * Encodes one policy as a SEQUENCE of the policy OID and a SEQUENCE of qualifiers. A qualifier
 * with a CPS URI becomes a SEQUENCE of an OID and the URI. Otherwise a qualifier with an
 * organization, explicit text or notice numbers becomes a SEQUENCE of an OID and a user notice. A
 * qualifier with none of these is skipped, and the qualifier SEQUENCE is written even when it ends
 * up empty.
 */
protected final byte[] writePolicyInformation(TElSinglePolicyInformation P) {
    byte[] result = new byte[0];
    TElByteArrayList TmpLst = null;
    TElByteArrayList InfoLst = null;
    TElByteArrayList UserNoticeLst = null;
    TElByteArrayList NoticeRefLst = null;
    TElByteArrayList NoticeNumLst = null;
    TElSinglePolicyQualifier Q = null;
    int I = 0;
    int J = 0;
    TElByteArrayList Lst = new TElByteArrayList();
    TmpLst =  new TElByteArrayList();
    InfoLst =  new TElByteArrayList();
    try 
    {
        Lst.add(SBASN1.writeOID(P.getPolicyIdentifier()));
        for (I = 0;I < P.getQualifierCount(); I++) 
        {
            Q = P.getPolicyQualifier(I);
            // The CPS URI test comes first, so a qualifier that has both a URI and user notice
            // data is written with the URI only.
            if ( (Q.getCPSURI() != null ? Q.getCPSURI().length() : 0)  > 0) {
                InfoLst.clear();
                InfoLst.add(SBASN1.writeOID(SBUtils.bytesOfString("")));
                // Tag byte 22 is the universal IA5String tag.
                InfoLst.add(SBASN1.writeStringPrimitive((byte) 22, Q.getCPSURI()));
                TmpLst.add(SBASN1.writeListSequence(InfoLst));
            } else if ( (Q.getUserNotice().getOrganization() != null ? Q.getUserNotice().getOrganization().length() : 0)  > 0 || ( (Q.getUserNotice().getExplicitText() != null ? Q.getUserNotice().getExplicitText().length() : 0)  > 0) || (Q.getUserNotice().getNoticeNumbersCount() > 0)) {
                InfoLst.clear();
                UserNoticeLst =  new TElByteArrayList();
                NoticeRefLst =  new TElByteArrayList();
                NoticeNumLst =  new TElByteArrayList();
                // The three inner lists are created for each qualifier and freed in the finally
                // block; InfoLst is shared and cleared at the start of each branch.
                try 
                {
                    InfoLst.add(SBASN1.writeOID(SBUtils.bytesOfString("")));
                    NoticeRefLst.add(SBASN1.writeStringPrimitive((byte) 22, Q.getUserNotice().getOrganization()));
                    for (J = 0;J < Q.getUserNotice().getNoticeNumbersCount(); J++) 
                        NoticeNumLst.add(SBASN1.writeInteger(Q.getUserNotice().getNoticeNumber(J), (byte) 2));
                    NoticeRefLst.add(SBASN1.writeListSequence(NoticeNumLst));
                    UserNoticeLst.add(SBASN1.writeListSequence(NoticeRefLst));
                    UserNoticeLst.add(SBASN1.writeVisibleString(Q.getUserNotice().getExplicitText()));
                    InfoLst.add(SBASN1.writeListSequence(UserNoticeLst));
                    TmpLst.add(SBASN1.writeListSequence(InfoLst));
                }
                

                finally
                {
                    Object[] wrap = new Object[1];
                    wrap[0] = UserNoticeLst;
                    SBUtils.freeAndNil(wrap);
                    UserNoticeLst = (TElByteArrayList) wrap[0];
                    Object[] wrap1 = new Object[1];
                    wrap1[0] = NoticeRefLst;
                    SBUtils.freeAndNil(wrap1);
                    NoticeRefLst = (TElByteArrayList) wrap1[0];
                    Object[] wrap2 = new Object[1];
                    wrap2[0] = NoticeNumLst;
                    SBUtils.freeAndNil(wrap2);
                    NoticeNumLst = (TElByteArrayList) wrap2[0];
                }

            }
        }
        Lst.add(SBASN1.writeListSequence(TmpLst));
        result = SBASN1.writeListSequence(Lst);
    }
    

    finally
    {

        // The three outer lists are freed even when encoding throws.
        Object[] wrap = new Object[1];
        wrap[0] = Lst;
        SBUtils.freeAndNil(wrap);
        Lst = (TElByteArrayList) wrap[0];
        Object[] wrap1 = new Object[1];
        wrap1[0] = TmpLst;
        SBUtils.freeAndNil(wrap1);
        TmpLst = (TElByteArrayList) wrap1[0];
        Object[] wrap2 = new Object[1];
        wrap2[0] = InfoLst;
        SBUtils.freeAndNil(wrap2);
        InfoLst = (TElByteArrayList) wrap2[0];
    }

    return result;
}

/**
 * Encodes a CRL distribution point as a SEQUENCE of up to three optional parts in fixed order: the
 * name under context tag [0], the reason flags under [1] and the CRL issuer under [2]. Included
 * bit 1 enables the name, 4 the reasons and 2 the issuer. A name or issuer with no entries is
 * omitted even when its bit is set.
 */
protected final byte[] writeDistributionPoint(TElDistributionPoint P) {
    byte []result = new byte [0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Lst = holder;
    byte[] Tmp = new byte[0];
    int B1 = 0;
    TElASN1ConstrainedTag Tag = null;
    int Size = 0;
    int i = 0;
    byte[][] holder1 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    Lst = holder1;
    if (((P.getIncluded() & 1) == 1) && (P.getName().getCount() > 0)) 
    {
        Tag = TElASN1ConstrainedTag.createInstance();
        try 
        {
            P.getName().saveToTag(Tag);

            // The name is serialized through an ASN.1 tag with the same two-pass sizing: the first
            // saveToBuffer call reports the size and the second fills the buffer.
            Size = 0;
            byte[][] holder2 = new byte[1][];
            system.fpc_initialize_array_dynarr(holder2, 0);
            byte[][] holder3 = holder2;
            holder3[0] = Tmp;
            int[] sizeOut = new int[1];
            sizeOut[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(holder3, sizeOut);
            Tmp = holder3[0];
            Size = sizeOut[0];
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[Size], false, true);

            byte[][] holder4 = new byte[1][];
            system.fpc_initialize_array_dynarr(holder4, 0);
            byte[][] holder5 = holder4;
            holder5[0] = Tmp;
            int[] sizeOut1 = new int[1];
            sizeOut1[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(holder5, sizeOut1);
            Tmp = holder5[0];
            Size = sizeOut1[0];
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[Size], false, true);

            // Overwriting the first byte with 0xA0 retags the serialized names as context tag [0]
            // constructed.
            Tmp[0] = (byte) 160;
        }
        

        finally
        {

            Object[] wrap = new Object[1];
            wrap[0] = Tag;
            SBUtils.freeAndNil(wrap);
            Tag = (TElASN1ConstrainedTag) wrap[0];
        }

        byte[][] holder2 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        Lst = (byte[][]) system.fpc_setlength_dynarr_generic(Lst, holder2, false, true);
        // writePrimitive with 0xA0 wraps the retagged names once more, giving [0] inside [0].
        Lst[0] = SBASN1.writePrimitive((byte) 0xa0, Tmp);
        }
    if ((P.getIncluded() & 4) == 4) {
        // Map the reason flags onto the bit positions of the DER bit string
        B1 = 0;
        // For example, flags 2 and 4 give 0x40 | 0x20 = 0x60, which fits one byte. Flags 1 and
        // 0x400 give 0x8001, which exceeds 255.
        if ((P.getReasonFlags() & 0x400) == 1024) {
            B1 |= 0x8000;
        }
        if ((P.getReasonFlags() & 0x200) == 512) {
            B1 |= 0x80;
        }
        if ((P.getReasonFlags() & 1) == 1) {
            B1 = (B1 | 0x01) & 0xffff;
        }
        if ((P.getReasonFlags() & 2) == 2) {
            B1 = (B1 | 0x40) & 0xffff;
        }
        if ((P.getReasonFlags() & 4) == 4) {
            B1 = (B1 | 0x20) & 0xffff;
        }
        if ((P.getReasonFlags() & 8) == 8) {
            B1 = (B1 | 0x10) & 0xffff;
        }
        if ((P.getReasonFlags() & 0x10) == 16) {
            B1 = (B1 | 0x08) & 0xffff;
        }
        if ((P.getReasonFlags() & 0x20) == 32) {
            B1 = (B1 | 0x04) & 0xffff;
        }
        if ((P.getReasonFlags() & 0x40) == 64) {
            B1 = (B1 | 0x02) & 0xffff;
        }
        // Values up to 255 are written as one byte; larger values use the two-byte little-endian
        // form, so 0x8001 becomes bytes 01 80.
        if (B1 <= 255) {
            Tmp = SBASN1.writeBitString(SBUtils.getByteArrayFromByte((byte) (B1 & 0xff)));
        } else {
            Tmp = SBASN1.writeBitString(SBUtils.getByteArrayFromWordLE((short) B1));
        }
        // Replacing the first byte of the BIT STRING with 0x81 makes it implicit context tag [1].
        Tmp[0] = (byte) 129;

        // Lst grows by one slot each time a part is appended, so the new part always lands in the
        // last slot after whatever came before.
        byte[][] holder2 = new byte[ (Lst != null ? Lst.length : 0)  + 1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        Lst = (byte[][]) system.fpc_setlength_dynarr_generic(Lst, holder2, false, true);
        Lst[ (Lst != null ? Lst.length : 0)  - 1] = Tmp;
    }
    // The CRL issuer goes through the same serialize, size and retag steps as the name.
    if (((P.getIncluded() & 2) == 2) && (P.getCRLIssuer().getCount() > 0)) 
    {
        Tag = TElASN1ConstrainedTag.createInstance();
        try 
        {
            P.getCRLIssuer().saveToTag(Tag);

            Size = 0;
            byte[][] holder2 = new byte[1][];
            system.fpc_initialize_array_dynarr(holder2, 0);
            byte[][] holder3 = holder2;
            holder3[0] = Tmp;
            int[] sizeOut = new int[1];
            sizeOut[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(holder3, sizeOut);
            Tmp = holder3[0];
            Size = sizeOut[0];
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[Size], false, true);

            byte[][] holder4 = new byte[1][];
            system.fpc_initialize_array_dynarr(holder4, 0);
            byte[][] holder5 = holder4;
            holder5[0] = Tmp;
            int[] sizeOut1 = new int[1];
            sizeOut1[0] = Size;
            ((TElASN1CustomTag) Tag).saveToBuffer(holder5, sizeOut1);
            Tmp = holder5[0];
            Size = sizeOut1[0];
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[Size], false, true);

            // 0xA2 retags the issuer names directly as context tag [2] constructed, without the
            // extra wrapping used for the name.
            Tmp[0] = (byte) 162;

        }
        

        finally
        {

            Object[] wrap = new Object[1];
            wrap[0] = Tag;
            SBUtils.freeAndNil(wrap);
            Tag = (TElASN1ConstrainedTag) wrap[0];
        }

        byte[][] holder2 = new byte[ (Lst != null ? Lst.length : 0)  + 1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        Lst = (byte[][]) system.fpc_setlength_dynarr_generic(Lst, holder2, false, true);
        Lst[ (Lst != null ? Lst.length : 0)  - 1] = Tmp;
    }

    result = SBASN1.writeArraySequence(Lst);
    // Each encoded part is released once the SEQUENCE has been written.
    for (i = 0;i <  (Lst != null ? Lst.length : 0) ; i++) 
    {
        byte[][] holder2 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        byte[][] holder3 = holder2;
        holder3[0] = Lst[i];
        SBUtils.releaseArray(holder3);
        Lst[i] = holder3[0];
    }
    return result;
}

/**
 * Writes an RDN list as a SEQUENCE of SETs, each holding a SEQUENCE of the OID and a
 * PrintableString value. Unlike writeIssuer and writeSubject, it ignores stored tags and the UTF-8
 * setting.
 */
protected final byte[] writeName(TElRelativeDistinguishedName Name) {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] OutFields = holder;
    byte[][] holder1 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    byte[][] Fields = holder1;
    byte[][] holder2 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder2, 0);
    byte[][] Tmp = holder2;
    int I = 0;
    byte[][] holder3 = new byte[Name.getCount()][];
    system.fpc_initialize_array_dynarr(holder3, 0);
    OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder3, false, true);
    byte[][] holder4 = new byte[2][];
    system.fpc_initialize_array_dynarr(holder4, 0);
    Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder4, false, true);
    byte[][] holder5 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder5, 0);
    Tmp = (byte[][]) system.fpc_setlength_dynarr_generic(Tmp, holder5, false, true);
    for (I = 0;I < Name.getCount(); I++) {
        Fields[0] = SBASN1.writeOID(Name.getOID(I));
        Fields[1] = SBASN1.writePrintableString(Name.getValue(I));
        Tmp[0] = SBASN1.writeArraySequence(Fields);
        OutFields[I] = SBASN1.writeSet(Tmp);
    }
    result = SBASN1.writeArraySequence(OutFields);
    return result;
}

/**
 * Serves both plain saving and generation through one size contract. Size[0] holds the buffer
 * capacity on entry and the needed or written length on exit. A false result means the buffer was
 * too small and nothing was copied.
 */
protected final boolean internalSaveToBuffer(byte[][] P, int[] Size) {
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    byte[] Cert = new byte[0];
    boolean result = false;
    Cert = SBUtils.emptyArray();
    // When not generating, the stored encoding FPData of FAllSize bytes is copied. A size of zero
    // copies nothing but still returns true.
    if (!FGenerate) 
    {
        if (super.FAllSize <= Size[0]) {
            Size[0] =  super.FAllSize;
            if (Size[0] > 0) 
            {
                SBUtils.sbMove(super.FPData, 0, P[0], 0, super.FAllSize);
            }

            result = true;
        } else {
            Size[0] =  super.FAllSize;
            result = false;
        }

    } else {
        // When generating, a new SEQUENCE of TBS, signature algorithm and signature is built. The
        // signature covers exactly the TBS bytes placed in the first field, and every call encodes
        // and signs again.
        byte[][] holder2 = new byte[3][];
        system.fpc_initialize_array_dynarr(holder2, 0);
        Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder2, false, true);
        Fields[0] = writeTBSCertificate();
        Fields[1] = writeSignatureAlgorithm();
        Fields[2] = writeSignatureValue(Fields[0]);
        Cert = SBASN1.writeArraySequence(Fields);
        if ( (Cert != null ? Cert.length : 0)  <= Size[0]) {
            SBUtils.sbMove(Cert, 0, P[0], 0,  (Cert != null ? Cert.length : 0) );
            Size[0] =  (Cert != null ? Cert.length : 0) ;
            result = true;
        } else {
            result = false;
            Size[0] =  (Cert != null ? Cert.length : 0) ;
        }

    }

    return result;
}

/**
 * Keeps a copy of V; generateKeyMaterial assigns it to new keys when it is non-empty.
 */
public final void setAltKeyID(byte[] V) {
    FAltKeyID = SBUtils.cloneArray(V);
}

/**
 * Serial numbers longer than 20 bytes are refused, and null counts as length 0.
 * setLongSerialNumber writes to the TBS data without this check.
 */
public void setSerialNumber(byte[] Value) {
    if ( (Value != null ? Value.length : 0)  > 20) {
        throw new EElX509Error("Serial number too long (longer than 20 bytes). Use SetLongSerialNumber method to override the check.");
    }

    super.setSerialNumber(Value);
}

/**
 * Starts with no identifiers, key material or pending token, an empty alternative key identifier,
 * and preferred hash 32767, which makes signature selection use each family's default.
 */
public TElX509CertificateEx(TSBBaseObject Owner) {
    super(Owner);
    FGeneratingFromRequest = false;
    FPreserveKeyMaterial = false;
    FGenSigningKeyAlgorithm = null;
    FGenPublicKeyAlgorithm = null;
    FGenSignatureAlgorithm = null;
    FGenKeyMaterial = null;
    FGenerationToken = null;
    FAltKeyID = SBUtils.emptyArray();
    FPreferredHashAlg = 32767;
    FSaveDefaultASN1Tags = false;
}

public TElX509CertificateEx() {
    this(null);
}

/**
 * Frees each generation object still held, releases FAltKeyID, and only then lets the base class
 * clean up its own state, including FKeyMaterial.
 */
public void Destroy() {
    if (FGenerationToken != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenerationToken;
        SBUtils.freeAndNil(wrap);
        FGenerationToken = (TElPublicKeyComputationToken) wrap[0];
    }

    if (FGenSigningKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSigningKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSigningKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenSignatureAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenSignatureAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenSignatureAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }
    if (FGenPublicKeyAlgorithm != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenPublicKeyAlgorithm;
        SBUtils.freeAndNil(wrap);
        FGenPublicKeyAlgorithm = (TElAlgorithmIdentifier) wrap[0];
    }

    if (FGenKeyMaterial != null) {
        Object[] wrap = new Object[1];
        wrap[0] = FGenKeyMaterial;
        SBUtils.freeAndNil(wrap);
        FGenKeyMaterial = (TElPublicKeyMaterial) wrap[0];
    }
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] holder1 = holder;
    holder1[0] = FAltKeyID;
    SBUtils.releaseArray(holder1);
    FAltKeyID = holder1[0];
    super.Destroy();
}

/**
 * Writes the issuer Name. A non-empty FIssuerRDN, such as one copied from a CA subject, is written
 * entry by entry. Otherwise the FNewIssuer fields are written in fixed order (country, state,
 * locality, organization, unit, common name, email), skipping empty ones. If nothing is written,
 * error 20490 is thrown.
 */
public byte[] writeIssuer() {
    byte[] result = new byte[0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    byte[][] holder1 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    byte[][] OutFields = holder1;
    byte[][] holder2 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder2, 0);
    byte[][] Tmp = holder2;
    int T = 0;
    int I = 0;
    byte[][] holder3 = new byte[2][];
    system.fpc_initialize_array_dynarr(holder3, 0);
    Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder3, false, true);
    byte[][] holder4 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder4, 0);
    Tmp = (byte[][]) system.fpc_setlength_dynarr_generic(Tmp, holder4, false, true);
    byte[][] holder5 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder5, 0);
    OutFields = holder5;
    if (super.FIssuerRDN.getCount() != 0) {
        byte[][] holder6 = new byte[super.FIssuerRDN.getCount()][];
        system.fpc_initialize_array_dynarr(holder6, 0);
        OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
        for (I = 0;I < super.FIssuerRDN.getCount(); I++) {
            Fields[0] = SBASN1.writeOID(super.FIssuerRDN.getOID(I));
            // A non-zero stored tag is used as given. With tag 0, the email OID gets an IA5String
            // and any other attribute gets a PrintableString or UTF8String, depending on
            // getUseUTF8.
            if ((super.FIssuerRDN.getTag(I) & 0xff) != 0) {
                Fields[1] = SBASN1.writePrimitive((byte) (super.FIssuerRDN.getTag(I) & 0xff), super.FIssuerRDN.getValue(I));
            } else {
                if (!SBUtils.compareContent(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), super.FIssuerRDN.getOID(I))) {
                    if (!((TElX509Certificate) this).getUseUTF8()) {
                        Fields[1] = SBASN1.writePrintableString(super.FIssuerRDN.getValue(I));
                    } else {
                        Fields[1] = SBASN1.writeUTF8String(super.FIssuerRDN.getValue(I));
                    }
                } else {
                    Fields[1] = SBASN1.writeIA5String(super.FIssuerRDN.getValue(I));
                }
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            OutFields[I] = SBASN1.writeSet(Tmp);
        }
    } else {
        if ( (super.FNewIssuer.Country != null ? super.FNewIssuer.Country.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.Country);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.Country);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            // OutFields grows by one for each present field, so T always indexes the newly added
            // last slot.
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewIssuer.StateOrProvince != null ? super.FNewIssuer.StateOrProvince.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.StateOrProvince);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.StateOrProvince);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewIssuer.Locality != null ? super.FNewIssuer.Locality.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.Locality);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.Locality);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewIssuer.Organization != null ? super.FNewIssuer.Organization.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.Organization);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.Organization);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewIssuer.OrganizationUnit != null ? super.FNewIssuer.OrganizationUnit.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.OrganizationUnit);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.OrganizationUnit);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewIssuer.CommonName != null ? super.FNewIssuer.CommonName.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewIssuer.CommonName);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewIssuer.CommonName);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        // EMailAddress is a byte array and is always written as an IA5String, whatever the UTF-8
        // setting.
        if ( (super.FNewIssuer.EMailAddress != null ? super.FNewIssuer.EMailAddress.length : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
            Fields[1] = SBASN1.writeIA5String(super.FNewIssuer.EMailAddress);
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        // Reached only in the fallback path; an empty FIssuerRDN together with all-empty
        // FNewIssuer fields cannot produce an issuer.
        if ( (OutFields != null ? OutFields.length : 0)  == 0) {
            throw new EElCertificateError(20490, "Issuer fields are empty");
        }
    }

    result = SBASN1.writeArraySequence(OutFields);
    return result;
}

/**
 * Same scheme as writeIssuer, applied to FSubjectRDN or FNewSubject; if nothing is written, error
 * 20491 is thrown. generate(Request, ...) fills FSubjectRDN when it copies the subject from a
 * request.
 */
public byte[] writeSubject() {
    byte []result = new byte [0];
    byte[][] holder = new byte[0][];
    system.fpc_initialize_array_dynarr(holder, 0);
    byte[][] Fields = holder;
    byte[][] holder1 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder1, 0);
    byte[][] OutFields = holder1;
    byte[][] holder2 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder2, 0);
    byte[][] Tmp = holder2;
    int T = 0;
    int I = 0;
    byte[][] holder3 = new byte[2][];
    system.fpc_initialize_array_dynarr(holder3, 0);
    Fields = (byte[][]) system.fpc_setlength_dynarr_generic(Fields, holder3, false, true);
    byte[][] holder4 = new byte[1][];
    system.fpc_initialize_array_dynarr(holder4, 0);
    Tmp = (byte[][]) system.fpc_setlength_dynarr_generic(Tmp, holder4, false, true);
    byte[][] holder5 = new byte[0][];
    system.fpc_initialize_array_dynarr(holder5, 0);
    OutFields = holder5;
    if (super.FSubjectRDN.getCount() != 0) {
        byte[][] holder6 = new byte[super.FSubjectRDN.getCount()][];
        system.fpc_initialize_array_dynarr(holder6, 0);
        OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
        for (I = 0;I < super.FSubjectRDN.getCount(); I++) {
            Fields[0] = SBASN1.writeOID(super.FSubjectRDN.getOID(I));
            if ((super.FSubjectRDN.getTag(I) & 0xff) != 0) {
                Fields[1] = SBASN1.writePrimitive((byte) (super.FSubjectRDN.getTag(I) & 0xff), super.FSubjectRDN.getValue(I));
            } else {
                // Same value rule as the issuer: stored tag first, then IA5String for email,
                // otherwise the UTF-8 setting decides.
                if (!SBUtils.compareContent(super.FSubjectRDN.getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL))) {
                    if (!((TElX509Certificate) this).getUseUTF8()) {
                        Fields[1] = SBASN1.writePrintableString(super.FSubjectRDN.getValue(I));
                    } else {
                        Fields[1] = SBASN1.writeUTF8String(super.FSubjectRDN.getValue(I));
                    }
                } else {
                    Fields[1] = SBASN1.writeIA5String(super.FSubjectRDN.getValue(I));
                }
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            OutFields[I] = SBASN1.writeSet(Tmp);
        }
    } else {
        if ( (super.FNewSubject.Country != null ? super.FNewSubject.Country.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.Country);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.Country);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.StateOrProvince != null ? super.FNewSubject.StateOrProvince.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()){
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.StateOrProvince);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.StateOrProvince);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.Locality != null ? super.FNewSubject.Locality.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.Locality);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.Locality);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.Organization != null ? super.FNewSubject.Organization.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.Organization);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.Organization);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.OrganizationUnit != null ? super.FNewSubject.OrganizationUnit.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(SBUtils.bytesOfString(""));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.OrganizationUnit);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.OrganizationUnit);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.CommonName != null ? super.FNewSubject.CommonName.length() : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME));
            if (!((TElX509Certificate) this).getUseUTF8()) {
                Fields[1] = SBASN1.writePrintableString(super.FNewSubject.CommonName);
            } else {
                Fields[1] = SBASN1.writeUTF8String(super.FNewSubject.CommonName);
            }
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (super.FNewSubject.EMailAddress != null ? super.FNewSubject.EMailAddress.length : 0)  > 0) 
        {
            Fields[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
            Fields[1] = SBASN1.writeIA5String(super.FNewSubject.EMailAddress);
            Tmp[0] = SBASN1.writeArraySequence(Fields);
            T = OutFields != null ? OutFields.length : 0;

            byte[][] holder6 = new byte[T + 1][];
            system.fpc_initialize_array_dynarr(holder6, 0);
            OutFields = (byte[][]) system.fpc_setlength_dynarr_generic(OutFields, holder6, false, true);
            OutFields[T] = SBASN1.writeSet(Tmp);
        }

        if ( (OutFields != null ? OutFields.length : 0)  == 0) {
            throw new EElCertificateError(20491, "Subject fields are empty");
        }
    }

    result = SBASN1.writeArraySequence(OutFields);
    return result;
}

/**
 * Copies Issuer into FNewIssuer. writeIssuer uses it only while FIssuerRDN is empty, and setting a
 * CA overwrites it through adjustCACertificateProperties.
 */
public final void setIssuer(TName Issuer) {
    Issuer.fpcDeepCopy(super.FNewIssuer);
}

/**
 * Copies Subject into FNewSubject, which writeSubject uses only while FSubjectRDN is empty.
 */
public final void setSubject(TName Subject) {
    Subject.fpcDeepCopy(super.FNewSubject);
}

/**
 * Writes the serial number into the TBS data without the 20-byte limit of setSerialNumber.
 */
public final void setLongSerialNumber(byte[] Value) {
    super.FtbsCertificate.setSerialNumber(Value);
}

/**
 * Generates a certificate from one algorithm constant and a key size in 32-bit words: the shift by
 * 5 multiplies by 32, so 64 words request 2048 bits. FGenerate stays set through finishGeneration
 * and is cleared in the finally block.
 */
public final void generate(int Algorithm, int DWordsInEncryptKey) {
    SBUtils.checkLicenseKey();
    // The license checks come before any state change; a missing licensed package throws a license
    // error.
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    FGenerate = true;
    try 
    {
        // With PreserveKeyMaterial a key must exist. A key without its secret part is accepted
        // only when a CA signs, because then only the CA's key is needed.
        if (FPreserveKeyMaterial && super.FKeyMaterial == null) {
            throw new EElX509Error("Private key not found");
        }

        if (FPreserveKeyMaterial && !super.FKeyMaterial.getSecretKey() && !super.FCAAvailable) {
            throw new EElX509Error("Private key not found");
        }

        setupAlgorithmIdentifiers(Algorithm);
        // FGenSigningKeyAlgorithm is the CA's key algorithm when a CA is set, so this checks that
        // the actual signer's key can produce the chosen signature.
        if (!algorithmsCorrespond(FGenSigningKeyAlgorithm, FGenSignatureAlgorithm)) {
            throw new EElX509Error("Signature algorithm mismatch");
        }

        if (!FPreserveKeyMaterial) {
            generateKeyMaterial(DWordsInEncryptKey << 5);
        } else {
            // The preserved key moves into FGenKeyMaterial and FKeyMaterial is nulled, so
            // finishGeneration does not free the key when it replaces FKeyMaterial.
            FGenKeyMaterial = super.FKeyMaterial;
            super.FKeyMaterial = null; 
        }

        finishGeneration();
    }
    

    finally
    {
        FGenerate = false;

    }

}

/**
 * Generates a self-signed certificate even when a CA is set, by clearing FCAAvailable for the
 * call. The old value is put back after generate returns normally; if generate throws, the flag
 * stays false.
 */
public final void caGenerate(int Algorithm, int DWordsInEncryptKey) {
    boolean OldVal = false;
    OldVal = super.FCAAvailable;
    super.FCAAvailable = false;
    generate(Algorithm, DWordsInEncryptKey);
    super.FCAAvailable = OldVal;
}

/**
 * Delegates with no explicit signature algorithm, so one is chosen from this certificate's key and
 * preferred hash.
 */
public final void generate(TElCertificateRequest Request, TElX509CertificateEx Certificate, boolean CopySubjectFromRequest) {
    generate(Request, Certificate, (TElAlgorithmIdentifier) null, CopySubjectFromRequest);
}

/**
 * This certificate acts as the CA and issues a new certificate into Certificate for the request's
 * key. Certificate is cleared, gets this as its CA, optionally copies the request subject, and
 * receives a clone of the request key as preserved key material, so no new key pair is generated.
 */
public final void generate(TElCertificateRequest Request, TElX509CertificateEx Certificate, TElAlgorithmIdentifier SignatureAlgorithm, boolean CopySubjectFromRequest) {
    int I = 0;
    TElAlgorithmIdentifier SigAlg = null;
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    // This certificate's private key must exist because it produces the signature.
    if (!this.getPrivateKeyExists()) {
        throw new EElCertificateError("Private key not found");
    }

    if (Certificate != null) 
    {
        // The request's own signature must verify before its key is certified.
        if (!Request.validateSignature()) {
            throw new EElCertificateError("Invalid request signature");
        }

        Certificate.clearData();
        Certificate.setCACertificate(this);
        ((TElX509Certificate) Certificate).setCAAvailable(true);
        // Each subject entry keeps its OID, value and tag, so writeSubject re-encodes the entries
        // with their original string types.
        if (CopySubjectFromRequest) {
            ((TElX509Certificate) Certificate).getSubjectRDN().setCount(Request.getSubject().getCount());
            for (I = 0;I < Request.getSubject().getCount(); I++) 
            {
                ((TElX509Certificate) Certificate).getSubjectRDN().setOID(I, SBUtils.cloneArray(Request.getSubject().getOID(I)));
                ((TElX509Certificate) Certificate).getSubjectRDN().setValue(I, SBUtils.cloneArray(Request.getSubject().getValue(I)));
                ((TElX509Certificate) Certificate).getSubjectRDN().setTag(I, (byte)(Request.getSubject().getTag(I) & 0xff));
            }
        }

        // updateGenerationParams sets FGeneratingFromRequest on the target, so
        // setupAlgorithmIdentifiers keeps the request's public key identifier instead of replacing
        // it.
        Certificate.updateGenerationParams((TElPublicKeyMaterial) Request.getKeyMaterial().clone());
        if (SignatureAlgorithm != null) {
            SigAlg = (TElAlgorithmIdentifier) SignatureAlgorithm.clone();
        } else {
            // Without an explicit identifier, the signature algorithm comes from this CA's key
            // algorithm and this object's preferred hash, not from the target's settings.
            SigAlg = selectSignatureAlgorithmIdentifier(((TElX509Certificate) this).getPublicKeyAlgorithmIdentifier(), FPreferredHashAlg);
        }

        try 
        {
            // Bits is 0 because preserved key material skips key generation. SigAlg was cloned or
            // created here, so it is freed in the finally block after the target has made its own
            // clone.
            Certificate.generate(Request.getPublicKeyAlgorithmIdentifier(), SigAlg, 0);
        }
        

        finally
        {
            Object[] wrap = new Object[1];
            wrap[0] = SigAlg;
            SBUtils.freeAndNil(wrap);
            SigAlg = (TElAlgorithmIdentifier) wrap[0];
        }

    } else {
        // A null Certificate is rejected only after the license and private key checks have
        // passed.
        throw new EElCertificateError("Invalid pointer");
    }

}

/**
 * Generates a certificate signed by Parent, whose private key must exist. Parent is cloned into
 * the CA slot, which also sets the issuer, before the normal constant-based generate runs.
 */
public final void generate(TElX509Certificate Parent, int Algorithm, int DWordsInEncryptKey) {
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    if (!Parent.getPrivateKeyExists()) {
        SBX509.raiseX509Error(20483);
    }

    setCACertificate(Parent);
    ((TElX509Certificate) this).setCAAvailable(true);
    generate(Algorithm, DWordsInEncryptKey);
}

/**
 * Identifier-based generation that follows the same flow as the constant-based generate, passing
 * Bits straight to generateKeyMaterial.
 */
public final void generate(TElAlgorithmIdentifier KeyAlgorithm, TElAlgorithmIdentifier SignatureAlgorithm, int Bits) {
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    FGenerate = true;
    try 
    {
        if (FPreserveKeyMaterial && super.FKeyMaterial == null) {
            throw new EElX509Error("Private key not found");
        }

        // Same rule as in the constant variant: a preserved public-only key is allowed only when a
        // CA signs.
        if (FPreserveKeyMaterial && !super.FKeyMaterial.getSecretKey() && !super.FCAAvailable) {
            throw new EElX509Error("Private key not found");
        }

        setupAlgorithmIdentifiers(KeyAlgorithm, SignatureAlgorithm);
        if (!algorithmsCorrespond(FGenSigningKeyAlgorithm, FGenSignatureAlgorithm)) {
            throw new EElX509Error("Signature algorithm mismatch");
        }

        if (!FPreserveKeyMaterial) {
            generateKeyMaterial(Bits);
        } else {
            FGenKeyMaterial = super.FKeyMaterial;
            super.FKeyMaterial = null; 
        }
        finishGeneration();
    }
    

    finally
    {
        FGenerate = false;

    }

}

/**
 * Parent-signed variant of the identifier-based generate; Parent needs a private key and becomes
 * the CA.
 */
public final void generate(TElX509Certificate Parent, TElAlgorithmIdentifier KeyAlgorithm, TElAlgorithmIdentifier SignatureAlgorithm, int Bits) {
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    if (!Parent.getPrivateKeyExists()) {
        SBX509.raiseX509Error(20483);
    }

    setCACertificate(Parent);
    ((TElX509Certificate) this).setCAAvailable(true);
    generate(KeyAlgorithm, SignatureAlgorithm, Bits);
}

/**
 * Starts background generation of an RSA or DSA key; endGenerate completes the certificate. The
 * requested size, DWordsInEncryptKey × 32 bits, must not exceed the provider's maximum public key
 * size, unless that maximum is 0 or less. For example, 64 words ask for 2048 bits, which a maximum
 * of 4096 accepts.
 */
public final void beginGenerate(int Algorithm, int DWordsInEncryptKey) {
    int PKAlg = 0;
    int MaxSize = 0;
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    MaxSize = TElPublicKeyMaterial.getMaxPublicKeySize(TElPublicKeyMaterial.class, super.FCryptoProvider);
    if ((MaxSize <= 0) || (MaxSize >= (DWordsInEncryptKey << 5))) {
        setupAlgorithmIdentifiers(Algorithm);
        // Only the two normalized families below can be computed in the background. Any other key
        // algorithm throws, after the identifiers have already been replaced.
        PKAlg = SBConstants.normalizeAlgorithmConstant(FGenPublicKeyAlgorithm.getAlgorithm());
        switch (PKAlg) {
            case 29697:
                FGenerationToken = SBPKIAsync.getGlobalAsyncCalculator().beginRSAGeneration(DWordsInEncryptKey << 5);
                break;
            case 29698:
                FGenerationToken = SBPKIAsync.getGlobalAsyncCalculator().beginDSAGeneration(DWordsInEncryptKey << 5);
                break;
            default:
                throw new EElX509Error("Invalid public key algorithm");
        }

        // Set only once the token exists; endGenerate clears it through finishGeneration.
        FGenerate = true;
    } else {
        throw new EElX509Error("Public key is too long");
    }

}

/**
 * Parent-signed variant of beginGenerate; Parent needs a private key and becomes the CA before the
 * background computation starts.
 */
public final void beginGenerate(TElX509Certificate Parent, int Algorithm, int DWordsInEncryptKey) {
    SBUtils.checkLicenseKey();
    if (!SBUtils.swSPackageIncluded(1)) {
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    if (!Parent.getPrivateKeyExists()) {
        SBX509.raiseX509Error(20483);
    }

    setCACertificate(Parent);
    ((TElX509Certificate) this).setCAAvailable(true);
    beginGenerate(Algorithm, DWordsInEncryptKey);
}

/**
 * Finishes a background generation. It discards any earlier generated key, collects the private
 * key for the identifier's family into FGenKeyMaterial, frees the token, and then runs
 * finishGeneration. The helpers reach this certificate through the holder's self field.
 */
public final void endGenerate() {
    SBX509Ex_fpcNestedvarsClosure55 nestedVars = new SBX509Ex_fpcNestedvarsClosure55();
    nestedVars.self = this;
    if (nestedVars.self.FGenerationToken != null) 
    {
        try 
        {
            if (nestedVars.self.FGenKeyMaterial != null) {
                Object[] wrap = new Object[1];
                wrap[0] = nestedVars.self.FGenKeyMaterial;
                SBUtils.freeAndNil(wrap);
                TElPublicKeyMaterial material = (TElPublicKeyMaterial) wrap[0];
                nestedVars.self.FGenKeyMaterial = material;
            }

            if ((nestedVars.self.FGenPublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || (nestedVars.self.FGenPublicKeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier) || (nestedVars.self.FGenPublicKeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier)) {
                endGenerateRSA(nestedVars);
            } else if ((nestedVars.self.FGenPublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)) {
                endGenerateDSA(nestedVars);
            } else {
                throw new EElX509Error("Invalid public key algorithm");
            }
        }
        

        finally
        {
            // The token is freed even when collecting the key throws; finishGeneration runs only
            // after collection succeeds.
            if (nestedVars.self.FGenerationToken != null) {
                Object[] wrap = new Object[1];
                wrap[0] = nestedVars.self.FGenerationToken;
                SBUtils.freeAndNil(wrap);
                TElPublicKeyComputationToken token = (TElPublicKeyComputationToken) wrap[0];
                nestedVars.self.FGenerationToken = token;
            }

        }

        nestedVars.self.finishGeneration();
    } else {
        throw new EElX509Error("Certificate is not being generated (use BeginGenerate() method)");
    }

}

/**
 * Collects the RSA private key blob in two calls: the first reports its size and the second fills
 * it, and a false result from the second throws. The key material loads the identifier's
 * parameters before the secret blob.
 */
public static final void endGenerateRSA(SBX509Ex_fpcNestedvarsClosure55 parentFp) {
    boolean p = false;
    byte[] PrivateKeyBlob = new byte[0];
    int BlobSize = 0;
    BlobSize = 0;
    {
        TElPublicKeyAsyncCalculator globalAsyncCalculator = SBPKIAsync.getGlobalAsyncCalculator();
        TElPublicKeyComputationToken token = parentFp.self.FGenerationToken;
        byte[] bytearr = new byte[0];
        int[] sizeOut = new int[1];
        sizeOut[0] = BlobSize;
        globalAsyncCalculator.endRSAGeneration(token, bytearr, 0, sizeOut);
        BlobSize = sizeOut[0];

        PrivateKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(PrivateKeyBlob, new byte[BlobSize], false, true);
    }
    {
        TElPublicKeyAsyncCalculator globalAsyncCalculator = SBPKIAsync.getGlobalAsyncCalculator();
        TElPublicKeyComputationToken token = parentFp.self.FGenerationToken;
        byte[] bytearr = PrivateKeyBlob;
        int[] sizeOut = new int[1];
        sizeOut[0] = BlobSize;
        p = globalAsyncCalculator.endRSAGeneration(token, bytearr, 0, sizeOut);
        BlobSize = sizeOut[0];
    }
    if (!(p)) {
        throw new EElCertificateError("Internal Error. Please contact Acme support for details.");
    }

    TElRSAKeyMaterial material = new TElRSAKeyMaterial(((TElX509Certificate) parentFp.self).FCryptoProvider);
    parentFp.self.FGenKeyMaterial = material;
    parentFp.self.FGenKeyMaterial.loadParameters(parentFp.self.FGenPublicKeyAlgorithm);
    parentFp.self.FGenKeyMaterial.loadSecret(PrivateKeyBlob, 0, BlobSize);
}

/**
 * Same two-call collection for DSA; here the secret blob is loaded without loading identifier
 * parameters first.
 */
public static final void endGenerateDSA(SBX509Ex_fpcNestedvarsClosure55 parentFp) {
    boolean p = false;
    byte[] PrivateKeyBlob = new byte[0];
    int BlobSize = 0;
    BlobSize = 0;
    {
        TElPublicKeyAsyncCalculator globalAsyncCalculator = SBPKIAsync.getGlobalAsyncCalculator();
        TElPublicKeyComputationToken token = parentFp.self.FGenerationToken;
        byte[] bytearr = new byte[0];
        int[] sizeOut = new int[1];
        sizeOut[0] = BlobSize;
        globalAsyncCalculator.endDSAGeneration(token, bytearr, 0, sizeOut);
        BlobSize = sizeOut[0];

        PrivateKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(PrivateKeyBlob, new byte[BlobSize], false, true);
    }
    {
        TElPublicKeyAsyncCalculator globalAsyncCalculator = SBPKIAsync.getGlobalAsyncCalculator();
        TElPublicKeyComputationToken token = parentFp.self.FGenerationToken;
        byte[] bytearr = PrivateKeyBlob;
        int[] sizeOut = new int[1];
        sizeOut[0] = BlobSize;
        p = globalAsyncCalculator.endDSAGeneration(token, bytearr, 0, sizeOut);
        BlobSize = sizeOut[0];
    }
    if (!(p)) {
        throw new EElCertificateError("Internal Error. Please contact Acme support for details.");
    }

    TElDSAKeyMaterial material = new TElDSAKeyMaterial(((TElX509Certificate) parentFp.self).FCryptoProvider);
    parentFp.self.FGenKeyMaterial = material;
    parentFp.self.FGenKeyMaterial.loadSecret(PrivateKeyBlob, 0, BlobSize);
}

/**
 * Cancels a pending background generation. It frees the token and the public key and signature
 * identifiers even when cancel throws, and throws itself when nothing is pending.
 */
public final void cancelGeneration() {
    if (FGenerationToken == null) {
        throw new EElX509Error("Certificate is not being generated (use BeginGenerate() method)");
    }

    try 
    {
        FGenerationToken.cancel();
    }
    

    finally
    {
        Object[] wrap = new Object[1];
        wrap[0] = FGenerationToken;
        SBUtils.freeAndNil(wrap);
        FGenerationToken = (TElPublicKeyComputationToken) wrap[0];
        if (FGenPublicKeyAlgorithm != null) {
            Object[] wrap1 = new Object[1];
            wrap1[0] = FGenPublicKeyAlgorithm;
            SBUtils.freeAndNil(wrap1);
            FGenPublicKeyAlgorithm = (TElAlgorithmIdentifier) wrap1[0];
        }
        if (FGenSignatureAlgorithm != null) {
            Object[] wrap1 = new Object[1];
            wrap1[0] = FGenSignatureAlgorithm;
            SBUtils.freeAndNil(wrap1);
            FGenSignatureAlgorithm = (TElAlgorithmIdentifier) wrap1[0];
        }

    }

}

/**
 * True only when a token is pending and reports that it has finished; with no pending token the
 * result is false.
 */
public final boolean asyncOperationFinished() {
    boolean result = false;
    if (FGenerationToken != null && FGenerationToken.getFinished()) {
        result = true;
    } else {
        result = false;
    }

    return result;
}

/**
 * Loads the CA certificate from encoded bytes, creating FCACert on first use, and copies its
 * subject into the issuer data. setCAPrivateKey needs FCACert to exist, so one of the
 * setCACertificate overloads must be called first.
 */
public final void setCACertificate(byte[] Buffer) {
    if (super.FCACert == null) {
        super.FCACert = new TElX509Certificate(null);
    }

    super.FCACert.loadFromBuffer(Buffer);
    adjustCACertificateProperties();
}

/**
 * Loads the CA private key into the FCACert that a setCACertificate call created.
 */
public final void setCAPrivateKey(byte[] Buffer) {
    super.FCACert.loadKeyFromBuffer(Buffer);
}

/**
 * Clones Cert into FCACert, creating it on first use, and then copies its subject into the issuer
 * data.
 */
public final void setCACertificate(TElX509Certificate Cert) {
    if (super.FCACert == null) {
        super.FCACert = new TElX509Certificate(null);
    }

    Cert.clone(super.FCACert, true);
    adjustCACertificateProperties();
}

/**
 * Signs InBuffer through a message signer whose certificate store holds only this certificate,
 * with hash constant 28929. A signer result of 0 means success; any other result gives false.
 * Signer and store are freed even when signing throws.
 */
public final boolean sign(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize, boolean Detached, boolean IncludeCertificates) {
    boolean result = false;
    TElMessageSigner Signer = null;
    TElMemoryCertStorage CertStorage = new TElMemoryCertStorage(null);
    Signer = new TElMessageSigner(null);
    try 
    {
        CertStorage.add(this, true);
        Signer.setCertStorage(CertStorage);
        Signer.setHashAlgorithm(28929);
        Signer.setIncludeCertificates(IncludeCertificates);
        if (Signer.sign(InBuffer, OutBuffer, OutSize, Detached) != 0) {
            result = false;
        } else {
            result = true;
        }

    }
    

    finally
    {
        Object[] wrap = new Object[1];
        wrap[0] = Signer;
        SBUtils.freeAndNil(wrap);
        Signer = (TElMessageSigner) wrap[0];
        Object[] wrap1 = new Object[1];
        wrap1[0] = CertStorage;
        SBUtils.freeAndNil(wrap1);
        CertStorage = (TElMemoryCertStorage) wrap1[0];
    }

    return result;
}

/**
 * Offset variant that signs through temporary buffers. A first sign call with an empty output
 * learns the output size. If that size exceeds OutCount, the needed size goes to OutCount and
 * false is returned; otherwise the result is copied to OutBuffer at OutStartIndex.
 */
public final boolean sign(byte[] InBuffer, int InStartIndex, int InCount, byte[] OutBuffer, int OutStartIndex, TSBInteger OutCount, boolean Detached, boolean IncludeCertificates) {
    TSBInteger Size = new TSBInteger();
    byte[] TmpBuf = new byte[0];
    byte[] TmpOutBuf = new byte[0];
    boolean result = false;
    TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[InCount], false, true);
    TSBInteger.assign(0).fpcDeepCopy(Size);
    sign(TmpBuf, TmpOutBuf, Size, Detached, IncludeCertificates);
    if (!TSBInteger.greater(Size, OutCount)) 
    {
        SBUtils.sbMove(InBuffer, InStartIndex, TmpBuf, 0, InCount);
        TmpOutBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpOutBuf, new byte[TSBInteger.assign(Size)], false, true);
        result = sign(TmpBuf, TmpOutBuf, Size, Detached, IncludeCertificates);
        if (result) {
            SBUtils.sbMove(TmpOutBuf, 0, OutBuffer, OutStartIndex, TSBInteger.assign(Size));
            Size.fpcDeepCopy(OutCount);
        }

    } else {
        Size.fpcDeepCopy(OutCount);
        result = false;
    }

    return result;
}

/**
 * Verifies Signature with a verifier whose store holds this certificate. For an attached signature
 * the embedded content is extracted in two calls and must match InBuffer in length and bytes. A
 * detached signature is checked directly against InBuffer.
 */
public final boolean verify(byte[] InBuffer, byte[] Signature) {
    TSBInteger I = new TSBInteger();
    byte[] Buf = new byte[0];
    boolean result = false;
    TElMessageVerifier Verifier = null;
    boolean Detached = false;
    TElMemoryCertStorage CertStorage = new TElMemoryCertStorage(null);
    Verifier = new TElMessageVerifier(null);
    try 
    {
        Verifier.setCertStorage(CertStorage);
        CertStorage.add(this, true);
        TSBInteger.assign(0).fpcDeepCopy(I);
        Detached = TElMessageVerifier.isSignatureDetached(Signature);
        if (!Detached) {
            Buf = new byte[0];
            Verifier.verify(Signature, Buf, I);
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(I)], false, true);
            if (Verifier.verify(Signature, Buf, I) != 0) {
                result = false;
            } else {
                result = true;
            }

            // A signature that verifies but carries content different from InBuffer still gives
            // false.
            if (result && TSBInteger.equal(TSBInteger.assign(InBuffer != null ? InBuffer.length : 0), I) && SBUtils.compareMem(InBuffer, Buf)) {
                result = true;
            } else {
                result = false;
            }

        } else {
            if (Verifier.verifyDetached(InBuffer, Signature) != 0) {
                result = false;
            } else {
                result = true;
            }

        }

    }
    

    finally
    {
        Object[] wrap = new Object[1];
        wrap[0] = CertStorage;
        SBUtils.freeAndNil(wrap);
        CertStorage = (TElMemoryCertStorage) wrap[0];
        Object[] wrap1 = new Object[1];
        wrap1[0] = Verifier;
        SBUtils.freeAndNil(wrap1);
        Verifier = (TElMessageVerifier) wrap1[0];
    }

    return result;
}

/**
 * Copies the two slices into new arrays and verifies them with the array overload.
 */
public final boolean verify(byte[] InBuffer, int InStartIndex, int InCount, byte[] SigBuffer, int SigStartIndex, int SigCount) {
    byte[] TmpInBuf = new byte[0];
    byte[] TmpSigBuf = new byte[0];
    boolean result = false;
    TmpInBuf = SBUtils.cloneArray(InBuffer, InStartIndex, InCount);
    TmpSigBuf = SBUtils.cloneArray(SigBuffer, SigStartIndex, SigCount);
    result = verify(TmpInBuf, TmpSigBuf);
    return result;
}

public boolean getPreserveKeyMaterial() {
    boolean result = false;
    result = FPreserveKeyMaterial;
    return result;
}

/**
 * Must be set before generation; see FPreserveKeyMaterial for what it changes.
 */
public void setPreserveKeyMaterial(boolean value) {
    FPreserveKeyMaterial = value;
}

/**
 * Returns the stored array itself, so changes the caller makes reach later key generation.
 */
public byte[] getAltKeyID() {
    byte[] result = new byte[0];
    result = FAltKeyID;
    return result;
}

public int getPreferredHashAlgorithm() {
    int result = 0;
    result = FPreferredHashAlg;
    return result;
}

/**
 * A hash constant that composeSigAlgorithmFromPKAndHashAlgorithms does not list gives the family's
 * default signature.
 */
public void setPreferredHashAlgorithm(int value) {
    FPreferredHashAlg = value;
}

public boolean getSaveDefaultASN1Tags() {
    boolean result = false;
    result = FSaveDefaultASN1Tags;
    return result;
}

/**
 * Takes effect the next time writeTBSCertificate encodes extensions.
 */
public void setSaveDefaultASN1Tags(boolean value) {
    FSaveDefaultASN1Tags = value;
}

}
