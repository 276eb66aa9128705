package ObnoRix.PKI;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject
{

public static final byte[] $signSubject$2301$composeHashSpecificRSASignatureAlgorithm($SBCMS$$_fpc_nestedvars$835 frame, int HashAlg)
{
    // Values below the first listed hash constant, and unlisted ones such as the gap between 28937
    // and 28943, fall back to the generic RSA encryption OID.
    if (!(HashAlg >= 28929))
        return TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION);
    switch (HashAlg) 
    {
        case 28929 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA1_RSAENCRYPTION);

        case 28930 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD5_RSAENCRYPTION);

        case 28931 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD2_RSAENCRYPTION);

        case 28932 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA256_RSAENCRYPTION);

        case 28933 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA384_RSAENCRYPTION);

        case 28934 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA512_RSAENCRYPTION);

        case 28935 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA224_RSAENCRYPTION);

        case 28936 :
            return TByteArrayConst.assign(SBConstants.SB_OID_MD4_RSAENCRYPTION);

        case 28937 :
            return TByteArrayConst.assign(SBConstants.SB_OID_RSASIGNATURE_RIPEMD160);

        case 28943 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_224_RSAENCRYPTION_INT);

        case 28944 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_384_RSAENCRYPTION_INT);

        case 28945 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_512_RSAENCRYPTION_INT);

        case 28946 :
            return TByteArrayConst.assign(SBConstants.SB_OID_SHA3_256_RSAENCRYPTION_INT);

        case 28947 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_128_RSAENCRYPTION_INT);

        case 28948 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_160_RSAENCRYPTION_INT);

        case 28949 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_224_RSAENCRYPTION_INT);

        case 28950 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2S_256_RSAENCRYPTION_INT);

        case 28951 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_160_RSAENCRYPTION_INT);

        case 28952 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_256_RSAENCRYPTION_INT);

        case 28953 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_384_RSAENCRYPTION_INT);

        case 28954 :
            return TByteArrayConst.assign(SBConstants.SB_OID_BLAKE2B_512_RSAENCRYPTION_INT);

    }
    return TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION);
}

/**
* Sets signature algorithm and its parameters according to the key material used
*/
public static final void $signSubject$2301$adjustAlgorithmParams($SBCMS$$_fpc_nestedvars$835 frame)
{
    // Parameters are cleared first so PSS parameters left by an earlier call do not stay on a
    // non-PSS algorithm. If no branch below matches, the previous algorithm OID stays and the
    // parameters stay empty.
    frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
    int NormAlg = SBConstants.normalizeAlgorithmConstant(frame.Alg);
    // With no crypto object, the normalized Alg constant alone picks the branch; the RSA, DSA and
    // ECDSA checks run in this order.
    if ((frame.Crypto instanceof TElRSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29697))
    {
        if (!frame.ForcePSS)
        {
            // Generic OIDs are used only when the option bit is set; otherwise the OID names the
            // digest too.
            if ((frame.$self.getSigningOptions() & SBCMS.csoUseGenericSigAlgorithmOIDs) != SBCMS.csoUseGenericSigAlgorithmOIDs)
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm($signSubject$2301$composeHashSpecificRSASignatureAlgorithm(frame, frame.$self.getDigestAlgorithm()));
            else
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
        }
        else
        {
            frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAPSS));
            // Without a crypto object, the PSS salt size, MGF and trailer come from the
            // certificate's key material, which must then be a TElRSAKeyMaterial or the cast
            // throws.
            if (frame.Crypto == null)
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, frame.$self.getDigestAlgorithm(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getSaltSize(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getMGFAlgorithm(), ((TElRSAKeyMaterial)frame.Cert.getKeyMaterial()).getTrailerField()));
            else
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithmParams(TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, frame.$self.getDigestAlgorithm(), ((TElRSAPublicKeyCrypto)frame.Crypto).getSaltSize(), ((TElRSAPublicKeyCrypto)frame.Crypto).getMGFAlgorithm(), ((TElRSAPublicKeyCrypto)frame.Crypto).getTrailerField()));
        }
    }
    else
    {
        if ((frame.Crypto instanceof TElDSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29698))
        {
            frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_DSA));
        }
        else
        {
            if ((frame.Crypto instanceof TElECDSAPublicKeyCrypto) || (frame.Crypto == null && NormAlg == 29702))
            {
                // The OID is derived from the signer's digest algorithm OID, so that digest
                // algorithm must be set before this runs.
                frame.$self.FPKCS7Signer.setDigestEncryptionAlgorithm(SBConstants.getOIDBySigAlgorithm(SBConstants.getSigAlgorithmByHashAlgorithm(21, SBConstants.getHashAlgorithmByOID(frame.$self.FPKCS7Signer.getDigestAlgorithm()))));
            }
        }
    }

    frame.$self.FPKCS7Signer.setEncryptedDigest(frame.EncDigest);

}

