/*
 * Abstract base for crypto contexts backed by a smart card key. Construction records algorithm,
 * key, operation and provider. init then classifies the algorithm into a context type, applies
 * each caller parameter through setContextProp and calls the subclass's prepareOperation. Hash
 * settings, the algorithm-prefix flag and the PKCS#1/OAEP/PSS scheme are kept as fields that
 * getContextProp reads back and setContextProp writes. Destroy releases an owned key, the hash
 * context and the pinned mechanism parameter buffer. Changing key size or mode, block and digest
 * sizes, and cloning are refused with EElSmartCardCryptoProviderError.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoContext;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoProvider;

public abstract class TElSmartCardCryptoContext extends TElCustomCryptoContext
{
	protected int FAlgorithm;
	protected TElCustomCryptoKey FKey;
	protected int FActualKeyHandle;
	protected boolean FReleaseKeyHandle;
	protected boolean FReleaseKeyObject;
	protected byte[] FSpool;
	protected byte[] FSignSource;
	protected TSBSmartCardCryptoContextType FContextType;

	protected int FHashAlgorithm;
	protected boolean FInputIsHash;
	protected byte[] FHashFuncOID;
	protected TElCustomCryptoContext FHashContext;
	protected TSBSmartCardCryptoContextOperation FOperation;

	protected boolean FUseAlgorithmPrefix;
	//by default prefix is used, on the other hand paddings are mostly not
	
	protected boolean FUseOAEP;
	protected boolean FUsePSS;
	
	protected int FMode;
	
	protected byte[] FMechanismParameter;
	protected int FSpecSignMechanism;
	protected byte[] FSignature;
	
	protected boolean FOperationDone;
	protected int FOperationResult;
	protected int FCardHandle;
	protected String FReaderName;
	protected boolean FReleaseCardHandle;
	
	/**
	 * Native pin of FMechanismParameter, replaced in setMechanismParameter and freed in Destroy.
	 */
	protected JNI$Pointer FMechanismParameterPin;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final void setMechanismParameter(byte[] Data)
	{
		// The old pin is freed before re-pinning, so each call leaves only the newest buffer
		// pinned.
		if (FMechanismParameterPin != null)
			FMechanismParameterPin.free();
		
		// Stores a private copy, so later edits to Data do not reach the pinned buffer.
		FMechanismParameter = SBUtils.cloneArray(Data, 0, (Data != null) ? Data.length : 0);
		
		FMechanismParameterPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(FMechanismParameter));
	}
	
	@Override
	public int getAlgorithm() { return this.FAlgorithm; }
	
	public int getAlgorithmClass()
	{
		return this.FProvider.getAlgorithmClass(this.FAlgorithm);
	}
	
	@Override
	public int getKeySize()
	{
		if (this.FKey == null)
		{
			return 0;
		}
		// Key size in bits as reported by the key, or 0 when no key is attached.
		return this.FKey.getBits();
	}
	
	public void setKeySize(int Value)
	{
		throw new EElSmartCardCryptoProviderError(88091, "Cannot modify read-only property");
	}
	
	public int getBlockSize()
	{
		throw new EElSmartCardCryptoProviderError(88066, "Unsupported feature");
	}
	
	public void setBlockSize(int Value)
	{
		throw new EElSmartCardCryptoProviderError(88066, "Unsupported feature");
	}
	
	public int getDigestSize()
	{
		throw new EElSmartCardCryptoProviderError(88066, "Unsupported feature");
	}
	
	public void setDigestSize(int Value)
	{
		throw new EElSmartCardCryptoProviderError(88066, "Unsupported feature");
	}

	public int getMode()
	{
		return 0;
	}

	public void setMode(int Value)
	{
		throw new EElSmartCardCryptoProviderError("Cannot modify read-only property");
	}

	protected final void init(TElCPParameters Params)
	{
		
		// Order matters here: the first matching category wins. For example, an algorithm that
		// counted as both hash and MAC would become scctHash.
		if (SBConstants.isPublicKeyAlgorithm(this.FAlgorithm))
		{
			this.FContextType = TSBSmartCardCryptoContextType.scctPKICrypto;
		}
		else
		{
			if (SBConstants.isSymmetricKeyAlgorithm(this.FAlgorithm))
			{
				this.FContextType = TSBSmartCardCryptoContextType.scctSymCrypto;
			}
			else
			{
				if (SBConstants.isHashAlgorithm(this.FAlgorithm))
				{
					this.FContextType = TSBSmartCardCryptoContextType.scctHash;
				}
				else
				{
					if (SBConstants.isMACAlgorithm(this.FAlgorithm))
					{
						this.FContextType = TSBSmartCardCryptoContextType.scctHMAC;
					}
					else
					{
						this.FContextType = TSBSmartCardCryptoContextType.scctUndefined;
					}
				}
			}
		}

		if (Params != null)
		{
			// Parameters are applied in list order, so a repeated OID leaves its last value in
			// effect. IDs that setContextProp does not recognise are ignored.
			for (int i = 0, _to = Params.getCount() - 1; i <= _to; i++)
			{
				setContextProp(Params.getOID(i), Params.getValue(i));
			}
		}
		
		this.FHashContext = null;
		
		// This runs from the constructor, before any subclass field initializers or constructor
		// body. prepareOperation must not rely on subclass fields set there.
		prepareOperation();
	}

	protected abstract void prepareOperation();
	
	protected final int getUsedHashFunction()
	{
		 
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}
	
	protected final byte[] getUsedHashFunctionOID()
	{
		 
		byte[] result = new byte[0];
		// An explicitly set hash OID takes precedence. A null or empty one falls back to the OID
		// for FHashAlgorithm.
		if ((FHashFuncOID != null ? FHashFuncOID.length : 0) <= 0)
			result = SBConstants.getOIDByHashAlgorithm(getUsedHashFunction());
		else
			result = SBUtils.cloneArray(FHashFuncOID);
		return result;
	}

	public TElSmartCardCryptoContext(int Algorithm, int Mode, TElCustomCryptoKey Key, TSBSmartCardCryptoContextOperation Operation,
		TElCustomCryptoProvider Prov, TElCPParameters Params)
	{
		this.FKey = Key;
		this.FAlgorithm = Algorithm;
		this.FOperation = Operation;
		this.FProvider = Prov;
		this.FUseAlgorithmPrefix = true;
		this.FActualKeyHandle = 0;
		this.FReleaseKeyHandle = false;
		this.FReleaseKeyObject = false;
		this.FOperationDone = false;
		this.FOperationResult = -1;
		init(Params);
	}

	public TElSmartCardCryptoContext(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TSBSmartCardCryptoContextOperation Operation,
		TElCustomCryptoProvider Prov, TElCPParameters Params)
	{
		final int Alg = SBConstants.getAlgorithmByOID(AlgOID, true);
		this.FKey = Key;
		this.FAlgorithm = Alg;
		this.FOperation = Operation;
		this.FProvider = Prov;
		this.FMode = Mode;
		this.FUseAlgorithmPrefix = true;
		this.FActualKeyHandle = 0;
		this.FReleaseKeyHandle = false;
		this.FReleaseKeyObject = false;
		this.FOperationDone = false;
		this.FReleaseCardHandle = false;
		this.FOperationResult = -1;
		this.FSpecSignMechanism = -1;
		this.init(Params);
	}

	@Override
	public void Destroy()
	{
		// The key is released only when this context owns it. releaseKey takes a one-element array
		// so the provider can replace the reference, which is written back.
		if (this.FReleaseKeyObject && (this.FKey != null))
		{
			TElCustomCryptoProvider cryptoProvider = FKey.getCryptoProvider();
			TElCustomCryptoKey[] keys = new TElCustomCryptoKey[] { FKey };
			cryptoProvider.releaseKey(keys);
			FKey = keys[0];
		}
		// A hash context with no provider is left as it is.
		if ((FHashContext != null) && (FHashContext.getCryptoProvider() != null))
		{
			TElCustomCryptoProvider cryptoProvider = FHashContext.getCryptoProvider();
			TElCustomCryptoContext[] contexts = new TElCustomCryptoContext[] { FHashContext };
			cryptoProvider.releaseCryptoContext(contexts);
			FHashContext = contexts[0];
		}
		if (FMechanismParameterPin != null)
		{
			FMechanismParameterPin.free();
			// Set to null after freeing so a second Destroy does not free it twice.
			FMechanismParameterPin = null;
		}
		super.Destroy();
	}

	public TElCustomCryptoContext clone(TElCPParameters Params)
	{
		throw new EElSmartCardCryptoProviderError(88093, "Cannot clone a context");
	}

	public byte[] getContextProp(byte[] PropID, byte[] Default)
	{
		byte[] result = new byte[0];

		// PropID is compared by content against each known ID, and the first match decides. An
		// unknown ID returns Default unchanged.
		if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX)))
		{
			result = SBCryptoProvUtils.getBufferFromBool(this.FUseAlgorithmPrefix);
		}
		else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM)))
			{
				// Returned as the OID of FHashAlgorithm, the reverse of the OID lookup in
				// setContextProp.
				result = SBConstants.getOIDByAlgorithm(this.FHashAlgorithm);
			}
			else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH)))
				{
					result = SBCryptoProvUtils.getBufferFromBool(this.FInputIsHash);
				}
				else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_FUNC_OID)))
						{
							result = SBUtils.cloneArray(this.FHashFuncOID);
						}
						else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME)))
								{
									// OAEP is checked first, so it wins if both flags were set.
									// setContextProp itself sets at most one of them.
									if (!this.FUseOAEP)
									{
										if (!this.FUsePSS)
										{
											result = (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PKCS1);
										}
										else
										{
											result = (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PSS);
										}
									}
									else
									{
										result = (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_OAEP);
									}
								}
								else
								{
									result = Default;
								}

		return result;
	}

	public void setContextProp(byte[] PropID, byte[] Value)
	{
		// Property IDs not handled below are silently ignored rather than rejected.
		if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM)))
		{
			this.FHashAlgorithm = SBConstants.getAlgorithmByOID(Value, false);
		}
		else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH)))
			{
				// Boolean buffers are decoded with false as the fallback value.
				this.FInputIsHash = SBCryptoProvUtils.getBoolFromBuffer(Value, false);
			}
			else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_FUNC_OID)))
				{
					this.FHashFuncOID = SBUtils.cloneArray(Value);
				}
				else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX)))
					{
						this.FUseAlgorithmPrefix = SBCryptoProvUtils.getBoolFromBuffer(Value, false);
					}
					else if (SBUtils.compareContent(PropID, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME)))
					{
						if (SBUtils.compareContent(Value, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PKCS1)))
						{
							this.FUseOAEP = false;
							this.FUsePSS = false;
						} 
						else if (SBUtils.compareContent(Value, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_OAEP)))
						{
							this.FUseOAEP = true;
							this.FUsePSS = false;
						} 
						else if (SBUtils.compareContent(Value, (byte[])TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PSS)))
						{
							this.FUseOAEP = false;
							this.FUsePSS = true;
						} 
						else
						{
							// Any scheme value other than PKCS#1, OAEP or PSS is refused, and the
							// current flags stay as they were.
							throw new EElSmartCardCryptoProviderError(88083, "Unsupported property value (%s)", SBUtils.binaryToString(Value));
						}
					}
	}

	public TElSmartCardCryptoContext()
	{

	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
