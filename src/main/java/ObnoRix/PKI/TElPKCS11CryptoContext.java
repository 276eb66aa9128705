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
import ObnoRix.Base.TElDynStruct;
import ObnoRix.Base.TSBProgressFunc;

/**
 * The state of one operation of TElPKCS11CryptoProvider: the token session and key object it runs
 * on, the mechanism, and what the provider collects on the way (spooled input, the value to sign,
 * a signature to check). Public-key operations (context type 2) are done on the token at Final;
 * a signature or verification over data that is not a hash yet hashes it on the way through
 * FHashContext, or, where the token only offers a mechanism that hashes by itself, through that
 * mechanism (FSpecSignMechanism).
 */
public class TElPKCS11CryptoContext extends TElCustomCryptoContext
{
	protected int FAlgorithm;
	protected int FMode;
	protected TElCustomCryptoKey FKey;
	protected long FSessionHandle;
	protected long FActualKeyHandle;
	protected boolean FReleaseKeyObject;
	protected SB_CK_MECHANISM FMechanism;
	protected JNI$Pointer FMechanismParameterPin;
	protected byte[] FSpool;
	protected byte[] FSignSource;
	protected byte[] FSignature;
	protected TSBPKCS11CryptoContextType FContextType;
	protected TSBPKCS11CryptoContextOperation FOperation;
	protected int FHashAlgorithm;
	protected boolean FInputIsHash;
	protected byte[] FHashFuncOID;
	protected TElCustomCryptoContext FHashContext;
	protected boolean FUseAlgorithmPrefix;
	protected boolean FUseOAEP;
	protected boolean FUsePSS;
	protected long FSpecSignMechanism;
	protected boolean FOperationDone;
	protected int FOperationResult;

	public TElPKCS11CryptoContext(int Algorithm, int Mode, TElCustomCryptoKey Key, TSBPKCS11CryptoContextOperation Operation,
		TElPKCS11CryptoProvider Prov, TElCPParameters Params)
	{
		FProvider = Prov;
		FAlgorithm = SBConstants.normalizeAlgorithmConstant(Algorithm);
		FMode = Mode;
		FKey = Key;
		FOperation = Operation;
		FUseAlgorithmPrefix = true;
		// 32767 means no hash set. setupHashing refuses it, and setupOAEP falls back to 28929.
		FHashAlgorithm = 32767;
		// -1 means no hash-and-sign mechanism was picked.
		FSpecSignMechanism = -1;
		FOperationResult = -1;
		FSpool = new byte[0];
		FSignSource = new byte[0];
		FSignature = new byte[0];
		FHashFuncOID = new byte[0];
		// init must come last. It overwrites the defaults above with the properties, and
		// prepareOperation then depends on them.
		init(Params);
	}

	public TElPKCS11CryptoContext(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TSBPKCS11CryptoContextOperation Operation,
		TElPKCS11CryptoProvider Prov, TElCPParameters Params)
	{
		this(SBConstants.getAlgorithmByOID(AlgOID, true), Mode, Key, Operation, Prov, Params);
	}

	protected final void init(TElCPParameters Params)
	{
		if (SBConstants.isPublicKeyAlgorithm(FAlgorithm))
			FContextType = TSBPKCS11CryptoContextType.cctPKICrypto;
		else if (SBConstants.isSymmetricKeyAlgorithm(FAlgorithm))
			FContextType = TSBPKCS11CryptoContextType.cctSymCrypto;
		else if (SBConstants.isHashAlgorithm(FAlgorithm))
			FContextType = TSBPKCS11CryptoContextType.cctHash;
		else if (SBConstants.isMACAlgorithm(FAlgorithm))
			FContextType = TSBPKCS11CryptoContextType.cctHMAC;
		else
			FContextType = TSBPKCS11CryptoContextType.cctUndefined;
		// Properties are applied before the mechanism is chosen, so hash, input-is-hash and scheme
		// decide it. Unknown property ids are skipped.
		if (Params != null)
			for (int i = 0; i < Params.getCount(); i++)
				setContextProp(Params.getOID(i), Params.getValue(i));
		SBCryptoProvPKCS11_fpcNestedvarsClosure454 frame = new SBCryptoProvPKCS11_fpcNestedvarsClosure454();
		frame.owner = this;
		prepareOperation(frame);
	}

