package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;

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
    protected byte[] FContentType;
    protected String FMimeType;

    // signed attributes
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
    protected boolean FUsePSS;
    protected boolean FUseCachedDigests;

    // misc
    protected int FFingerprintAlgorithm;
    protected TSBCMSAdvancedSignatureValidity FLastValidationResult;
    protected TElCustomCertStorage FInternalCertStorage, FInternalTrustedCertStorage;
    protected boolean FAuthenticodeMode, FLiberalMode;
    protected boolean FPreserveUnsignedAttributes;

    protected TElCustomCertStorage FValCertificates;
    protected TElMemoryCRLStorage FValCRLs;
    protected ArrayList FValOCSPs;
    protected TSBCertificateValidity FValLastValidity;
    protected int FValLastReason;


    /**
     * Frees the owned children and lists. FPKCS7Signer, FSubject and the internal cert storages
     * are only unlinked at the end, since this object may not own them.
     */
    public void Destroy() {
      // The signer is freed only when this object created it. Otherwise it belongs to someone else
      // and is just dropped at the end.
      if (FDestroyPKCS7Signer) {
        {
          // The one-element array lets freeAndNil clear the reference, which is then written back
          // to the field. The same pattern repeats below.
          Object[] v = { FPKCS7Signer };
          SBUtils.freeAndNil(v);
          FPKCS7Signer = (TElPKCS7Signer) v[0];
        }

      }

      {
        Object[] v = { FSignaturePolicy };
        SBUtils.freeAndNil(v);
        FSignaturePolicy = (TElCMSSignaturePolicy) v[0];
      }
      {
        Object[] v = { FSigningCertificate };
        SBUtils.freeAndNil(v);
        FSigningCertificate = (TElCMSSigningCertificate) v[0];
      }
      {
        Object[] v = { FCustomSignedAttributes };
        SBUtils.freeAndNil(v);
        FCustomSignedAttributes = (TElPKCS7Attributes) v[0];
      }
      {
        Object[] v = { FCustomUnsignedAttributes };
        SBUtils.freeAndNil(v);
        FCustomUnsignedAttributes = (TElPKCS7Attributes) v[0];
      }
      {
        Object[] v = { FContentHints };
        SBUtils.freeAndNil(v);
        FContentHints = (TElCMSContentHints) v[0];
      }
      {
        Object[] v = { FContentReference };
        SBUtils.freeAndNil(v);
        FContentReference = (TElCMSContentReference) v[0];
      }
      {
        Object[] v = { FCommitmentTypeIndication };
        SBUtils.freeAndNil(v);
        FCommitmentTypeIndication = (TElCMSCommitmentTypeIndication) v[0];
      }
      {
        Object[] v = { FSignerLocation };
        SBUtils.freeAndNil(v);
        FSignerLocation = (TElCMSSignerLocation) v[0];
      }
      {
        Object[] v = { FCertificateRefs };
        SBUtils.freeAndNil(v);
        FCertificateRefs = (TElCMSCertificateRefs) v[0];
      }
      {
        Object[] v = { FCertificateValues };
        SBUtils.freeAndNil(v);
        FCertificateValues = (TElCustomCertStorage) v[0];
      }
      {
        Object[] v = { FRevocationRefs };
        SBUtils.freeAndNil(v);
        FRevocationRefs = (TElCMSRevocationRefs) v[0];
      }
      {
        Object[] v = { FRevocationValues };
        SBUtils.freeAndNil(v);
        FRevocationValues = (TElCMSRevocationValues) v[0];
      }
      {
        Object[] v = { FSignerAttributes };
        SBUtils.freeAndNil(v);
        FSignerAttributes = (TElCMSSignerAttributes) v[0];
      }
      {
        Object[] v = { FSignaturePolicyStore };
        SBUtils.freeAndNil(v);
        FSignaturePolicyStore = (TElCMSSignaturePolicyStore) v[0];
      }

      // The lists are emptied first so their entries are released before the list objects
      // themselves are freed.
      clearTimestamps();
      clearValidationTimestamps();
      clearCountersignatures();

      {
        Object[] v = { FTimestamps };
        SBUtils.freeAndNil(v);
        FTimestamps = (ArrayList) v[0];
      }
      {
        Object[] v = { FContentTimestamps };
        SBUtils.freeAndNil(v);
        FContentTimestamps = (ArrayList) v[0];
      }
      {
        Object[] v = { FCountersignatures };
        SBUtils.freeAndNil(v);
        FCountersignatures = (ArrayList) v[0];
      }
      {
        Object[] v = { FValidationTimestamps };
        SBUtils.freeAndNil(v);
        FValidationTimestamps = (ArrayList) v[0];
      }

      {
        Object[] v = { FValCertificates };
        SBUtils.freeAndNil(v);
        FValCertificates = (TElCustomCertStorage) v[0];
      }
      {
        Object[] v = { FValCRLs };
        SBUtils.freeAndNil(v);
        FValCRLs = (TElMemoryCRLStorage) v[0];
      }
      {
        Object[] v = { FValOCSPs };
        SBUtils.freeAndNil(v);
        FValOCSPs = (ArrayList) v[0];
      }

      {
        // Byte arrays use the same by-reference pattern through releaseArrays.
        byte[][] byteArr0 = new byte[1][];
        byte[][] byteArr1 = new byte[1][];
        byte[][] byteArr2 = new byte[1][];
        byteArr0[0] = FContentType;
        byteArr1[0] = FContentIdentifier;
        byteArr2[0] = FMessageDigest;
        SBUtils.releaseArrays(byteArr0, byteArr1, byteArr2);
        FContentType = byteArr0[0];
        FContentIdentifier = byteArr1[0];
        FMessageDigest = byteArr2[0];
      }

      FPKCS7Signer = null;
      FSubject = null;
      FInternalCertStorage = null;
      FInternalTrustedCertStorage = null;
      super.Destroy();
    }
  
	/**
	 * Copies settings and digests from Source into this object's existing signer, so FPKCS7Signer
	 * must already be non-null. Countersignatures, all timestamp lists, custom attributes and
	 * validation caches are emptied rather than copied. Content type and message digest are
	 * cloned, so the two objects never share those arrays.
	 */
	public final void assign(TElCMSSignature Source) {
		FPKCS7Signer.assign(Source.FPKCS7Signer);
		FDestroyPKCS7Signer = Source.FDestroyPKCS7Signer;

		FState = Source.FState;
		FPublicKeyAlgorithm = Source.FPublicKeyAlgorithm;
		FSigningTime = Source.FSigningTime;

		FContentType = SBUtils.cloneArray(Source.FContentType);

		clearCountersignatures();
		clearTimestamps();
		clearContentTimestamps();
		clearValidationTimestamps();
		FCustomSignedAttributes.setCount(0);
		FCustomUnsignedAttributes.setCount(0);
		FMessageDigest  = SBUtils.cloneArray(Source.FMessageDigest);
		FUsePSS = Source.FUsePSS;
		FUseCachedDigests = Source.FUseCachedDigests;
		FAuthenticodeMode = Source.FAuthenticodeMode;
		FLiberalMode = Source.FLiberalMode;
		FPreserveUnsignedAttributes = Source.FPreserveUnsignedAttributes;
		FFingerprintAlgorithm = Source.FFingerprintAlgorithm;

		FInternalCertStorage = null;
		FInternalTrustedCertStorage = null;
		FLastValidationResult = Source.FLastValidationResult;
		FSigningOptions = Source.FSigningOptions;
		FValCertificates.clear();
		FValCRLs.clear();
		((java.util.ArrayList)FValOCSPs).clear();
		FValLastValidity = Source.FValLastValidity;
		FValLastReason = Source.FValLastReason;

		FMimeType = Source.FMimeType;
		// Runs last so it sees every field copied above.
		adjustSignerInfo();
	}
  
    /**
     * Adds an empty countersignature whose subject is this signature and returns its index. result
     * first holds the new object's default options, with the csoInsertContentType bit cleared
     * before they are stored back.
     */
    public final int addCountersignature() {
        TElCMSSignature Sig = null;
        int result = 0;

        Sig = new TElCMSSignature(this);
        result = Sig.getSigningOptions();
        Sig.setSigningOptions(~SBCMS.csoInsertContentType & result);
        result = FCountersignatures.add(Sig);
        return result;
    }

    /**
     * Adds a countersignature built from already encoded bytes and returns its index in
     * FCountersignatures.
     */
    public final int addCountersignature(byte[] Signature) {
        TElCMSSignature Sig = null;
        int result = 0;
        Sig = new TElCMSSignature(this, Signature);
        result = FCountersignatures.add(Sig);
        return result;
    }
  
    // may throw EElCMSError
    public final int addTimestamp(TElCustomTSPClient TSPClient) {
    	TElTSPReply Reply = new TElTSPReply();
    	byte[] Hash = new byte[0];
    	byte[] Buf = new byte[0];
    	int result = 0;
    	TElHashFunction Func = null;
    	int R = 0;
    	TElCMSTimestamp Timestamp = null;
    	result = -1;

    	if (1 - SBUtils.getTimeLen() != 0) {
    		SBCMS.tickCounter();
    	}

    	if (getState().fpcOrdinal() == 0) {

    		try {
    			Func = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCustomCryptoProvider) null);
    			try {
    				// the timestamp covers the hash of the signature value
    				Buf = SBUtils.cloneArray(FPKCS7Signer.getEncryptedDigest());
    				Func.update(Buf, 0, (Buf!=null) ?  (Buf.length) : 0);
    				Hash = Func.finish();
    			}
    			finally {
    				Object[] v = { Func };
    				SBUtils.freeAndNil(v);
    				Func = (TElHashFunction) v[0];
    			}

    			R = TSPClient.timestamp(Hash, Reply);
    			if (R != 0) {
    				throw  new EElCMSError(9265, R, "Failed to timestamp signature (error %d)", R);
    			}
    			if (((Reply.ReplyCMS!=null) ?  (Reply.ReplyCMS.length) : 0) > 0) {
    				Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
    				result = FTimestamps.add(Timestamp);
    			}
    		}
    		finally {
    			{
    				byte[][] byteArr0 = new byte[1][];
    				byteArr0[0] = Buf;
    				SBUtils.releaseArray(byteArr0);
    				Buf = byteArr0[0];
    			}
    			{
    				byte[][] byteArr1 = new byte[1][];
    				byteArr1[0] = Hash;
    				SBUtils.releaseArray(byteArr1);
    				Hash = byteArr1[0];
    			}
    		}
    	}
    	else {
    		throw  new EElCMSError(9251, "No signed data found");
    	}
    	return result;
    }

    /**
     * Stores the encoded timestamp as given and returns its index.
     */
    public final int addTimestamp(byte[] Timestamp) {
        TElCMSTimestamp TS = null;
        int result = 0;
        TS = new TElCMSTimestamp(this, Timestamp);
        result = FTimestamps.add(TS);
        return result;
    }

    // may throw EElCMSError
    public final int addContentTimestamp(TElCustomTSPClient TSPClient) {
        TElTSPReply Reply = new TElTSPReply();
        byte[] Hash = new byte[0];
        int result = 0;
        TElHashFunction Func = null;
        int R = 0;
        TElCMSTimestamp Timestamp = null;
        TObject Obj = null;

        if (1 - SBUtils.getTimeLen() != 0) {
        	SBCMS.tickCounter();
        }

        try {
        	result = -1;

        	// walk up through countersignatures to the owning signed message
        	Obj = FSubject;
        	// For a countersignature, FSubject is the parent signature, so the chain is followed
        	// until a message or null is reached.
        	while((Obj != null) && !(Obj instanceof TElSignedCMSMessage)) {
        		if (Obj instanceof TElCMSSignature) {
        			Obj = ((TElCMSSignature)Obj).FSubject;
        		}
        	}

        	if (Obj != null) {
        		Func = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCustomCryptoProvider) null);
        		try {
        			// The option bit decides whether the plain content or its encoded form is
        			// hashed.
        			addToDigest(Func, ((TElSignedCMSMessage)Obj).FContent, (SBCMS.csoUsePlainContentForTimestampHashes & getSigningOptions())==SBCMS.csoUsePlainContentForTimestampHashes);
        			Hash = Func.finish();
        		}
        		finally {
            			{
            				Object[] v = { Func };
            				SBUtils.freeAndNil(v);
            				Func = (TElHashFunction) v[0];
            			}        			
            		}

        		R = TSPClient.timestamp(Hash, Reply);
        		if ( R == 0 ) {
        			if(((Reply.ReplyCMS!=null) ? (Reply.ReplyCMS.length) : 0) > 0) {
        				Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
        				// Marked as a content timestamp so it is told apart from signature
        				// timestamps.
        				Timestamp.FTimestampType = TSBCMSTimestampType.cvtContent;
        				result = FContentTimestamps.add(Timestamp);
        			}
        		} else {
        			throw new EElCMSError(9265, R, "Failed to timestamp signature (error %d)", R);
        		}
        	} else {
        		throw new EElCMSError(9251, "No signed data found");
        	}
        } finally {
            {
                byte[][] byteArr0 = new byte[1][];
                byteArr0[0] = Hash;
                SBUtils.releaseArray(byteArr0);
                Hash = byteArr0[0];
            }
            
        }
        return result;
    }

    /**
     * Same as the TSP variant, but with the given encoded timestamp. It is tagged cvtContent to
     * match.
     */
    public final int addContentTimestamp(byte[] Timestamp) {
        TElCMSTimestamp TS = null;
        int result = 0;
        TS = new TElCMSTimestamp(this, Timestamp);
        TS.FTimestampType = TSBCMSTimestampType.cvtContent;
        result = FContentTimestamps.add(TS);
        return result;
    }

}
