package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCPKCS7SignParameters;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject
{
  protected TElPKCS7Signer FPKCS7Signer;
  protected ArrayList FCountersignatures;
  protected ArrayList FTimestamps;
  protected ArrayList FContentTimestamps;
  protected ArrayList FValidationTimestamps;
  protected TElPKCS7Attributes FCustomSignedAttributes;
  protected TElPKCS7Attributes FCustomUnsignedAttributes;
  protected TObject FSubject;
  protected TSBCMSSignatureState FState;
  protected byte[] FContentType;
  protected Date FSigningTime;
  protected TElCMSSigningCertificate FSigningCertificate;
  protected byte[] FContentIdentifier;
  protected boolean FUseCachedDigests;
  protected TElCustomCertStorage FValCertificates;
  protected TElMemoryCRLStorage FValCRLs;
  protected ArrayList /* of TElOCSPResponse */ FValOCSPs;


/**
 * Returns true only if every hash listed in the ATS hash index matches something in the message.
 * Certificate hashes must match message certificates, revocation hashes must match CRLs or OCSP
 * responses, and attribute hashes must match the signer's unsigned attributes. Extra message items
 * not listed in the index do not cause failure.
 */
public static final boolean $calculateValidationTimestampImprint$2409$checkATSHashIndex($SBCMS$$_fpc_nestedvars$861 ParentFrame, TElSignedCMSMessage Msg, TElPKCS7Signer Signer, byte[] ATSHashIndexValue)
{
    byte[] Hash = new byte[0];
    boolean result = false;
    int i = 0;
    int LastIndex = 0;
    TElATSHashIndexProcessor Processor = null;
    TElByteArrayList HashList = null;
    result = false;
    try 
    {
            Processor = new TElATSHashIndexProcessor();
            HashList = new TElByteArrayList();
            try 
            {
            	Processor.load(ATSHashIndexValue, 0, (ATSHashIndexValue != null ? ATSHashIndexValue.length : 0));
            	i = 0;
            	// The loops below are counted loops over 0..LastIndex. The i-- before do/while
            	// makes the first pass use 0, and a negative LastIndex skips the loop entirely.
            	LastIndex = Msg.getCertificates().getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			// Hashes use the index's own algorithm, so the comparison is byte-for-byte
            			// against the index entries.
            			Hash = Msg.getCertificates().getCertificate(i).getCertificateHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	LastIndex = Processor.getCertHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			// A single index entry without a matching message certificate rejects the
            			// whole index.
            			if (HashList.indexOf(Processor.getCertHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	// The list is reset so revocation hashes are compared only against CRLs and OCSP
            	// responses, not certificates.
            	HashList.clear();
            	i = 0;
            	LastIndex = ((TElCustomCRLStorage)Msg.getCRLs()).getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			Hash = ((TElCustomCRLStorage)Msg.getCRLs()).getCRL(i).getCRLHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	// OCSP hashes are appended to the CRL hashes, so one revocation entry may match
            	// either kind.
            	LastIndex = Msg.getOCSPResponses().getCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			Hash = Msg.getOCSPResponses().getResponse(i).getOCSPResponseHash(Processor.getHashAlgorithm());
            			HashList.add(Hash);
            		} 
            		while (LastIndex > i);
            	}
            	
            	i = 0;
            	LastIndex = Processor.getRevInfoHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			if (HashList.indexOf(Processor.getRevInfoHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	HashList.clear();
            	// Raw sequences are recalculated on TmpAttrs, not on the signer's own attribute
            	// list. TmpAttrs is freed in the finally block even if hashing throws.
            	ParentFrame.TmpAttrs = new TElPKCS7Attributes();
            	try 
            	{
            		Signer.getUnauthenticatedAttributes().copy(ParentFrame.TmpAttrs);
            		ParentFrame.TmpAttrs.recalculateRawAttributeSequences();
            		i = 0;
            		LastIndex = ParentFrame.TmpAttrs.getCount() - 1;
            		if (LastIndex >= i)
            		{
            			i--;
            			do 
            			{
            				i++;
            				byte[] RawSequence = ParentFrame.TmpAttrs.getRawAttributeSequence(i);
            				byte[] RawSequenceForLength = ParentFrame.TmpAttrs.getRawAttributeSequence(i);
            				Hash = $calculateValidationTimestampImprint$2409$hashBuffer(ParentFrame, RawSequence, 0, (RawSequenceForLength != null ? RawSequenceForLength.length : 0), Processor.getHashAlgorithm());
            				HashList.add(Hash);
            			} 
            			while (LastIndex > i);
            		}
            		
            	} 
            	finally 
            	{
            		Object[] tempVar = new Object[1];
            		tempVar[0] = ParentFrame.TmpAttrs;
            		SBUtils.freeAndNil(tempVar);
            		ParentFrame.TmpAttrs = (TElPKCS7Attributes)(TObject)tempVar[0];
            	}
            	
            	i = 0;
            	LastIndex = Processor.getAttributeHashesCount() - 1;
            	if (LastIndex >= i)
            	{
            		i--;
            		do 
            		{
            			i++;
            			if (HashList.indexOf(Processor.getAttributeHash(i)) < 0)
            				return false;
            		} 
            		while (LastIndex > i);
            	}
            	
            	// This is reached only after all three checks pass. An empty index with no entries
            	// yields true.
            	result = true;
            } 
            finally 
            {
            	Object[] tempVar2 = new Object[1];
            	tempVar2[0] = Processor;
            	SBUtils.freeAndNil(tempVar2);
            	Processor = (TElATSHashIndexProcessor)(TObject)tempVar2[0];
            	Object[] tempVar3 = new Object[1];
            	tempVar3[0] = HashList;
            	SBUtils.freeAndNil(tempVar3);
            	HashList = (TElByteArrayList)(TObject)tempVar3[0];
            }
    } 
    catch (java.lang.Throwable e) 
    {
		// any failure while checking the index counts as a mismatch
    }
    // Any exception, including a malformed index in load, leaves result false.
    return result;
}

/**
 * The three stores are cleared first, so elements from an earlier call do not pile up. Everything
 * extracted from the message is then registered with the validator.
 */
protected final void prepareValidator(TElSignedCMSMessage Msg, TElX509CertificateValidator Validator, short Options)
{
    int i = 0;
    int LastIndex = 0;
    FValCertificates.clear();
    FValCRLs.clear();
    ((java.util.ArrayList)FValOCSPs).clear();
    Msg.extractAllValidationElements(FValCertificates, FValCRLs, FValOCSPs);
    Validator.addKnownCertificates(FValCertificates);
    Validator.addKnownCRLs(FValCRLs);
    LastIndex = FValOCSPs.getCount() - 1;
    i = 0;
    
    if (LastIndex >= i)
    {
    	i--;
    	do 
    	{
    		i++;
    		// OCSP responses are handed over one at a time.
    		Validator.addKnownOCSPResponses((TElOCSPResponse)FValOCSPs.getItem(i));
    	} 
    	while (LastIndex > i);
    }
    
}

      public final int getCountersignatureCount()
      {
        int result = 0;
result = FCountersignatures.getCount(); 
        return result;
      }      
  
      public final int getTimestampCount()
      {
        int result = 0;
result = FTimestamps.getCount(); 
        return result;
      }      
  
      public final int getContentTimestampCount()
      {
        int result = 0;
result = FContentTimestamps.getCount(); 
        return result;
      }      
  
      public final int getValidationTimestampCount()
      {
        int result = 0;
result = FValidationTimestamps.getCount(); 
        return result;
      }      
  
      public final TElPKCS7Issuer getSigner()
      {
        TElPKCS7Issuer result = null;
result = FPKCS7Signer.getIssuer(); 
        return result;
      }      
  
      public final byte[] getContent()
      {
        byte[] result = new byte[0];
result = FPKCS7Signer.getContent(); 
        return result;
      }      
  
      /**
       * The digest OID may hold a signature algorithm OID. In that case the hash of that signature
       * algorithm is returned, and if neither lookup matches, the result is SB_ALGORITHM_UNKNOWN.
       */
      public final int getDigestAlgorithm()
      {
        int result = 0;
result = SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm()); 
if (result == SBConstants.SB_ALGORITHM_UNKNOWN)
{
	result = SBConstants.getSigAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm());
	if (result != SBConstants.SB_ALGORITHM_UNKNOWN)
		result = SBConstants.getHashAlgorithmBySigAlgorithm(result);
}
        return result;
      }      
  
      public final byte[] getEncryptedDigest()
      {
        byte[] result = new byte[0];
result = FPKCS7Signer.getEncryptedDigest(); 
        return result;
      }      
  
      public final void setDigestAlgorithm(int Value)
      {
FPKCS7Signer.setDigestAlgorithm(SBConstants.getOIDByHashAlgorithm(Value)); 
      }      
  
      public final int getSignatureAlgorithm()
      {
        int result = 0;
result = SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestEncryptionAlgorithm(), false); 
        return result;
      }      
  
      public final boolean getSignedAttributesPresent()
      {
        boolean result = false;
if (FPKCS7Signer.getAuthenticatedAttributes().getCount() <= 0)
{
	result = false;
}
else
	result = true;
        return result;
      }      
  
      public final void setContentType(byte[] V)
      {
FContentType = SBUtils.cloneArray(V); 
      }      
  
      public final void setContentIdentifier(byte[] V)
      {
FContentIdentifier = SBUtils.cloneArray(V); 
      }      
  
  protected final void initiateAsyncSignPKCS1(TElX509Certificate Cert, TElCustomCertStorage Chain, TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState[] State)
{
    IElPKCS7SignedDataCommon Data = null;
    int i = 0;
    int LastIndex = 0;
    if (1 != SBUtils.getTimeLen())
		SBCMS.tickCounter();
    // Work goes ahead only when the subject is not a TElCMSSignature, or when it is one whose
    // FState has ordinal 0. Anything else raises error 9251.
    if ((!(FSubject instanceof TElCMSSignature)) || ((TElCMSSignature)FSubject).FState.fpcOrdinal() == 0)
    {
    	Data = getSignedData();
    	if (Data != null && Cert != null)
    	{
    		// The signing certificate goes into the message only with csoIncludeCertToMessage set
    		// and only if it is not already present. Chain certificates are added whenever a chain
    		// is given, skipping duplicates.
    		if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage && ((TElCustomCertStorage)Data.getCertificates()).indexOf(Cert) < 0)
    			Data.getCertificates().add(Cert, true);
    		if (Chain != null)
    		{
    			LastIndex = Chain.getCount() - 1;
    			i = 0;
    			if (LastIndex >= i)
    			{
    				i--;
    				do 
    				{
    					i++;
    					if (((TElCustomCertStorage)Data.getCertificates()).indexOf(Chain.getCertificate(i)) < 0)
    						Data.getCertificates().add(Chain.getCertificate(i), true);
    				} 
    				while (LastIndex > i);
    			}
    		}
    	}
    	if (Cert != null && (getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes)
    	{
    		// The existing signing-certificate attribute is cleared first, so a repeated call
    		// leaves one entry rather than two.
    		FSigningCertificate.clear();
    		addSigningCertificateAttribute(Cert);
    	}
    	// Attributes are adjusted before signSubject, so the signing step sees the final set.
    	adjustAttributes();
    	TElDCAsyncState[] States = new TElDCAsyncState[1];
    	// The one-element array carries State by reference, and the value set by signSubject is
    	// copied back.
    	States[0] = State[0];
    	signSubject(Cert, false, new TSBCMSRemoteSignCallback(), false, null, true, Pars, AdditionalData, States);
    	State[0] = States[0];
    	// The signature stays cssUnsigned; this call only starts the remote operation.
    	FState = TSBCMSSignatureState.cssUnsigned;
    } 
    else
    	throw new EElCMSError(9251, "No signed data found");
}

  protected final void initiateAsyncSignPKCS7(TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState[] State)
{
    TSBString TransactionID = new TSBString();
    byte[] Digest = new byte[0];
    byte[] SigID = new byte[0];
    byte[] DataBuf = new byte[0];
    int ContentVersion = 0;
    boolean UseUndefSize = false;
    TElDCPKCS7SignParameters P7Pars;
    int Index = 0;
    if (1 != SBUtils.getTimeLen())
		SBCMS.tickCounter();
    // This has the same precondition as the PKCS1 path. A subject that is neither a message nor a
    // signature falls through with an empty Digest and ContentVersion 0.
    if ((!(FSubject instanceof TElCMSSignature)) || ((TElCMSSignature)FSubject).FState.fpcOrdinal() == 0)
    {
    	adjustAttributes();
    	ContentVersion = 0;
    	UseUndefSize = true;
    	if (!(FSubject instanceof TElCMSSignature))
    	{
    		if (FSubject instanceof TElSignedCMSMessage)
    		{
    			// The cached content hash is used only when FUseCachedDigests is set. A miss or an
    			// empty hash falls back to hashing the content, and a non-empty result is stored
    			// back into the cache for later signers.
    			if (!FUseCachedDigests)
    				Digest = new byte[0];
    			else
    			Digest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    			if ((Digest != null ? Digest.length : 0) == 0)
    			{
    				Digest = calculateDigest(((TElSignedCMSMessage)FSubject).FContent);
    				if ((Digest != null ? Digest.length : 0) > 0)
    					((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), Digest);
    			} 
    			ContentVersion = ((TElSignedCMSMessage)FSubject).FContentVersion;
    		} 
    	} 
    	else
    		Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest());
    	P7Pars = new TElDCPKCS7SignParameters();
    	try 
    	{
    		P7Pars.setIncludeCertsToSgnData((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage);
    		P7Pars.setIncludeCertChain(true);
    		P7Pars.setInsertSigningCertificateAttr((getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes);
    		P7Pars.setForceSigningCertificateV2Usage((getSigningOptions() & SBCMS.csoForceSigningCertificateV2Usage) == SBCMS.csoForceSigningCertificateV2Usage);
    		P7Pars.setInsertMessageDigests((getSigningOptions() & SBCMS.csoInsertMessageDigests) == SBCMS.csoInsertMessageDigests);
    		// Timestamping is turned off for this request, and a timestamp failure is not treated
    		// as an error.
    		P7Pars.setIgnoreTimestampFailure(true);
    		P7Pars.setInsertSigningTime((getSigningOptions() & SBCMS.csoInsertSigningTime) == SBCMS.csoInsertSigningTime);
    		P7Pars.setInsertContentType((getSigningOptions() & SBCMS.csoInsertContentType) == SBCMS.csoInsertContentType);
    		P7Pars.setUseGeneralizedTimeFormat((getSigningOptions() & SBCMS.csoUseGeneralizedTimeFormat) == SBCMS.csoUseGeneralizedTimeFormat);
    		P7Pars.setSgnDataVersion(ContentVersion);
    		P7Pars.setSigningTime(FSigningTime);
    		// An empty or unset content type defaults to the PKCS#7 data OID.
    		if ((FContentType != null ? FContentType.length : 0) <= 0)
    			P7Pars.setContentType(SBUtils.cloneArray(SBPKCS7.SB_OID_PKCS7_DATA));
    		else
    		P7Pars.setContentType(SBUtils.cloneArray(FContentType));
    		P7Pars.setTimestamp(false);
    		P7Pars.setUseUndefSize(UseUndefSize);
    		// Custom attributes are copied into the request before the async-id attribute is
    		// appended below, so the request parameters do not contain that id.
    		FCustomSignedAttributes.copy(P7Pars.getCustomSignedAttributes());
    		FCustomUnsignedAttributes.copy(P7Pars.getCustomUnsignedAttributes());
    		// A fresh GUID identifies this signing attempt. It is packed with AdditionalData into
    		// DataBuf and is also stored as an unsigned attribute, so both carry the same SigID.
    		SigID = SBUtils.bytesOfString(SBUtils.generateGUID());
    		DataBuf = encodeAsyncData((Class)this.getClass(), SigID, AdditionalData);
    		State[0] = SBDCDef.defaultDCRequestFactory().createPKCS7SignRequest("MainOperation", Digest, SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), P7Pars, DataBuf, Pars, TransactionID);
    	} 
    	finally 
    	{
    		Object[] tempVar = new Object[1];
    		tempVar[0] = P7Pars;
    		SBUtils.freeAndNil(tempVar);
    		P7Pars = (TElDCPKCS7SignParameters)(TObject)tempVar[0];
    	}
    	
    	
    	// One attribute is appended per call, so calling this twice leaves two async-id
    	// attributes.
    	Index = FCustomUnsignedAttributes.getCount();
    	FCustomUnsignedAttributes.setCount(Index + 1);
    	FCustomUnsignedAttributes.setAttribute(Index, TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID));
    	// 19 = PrintableString
    	FCustomUnsignedAttributes.getValue(Index).add(SBASN1Tree.formatAttributeValue(19, SigID));
    	FState = TSBCMSSignatureState.cssUnsigned;
    } 
    else
    	throw new EElCMSError(9251, "No signed data found");
}