	/**
	 * Picks the session, the key object and the mechanism for the operation.
	 */
	protected static void prepareOperation(SBCryptoProvPKCS11_fpcNestedvarsClosure454 frame)
	{
		TElPKCS11CryptoContext ctx = frame.owner;
		TElPKCS11CryptoProvider prov = (TElPKCS11CryptoProvider) ctx.FProvider;
		TElPKCS11Module mod = prov.FModule;
		TElPKCS11CryptoKey key = ctx.FKey instanceof TElPKCS11CryptoKey ? (TElPKCS11CryptoKey) ctx.FKey : null;
		// A PKCS#11 key runs in its own session. Any other key falls back to the provider's
		// session.
		ctx.FSessionHandle = key != null ? key.FSessionHandle : prov.FSessionHandle;
		boolean toPublic = ctx.FOperation == TSBPKCS11CryptoContextOperation.ccoEncrypt || ctx.FOperation == TSBPKCS11CryptoContextOperation.ccoVerifyDetached;
		// Encrypt and verify use the public object when the pair has one. With a key from another
		// provider, FActualKeyHandle stays 0.
		if (key != null)
			ctx.FActualKeyHandle = toPublic && key.FPubHandle != 0 ? key.FPubHandle : key.FHandle;
		ctx.FMechanism = new SB_CK_MECHANISM(mod.getPlatformAlignment(), mod.getPlatformPointerSize(), mod.getPlatformLongIntSize());
		switch (ctx.FOperation)
		{
			case ccoSignDetached:
			case ccoVerifyDetached:
				// When the input is already a hash, no hashing is set up.
				if (!ctx.FInputIsHash)
					setupHashing(frame);
				break;
			case ccoEncrypt:
			case ccoDecrypt:
				// OAEP applies only to public-key contexts. Symmetric encryption always takes the
				// table mechanism, 1 encrypt or 2 decrypt.
				if (ctx.FContextType == TSBPKCS11CryptoContextType.cctPKICrypto && ctx.FUseOAEP)
					setupOAEP(frame);
				else
					ctx.FMechanism.mechanism = mechanism(ctx.FAlgorithm, ctx.FMode, ctx.FOperation == TSBPKCS11CryptoContextOperation.ccoEncrypt ? 1 : 2);
				break;
			case ccoHash:
				ctx.FMechanism.mechanism = mechanism(ctx.FAlgorithm, 0, 7);
				break;
		}
	}

	static long mechanism(int Algorithm, int Mode, int Operation)
	{
		// PlainOnly, so a hash-and-sign row is never returned here.
		int idx = SBPKCS11Base.pkcs11AlgorithmConverter().find(Algorithm, Mode, Operation, true);
		if (idx < 0)
			throw new EElPKCS11CryptoProviderError(88081, "Unsupported algorithm (%d)", Algorithm);
		return SBPKCS11Base.pkcs11AlgorithmConverter().getAlgorithmInfo(idx).getMechanism();
	}

	/**
	 * The data is hashed on the way: by the token's hash-and-sign mechanism when the slot has no
	 * plain one for the key, else by the token (when the options force it) or the default manager's
	 * provider.
	 */
	static void setupHashing(SBCryptoProvPKCS11_fpcNestedvarsClosure454 frame)
	{
		TElPKCS11CryptoContext ctx = frame.owner;
		TElPKCS11CryptoProvider prov = (TElPKCS11CryptoProvider) ctx.FProvider;
		// Signing unhashed data needs a hash algorithm. The message then shows 32767, not the
		// key's algorithm.
		if (ctx.FHashAlgorithm == 32767)
			throw new EElPKCS11CryptoProviderError(88081, "Unsupported algorithm (%d)", ctx.FHashAlgorithm);
		TElPKCS11SlotInfo slot = prov.FModule.getSessionByHandle(ctx.FSessionHandle).getSlot();
		// Operation 4 is a sign number, so this is the key algorithm's plain signing row, or -1.
		int plain = SBPKCS11Base.pkcs11AlgorithmConverter().find(ctx.FAlgorithm, 0, 4, true);
		int hashing = SBPKCS11Base.pkcs11AlgorithmConverter().findSignatureAlgorithmInfo(ctx.FAlgorithm, ctx.FHashAlgorithm);
		// A hash-and-sign mechanism is used only for signing, and only when the slot lacks the
		// plain mechanism but has the combined one. Verification always hashes separately.
		if (ctx.FOperation == TSBPKCS11CryptoContextOperation.ccoSignDetached && !supports(slot, plain) && supports(slot, hashing))
		{
			ctx.FSpecSignMechanism = SBPKCS11Base.pkcs11AlgorithmConverter().getAlgorithmInfo(hashing).getMechanism();
			// No FHashContext is made, because the token hashes the data itself.
			return;
		}
		// The option forces this token. Otherwise the manager picks a provider for operation 7
		// (hash) with this algorithm.
		TElCustomCryptoProvider hashProv = ((TElPKCS11CryptoProviderOptions) prov.getOptions()).FForceUseForIndirectHashingOperations ? prov
			: prov.returnCryptoProviderManager().getSuitableProvider(7, ctx.FHashAlgorithm, 0, null, null);
		ctx.FHashContext = hashProv.hashInit(ctx.FHashAlgorithm, null, null, new TSBProgressFunc(), null);
	}

	static boolean supports(TElPKCS11SlotInfo Slot, int Index)
	{
		// -1 is what find returns when there is no row, so it counts as unsupported.
		if (Index < 0)
			return false;
		long mech = SBPKCS11Base.pkcs11AlgorithmConverter().getAlgorithmInfo(Index).getMechanism();
		for (int j = 0; j < Slot.getSupportedPKCS11MechanismCount(); j++)
			if (Slot.getSupportedPKCS11Mechanism(j) == mech)
				return true;
		return false;
	}