protected final void adjustAttributes()
{
    $SBCMS$$_fpc_nestedvars$836 frame = new $SBCMS$$_fpc_nestedvars$836();
    frame.$self = this;
    byte[] attrValue = new byte[0];
    TElByteArrayList list;

    // Clearing the signed attributes first makes repeated calls rebuild the set instead of
    // appending to it.
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(0);

    // The compatibility option moves the content-type attribute ahead of the signing time; without
    // it, content type is added after signing time.
    if ((frame.$self.getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) == SBCMS.csoImzagerMIMCompatibility)
        $adjustAttributes$2312$addContentType(frame);

    if ((frame.$self.getSigningOptions() & SBCMS.csoInsertSigningTime) == SBCMS.csoInsertSigningTime)
    {
        if ((frame.$self.getSigningOptions() & SBCMS.csoUseGeneralizedTimeFormat) != SBCMS.csoUseGeneralizedTimeFormat)
        {
            // Only times inside the two OADate bounds are written as UTCTime; times outside them,
            // or any time when the generalized-time option is set, use GeneralizedTime (tag 24).
            if (frame.$self.getSigningTime().compareTo(SBUtils.dateTimeFromOADate((double)18264)) >= 0 && frame.$self.getSigningTime().compareTo(SBUtils.dateTimeFromOADate((double)54789)) < 0)
	            attrValue = SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(frame.$self.FSigningTime,false));
            else
	            attrValue = SBASN1.writePrimitive((byte) 24,SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(frame.$self.FSigningTime)));
        }
        else
            attrValue = SBASN1.writePrimitive((byte) 24,SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(frame.$self.FSigningTime)));
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME), attrValue);
    }

    if ((frame.$self.getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) != SBCMS.csoImzagerMIMCompatibility)
        $adjustAttributes$2312$addContentType(frame);
    if (frame.$self.FSigningCertificate.getIncluded())
    {
        attrValue = frame.$self.FSigningCertificate.getValue();
        // Ordinal 0 adds the first signing-certificate OID and ordinal 2 adds the V2 OID; any
        // other type adds nothing.
        if (frame.$self.FSigningCertificate.getSigningCertificateType().fpcOrdinal() == 0)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE), attrValue);
        else if (frame.$self.FSigningCertificate.getSigningCertificateType().fpcOrdinal() == 2)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATEV2), attrValue);

    }
    if (frame.$self.FContentHints.getIncluded())
    {
        attrValue = frame.$self.FContentHints.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_HINTS), attrValue);
    }

    if ((frame.$self.FMimeType == null ? 0 : frame.$self.FMimeType.length()) > 0)
    {
        attrValue = SBASN1.writePrimitive((byte) 12, SBStrUtils.strToUTF8(frame.$self.FMimeType));
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_MIME_TYPE), attrValue);
    }

    if (frame.$self.FSignaturePolicyStore.getIncluded())
    {
        attrValue = frame.$self.FSignaturePolicyStore.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY_STORE), attrValue);
    }

    if ((frame.$self.FContentIdentifier == null ? 0 : frame.$self.FContentIdentifier.length) > 0)
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_IDENTIFIER), SBASN1.writeOctetString(frame.$self.FContentIdentifier));

    if (frame.$self.FContentReference.getIncluded())
    {
        attrValue = frame.$self.FContentReference.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_REFERENCE), attrValue);
    }

    if (frame.$self.FSignaturePolicy.getIncluded())
    {
        attrValue = frame.$self.FSignaturePolicy.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNATURE_POLICY), attrValue);
    }

    if (frame.$self.FCommitmentTypeIndication.getIncluded())
    {
        list = new TElByteArrayList();
        try
        {
            frame.$self.FCommitmentTypeIndication.getValues(list);
            // All commitment types go into one attribute as several values, not one attribute
            // each.
            $adjustAttributes$2312$addAttributes(frame, TByteArrayConst.assign(SBConstants.SB_OID_COMMITMENT_TYPE), list);
        }
        finally
        {
            {
                // The list is freed even if reading or adding the values throws.
                Object __temp__obj[] =
{
list                };
SBUtils.freeAndNil(__temp__obj);
list = (TElByteArrayList)__temp__obj[0];            }

        }
    }

    if (frame.$self.FSignerLocation.getIncluded())
    {
        attrValue = frame.$self.FSignerLocation.getValue();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_LOCATION), attrValue);
    }

    if (frame.$self.FSignerAttributes.getIncluded())
    {
        attrValue = frame.$self.FSignerAttributes.getValue();
        // Ordinal 1 selects the V2 signer-attributes OID; every other version uses the original
        // OID.
        if (frame.$self.FSignerAttributes.getVersion().fpcOrdinal() != 1)
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTES), attrValue);
        else
            $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_SIGNER_ATTRIBUTESV2), attrValue);
    }
    for (int i = 0, j_max = frame.$self.getContentTimestampCount() - 1; i <= j_max; i++)
    {
        // beforeSave must run before save so each timestamp is serialized in its final state.
        frame.$self.getContentTimestamp(i).beforeSave();
        attrValue = frame.$self.getContentTimestamp(i).save();
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP), attrValue);
    }

    // OldCount is reread here because every addAttribute call overwrites it.
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    // The count is grown once for all custom attributes, which then fill the slots after the
    // built-in ones.
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + frame.$self.FCustomSignedAttributes.getCount());
    for (int i = 0, j_max = frame.$self.FCustomSignedAttributes.getCount() - 1; i <= j_max; i++)
    {
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute((i) + frame.OldCount, frame.$self.FCustomSignedAttributes.getAttribute(i));
        // The slot's value list is cleared before copying so it ends up holding only the custom
        // attribute's values.
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue((i) + frame.OldCount).clear();
        for (int j = 0, j_max2 = frame.$self.FCustomSignedAttributes.getValue(i).getCount() - 1; j <= j_max2; j++)
            frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue((i) + frame.OldCount).add(frame.$self.FCustomSignedAttributes.getValue(i).getItem(j));
    }

    // This must follow every attribute addition so the encoded signed attributes match the final
    // list.
    frame.$self.FPKCS7Signer.recalculateAuthenticatedAttributes(true);
	
    frame.OldCount = frame.$self.FPKCS7Signer.getUnauthenticatedAttributes().getCount();
}