/**
 * Encodes SEQUENCE { OCTET STRING SigID, OCTET STRING ExternalData }. For example, a 2-byte SigID
 * and a 3-byte ExternalData give 30 09 04 02 .. .. 04 03 .. .. .., which is 11 bytes.
 */
protected static byte[] encodeAsyncData(Class<? extends TElCMSSignature> c, byte[] SigID, byte[] ExternalData)
{
    byte[] result = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag STag = null;
    int Size = 0;
    Tag = new TElASN1ConstrainedTag();
    try 
    {
    	// 48 = constructed SEQUENCE, 4 = OCTET STRING
    	((TElASN1CustomTag)Tag).setTagId((byte)48);
    	STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    	((TElASN1CustomTag)STag).setTagId((byte)4);
    	STag.setContent(SBUtils.cloneArray(SigID));
    	STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    	((TElASN1CustomTag)STag).setTagId((byte)4);
    	STag.setContent(SBUtils.cloneArray(ExternalData));
    	// The first saveToBuffer call, made with an empty buffer and Size 0, only reports the
    	// required size. The buffer is then sized to fit.
    	Size = 0;
    	byte[][] BufRef = new byte[1][];
    	system.fpc_initialize_array_dynarr(BufRef, 0);
    	BufRef[0] = result;
    	int[] SizeRef = new int[1];
    	SizeRef[0] = Size;
    	Tag.saveToBuffer(BufRef, 0, SizeRef);
    	result = BufRef[0];
    	Size = SizeRef[0];
    	result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    	byte[][] BufRef2 = new byte[1][];
    	system.fpc_initialize_array_dynarr(BufRef2, 0);
    	BufRef2[0] = result;
    	int[] SizeRef2 = new int[1];
    	SizeRef2[0] = Size;
    	// The second call writes the encoding, and the final setlength trims the buffer to the
    	// byte count actually written.
    	Tag.saveToBuffer(BufRef2, 0, SizeRef2);
    	result = BufRef2[0];
    	Size = SizeRef2[0];
    	result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
    } 
    finally 
    {
        Object[] tempVar = new Object[1];
    	tempVar[0] = Tag;
    	SBUtils.freeAndNil(tempVar);
    	Tag = (TElASN1ConstrainedTag)(TObject)tempVar[0];
    }
    return result;
}

}