	/**
	 * CKM_RSA_PKCS_OAEP with CK_RSA_PKCS_OAEP_PARAMS: the hash, MGF1 over the same hash, no label.
	 */
	static void setupOAEP(SBCryptoProvPKCS11_fpcNestedvarsClosure454 frame)
	{
		final TElPKCS11CryptoContext ctx = frame.owner;
		final int hash = ctx.FHashAlgorithm == 32767 ? 28929 : ctx.FHashAlgorithm;
		// Pairs of hash id and the MGF1 number written for it. For example, 28932 gives 2.
		final int[] mgf = {28929, 1, 28932, 2, 28933, 3, 28934, 4, 28935, 5};
		TElPKCS11Module mod = ((TElPKCS11CryptoProvider) ctx.FProvider).FModule;
		TElDynStruct params = new TElDynStruct(mod.getPlatformAlignment(), mod.getPlatformPointerSize(), mod.getPlatformLongIntSize())
		{
			protected void doSerialize()
			{
				// Fields in CK_RSA_PKCS_OAEP_PARAMS order: hashAlg, mgf, source, pSourceData,
				// ulSourceDataLen. Moving a write breaks the native layout.
				writeLongInt(mechanism(hash, 0, 7));
				for (int i = 0; i < mgf.length; i += 2)
					if (mgf[i] == hash)
						writeLongInt(mgf[i + 1]);
				// CKZ_DATA_SPECIFIED with no data
				writeLongInt(1);
				writePtr(JNI$Pointer.getNull());
				writeLongInt(0);
			}
		};
		byte[] data = params.serialize();
		// The pin keeps the parameter bytes alive in native memory for the mechanism. Destroy
		// frees it.
		ctx.FMechanismParameterPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(data));
		// 9 is the table's OAEP mechanism (0x9).
		ctx.FMechanism.mechanism = 9;
		ctx.FMechanism.pParameter = ctx.FMechanismParameterPin;
		ctx.FMechanism.ulParameterLen = data.length;
	}

	@Override
	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	@Override
	public int getKeySize()
	{
		return FKey == null ? 0 : FKey.getBits();
	}

	protected final byte[] getUsedHashFunctionOID()
	{
		// An explicitly set hash OID wins over the one derived from FHashAlgorithm.
		if ((FHashFuncOID != null ? FHashFuncOID.length : 0) <= 0)
			return SBConstants.getOIDByHashAlgorithm(FHashAlgorithm);
		return SBUtils.cloneArray(FHashFuncOID);
	}

	public void setContextProp(byte[] PropID, byte[] Value)
	{
		// The hash algorithm comes from an OID value, looked up with false as the second argument.
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM)))
			FHashAlgorithm = SBConstants.getAlgorithmByOID(Value, false);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH)))
			FInputIsHash = SBCryptoProvUtils.getBoolFromBuffer(Value, false);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_FUNC_OID)))
			FHashFuncOID = SBUtils.cloneArray(Value);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX)))
			FUseAlgorithmPrefix = SBCryptoProvUtils.getBoolFromBuffer(Value, false);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME)))
		{
			// The scheme sets both flags at once. PKCS1 clears both, and any other value throws
			// after clearing them.
			FUseOAEP = SBUtils.compareContent(Value, TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_OAEP));
			FUsePSS = SBUtils.compareContent(Value, TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PSS));
			if (!FUseOAEP && !FUsePSS && !SBUtils.compareContent(Value, TByteArrayConst.assign(SBCryptoProv.SB_ALGSCHEME_PKCS1)))
				throw new EElPKCS11CryptoProviderError(88083, "Unsupported property value (%s)", SBUtils.binaryToString(Value));
		}
	}

	@Override
	public void Destroy()
	{
		// The key is released only when this context was told to own it.
		if (FReleaseKeyObject && FKey != null)
		{
			TElCustomCryptoKey[] keys = new TElCustomCryptoKey[] {FKey};
			FKey.getCryptoProvider().releaseKey(keys);
			FKey = keys[0];
		}
		// The hash context goes back to the provider that created it.
		if (FHashContext != null && FHashContext.getCryptoProvider() != null)
		{
			TElCustomCryptoContext[] contexts = new TElCustomCryptoContext[] {FHashContext};
			FHashContext.getCryptoProvider().releaseCryptoContext(contexts);
			FHashContext = contexts[0];
		}
		if (FMechanismParameterPin != null)
			FMechanismParameterPin.free();
		// freeAndNil clears through the array, and the cleared slot is copied back.
		Object[] mech = new Object[] {FMechanism};
		SBUtils.freeAndNil(mech);
		FMechanism = (SB_CK_MECHANISM) mech[0];
		// The base is destroyed last, after everything this context holds.
		super.Destroy();
	}
}
