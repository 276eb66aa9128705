package ObnoRix.PKI;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject 
{



	protected TElPKCS7Signer FPKCS7Signer;
	protected TElPKCS7Attributes FCustomUnsignedAttributes;
	protected TObject FSubject;
	protected int FPublicKeyAlgorithm;
	protected TSBCMSBeforeSignEvent FOnBeforeSign;
	protected boolean FUsePSS;
	protected boolean FUseCachedDigests;

	protected final void signSubject(TElX509Certificate Cert, boolean Remote, TSBCMSRemoteSignCallback callback, boolean ExternalHashCalculation, TObject Param, boolean AsyncOperation, TElDCParameters DCPars, byte[] AdditionalData, TElDCAsyncState[] State)
	{
		TSBString TransactionID = new TSBString();
		// state shared with the nested helper routines
		$SBCMS$$_fpc_nestedvars$835 vars = new $SBCMS$$_fpc_nestedvars$835();
		TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
		callback.fpcDeepCopy(SignCallback);
		byte[] Digest = null;
		byte[] RemSignSrc = null;
		int Index = 0;
		byte[] SigID = null;
		byte[] DataBuf = null;
		int EncSize = 0;
		int pos = 0;
		int mimIndex = 0;
		TElPublicKeyCryptoFactory Fac = null;
		boolean RemSignRes = false;
		try 
		{
		    Digest = new byte[0];
		    vars.$hiddenEncDigest = new byte[0];
		    RemSignSrc = new byte[0];
		    Index = 0;
		    SigID = new byte[0];
		    DataBuf = new byte[0];
		    EncSize = 0;
		    pos = 0;
		    mimIndex = 0;
		    vars.$hiddenCrypto = null;
		    vars.$hiddenAlg = 0;
		    Fac = null;
		    EncSize = 0;
		    Index = 0;
		    vars.$hiddenForcePSS = false;
		    RemSignRes = false;
		    vars.Cert = Cert;
		    vars.$self = this;
		    
		    Digest = new byte[0];
		    
		    // For a countersignature the digest covers the other signer's encrypted digest, not
		    // the message content.
		    if (FSubject instanceof TElCMSSignature)
		    {
		    	Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), ((TElCMSSignature) FSubject).FPKCS7Signer.getEncryptedDigest());
		    }
		    else if (FSubject instanceof TElSignedCMSMessage || FSubject instanceof TElSignedAndEnvelopedCMSMessage)
		    {
		    	// A cached content hash is used only when FUseCachedDigests is set. An empty
		    	// result falls through to computing the hash, which is then cached under the
		    	// signer's digest algorithm.
		    	if (!FUseCachedDigests)
		    		Digest = new byte[0];
		    	else
		    		Digest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
		    	
		    	if (((Digest != null ? Digest.length : 0)) == 0)
		    	{
		    		Digest = calculateDigest(((TElSignedCMSMessage)(FSubject)).FContent);
		    		if ((Digest != null ? Digest.length : 0) > 0)
		    			((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false), Digest);
		    	}
		    }
		    
		    if (FPKCS7Signer.getAuthenticatedAttributes().getCount() > 0 || ((getSigningOptions() & SBCMS.csoInsertMessageDigests) == SBCMS.csoInsertMessageDigests)) 
		    {
		    	Index = -1;
		        // Reuse an existing message digest attribute if there is one. Otherwise a new slot
		        // is appended at the end.
		        for (pos = 0; pos <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; pos++)
		        {
		        	if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) 
		        	{
		        		Index = pos;
		        		break;
		        	}
		        }
		        if (Index == -1) 
		        {
		        	Index = FPKCS7Signer.getAuthenticatedAttributes().getCount();
		        	FPKCS7Signer.getAuthenticatedAttributes().setCount(Index + 1);
		        }
		        
		        mimIndex = -1;
		        if ((getSigningOptions() & SBCMS.csoImzagerMIMCompatibility) == SBCMS.csoImzagerMIMCompatibility) 
		        {
					for (pos = 0; pos <= FPKCS7Signer.getAuthenticatedAttributes().getCount() - 1; pos++)
					{
						if (SBUtils.compareContent(FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos), TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_CERTIFICATE)))
						{
							mimIndex = pos;
							break;
						}
					}
		        }
		        if (mimIndex >= 0)
		        {
		            // shift attributes up so the message digest takes the signing certificate's place
		            for (pos = Index - 1; pos >= mimIndex; pos = pos - 1)
		            {
		                FPKCS7Signer.getAuthenticatedAttributes().setAttribute(pos + 1, FPKCS7Signer.getAuthenticatedAttributes().getAttribute(pos));
		                FPKCS7Signer.getAuthenticatedAttributes().getValue(pos + 1).clear();
		                FPKCS7Signer.getAuthenticatedAttributes().getValue(pos + 1).addRange(FPKCS7Signer.getAuthenticatedAttributes().getValue(pos));
		            	}
		            FPKCS7Signer.getAuthenticatedAttributes().setAttribute(mimIndex, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
		            FPKCS7Signer.getAuthenticatedAttributes().getValue(mimIndex).clear();
		            FPKCS7Signer.getAuthenticatedAttributes().getValue(mimIndex).add($signSubject$2301$encodeDigest(vars, Digest));
		        }
		        else 
		        {
		        	FPKCS7Signer.getAuthenticatedAttributes().setAttribute(Index, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
		        	FPKCS7Signer.getAuthenticatedAttributes().getValue(Index).clear();
		        	FPKCS7Signer.getAuthenticatedAttributes().getValue(Index).add($signSubject$2301$encodeDigest(vars, Digest));
		        }
		        
		        // The attribute set has changed, so it is re-encoded. The digest of those encoded
		        // attributes replaces the content digest and becomes what is signed.
		        FPKCS7Signer.recalculateAuthenticatedAttributes(true);
		        Digest = calculateDigest(FPKCS7Signer.getDigestAlgorithm(), FPKCS7Signer.getAuthenticatedAttributesPlain());
		        
		    }
		    else if (Remote && ExternalHashCalculation)
		    {
		    	// Without authenticated attributes there is nothing to hand out for external
		    	// hashing, so this combination is rejected.
		    	throw new EElCMSError(9291, "Unsupported signing mode");
		    }
		    
		    if (!AsyncOperation) 
		    {
		        // The value 32767 makes the certificate's own public key algorithm apply.
		        if (FPublicKeyAlgorithm != 32767)
		        	vars.Alg = FPublicKeyAlgorithm;
		        else
		        	vars.Alg = Cert.getPublicKeyAlgorithm();
		        
		        // For algorithm 29698 the DSA key's hash algorithm must equal the signer's digest
		        // algorithm.
		        if ((SBConstants.normalizeAlgorithmConstant(vars.Alg) == 29698) && (((TElDSAKeyMaterial) Cert.getKeyMaterial()).getHashAlgorithm() != SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm())))
		            throw new EElCMSError(9223, "Invalid hash algorithm");

		        if (vars.Alg == 21)
		        {
		            vars.Alg = SBConstants.getSigAlgorithmByHashAlgorithm(vars.Alg, SBConstants.getHashAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm()));
				}
		        vars.Crypto = null;
		        if (!Remote)
		        {
		        	Fac = new TElPublicKeyCryptoFactory(null);
					try
					{
						vars.Crypto = Fac.createInstance(vars.Alg);
						if (vars.Crypto == null)
							throw new EElCMSError(9248, vars.Alg, "Unsupported algorithm: %d", vars.Alg);                
						try
						{
							vars.ForcePSS = vars.Crypto instanceof TElRSAPublicKeyCrypto && FUsePSS;
		                    vars.Crypto.setKeyMaterial(Cert.getKeyMaterial());
		                    // The digest is already computed, so the crypto object must not hash
		                    // it again.
		                    vars.Crypto.setInputIsHash(true);
		        			vars.Crypto.setHashAlgorithm(SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false));
		                    if (vars.ForcePSS)
		                    {
		                        ((TElRSAPublicKeyCrypto) vars.Crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
		                        // Salt size always comes from the key. MGF and trailer come from
		                        // the key only for key format 2, and fixed values are used
		                        // otherwise.
		                        if (!(vars.Crypto.getKeyMaterial() instanceof TElRSAKeyMaterial) || (((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getKeyFormat().fpcOrdinal() != 2))
		                        {
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setSaltSize(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getSaltSize());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setMGFAlgorithm(513);
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setTrailerField(1);
		                        	}
		                        else
		                        {
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setSaltSize(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getSaltSize());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setMGFAlgorithm(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getMGFAlgorithm());
		                            ((TElRSAPublicKeyCrypto) vars.Crypto).setTrailerField(((TElRSAKeyMaterial) vars.Crypto.getKeyMaterial()).getTrailerField());
		                        }
		                    }
		                    
		                    // The handler runs after all parameters are set, so it can still
		                    // adjust the crypto object before signing.
		                    if (FOnBeforeSign.method.code != null)
		                    	FOnBeforeSign.invoke(this, vars.Crypto);
		                    
		                    EncSize = 0;
		                    // This is a two-pass call. With EncSize 0 it only reports the needed
		                    // size, the buffer is then allocated, and the second call signs and
		                    // returns the real length, which the array is trimmed to.
		                    EncSize = vars.Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), vars.EncDigest, 0, EncSize);
		                    vars.EncDigest = (byte[]) system.fpc_setlength_dynarr_generic(vars.EncDigest, new byte[EncSize], false, true);
		                    EncSize = vars.Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), vars.EncDigest, 0, EncSize);
		                    vars.EncDigest = (byte[]) system.fpc_setlength_dynarr_generic(vars.EncDigest, new byte[EncSize], false, true);
							$signSubject$2301$adjustAlgorithmParams(vars);
		                }
		                finally
		                {
		                	// The crypto object is released before the factory that created it,
		                	// even if signing throws.
		                	Object[] os = new Object[1]; os[0] = vars.Crypto; SBUtils.freeAndNil(os); vars.Crypto = (TElPublicKeyCrypto)os[0];
		                }
		            }
					finally
					{
						Object[] os = new Object[1]; os[0] = Fac; SBUtils.freeAndNil(os); Fac = (TElPublicKeyCryptoFactory) os[0];
					}
		        }
		        else
		        {
		        	// In remote mode PSS follows FUsePSS alone, since there is no crypto object to
		        	// check the key type.
		        	vars.ForcePSS = FUsePSS;
		            // With external hashing the callback receives the encoded attributes and
		            // hashes them itself, otherwise it receives the digest.
		            if (!ExternalHashCalculation)
		                RemSignSrc = Digest;
		            else
		                RemSignSrc = FPKCS7Signer.getAuthenticatedAttributesPlain();

		            // A missing callback counts as a failed remote signature.
		            if (SignCallback.method.code == null)
		                RemSignRes = false;
		            else
		            {
		            	byte[][] encDigestRef = new byte[][] { vars.EncDigest };
		            	RemSignRes = SignCallback.invoke(this, Param, RemSignSrc, encDigestRef);
		            	vars.EncDigest = encDigestRef[0];
		            }

		            if (!RemSignRes)
		            	throw new EElCMSError(9266, "Remote signing failed");

		            $signSubject$2301$adjustAlgorithmParams(vars);
		        }
		        
		        adjustIssuerFields(vars.Cert);
		    }
		    else 
		    {
		        // A null certificate forces FPublicKeyAlgorithm, even when it is 32767.
		        if (FPublicKeyAlgorithm != 32767 || (Cert == null))
		            vars.Alg = FPublicKeyAlgorithm;
		        else
		            vars.Alg = Cert.getPublicKeyAlgorithm();
		        
		        vars.Alg = SBConstants.normalizeAlgorithmConstant(vars.Alg);
		        // Algorithm 29697 is the only one that can be signed asynchronously.
		        if (vars.Alg == 29697) 
		        {
		            // This random ID links the deferred signing request to this signature. It is
		            // stored below as an unsigned attribute with tag 19.
		            SigID = SBUtils.bytesOfString(SBUtils.generateGUID());
		            DataBuf = encodeAsyncData((Class<? extends TElCMSSignature>) this.getClass(), SigID, AdditionalData);
		            // The request receives a copy of the digest because the local array is
		            // released in the finally block. The request is returned through State[0].
		            State[0] = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest
		            (
		            	"MainOperation",
		                SBUtils.cloneArray(Digest, 0, (Digest != null ? Digest.length : 0)),
		                SBConstants.getAlgorithmByOID(FPKCS7Signer.getDigestAlgorithm(), false),
		                true,
		                DataBuf,
		                DCPars,
		                TransactionID
		               );

		            	Index = FCustomUnsignedAttributes.getCount();
		            	FCustomUnsignedAttributes.setCount(Index + 1);
		            	FCustomUnsignedAttributes.setAttribute(Index, TByteArrayConst.assign(SBCMS.SB_OID_ELDOS_PKI_CMS_ASYNCID));
		            	FCustomUnsignedAttributes.getValue(Index).add(SBASN1Tree.formatAttributeValue(19, SigID));

		            // A hash-specific signature OID is used unless generic OIDs are requested by
		            // the signing options.
		            if ((getSigningOptions() & SBCMS.csoUseGenericSigAlgorithmOIDs) != SBCMS.csoUseGenericSigAlgorithmOIDs)
		            	FPKCS7Signer.setDigestEncryptionAlgorithm($signSubject$2301$composeHashSpecificRSASignatureAlgorithm(vars, getDigestAlgorithm()));
		            else
		            	FPKCS7Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
		        }
		        else
		        	throw new EElCMSError(9248, vars.Alg, "Unsupported algorithm: %d", vars.Alg);
		    }
		    return;
		}
		finally 
		{
			// The digest, encrypted digest and signature ID are released on every exit, including
			// exceptions.
			byte[][] dArray = new byte[][] { Digest };
			byte[][] eArray = new byte[][] { vars.EncDigest };
		    SBUtils.releaseArrays(dArray, eArray);
		    Digest = dArray[0];
		    vars.EncDigest = eArray[0];
		    byte[][] sArray = new byte[][] { SigID };
		    SBUtils.releaseArray(sArray);
		    SigID = sArray[0];
		}
	}

	public static final byte[] $signSubject$2301$encodeDigest($SBCMS$$_fpc_nestedvars$835 parentFrame, byte[] Value)
	{
		byte[] result = new byte[0];
		// The result is the tag byte, one length byte, then the value, so a 32-byte digest gives
		// 34 bytes starting 04 20. A single length byte only encodes values under 128 bytes.
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[(Value != null ? Value.length : 0) + 2], false, true);
		result[0] = 0x04;  // OCTET STRING
		result[1] = (byte)((Value != null ? Value.length : 0) & 0xFF); // length is less than 128 bytes
		SBUtils.sbMove(Value, 0, result, 2, (Value != null ? Value.length : 0));
		return result;
	}
}