public static final void $adjustAttributes$2312$addAttribute($SBCMS$$_fpc_nestedvars$836 frame, byte[] OID, byte[] Value)
{
    // frame.OldCount is shared scratch space; each call overwrites it with the index of the new
    // slot.
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + 1);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute(frame.OldCount, OID);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue(frame.OldCount).add(Value);
}

public static final void $adjustAttributes$2312$addAttributes($SBCMS$$_fpc_nestedvars$836 frame, byte[] OID, TElByteArrayList Values)
{
    frame.OldCount = frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getCount();
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setCount(frame.OldCount + 1);
    frame.$self.FPKCS7Signer.getAuthenticatedAttributes().setAttribute(frame.OldCount, OID);
    // With an empty list, the attribute is added with no values.
    for (int i2 = 0, j_max2 = Values.getCount() - 1; i2 <= j_max2; i2++)
        frame.$self.FPKCS7Signer.getAuthenticatedAttributes().getValue(frame.OldCount).add(Values.getItem(i2));
}

public static final void $adjustAttributes$2312$addContentType($SBCMS$$_fpc_nestedvars$836 frame)
{
    byte[] attrValue = new byte[0];
    if ((frame.$self.getSigningOptions() & SBCMS.csoInsertContentType) == SBCMS.csoInsertContentType)
    {
        // A null or empty content type falls back to the PKCS#7 data OID.
        if ((frame.$self.FContentType == null ? 0 : frame.$self.FContentType.length) <= 0)
            attrValue = SBASN1.writeOID(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
        else
            attrValue = SBASN1.writeOID(frame.$self.FContentType);
        $adjustAttributes$2312$addAttribute(frame, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE), attrValue);
    }
}

protected final byte[] calculateDigest(byte[] AlgID, byte[] Data)
{
    byte[] result = null;
    TElHashFunction hashFunc;
    int Alg;

    result = new byte[0];
    hashFunc = null;
    // Progress is reported as 0 of the data length before hashing and as done after; a false
    // return throws the cancellation exception. Null Data counts as length 0.
    if (!doProgress(Data == null ? 0 : Data.length, 0))
        raiseCancelledByUserException();
    Alg = SBConstants.getHashAlgorithmByOID(AlgID);
    // 32767 marks an unknown algorithm
    if (Alg == 32767)
    {
        // An OID that is not a hash is tried as a signature algorithm and replaced by that
        // signature's hash.
        Alg = SBConstants.getSigAlgorithmByOID(AlgID);
        if (Alg != 32767)
            Alg = SBConstants.getHashAlgorithmBySigAlgorithm(Alg);
    }
    // If neither lookup knows the OID, the hash function is built from the raw OID.
    if (Alg == 32767)
        hashFunc = new TElHashFunction(AlgID, null);
    else
        hashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider)null);
    try
    {
        hashFunc.update(Data, 0, Data == null ? 0 : Data.length);
        result = hashFunc.finish();
    }
    finally
    {
        {
            // The hash function is freed even if update or finish throws.
            Object __temp__obj[] =
{
hashFunc            };
SBUtils.freeAndNil(__temp__obj);
hashFunc = (TElHashFunction)__temp__obj[0];        }

    }
    if (!doProgress(Data == null ? 0 : Data.length, Data == null ? 0 : Data.length))
        raiseCancelledByUserException();
    return result;
}

}
