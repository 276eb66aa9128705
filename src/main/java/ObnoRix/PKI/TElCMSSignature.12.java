package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElDCProcessingError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBProgressEvent;

import java.util.Date;
import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject 
{
  protected TElPKCS7Signer FPKCS7Signer;
  protected boolean FDestroyPKCS7Signer;
  protected ArrayList FCountersignatures;
  protected ArrayList FTimestamps;
  protected ArrayList FContentTimestamps;
  protected ArrayList FValidationTimestamps;
  protected TElPKCS7Attributes FCustomSignedAttributes;
  protected TElPKCS7Attributes FCustomUnsignedAttributes;

  protected TObject FSubject;
  protected TSBCMSSignatureState FState;

  protected int FPublicKeyAlgorithm;
  protected int FSigningOptions;

  /*containers for signed properties*/

  protected byte[] FContentType;
  protected String FMimeType;     
  protected Date FSigningTime;     
  protected TElCMSSignaturePolicy FSignaturePolicy;
  protected TElCMSSigningCertificate FSigningCertificate;
  protected TElCMSContentHints FContentHints;
  protected byte[] FContentIdentifier;
  protected TElCMSContentReference FContentReference;
  protected TElCMSCommitmentTypeIndication FCommitmentTypeIndication;
  protected TElCMSSignerLocation FSignerLocation;
  protected TElCMSCertificateRefs FCertificateRefs;
  protected TElCustomCertStorage FCertificateValues;
  protected TElCMSRevocationRefs FRevocationRefs;
  protected TElCMSRevocationValues FRevocationValues;
  protected byte[] FMessageDigest;
  protected TElCMSSignerAttributes FSignerAttributes;
  protected TElCMSSignaturePolicyStore FSignaturePolicyStore;

  /*flags and default settings*/

  /* True if PSS padding is used for signature generation */
  protected boolean FUsePSS;
  
  protected boolean FUseCachedDigests;
  protected int FFingerprintAlgorithm;

  protected TElCustomCertStorage FInternalCertStorage;
  protected TElCustomCertStorage FInternalTrustedCertStorage;
  protected boolean FAuthenticodeMode;
  protected boolean FLiberalMode;
  protected boolean FPreserveUnsignedAttributes;

  protected TElCustomCertStorage FValCertificates;
  protected TElMemoryCRLStorage FValCRLs;
  protected ArrayList FValOCSPs;
  protected TSBCertificateValidity FValLastValidity;
  protected int FValLastReason;

  protected TSBCMSBeforeSignEvent FOnBeforeSign;
  protected TSBCMSBeforeVerifyEvent FOnBeforeVerify;
  protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;
  protected TSBCMSCertificateTrustedEvent FOnIsCertificateTrusted;
  protected TSBProgressEvent FOnProgress;
  protected TSBCMSCRLNeededEvent FOnCRLNeeded;
  protected TSBCMSOCSPResponseNeededEvent FOnOCSPResponseNeeded;
  protected TSBCMSItemValidatedEvent FOnItemValidated;

  protected TSBCMSAdvancedSignatureValidity FLastValidationResult;

  /**
   * Reads the async state blob. It must be a single SEQUENCE holding exactly two OCTET STRINGs:
   * the first goes to SigID[0] and the second to ExternalData[0]. Both out parameters are
   * one-element arrays. Null or empty input yields two empty arrays without an error. Any other
   * shape throws EElDCProcessingError.
   */
  protected static void decodeAsyncData(Class<? extends TElCMSSignature> c, byte[] EncodedData, byte[][] SigID, byte[][] ExternalData)
  {
    TElASN1ConstrainedTag Tag;
    boolean Succ;

    Tag = null;
    Succ = false;
    if ((EncodedData != null ? EncodedData.length : 0) <= 0)
    {
      SigID[0] = new byte[0];
      ExternalData[0] = new byte[0];
    }
    else
    {
      Succ = false;
      Tag = new TElASN1ConstrainedTag();
      try
      {
        // The checks are nested, so each field access runs only after the previous shape test has
        // passed. Any failed test leaves Succ false and leads to the exception below.
        if (((TElASN1CustomTag) Tag).loadFromBuffer(EncodedData, 0, (EncodedData != null ? EncodedData.length : 0)))
        if (((TElASN1CustomTag) Tag).getIsConstrained() && Tag.getField(0).checkType((byte) 0x30, true))
        if (((TElASN1ConstrainedTag) Tag.getField(0)).getCount() == 2 
          && ((TElASN1ConstrainedTag) Tag.getField(0)).getField(0).checkType((byte) 0x04, false) 
          && ((TElASN1ConstrainedTag) Tag.getField(0)).getField(1).checkType((byte) 0x04, false))
        {
          // The contents are cloned because the tag they come from is freed in the finally block.
          SigID[0] = SBUtils.cloneArray(((TElASN1SimpleTag) (((TElASN1ConstrainedTag) Tag.getField(0))).getField(0)).getContent());
          ExternalData[0] = SBUtils.cloneArray(((TElASN1SimpleTag) (((TElASN1ConstrainedTag) Tag.getField(0))).getField(1)).getContent());
          Succ = true;
        }
      }
      finally
      {
        // freeAndNil takes a one-element box so it can clear the reference. This runs even if
        // parsing throws.
        Object[] freeBox = new Object[1];
		freeBox[0] = Tag;
		SBUtils.freeAndNil(freeBox);
		Tag = (TElASN1ConstrainedTag) freeBox[0];
      }
      // The error is raised only after the tag has been freed, so the failure path releases it
      // too.
      if (!Succ)
      {
        throw new EElDCProcessingError("Invalid async state parameters");
      }
    }
  }

  /**
   * Rebinds this object to a new subject and signer info. It drops every property, list and
   * validation cache, restores the defaults and sets the state to cssSigned. The passed signer is
   * assigned into the existing FPKCS7Signer after a reset, and the object itself is not stored.
   */
  protected final void updateOwner(TObject Subject, TElPKCS7Signer PKCS7Signer)
  {
    byte[][] v1;
    byte[][] v2;
    byte[][] v3;

    /* clear signed attribute values as they will be restored from the signature */
    FSignaturePolicy.clear();
    FSigningCertificate.clear();

    /* the custom attribute lists are cleared as well */
    FCustomSignedAttributes.clear();
    FCustomUnsignedAttributes.clear();

    ((TElCMSProperty) FContentHints).setIncluded(false);
    ((TElCMSProperty) FContentReference).setIncluded(false);
    FCommitmentTypeIndication.clear();
    FSignerLocation.clear();
    FCertificateRefs.clear();
    FCertificateValues.clear();
    FRevocationRefs.clear();
    FRevocationValues.clear();
    FSignerAttributes.clear();
    FSignaturePolicyStore.clear();
    clearTimestamps();
    clearValidationTimestamps();
    clearCountersignatures();
    FValCertificates.clear();
    FValCRLs.clear();
    ((java.util.ArrayList) FValOCSPs).clear();

    // The arrays are boxed so releaseArrays can replace the field references. The fields are then
    // set to fresh empty arrays further down.
    v1 = new byte[1][];
    v1[0] = FContentType;
    v2 = new byte[1][];
    v2[0] = FContentIdentifier;
    v3 = new byte[1][];
    v3[0] = FMessageDigest;
    SBUtils.releaseArrays(v1, v2, v3);
    FContentType = v1[0];
    FContentIdentifier = v2[0];
    FMessageDigest = v3[0];
    FMimeType = "";

    // The reset comes before assign so nothing from the previous signer info survives into the new
    // one.
    FPKCS7Signer.reset();
    FPKCS7Signer.assign(PKCS7Signer);
    FSubject = Subject;
    FState = TSBCMSSignatureState.cssSigned;
    /* default values for properties */
    FPublicKeyAlgorithm = 32767;
    FSigningTime = SBUtils.dateTimeFromOADate(0.0);
    FContentType = SBUtils.emptyArray();
    FContentIdentifier = SBUtils.emptyArray();
    FMessageDigest = SBUtils.emptyArray();

    FUsePSS = false;

    FFingerprintAlgorithm = 28929;

    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    // This replaces the 32767 default set above. It must follow assign so it reads the new
    // signer's digest encryption algorithm.
    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());

    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    // Runs last, after every field has been reset and the signer assigned, so it works on the new
    // state only.
    adjustSignerInfo();
  }

  /**
   * The index goes straight to the list, and no range check is made here. The same holds for the
   * other three getters.
   */
  public final TElCMSSignature getCountersignature(int Index)
  {
    TElCMSSignature result;

    result = null;
    result = (TElCMSSignature) FCountersignatures.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FTimestamps.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getContentTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FContentTimestamps.getItem(Index);
    return result;
  }

  public final TElCMSTimestamp getValidationTimestamp(int Index)
  {
    TElCMSTimestamp result;

    result = null;
    result = (TElCMSTimestamp) FValidationTimestamps.getItem(Index);
    return result;
  }

  /**
   * Builds a new, unsigned signature with its own signer, whose digest algorithm is SHA-1. Its
   * default options also include csoForceSigningCertificateV2Usage and
   * csoCheckATSHashIndexElements, which the other two constructors leave out.
   */
  public TElCMSSignature(TObject Subject) 
  {
    super();
    
    FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();

    FPKCS7Signer = new TElPKCS7Signer();
    FPKCS7Signer.setDigestAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_SHA1));
    FSubject = Subject;
    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssUnsigned;

    // This default is kept because no signer algorithm exists yet in this constructor.
    FPublicKeyAlgorithm = 32767;

    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMimeType = "";

    FUsePSS = false;
    FUseCachedDigests = false;

    FFingerprintAlgorithm = 28929;

    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FMessageDigest = SBUtils.emptyArray();
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;

    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoForceSigningCertificateV2Usage |
                      SBCMS.csoCompareRDNAsStrings |
                      SBCMS.csoCheckATSHashIndexElements;

    // Each constructor adds csoAnnexKArchiveTimestampV2Mode on top of its base option set.
    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }

  /**
   * Wraps an existing signer info, so the state starts as cssSigned. The given signer is assigned
   * into a newly created owned signer rather than kept.
   */
  public TElCMSSignature(TObject Subject, TElPKCS7Signer PKCS7Signer) 
  {
	super();
	
	FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();	  
	
    FPKCS7Signer = new TElPKCS7Signer();
    FPKCS7Signer.assign(PKCS7Signer);
    FSubject = Subject;
    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssSigned;

    FPublicKeyAlgorithm = 32767;

    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMessageDigest = SBUtils.emptyArray();

    FUsePSS = false;
    FUseCachedDigests = false;
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;

    FFingerprintAlgorithm = 28929;
    FMimeType = "";
    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;

    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoCompareRDNAsStrings;

    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    // Placed after assign so the algorithm comes from the supplied signer, replacing the 32767
    // default.
    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());
    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }

  /**
   * Parses an encoded SignerInfo. Data must hold exactly one top-level SEQUENCE. If the structure
   * does not match, or processSignerInfo returns a nonzero code, an EElCMSError "Invalid
   * countersignature" is thrown.
   */
  public TElCMSSignature(TObject Subject, byte[] Data) 
  {
    super();
    boolean Success;
    int Err;
    int Err2;
    TElASN1ConstrainedTag Tag;

	FOnBeforeSign = new TSBCMSBeforeSignEvent();
	FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
	FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
	FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
	FOnProgress = new TSBProgressEvent();
	FOnCRLNeeded = new TSBCMSCRLNeededEvent();
	FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
	FOnItemValidated = new TSBCMSItemValidatedEvent();	  	  
	
	
    FSigningTime = SBUtils.dateTimeFromOADate(0.0);

    FContentType = SBUtils.emptyArray();

    FSignaturePolicy = new TElCMSSignaturePolicy();
    FSigningCertificate = new TElCMSSigningCertificate();
    FContentHints = new TElCMSContentHints();
    FContentIdentifier = SBUtils.emptyArray();
    FContentReference = new TElCMSContentReference();
    FCommitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    FSignerLocation = new TElCMSSignerLocation();
    FCertificateRefs = new TElCMSCertificateRefs();
    FCertificateValues = new TElMemoryCertStorage(null);
    FRevocationRefs = new TElCMSRevocationRefs();
    FCountersignatures = new ArrayList();
    FTimestamps = new ArrayList();
    FContentTimestamps = new ArrayList();
    FValidationTimestamps = new ArrayList();
    FCustomSignedAttributes = new TElPKCS7Attributes();
    FCustomUnsignedAttributes = new TElPKCS7Attributes();
    FRevocationValues = new TElCMSRevocationValues();
    FSignerAttributes = new TElCMSSignerAttributes();
    FSignaturePolicyStore = new TElCMSSignaturePolicyStore();
    FMessageDigest = SBUtils.emptyArray();
    FMimeType = "";

    FUsePSS = false;
    FUseCachedDigests = false;
    FAuthenticodeMode = false;
    FLiberalMode = true;
    FPreserveUnsignedAttributes = false;
    // The signer stays null until the SEQUENCE check passes, so the failure path frees only a
    // signer that was actually created.
    FPKCS7Signer = null;
    FInternalCertStorage = null;
    FInternalTrustedCertStorage = null;
    FFingerprintAlgorithm = 28929;
    FLastValidationResult = TSBCMSAdvancedSignatureValidity.casvUnknown;
    FSigningOptions = SBCMS.csoInsertSigningTime |
                      SBCMS.csoInsertMessageDigests |
                      SBCMS.csoInsertContentType |
                      SBCMS.csoIncludeCertToMessage |
                      SBCMS.csoIncludeCertToAttributes |
                      SBCMS.csoCompareRDNAsStrings;

    FSigningOptions |= SBCMS.csoAnnexKArchiveTimestampV2Mode;

    Success = false;
    // A value of -1 means processSignerInfo was never reached, which separates a structural
    // failure from a nonzero parse code.
    Err = -1;
    Tag = TElASN1ConstrainedTag.createInstance();
    try
    {
      // Both conditions are required: the buffer must parse and contain exactly one top-level
      // element.
      if (((TElASN1CustomTag) Tag).loadFromBuffer(Data) && (Tag.getCount() == 1))
      if (Tag.getField(0).checkType((byte) 0x30, true))
      {
        FPKCS7Signer = new TElPKCS7Signer();
        Err = SBPKCS7.processSignerInfo(Tag.getField(0), FPKCS7Signer);
        if (Err == 0)
          Success = true;
      }
    }
    finally
    {
      Object[] freeBox = new Object[1];
      freeBox[0] = Tag;
	  SBUtils.freeAndNil(freeBox);
	  Tag = (TElASN1ConstrainedTag) freeBox[0];
    }

    // On failure the partly filled signer is freed before throwing, so no half-built signer is
    // left in the field.
    if (!Success)
    {
      Object[] freeBox = new Object[1];
      freeBox[0] = FPKCS7Signer;
      SBUtils.freeAndNil(freeBox);
      FPKCS7Signer = (TElPKCS7Signer) freeBox[0];
      // Err2 keeps the raw code, which is -1 if the structure check failed. Err becomes 9227 when
      // processSignerInfo ran and failed, and 9226 when it never ran.
      Err2 = Err;
      if (Err != -1)
      {
        Err = 9227;
      }
      else
      {
        Err = 9226;
      }
      throw new EElCMSError(Err, Err2, "Invalid countersignature");
    }

    // This is reached only on success, so FPKCS7Signer is non-null from here on.
    FDestroyPKCS7Signer = true;

    FState = TSBCMSSignatureState.cssSigned;

    FSubject = Subject;

    // This constructor sets FPublicKeyAlgorithm only here, from the parsed signer, and has no
    // 32767 default step.
    FPublicKeyAlgorithm = SBConstants.getPKAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm());
    FValCertificates = new TElMemoryCertStorage();
    FValCRLs = new TElMemoryCRLStorage();
    FValOCSPs = new ArrayList();
    FValLastValidity = TSBCertificateValidity.cvOk;
    FValLastReason = 0;

    adjustSignerInfo();
  }
}
