package ObnoRix.PKI;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject
{
	
	protected TElPKCS7Signer FPKCS7Signer;
	protected  TObject FSubject;
	protected  TSBCMSSignatureState FState;
	protected TElCMSSigningCertificate FSigningCertificate;
	protected  TElCustomCertStorage FCertificateValues;
    protected TSBCMSBeforeVerifyEvent FOnBeforeVerify;
    protected TSBProgressEvent FOnProgress;
    protected boolean FUseCachedDigests;
    protected int FFingerprintAlgorithm;
    
    protected final void addSigningCertificateAttribute(TElX509Certificate Cert) {
    	TElCMSSignerIdentifier SignerID;
    	int Sz, Index;
    	byte[] Buf;
    	byte[] Hash;
    	TElHashFunction HashFunc;
    	
    	Buf = new byte[0];
    	SignerID = null;
    	Sz = 0;
    	Hash = new byte[0];
    	HashFunc = null;
    	try {
    		Index = FSigningCertificate.addCertID();
    		SignerID = FSigningCertificate.getCertID(Index);
    		SignerID.FSerialNumber = SBX509.getOriginalSerialNumber(Cert);
    		// This must be set before the hash function below is created, because that function
    		// reads the algorithm back from FHash.
    		SignerID.FHash.setHashAlgorithm(FFingerprintAlgorithm);
    		
    		// The identifier type follows the fingerprint algorithm. Only this one algorithm value
    		// gives a v1 ESSCertID. Any other gives ESSCertIDV2 when
    		// csoForceSigningCertificateV2Usage is set, otherwise OtherCertID.
    		if (FFingerprintAlgorithm != 28929) {
    			if ((getSigningOptions() & SBCMS.csoForceSigningCertificateV2Usage) == SBCMS.csoForceSigningCertificateV2Usage) {
    				SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertIDV2);
    				FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificateV2);
    			}
    			else {
    				SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitOtherCertID);
    				FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctOtherSigningCertificate);
    			}
    		}
    		else {
    			SignerID.setSignerIdentifierType(TSBCMSSignerIdentifierType.sitESSCertID);
    			FSigningCertificate.setSigningCertificateType(TSBCMSSigningCertificateType.sctESSSigningCertificate);
    		}
    		
    		Sz = 0;
    		
    		// query the size, then save into a buffer of that size
    		byte[][] BufRef = {Buf};
    		int[] SzRef = {Sz};
    		Cert.saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		BufRef = new byte[][] {Buf};
    		SzRef = new int[] {Sz};
    		Cert.saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		// Trimming to the length the second save reports keeps the fingerprint over exactly
    		// the written certificate bytes.
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		
    		HashFunc = new TElHashFunction(SignerID.FHash.getHashAlgorithm(), (TElCustomCryptoProvider)null);
    		try {
    			HashFunc.update(Buf, 0, Sz);
    			
    			Hash = HashFunc.finish();
    		}
    		finally {
				// Freed in finally so the hash function is released even when update or finish
				// throws.
				Object[] HashFuncRef = {HashFunc}; SBUtils.freeAndNil(HashFuncRef); HashFunc = (TElHashFunction) HashFuncRef[0];
    		}
    		
    		SignerID.FHash.FHashValue = SBUtils.cloneArray(Hash);
    		
    		SignerID.FIssuer.add();
    		SignerID.FIssuer.getName(0).setNameType(TSBGeneralName.gnDirectoryName);
    		SignerID.FIssuer.getName(0).getDirectoryName().assign(Cert.getIssuerRDN());
    		
    		((TElCMSProperty) FSigningCertificate).setIncluded(true);
    	}
    	finally {
    		// Runs on both success and exception, so the temporary hash and certificate buffers
    		// never outlive the call.
    		byte[][] HashRef = {Hash};
    		SBUtils.releaseArray(HashRef);
    		Hash = HashRef[0];
    		byte[][] BufRef = {Buf};
    		SBUtils.releaseArray(BufRef);
    		Buf = BufRef[0];
    	}
    }
    
    protected final byte[] saveCertValuesAttribute(TElCustomCertStorage Storage) {
    	byte[] Buf;
    	int Sz, i;
    	TElASN1ConstrainedTag Tag;
    	TElASN1SimpleTag STag;
    
    	Buf = new byte[0];
    
    	Sz = 0;
    	STag = null;
    	Tag = TElASN1ConstrainedTag.createInstance();
    	try {
    		// SEQUENCE
    		((TElASN1CustomTag) Tag).setTagId((byte) 48);
    
    		for (i = 0; i <= FCertificateValues.getCount() - 1; i++) {
    			Sz = 0;
    			byte[][] BufRef = {Buf};
    			int[] SzRef = {Sz};
    			FCertificateValues.getCertificate(i).saveToBuffer(BufRef, SzRef);
    			Buf = BufRef[0];
    			Sz = SzRef[0];
    			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    
    			BufRef = new byte[][] {Buf};
    			SzRef = new int[] {Sz};
    			FCertificateValues.getCertificate(i).saveToBuffer(BufRef, SzRef);
    			Buf = BufRef[0];
    			Sz = SzRef[0];
    			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    
    			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
    			((TElASN1CustomTag) STag).setWriteHeader(false);
    			STag.setContent(SBUtils.cloneArray(Buf));
    		}
    
    		Sz = 0;
    		byte[][] BufRef = {Buf};
    		int[] SzRef = {Sz};
    		((TElASN1CustomTag) Tag).saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    		BufRef = new byte[][] {Buf};
    		SzRef = new int[] {Sz};
    		((TElASN1CustomTag) Tag).saveToBuffer(BufRef, SzRef);
    		Buf = BufRef[0];
    		Sz = SzRef[0];
    		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
    	}
    	finally {
			Object[] TagRef = {Tag}; SBUtils.freeAndNil(TagRef); Tag = (TElASN1ConstrainedTag) TagRef[0];
    	}
    	return Buf;
    }
    
    protected final boolean doProgress(long Total, long Current) {
    	TSBBoolean Cancel;
    	
    	Cancel = new TSBBoolean();
    	
    	TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    	// With no handler attached Cancel stays false, so progress always continues.
    	if (FOnProgress.method.code != null) {
    		FOnProgress.invoke(this, Total, Current, Cancel);
    	}
    	// Returns true to continue and false once the handler sets Cancel.
    	return TSBBoolean.not(Cancel);
    }
    
    protected final void raiseCancelledByUserException() {  
    	throw new EElCMSError("Cancelled by user");
    }
    
    protected final boolean isTimestampAttribute(byte[] OID) {
    	boolean result = false;
    	// These are all the attribute OIDs that carry a timestamp, covering the archive,
    	// signature, content, ES-C and certificate/CRL kinds.
    	result = (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP2)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ARCHIVETIMESTAMP3)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_ESCTIMESTAMP)) ||
    			SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_CERTCRLTIMESTAMP)));
    	return result;
    }
    
    protected final boolean timestampsMatch(TElCMSTimestamp TimestampObj, byte[] OID, TElClientTSPInfo TspInfo) {
    	boolean result = false;
    	result = false;
    	// A null or empty OID matches any timestamp type. Otherwise the OID must equal the
    	// timestamp's type OID, and in both cases the times must be equal.
    	if (((OID != null)?OID.length:0) <= 0 || SBUtils.compareContent(OID, SBCMS.getTimestampTypeOID(TimestampObj.getTimestampType()))) {
    		if (((TElTSPInfo) TspInfo).getTime() == ((TElTSPInfo)TimestampObj.getInfo()).getTime()) {
    			result = true;
    			return result;
    		}
    
    	}
    	return result;
    }
    
    protected final void internalSign(TElX509Certificate Cert, TElCustomCertStorage Chain, boolean Remote, TSBCMSRemoteSignCallback callback, boolean ExternalHashCalculation, TObject Param) {
    	TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
    	((FpcBaseProcVarType)callback).fpcDeepCopy(SignCallback);
    	IElPKCS7SignedDataCommon Data;
    	int i;
    	TElDCAsyncState Dummy;
    
    	Data = null;
    	Dummy = null;
    	
    	if (1 - (SBUtils.getTimeLen() & 0xFFFFFFFFL) != 0) {
    		SBCMS.tickCounter();
    	}
    	
    	// A remote signer holds the key elsewhere, so the local private-key check applies only to
    	// local signing.
    	if (!Remote && !Cert.getPrivateKeyExists()) {
    		throw new EElCMSError(9249, "Private key not found");
    	}
    	
    	// Signing goes ahead for a plain subject, or for a parent signature whose state ordinal is
    	// 0. A parent in any other state raises "No signed data found".
    	if (!(FSubject instanceof TElCMSSignature) || (((TElCMSSignature) FSubject).FState.fpcOrdinal() == 0)) {
    		Data = getSignedData();
    		if (Data != null) {
    			if ((getSigningOptions() & SBCMS.csoIncludeCertToMessage) == SBCMS.csoIncludeCertToMessage) {
    				// Certificates are added only when not already present, so repeated signing
    				// with the same certificate or chain adds no duplicates. A null Chain is
    				// allowed.
    				if (((TElCustomCertStorage) Data.getCertificates()).indexOf(Cert) < 0) {
    					Data.getCertificates().add(Cert, true);
    				}
    			}
    			if (Chain != null) {
    				for (i = 0; i <= Chain.getCount() - 1; i++) {
    					if (((TElCustomCertStorage) Data.getCertificates()).indexOf(Chain.getCertificate(i)) < 0) {
    						Data.getCertificates().add(Chain.getCertificate(i), true);
    					}
    				}
    			}
    		}
    		
    		if ((getSigningOptions() & SBCMS.csoIncludeCertToAttributes) == SBCMS.csoIncludeCertToAttributes) {
    			// Cleared first so the attribute holds a single cert ID for this signer, not
    			// entries left from an earlier signing.
    			FSigningCertificate.clear();
    			addSigningCertificateAttribute(Cert);
    		}
    		
    		// Attributes are finalised before signSubject, because the signed attribute set is
    		// what gets hashed and signed.
    		adjustAttributes();
    		
    		Dummy = null;
    		byte[] EmptyData = SBUtils.emptyArray();
    		TElDCAsyncState[] DummyRef = new TElDCAsyncState[1];
    		DummyRef[0] = Dummy;
    		signSubject(Cert, Remote, SignCallback, ExternalHashCalculation, Param, false, null, EmptyData, DummyRef);
    		Dummy = DummyRef[0];
    		// The state changes only if signSubject returns without throwing.
    		FState = TSBCMSSignatureState.cssSigned;
    	}
    	else {
    		throw new EElCMSError(9251, "No signed data found");
    	}
    }
    
    protected final TSBCMSSignatureValidity internalValidate(TSBCMSCertificateNeededEvent event) {
    	$SBCMS$$_fpc_nestedvars$853 nestedVars = new $SBCMS$$_fpc_nestedvars$853();
    
    	TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent();
    	((FpcBaseProcVarType)event).fpcDeepCopy(CertNeededHandler);
    
    	byte[] ActualDigest, EncDigest, Digest;
    	TSBCMSSignatureValidity result;
    	int i;
    	TElPublicKeyCrypto Crypto;
    	TElPublicKeyCryptoFactory Fac;
    	TElX509Certificate Cert;
    
    	ActualDigest = new byte[0];
    	EncDigest = new byte[0];
    	Digest = new byte[0];
    	Crypto = null;
    
    	Fac = null;
    	Cert = null;
    
    	// This default is what gets returned when the state ordinal is not 0.
    	result = TSBCMSSignatureValidity.csvGeneralFailure;
    	try {
    		if (FState.fpcOrdinal() != 0) {
    			return result;
    		}
    
    		if (FSubject instanceof TElCMSSignature) {
    			// A countersignature hashes the parent's encrypted digest, and a timestamp hashes
    			// its TSTInfo. Subjects of any other type leave ActualDigest empty.
    			ActualDigest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest());
    		}
    		else {
    			if (FSubject instanceof TElCMSTimestamp) {
    				ActualDigest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSTimestamp)FSubject).FTSTInfo);
    			}
    			else {
    				if (FSubject instanceof TElSignedCMSMessage) {
    					// Cached digests are used only when FUseCachedDigests is set. An empty
    					// result falls through to computing the digest, and a non-empty computed
    					// digest is stored back into the content hash for later signers.
    					if (!FUseCachedDigests) {
    						ActualDigest = new byte[0];
    					}
    					else {
    						ActualDigest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    					}
    					if (((ActualDigest != null)?ActualDigest.length:0) == 0) {
    						ActualDigest = calculateDigest(((TElSignedCMSMessage)FSubject).FContent);
    						if (((ActualDigest != null)?ActualDigest.length:0) > 0) {
    							((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), ActualDigest);
    						}
    					}
    				}
    			}
    		}
    
    		if (FPKCS7Signer.getAuthenticatedAttributes().getCount() <= 0) {
    			Digest = SBUtils.cloneArray(ActualDigest);
    		}
    		else {
    			for (i = 0; i <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; i++) {
    				if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(i), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) {
    					if (FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getCount() <= 0) {
    						Digest = SBUtils.emptyArray();
    					}
    					else {
    						Digest = SBUtils.cloneArray(FPKCS7Signer.getAuthenticatedAttributes().getValue(i).getItem(0));
    					}
    					break;
    				}
    			}
    
    			// The message-digest attribute is decoded before comparison. A mismatch returns
    			// csvInvalid before any signer lookup. When it matches, the value verified becomes
    			// the digest of the plain encoded authenticated attributes, not the content
    			// digest.
    			if (!SBUtils.compareContent($internalValidate$2367$decodeDigest(nestedVars, Digest), ActualDigest)) {
    				result = TSBCMSSignatureValidity.csvInvalid;
    				return result;
    			}
    
    			else {
    				Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), FPKCS7Signer.getAuthenticatedAttributesPlain());
    			}
    		}
    
    		Cert = findSigningCertificate(CertNeededHandler);
    
    		if (Cert == null) {
    			result = TSBCMSSignatureValidity.csvSignerNotFound;
    			return result;
    		}
    
    		Fac = new TElPublicKeyCryptoFactory(null);
    		try {
    			Crypto = Fac.createInstance(FPKCS7Signer.getDigestEncryptionAlgorithm());
    
    			// An unsupported algorithm raises an exception instead of returning a validity
    			// value. The finally blocks still release the factory and the buffers.
    			if (Crypto == null) {
    				throw new EElCMSError(9248, "Unsupported algorithm: %s", SBStrUtils.oidToStr(FPKCS7Signer.getDigestEncryptionAlgorithm()));
    			}
    
    			try {
    				Crypto.setKeyMaterial(Cert.getKeyMaterial());
    				// Digest is already a hash, so the crypto object must not hash it again.
    				Crypto.setInputIsHash(true);
    				Crypto.setHashAlgorithm(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
    
    				// In Authenticode mode the algorithm prefix is used for every subject except a
    				// countersignature.
    				if ((Crypto instanceof TElRSAPublicKeyCrypto) && (getAuthenticodeMode())) {
    					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(!(FSubject instanceof TElCMSSignature));
    				}
    
    				if (SBUtils.compareContent(FPKCS7Signer.getDigestEncryptionAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_RSASIGNATURE_RIPEMD160_ISO9796))) {
    					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
    				}
    
    				// The handler runs after key and hash setup, so it can still adjust the crypto
    				// object before verification.
    				if (FOnBeforeVerify.method.code != null) {
    					FOnBeforeVerify.invoke(this, Crypto);
    				}
    				EncDigest = SBUtils.cloneArray(FPKCS7Signer.getEncryptedDigest());
    
    				// Verification result ordinals 0 to 3 map one to one. Any other value leaves
    				// the csvGeneralFailure default.
    				switch (Crypto.verifyDetached(Digest, 0, ((Digest != null)?Digest.length:0), EncDigest, 0, ((EncDigest != null)?EncDigest.length:0)).fpcOrdinal()) {
    					case 0:
    						result = TSBCMSSignatureValidity.csvValid;
    						break;
    
    					case 1:
    						result = TSBCMSSignatureValidity.csvInvalid;
    						break;
    
    					case 2:
    						result = TSBCMSSignatureValidity.csvSignerNotFound;
    						break;
    
    					case 3:
    						result = TSBCMSSignatureValidity.csvGeneralFailure;
    						break;
    
    				} // switch
    			}
    			finally {
					Object[] CryptoRef = {Crypto}; SBUtils.freeAndNil(CryptoRef); Crypto = (TElPublicKeyCrypto) CryptoRef[0];
    			}
    		}
    		finally {
				Object[] FacRef = {Fac}; SBUtils.freeAndNil(FacRef); Fac = (TElPublicKeyCryptoFactory) FacRef[0];
    		}
    	}
    	finally {
    		// Every exit path, including the early returns, releases all three digest buffers.
    		byte[][] ActualDigestRef = {ActualDigest};
    		byte[][] EncDigestRef = {EncDigest};
    		byte[][] DigestRef = {Digest};
    		SBUtils.releaseArrays(ActualDigestRef, EncDigestRef, DigestRef);
    		ActualDigest = ActualDigestRef[0];
    		EncDigest = EncDigestRef[0];
    		Digest = DigestRef[0];
    	}
    	return result;
    }

	
}
