package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoContext;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoKeyContainer;
import ObnoRix.Base.TElCustomCryptoObject;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomCryptoProviderOptions;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBKeyContainerAccessMode;
import ObnoRix.Base.TSBProgressFunc;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElSmartCardCryptoProvider extends TElCustomCryptoProvider {

	protected boolean FIsObsolete;

	protected ArrayList FKeys;

	protected ArrayList FContexts;

	protected ArrayList FObjects;

	protected TElSharedResource FLock;

	protected TElSmartCardCryptoKeyContainer FContainer;

	protected String FReaderName;

	protected int FCardHandle;

	protected TSBSmartCardCryptoProviderAttributesPreparedEvent
		FOnAttributesPrepared = new TSBSmartCardCryptoProviderAttributesPreparedEvent();

	protected final void clearKeys() {
		FLock.waitToWrite();
		try {
			for (int tmpForVar0 = FKeys.getCount() - 1, i = 0; i <= tmpForVar0; i++) {
				((TElCustomCryptoKey) FKeys.getItem(i)).Free();
			}
			FKeys.clear();
		} finally {
			FLock.done();
		}
	}

	protected final void clearContexts() {
		FLock.waitToWrite();
		try {
			for (int tmpForVar0 = FContexts.getCount() - 1, i = 0; i <= tmpForVar0; i++) {
				((TElCustomCryptoContext) FContexts.getItem(i)).Free();
			}
			FContexts.clear();
		} finally {
			FLock.done();
		}
	}

	protected final void clearObjects() {
		FLock.waitToWrite();
		try {
			for (int tmpForVar0 = FObjects.getCount() - 1, i = 0; i <= tmpForVar0; i++) {
				((TElCustomCryptoObject) FObjects.getItem(i)).Free();
			}
			FObjects.clear();
		} finally {
			FLock.done();
		}
	}

	protected final byte[] addAlgorithmPrefix(byte[] OID, byte[] Hash) {
		byte[] result = new byte[0];
		result = SBUtils.sbConcatArrays(
			(byte) 6,
			(byte)((OID == null
				? 0
				: OID.length)),
			OID);
		result = SBUtils.sbConcatArrays(
			result,
			SBUtils.bytesOfString("\u0005\0"));
		result =
			SBUtils.sbConcatArrays(
				(byte) 48,
				(byte)((result == null
				? 0
				: result.length)),
				result);
		result =
			SBUtils.sbConcatArrays(
				result,
				SBUtils.sbConcatArrays(
					(byte) 4,
					(byte)((Hash == null
					? 0
					: Hash.length)),
					Hash));
		result =
			SBUtils.sbConcatArrays(
				(byte) 48,
				(byte)((result == null
				? 0
				: result.length)),
				result);
		return result;
	}

	protected final TElCustomCryptoProviderManager
		returnCryptoProviderManager() {
		TElCustomCryptoProviderManager result;
		result = null;
		result = (FCryptoProviderManager == null)
			? (TElCustomCryptoProviderManager) SBCryptoProvManager.defaultCryptoProviderManager()
			: FCryptoProviderManager;
		return result;
	}

	protected byte[] generateKeyID() {
		byte[] result = new byte[0];
		String id = "";
		byte[] buf = new byte[0];
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[8], false, true);
		try {
			SBRandom.sbRndGenerate(buf, 0, buf == null ? 0 : buf.length);
			id = SBUtils.binaryToString(buf);
			result = SBStrUtils.strToUTF8(id);
		} finally {
			byte[][] bufHolder = new byte[1][];
			bufHolder[0] = buf;
			SBUtils.releaseArray(bufHolder);
			buf = bufHolder[0];
		}
		return result;
	}

	protected TElCustomCryptoProviderOptions createOptions() {
		TElCustomCryptoProviderOptions result = null;
		result = new TElSmartCardCryptoProviderOptions();
		return result;
	}

	protected abstract TElSmartCardCryptoObject internalCreateCryptoObject(
		TElSmartCardCryptoProvider Provider);

	protected abstract TElSmartCardCryptoKeyContainer internalCreateKeyContainer(
		TElSmartCardCryptoProvider Provider);

	protected abstract TElSmartCardCryptoKey internalCreateCryptoKey(
		TElSmartCardCryptoProvider Provider);

	protected abstract TElSmartCardCryptoContext internalCreateCryptoContext(
		int Algorithm,
		int Mode,
		TElCustomCryptoKey Key,
		TSBSmartCardCryptoContextOperation Operation,
		TElCustomCryptoProvider Provider,
		TElCPParameters Params);

	protected abstract TElSmartCardCryptoContext internalCreateCryptoContext(
		byte[] AlgOID,
		byte[] AlgParams,
		int Mode,
		TElCustomCryptoKey Key,
		TSBSmartCardCryptoContextOperation Operation,
		TElCustomCryptoProvider Provider,
		TElCPParameters Params);

	protected abstract void internalHashInit(
		TElSmartCardCryptoContext Context,
		int Algorithm,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalHashUpdate(
		TElSmartCardCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract TElCustomCryptoContext internalEncryptInit(
		TElSmartCardCryptoContext Context,
		int Algorithm,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract TElCustomCryptoContext internalDecryptInit(
		TElSmartCardCryptoContext Context,
		int Algorithm,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract TElCustomCryptoContext internalVerifyInit(
		TElSmartCardCryptoContext Context,
		int Algorithm,
		TElCustomCryptoKey Key,
		byte[] SigBuffer,
		int SigStartIndex,
		int SigSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract TElCustomCryptoContext internalVerifyInit(
		TElSmartCardCryptoContext Context,
		byte[] AlgOID,
		byte[] AlgParams,
		TElCustomCryptoKey Key,
		byte[] SigBuffer,
		int SigStartIndex,
		int SigSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalEncryptUpdate(
		TElSmartCardCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalDecryptUpdate(
		TElSmartCardCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalSignUpdate(
		TElSmartCardCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalEncryptFinalSym(
		TElSmartCardCryptoContext Context,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalEncryptFinalPKI(
		TElSmartCardCryptoContext Context,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalDecryptFinalSym(
		TElSmartCardCryptoContext Context,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract int internalVerifyFinal(
		TElSmartCardCryptoContext Context,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract byte[] internalHashFinal(
		TElSmartCardCryptoContext Context,
		TElCPParameters Params,
		TSBProgressFunc ProgressFunc,
		TObject ProgressData);

	protected abstract void internalDeleteKey(TElCustomCryptoKey Key);

	protected abstract void internalDeleteObject(TElCustomCryptoObject Obj);

	protected abstract boolean internalDecryptPKI(
		TElSmartCardCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize);

	protected abstract boolean internalSignPKI(
		TElSmartCardCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize);

	protected final boolean decryptPKI(
		TElCustomCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize) {
		TElSmartCardCryptoContext tmpContext = null;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			tmpContext = (TElSmartCardCryptoContext) Context; }
		{ byte[][] OutBufwrapper = new byte[1][];
      OutBufwrapper[0] = OutBuffer[0];
      int[] OutSizewrapper = new int[1];
      OutSizewrapper[0] = OutSize[0];
      boolean tMP0;
			tMP0 =
				internalDecryptPKI(
					tmpContext,
					Buffer,
					StartIndex,
					Size,
					OutBufwrapper,
					OutStartIndex,
					OutSizewrapper);
      OutBuffer[0] = OutBufwrapper[0];
      OutSize[0] = OutSizewrapper[0];
			return tMP0;
    }
	}

	protected final boolean signPKI(
		TElCustomCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize) {
		TElSmartCardCryptoContext tmpContext = null;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			tmpContext = (TElSmartCardCryptoContext) Context; }
		{ byte[][] OutBufwrapper = new byte[1][];
      OutBufwrapper[0] = OutBuffer[0];
      int[] OutSizewrapper = new int[1];
      OutSizewrapper[0] = OutSize[0];
      boolean tMP0;
			tMP0 =
				internalSignPKI(
					tmpContext,
					Buffer,
					StartIndex,
					Size,
					OutBufwrapper,
					OutStartIndex,
					OutSizewrapper);
      OutBuffer[0] = OutBufwrapper[0];
      OutSize[0] = OutSizewrapper[0];
			return tMP0;
    }
	}

	public TElSmartCardCryptoProvider() {
		FIsObsolete = false;
	}

	public TElSmartCardCryptoProvider(TElCustomCryptoProviderOptions Options) {
		super(Options);
		FIsObsolete = false;
	}

	public void Destroy() {
		super.Destroy();
	}

	public void init() {
		FLock = new TElSharedResource();
		FKeys = new ArrayList();
		FContexts = new ArrayList();
		FObjects = new ArrayList();
		FContainer = null;
		FReaderName = SBStrUtils.EmptyString;
		FCardHandle = 0;
	}

	public void deinit() {
		clearKeys();
		clearContexts();
		clearObjects();
    Object[] containerHolder = { FContainer };
    SBUtils.freeAndNil(containerHolder);
    FContainer = (TElSmartCardCryptoKeyContainer) containerHolder[0];
    Object[] keysHolder = { FKeys };
    SBUtils.freeAndNil(keysHolder);
    FKeys = (ArrayList) keysHolder[0];
    Object[] contextsHolder = { FContexts };
    SBUtils.freeAndNil(contextsHolder);
    FContexts = (ArrayList) contextsHolder[0];
    Object[] objectsHolder = { FObjects };
    SBUtils.freeAndNil(objectsHolder);
    FObjects = (ArrayList) objectsHolder[0];
    Object[] lockHolder = { FLock };
    SBUtils.freeAndNil(lockHolder);
    FLock = (TElSharedResource) lockHolder[0];
	}

	public boolean isAlgorithmSupported(byte[] AlgOID, byte[] AlgParams, int Mode) {
		boolean Result = false;
		Result =
			isAlgorithmSupported(
				SBConstants.getAlgorithmByOID(AlgOID, true),
				Mode);
		return Result;
	}

	public boolean isOperationSupported(
		int Operation,
		byte[] AlgOID,
		byte[] AlgParams,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params) {
		boolean Result = false;
		Result =
			isOperationSupported(
				Operation,
				SBConstants.getAlgorithmByOID(AlgOID, true),
				0,
				Key,
				Params);
		return Result;
	}

	public byte[] getAlgorithmProperty(int Algorithm, int Mode, byte[] PropID) {
		byte[] result = new byte[0];
		int Value = 0;
		if (!isAlgorithmSupported(Algorithm, Mode))
			result =
				returnCryptoProviderManager().getAlgorithmProperty(
					Algorithm,
					Mode,
					PropID);
		else {
			result = SBUtils.emptyArray();
			if (SBConstants
					.isSymmetricKeyAlgorithm(
					Algorithm))
				if (SBUtils.compareContent(
						PropID,
						TByteArrayConst.assign(
							SBCryptoProv.SB_ALGPROP_DEFAULT_KEY_SIZE))) {
					switch (Algorithm) {
						case 28673:
							Value = 16;
							break;
						case 28674:
							Value = 8;
							break;
						case 28675:
							Value = 24;
							break;
						case 28677:
							Value = 16;
							break;
						case 28678:
							Value = 24;
							break;
						case 28679:
							Value = 32;
							break;
						case 28688:
							Value = 16;
							break;
					}
					result = SBCryptoProvUtils.getBufferFromInteger(Value);
				}
				else {
					if (SBUtils.compareContent(
						PropID,
						TByteArrayConst.assign(
							SBCryptoProv.SB_ALGPROP_BLOCK_SIZE))) {
						switch (Algorithm) {
							case 28673:
								Value = 0;
								break;
							case 28674:
								Value = 8;
								break;
							case 28675:
								Value = 8;
								break;
							case 28677:
								Value = 16;
								break;
							case 28678:
								Value = 16;
								break;
							case 28679:
								Value = 16;
								break;
							case 28688:
								Value = 8;
								break;
						}
						result = SBCryptoProvUtils.getBufferFromInteger(Value);
					}
				}
		}
		return result;
	}

	public byte[] getAlgorithmProperty(
		byte[] AlgOID,
		byte[] AlgParams,
		int Mode,
		byte[] PropID) {
		byte[] result = new byte[0];
		int Algorithm = 0;
		int Value = 0;
		if (!isAlgorithmSupported(AlgOID, AlgParams, Mode))
			result =
				returnCryptoProviderManager().getAlgorithmProperty(
					AlgOID,
					AlgParams,
					Mode,
					PropID);
		else {
			result = SBUtils.emptyArray();
			Algorithm = SBConstants.getAlgorithmByOID(AlgOID, true);
			if (!SBConstants
					.isSymmetricKeyAlgorithm(
					Algorithm))
				throw new EElSmartCardCryptoProviderError(
					88081,
					"Unsupported algorithm (%s)",
					SBStrUtils.oidToStr(AlgOID));
			if (SBUtils.compareContent(
					PropID,
					TByteArrayConst.assign(
						SBCryptoProv.SB_ALGPROP_DEFAULT_KEY_SIZE))) {
				switch (Algorithm) {
					case 28673:
						Value = 16;
						break;
					case 28674:
						Value = 8;
						break;
					case 28675:
						Value = 24;
						break;
					case 28677:
						Value = 16;
						break;
					case 28678:
						Value = 24;
						break;
					case 28679:
						Value = 32;
						break;
					case 28688:
						Value = 16;
						break;
				}
				result = SBCryptoProvUtils.getBufferFromInteger(Value);
			}
			else {
				if (SBUtils.compareContent(
					PropID,
					TByteArrayConst.assign(
						SBCryptoProv.SB_ALGPROP_BLOCK_SIZE))) {
					switch (Algorithm) {
						case 28673:
							Value = 0;
							break;
						case 28674:
							Value = 8;
							break;
						case 28675:
							Value = 8;
							break;
						case 28677:
							Value = 16;
							break;
						case 28678:
							Value = 16;
							break;
						case 28679:
							Value = 16;
							break;
						case 28688:
							Value = 8;
							break;
					}
					result = SBCryptoProvUtils.getBufferFromInteger(Value);
				}
			}
		}
		return result;
	}

	public int getAlgorithmClass(int Algorithm) {
		int result = 0;
		if (!isAlgorithmSupported(Algorithm, 0))
			result =
				returnCryptoProviderManager().getAlgorithmClass(
					Algorithm);
		else
			result = 3;
		return result;
	}

	public int getAlgorithmClass(byte[] AlgOID, byte[] AlgParams) {
		int result = 0;
		if (!isAlgorithmSupported(AlgOID, AlgParams, 0))
			result =
				returnCryptoProviderManager().getAlgorithmClass(
					AlgOID,
					AlgParams);
		else
			result = 3;
		return result;
	}

	public byte[] getProviderProp(byte[] PropID, byte[] Default) {
		byte[] result = new byte[0];
		if (SBUtils.compareContent(
			PropID,
			TByteArrayConst.assign(
				SBCryptoProv.SB_PROVPROP_READER_NAME)))
			result = SBStrUtils.strToUTF8(FReaderName);
		else if (SBUtils.compareContent(
			PropID,
			TByteArrayConst.assign(
				SBCryptoProv.SB_PROVPROP_SC_HANDLE)))
			result =
				SBCryptoProvUtils.getBufferFromInt64(
					((long) FCardHandle) & 0xFFFFFFFFL);
		else
			throw new EElSmartCardCryptoProviderError(
				88082,
				"Unsupported property (%s)",
				SBUtils.binaryToString(PropID));
		return result;
	}

	public void setProviderProp(byte[] PropID, byte[] Value) {
		String NewVal = "";
		if (SBUtils.compareContent(
			PropID,
			TByteArrayConst.assign(
				SBCryptoProv.SB_PROVPROP_READER_NAME))) {
			NewVal = SBStrUtils.utf8ToStr(Value);
			if (FReaderName.compareToIgnoreCase(NewVal) != 0) FReaderName = NewVal;
		}
		else if (SBUtils.compareContent(
			PropID,
			TByteArrayConst.assign(
				SBCryptoProv.SB_PROVPROP_SC_HANDLE)))
			FCardHandle =
				(int)
				SBCryptoProvUtils.getInt64PropFromBuffer(
					Value,
					0);
		else
			throw new EElSmartCardCryptoProviderError(
				88082,
				"Unsupported property (%s)",
				SBUtils.binaryToString(PropID));
	}

	public TElCustomCryptoKey createKey(
		int Algorithm,
		int Mode,
		TElCPParameters Params) {
		TElCustomCryptoKey result = null;
		Algorithm = SBConstants.normalizeAlgorithmConstant(Algorithm);
		if (!isAlgorithmSupported(Algorithm, Mode))
			throw new EElSmartCardCryptoProviderError(
				88081,
				Algorithm,
				"Unsupported algorithm (%d)",
				Algorithm);
		else {
			result = internalCreateCryptoKey(this);
			((TElSmartCardCryptoKey) result).FAlgorithm = Algorithm;
			if (FOptions.getStoreKeys()) {
				FLock.waitToWrite();
				try {
					FKeys.add(result);
				} finally {
					FLock.done();
				}
			}
		}
		return result;
	}

	public TElCustomCryptoKey createKey(
		byte[] AlgOID,
		byte[] AlgParams,
		TElCPParameters Params) {
		TElCustomCryptoKey result = null;
		if (!isAlgorithmSupported(AlgOID, AlgParams, 0))
			throw new EElSmartCardCryptoProviderError(
				88081,
				"Unsupported algorithm (%s)",
				SBStrUtils.oidToStr(AlgOID));
		else {
			result = internalCreateCryptoKey(this);
			((TElSmartCardCryptoKey) result).FAlgorithm =
				SBConstants.getAlgorithmByOID(AlgOID, false);
			if (FOptions.getStoreKeys()) {
				FLock.waitToWrite();
				try {
					FKeys.add(result);
				} finally {
					FLock.done();
				}
			}
		}
		return result;
	}

	public TElCustomCryptoKey cloneKey(TElCustomCryptoKey Key) {
		TElCustomCryptoKey result = null;
		if (!ownsObject(Key))
			throw new EElSmartCardCryptoProviderError(
				88070,
				"Invalid key material");
		result = Key.clone(null);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				if (FKeys.indexOf(result) < 0) FKeys.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public void releaseKey(TElCustomCryptoKey[] Key) {
		int Index = 0;
		if (ownsObject(Key[0])) {
			FLock.waitToWrite();
			try {
				Index = FKeys.indexOf(Key[0]);
				if (Index >= 0) FKeys.removeAt(Index);
			} finally {
				FLock.done();
			}
			((TElSmartCardCryptoKey) Key[0]).dropObject();
      Object[] keyHolder = { Key[0] };
      SBUtils.freeAndNil(keyHolder);
      Key[0] = (TElCustomCryptoKey) keyHolder[0];
		}
	}

	public void deleteKey(TElCustomCryptoKey[] Key) {
		int Index = 0;
		if (ownsObject(Key[0])) {
			FLock.waitToWrite();
			try {
				Index = FKeys.indexOf(Key[0]);
				if (Index >= 0) FKeys.removeAt(Index);
			} finally {
				FLock.done();
			}
			internalDeleteKey(Key[0]);
      Object[] keyHolder = { Key[0] };
      SBUtils.freeAndNil(keyHolder);
      Key[0] = (TElCustomCryptoKey) keyHolder[0];
		}
	}

	public TElCustomCryptoKey decryptKey(
		byte[] EncKey,
		int EncKeyStartIndex,
		int EncKeySize,
		byte[] EncKeyAlgOID,
		byte[] EncKeyAlgParams,
		TElCustomCryptoKey Key,
		byte[] KeyAlgOID,
		byte[] KeyAlgParams,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] DecryptedKey = new byte[0];
		TElCustomCryptoProvider Prov = null;
		int Sz = 0;
		TElCustomCryptoKey result = null;
		if (!(Key instanceof TElSmartCardCryptoKey))
			throw new EElSmartCardCryptoProviderError(
				88085,
				"Unsupported key material");
		Sz = 0;
		// first call only determines the required output size
		{ byte[][] DecryptedKeywrapper = new byte[1][];
      DecryptedKeywrapper[0] = DecryptedKey;
      int[] Szwrapper = new int[1];
      Szwrapper[0] = Sz;
    decrypt(
			KeyAlgOID,
			KeyAlgParams,
			0,
			Key,
			EncKey,
			EncKeyStartIndex,
			EncKeySize,
			DecryptedKeywrapper,
			0,
			Szwrapper,
			null,
			new TSBProgressFunc(),
			null);
    DecryptedKey = DecryptedKeywrapper[0];
    Sz = Szwrapper[0]; }
		DecryptedKey =
			(byte[]) system.fpc_setlength_dynarr_generic(
				DecryptedKey,
				new byte[Sz],
				false,
				true);
		{ byte[][] DecryptedKeywrapper = new byte[1][];
      DecryptedKeywrapper[0] = DecryptedKey;
      int[] Szwrapper = new int[1];
      Szwrapper[0] = Sz;
    decrypt(
			KeyAlgOID,
			KeyAlgParams,
			0,
			Key,
			EncKey,
			EncKeyStartIndex,
			EncKeySize,
			DecryptedKeywrapper,
			0,
			Szwrapper,
			Params,
			ProgressFunc,
			ProgressData);
    DecryptedKey = DecryptedKeywrapper[0];
    Sz = Szwrapper[0]; }
		DecryptedKey =
			(byte[]) system.fpc_setlength_dynarr_generic(
				DecryptedKey,
				new byte[Sz],
				false,
				true);
		Prov =
			returnCryptoProviderManager().getSuitableProvider(
				EncKeyAlgOID,
				EncKeyAlgParams,
				0);
		result = Prov.createKey(EncKeyAlgOID, EncKeyAlgParams, Params);
		result.setValue(DecryptedKey);
		return result;
	}

	public TElCustomCryptoObject createObject(TElCPParameters Params) {
		TElCustomCryptoObject result = null;
		result = internalCreateCryptoObject(this);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				FObjects.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public TElCustomCryptoObject cloneObject(TElCustomCryptoObject Obj) {
		TElCustomCryptoObject result = null;
		if (!ownsObject(Obj))
			throw new EElSmartCardCryptoProviderError(
				88070,
				"Invalid key material");
		result = Obj.clone(null);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				if (FObjects.indexOf(result) < 0) FObjects.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public void releaseObject(TElCustomCryptoObject[] Obj) {
		int Index = 0;
		if (ownsObject(Obj[0])) {
			FLock.waitToWrite();
			try {
				Index = FObjects.indexOf(Obj[0]);
				if (Index >= 0) FObjects.removeAt(Index);
			} finally {
				FLock.done();
			}
			((TElSmartCardCryptoObject) Obj[0]).dropObject();
      Object[] objHolder = { Obj[0] };
      SBUtils.freeAndNil(objHolder);
      Obj[0] = (TElCustomCryptoObject) objHolder[0];
		}
	}

	public void deleteObject(TElCustomCryptoObject[] Obj) {
		int Index = 0;
		if (ownsObject(Obj[0])) {
			FLock.waitToWrite();
			try {
				Index = FObjects.indexOf(Obj[0]);
				if (Index >= 0) FObjects.removeAt(Index);
			} finally {
				FLock.done();
			}
			internalDeleteObject(Obj[0]);
      Object[] objHolder = { Obj[0] };
      SBUtils.freeAndNil(objHolder);
      Obj[0] = (TElCustomCryptoObject) objHolder[0];
		}
	}

	public TElCustomCryptoContext encryptInit(
		int Algorithm,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				1,
				Algorithm,
				Mode,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		result =
			internalCreateCryptoContext(
				Algorithm,
				Mode,
				Key,
				TSBSmartCardCryptoContextOperation.sccoEncrypt,
				this,
				Params);
		FLock.waitToWrite();
		try {
			if (FOptions.getStoreKeys()) FContexts.add(result);
			try {
				internalEncryptInit(
					(TElSmartCardCryptoContext) result,
					Algorithm,
					Mode,
					Key,
					Params,
					ProgressFunc,
					ProgressData);
			}
			catch (Throwable e) {
				{ TElCustomCryptoContext[] resultwrapper = new TElCustomCryptoContext[1];
          resultwrapper[0] = result;
          releaseCryptoContext(resultwrapper);
          result = resultwrapper[0]; }
				throw e;
			}
		} finally {
			FLock.done();
		}
		return result;
	}

	public TElCustomCryptoContext encryptInit(
		byte[] AlgOID,
		byte[] AlgParams,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		result =
			encryptInit(
				SBConstants.getAlgorithmByOID(
					AlgOID,
					false),
				Mode,
				Key,
				Params,
				ProgressFunc,
				ProgressData);
		return result;
	}

	public TElCustomCryptoContext decryptInit(
		int Algorithm,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				2,
				Algorithm,
				Mode,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		result =
			internalCreateCryptoContext(
				Algorithm,
				Mode,
				Key,
				TSBSmartCardCryptoContextOperation.sccoDecrypt,
				this,
				Params);
		FLock.waitToWrite();
		try {
			if (FOptions.getStoreKeys()) FContexts.add(result);
			if (SBConstants
					.isSymmetricKeyAlgorithm(
					Algorithm))
				internalDecryptInit(
					(TElSmartCardCryptoContext) result,
					Algorithm,
					Mode,
					Key,
					Params,
					ProgressFunc,
					ProgressData);
		} finally {
			FLock.done();
		}
		return result;
	}

	public TElCustomCryptoContext decryptInit(
		byte[] AlgOID,
		byte[] AlgParams,
		int Mode,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				2,
				AlgOID,
				AlgParams,
				Mode,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		result =
			internalCreateCryptoContext(
				AlgOID,
				AlgParams,
				Mode,
				Key,
				TSBSmartCardCryptoContextOperation.sccoDecrypt,
				this,
				Params);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				FContexts.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public TElCustomCryptoContext signInit(
		int Algorithm,
		TElCustomCryptoKey Key,
		boolean Detached,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				4,
				Algorithm,
				0,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		if (!Detached)
			throw new EElSmartCardCryptoProviderError(
				88066,
				"Feature not available");
		result =
			internalCreateCryptoContext(
				Algorithm,
				0,
				Key,
				TSBSmartCardCryptoContextOperation.sccoSignDetached,
				this,
				Params);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				FContexts.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public TElCustomCryptoContext signInit(
		byte[] AlgOID,
		byte[] AlgParams,
		TElCustomCryptoKey Key,
		boolean Detached,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				4,
				AlgOID,
				AlgParams,
				0,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		if (!Detached)
			throw new EElSmartCardCryptoProviderError(
				88066,
				"Feature not available");
		result =
			internalCreateCryptoContext(
				AlgOID,
				AlgParams,
				0,
				Key,
				TSBSmartCardCryptoContextOperation.sccoSignDetached,
				this,
				Params);
		if (FOptions.getStoreKeys()) {
			FLock.waitToWrite();
			try {
				FContexts.add(result);
			} finally {
				FLock.done();
			}
		}
		return result;
	}

	public TElCustomCryptoContext verifyInit(
		int Algorithm,
		TElCustomCryptoKey Key,
		byte[] SigBuffer,
		int SigStartIndex,
		int SigSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		TElCustomCryptoKey RealKey = null;
		result = null;
		if (!isOperationSupported(
				6,
				Algorithm,
				0,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		RealKey = ((TElSmartCardCryptoKey) Key).getPublic();
		if (RealKey == null) RealKey = Key;
		try {
			result =
				internalCreateCryptoContext(
					Algorithm,
					0,
					RealKey,
					TSBSmartCardCryptoContextOperation.sccoVerifyDetached,
					this,
					Params);
			((TElSmartCardCryptoContext) result).FSignature =
				SBUtils.cloneArray(
					SigBuffer,
					SigStartIndex,
					SigSize);
			if (Key != RealKey)
				((TElSmartCardCryptoContext) result).FReleaseKeyObject = true;
			if (FOptions.getStoreKeys()) {
				FLock.waitToWrite();
				try {
					FContexts.add(result);
				} finally {
					FLock.done();
				}
			}
		}
		catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) throw e;
			else {
				if (Key != RealKey) {
					TElCustomCryptoProvider cryptoProvider =
						RealKey.getCryptoProvider();
          TElCustomCryptoKey[] keyHolder = { RealKey };
					cryptoProvider.releaseKey(keyHolder);
          RealKey = keyHolder[0];
				}

			}
		}
		internalVerifyInit(
			(TElSmartCardCryptoContext) result,
			Algorithm,
			RealKey,
			SigBuffer,
			SigStartIndex,
			SigSize,
			Params,
			ProgressFunc,
			ProgressData);
		return result;
	}

	public TElCustomCryptoContext verifyInit(
		byte[] AlgOID,
		byte[] AlgParams,
		TElCustomCryptoKey Key,
		byte[] SigBuffer,
		int SigStartIndex,
		int SigSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		TElCustomCryptoKey RealKey = null;
		result = null;
		if (!isOperationSupported(
				6,
				AlgOID,
				AlgParams,
				0,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		RealKey = ((TElSmartCardCryptoKey) Key).getPublic();
		if (RealKey == null) RealKey = Key;
		try {
			result =
				internalCreateCryptoContext(
					AlgOID,
					AlgParams,
					0,
					RealKey,
					TSBSmartCardCryptoContextOperation.sccoVerifyDetached,
					this,
					Params);
			((TElSmartCardCryptoContext) result).FSignature =
				SBUtils.cloneArray(
					SigBuffer,
					SigStartIndex,
					SigSize);
			if (Key != RealKey)
				((TElSmartCardCryptoContext) result).FReleaseKeyObject = true;
			if (FOptions.getStoreKeys()) {
				FLock.waitToWrite();
				try {
					FContexts.add(result);
				} finally {
					FLock.done();
				}
			}
		}
		catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) throw e;
			else {
				if (Key != RealKey) {
					TElCustomCryptoProvider cryptoProvider =
						RealKey.getCryptoProvider();
          TElCustomCryptoKey[] keyHolder = { RealKey };
					cryptoProvider.releaseKey(keyHolder);
          RealKey = keyHolder[0];
				}

			}
		}
		internalVerifyInit(
			(TElSmartCardCryptoContext) result,
			AlgOID,
			AlgParams,
			RealKey,
			SigBuffer,
			SigStartIndex,
			SigSize,
			Params,
			ProgressFunc,
			ProgressData);
		return result;
	}

	public void encryptUpdate(
		TElCustomCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		int EncLen = 0;
		TElSmartCardCryptoContext Ctx = null;
		EncLen = 0;
		OldLen = 0;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			Ctx = (TElSmartCardCryptoContext) Context; }
		switch (Ctx.FContextType.fpcOrdinal()) {
			case 1:
				{ byte[][] OutBufwrapper = new byte[1][];
          OutBufwrapper[0] = OutBuffer[0];
          int[] OutSizewrapper = new int[1];
          OutSizewrapper[0] = OutSize[0];
          internalEncryptUpdate(
					Ctx,
					InBuffer,
					InStartIndex,
					InSize,
					OutBufwrapper,
					OutStartIndex,
					OutSizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
          OutBuffer[0] = OutBufwrapper[0];
          OutSize[0] = OutSizewrapper[0]; }
				break;
			case 2:
				if ((OutBuffer[0] == null
					? 0
					: OutBuffer[0].length) == 0)
					OutSize[0] = 1;
				else {
					// input is accumulated and processed in the final call
					OldLen = (Ctx.FSpool == null
						? 0
						: Ctx.FSpool.length);
					Ctx.FSpool =
						(byte[])
						system.fpc_setlength_dynarr_generic(
							Ctx.FSpool,
							new byte[OldLen + InSize],
							false,
							true);
					SBUtils.sbMove(
						InBuffer,
						InStartIndex,
						Ctx.FSpool,
						OldLen,
						InSize);
					OutSize[0] = 0;
				}
				break;
		}
	}

	public void decryptUpdate(
		TElCustomCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		int EncLen = 0;
		TElSmartCardCryptoContext Ctx = null;
		EncLen = 0;
		OldLen = 0;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			Ctx = (TElSmartCardCryptoContext) Context; }
		switch (Ctx.FContextType.fpcOrdinal()) {
			case 2:
				if ((OutBuffer[0] == null
					? 0
					: OutBuffer[0].length) == 0)
					OutSize[0] = 1;
				else {
					OldLen = (Ctx.FSpool == null
						? 0
						: Ctx.FSpool.length);
					Ctx.FSpool =
						(byte[])
						system.fpc_setlength_dynarr_generic(
							Ctx.FSpool,
							new byte[OldLen + InSize],
							false,
							true);
					SBUtils.sbMove(
						InBuffer,
						InStartIndex,
						Ctx.FSpool,
						OldLen,
						InSize);
					OutSize[0] = 0;
				}
				break;
			case 1:
				{ byte[][] OutBufwrapper = new byte[1][];
          OutBufwrapper[0] = OutBuffer[0];
          int[] OutSizewrapper = new int[1];
          OutSizewrapper[0] = OutSize[0];
          internalDecryptUpdate(
					Ctx,
					InBuffer,
					InStartIndex,
					InSize,
					OutBufwrapper,
					OutStartIndex,
					OutSizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
          OutBuffer[0] = OutBufwrapper[0];
          OutSize[0] = OutSizewrapper[0]; }
				break;
			default:
				throw new EElSmartCardCryptoProviderError(
					88067,
					"Unsupported operation");
		}
	}

	public void signUpdate(
		TElCustomCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElSmartCardCryptoContext Ctx = null;
		if (!(Context instanceof TElSmartCardCryptoContext))
			throw new EElSmartCardCryptoProviderError(
				88074,
				"Invalid context");
		if (((TElSmartCardCryptoContext) Context)
				.FContextType.fpcOrdinal() == 2)
			if ((OutBuffer[0] == null
				? 0
				: OutBuffer[0].length) == 0)
				OutSize[0] = 1;
			else {
				Ctx = (TElSmartCardCryptoContext) Context;
				if (!Ctx.FInputIsHash) {
					if (Ctx.FSpecSignMechanism == -1)
						Ctx.FHashContext.getCryptoProvider().hashUpdate(
							Ctx.FHashContext,
							InBuffer,
							InStartIndex,
							InSize,
							Params,
							new TSBProgressFunc(),
							null);
					else {
						byte[][] OutBufwrapper = new byte[1][];
            OutBufwrapper[0] = OutBuffer[0];
            int[] OutSizewrapper = new int[1];
            OutSizewrapper[0] = OutSize[0];
            internalSignUpdate(
							Ctx,
							InBuffer,
							InStartIndex,
							InSize,
							OutBufwrapper,
							OutStartIndex,
							OutSizewrapper,
							Params,
							ProgressFunc,
							ProgressData);
            OutBuffer[0] = OutBufwrapper[0];
            OutSize[0] =
						OutSizewrapper[0]; }
					OutSize[0] = 0;
				}
				else {
					OldLen = (Ctx.FSpool == null
						? 0
						: Ctx.FSpool.length);
					Ctx.FSpool =
						(byte[])
						system.fpc_setlength_dynarr_generic(
							Ctx.FSpool,
							new byte[OldLen + InSize],
							false,
							true);
					SBUtils.sbMove(
						InBuffer,
						InStartIndex,
						Ctx.FSpool,
						OldLen,
						InSize);
					OutSize[0] = 0;
				}
			}
	}

	public void verifyUpdate(
		TElCustomCryptoContext Context,
		byte[] InBuffer,
		int InStartIndex,
		int InSize,
		byte[][] OutBuffer,
		int OutStartIndex,
		int[] OutSize,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElSmartCardCryptoContext Ctx = null;
		if (!(Context instanceof TElSmartCardCryptoContext))
			throw new EElSmartCardCryptoProviderError(
				88074,
				"Invalid context");
		if (((TElSmartCardCryptoContext) Context)
				.FContextType.fpcOrdinal() == 2)
			if ((OutBuffer[0] == null
				? 0
				: OutBuffer[0].length) == 0)
				OutSize[0] = 1;
			else {
				Ctx = (TElSmartCardCryptoContext) Context;
				if (!Ctx.FInputIsHash) {
					Ctx.FHashContext.getCryptoProvider().hashUpdate(
						Ctx.FHashContext,
						InBuffer,
						InStartIndex,
						InSize,
						Params,
						new TSBProgressFunc(),
						null);
					OutSize[0] = 0;
				}
				else {
					OldLen = (Ctx.FSpool == null
						? 0
						: Ctx.FSpool.length);
					Ctx.FSpool =
						(byte[])
						system.fpc_setlength_dynarr_generic(
							Ctx.FSpool,
							new byte[OldLen + InSize],
							false,
							true);
					SBUtils.sbMove(
						InBuffer,
						InStartIndex,
						Ctx.FSpool,
						OldLen,
						InSize);
					OutSize[0] = 0;
				}
			}
	}

	public void encryptFinal(
		TElCustomCryptoContext Context,
		byte[][] Buffer,
		int StartIndex,
		int[] Size,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] Buf = new byte[0];
		TElSmartCardCryptoContext Ctx = null;
		Buf = SBUtils.emptyArray();
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			Ctx = (TElSmartCardCryptoContext) Context; }
		switch (Ctx.FContextType.fpcOrdinal()) {
			case 1:
				{ byte[][] Bufferwrapper = new byte[1][];
          Bufferwrapper[0] = Buffer[0];
          int[] Sizewrapper = new int[1];
          Sizewrapper[0] = Size[0];
          internalEncryptFinalSym(
					Ctx,
					Bufferwrapper,
					StartIndex,
					Sizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
          Buffer[0] = Bufferwrapper[0];
          Size[0] = Sizewrapper[0]; }
				break;
			case 2:
				{ byte[][] Bufferwrapper = new byte[1][];
          Bufferwrapper[0] = Buffer[0];
          int[] Sizewrapper = new int[1];
          Sizewrapper[0] = Size[0];
          internalEncryptFinalPKI(
					Ctx,
					Bufferwrapper,
					StartIndex,
					Sizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
          Buffer[0] = Bufferwrapper[0];
          Size[0] = Sizewrapper[0]; }
				break;
		}
	}

	public void decryptFinal(
		TElCustomCryptoContext Context,
		byte[][] Buffer,
		int StartIndex,
		int[] Size,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] TmpBuf = new byte[0];
		TElSmartCardCryptoContext Ctx = null;
		int OutSize = 0;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			Ctx = (TElSmartCardCryptoContext) Context; }
		switch (Ctx.FContextType.fpcOrdinal()) {
			case 2:
				OutSize = 0;
				// first call only determines the required output size
				{ byte[][] TmpBufwrapper = new byte[1][];
          TmpBufwrapper[0] = TmpBuf;
          int[] OutSizewrapper = new int[1];
          OutSizewrapper[0] = OutSize;
          decryptPKI(
					Ctx,
					Ctx.FSpool,
					0,
					(Ctx.FSpool == null
					? 0
					: Ctx.FSpool.length),
					TmpBufwrapper,
					0,
					OutSizewrapper);
          TmpBuf = TmpBufwrapper[0];
          OutSize = OutSizewrapper[0]; }
				if ((Buffer[0] == null
					? 0
					: Buffer[0].length) != 0) {
					if (Size[0] < OutSize)
						throw new EElSmartCardCryptoProviderError(
							88080,
							"Buffer too small");
					{ byte[][] Bufferwrapper = new byte[1][];
            Bufferwrapper[0] = Buffer[0];
            int[] Sizewrapper = new int[1];
            Sizewrapper[0] = Size[0];
            decryptPKI(
						Ctx,
						Ctx.FSpool,
						0,
						(Ctx.FSpool == null
						? 0
						: Ctx.FSpool.length),
						Bufferwrapper,
						StartIndex,
						Sizewrapper);
            Buffer[0] = Bufferwrapper[0];
            Size[0] = Sizewrapper[0]; }
				}
				else
					{ if ((Size[0] = OutSize) == 0) Size[0] = 1; }
				break;
			case 1:
				{ byte[][] Bufferwrapper = new byte[1][];
          Bufferwrapper[0] = Buffer[0];
          int[] Sizewrapper = new int[1];
          Sizewrapper[0] = Size[0];
          internalDecryptFinalSym(
					Ctx,
					Bufferwrapper,
					StartIndex,
					Sizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
          Buffer[0] = Bufferwrapper[0];
          Size[0] = Sizewrapper[0]; }
				break;
			default:
				Size[0] = 0;
				break;
		}
	}

	public void signFinal(
		TElCustomCryptoContext Context,
		byte[][] Buffer,
		int StartIndex,
		int[] Size,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] HashResult = new byte[0];
		byte[] TmpBuf = new byte[0];
		TElSmartCardCryptoContext Ctx = null;
		int OutSize = 0;
		boolean signed = false;
		if (!(Context instanceof TElSmartCardCryptoContext)) {
			throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
		}
		if (((TElSmartCardCryptoContext) Context)
				.FContextType.fpcOrdinal() == 2) {
			Ctx = (TElSmartCardCryptoContext) Context;
			if (
				(Ctx.FSignSource == null
					? 0
					: Ctx.FSignSource.length) == 0) {
				if (!Ctx.FInputIsHash) {
					if (Ctx.FHashContext == null)
						HashResult = SBUtils.emptyArray();
					else {
						HashResult =
							SBUtils.cloneArray(
								Ctx.FHashContext.getCryptoProvider().hashFinal(
									Ctx.FHashContext,
									null,
									new TSBProgressFunc(),
									null));
						if (Ctx.FHashContext.getCryptoProvider() != null) {
							TElCustomCryptoProvider cryptoProvider =
								Ctx.FHashContext.getCryptoProvider();
							TElCustomCryptoContext[] contextHolder = { Ctx.FHashContext };
							cryptoProvider.releaseCryptoContext(contextHolder);
							Ctx.FHashContext = contextHolder[0];
						}
					}

					Ctx.FSignSource =
						SBUtils.cloneArray(HashResult);
				}
				else
					Ctx.FSignSource =
						SBUtils.cloneArray(Ctx.FSpool);
				if (Ctx.FUseAlgorithmPrefix) {
					if (
						(Ctx
								.getAlgorithm() !=
							29698)
							&&
								(Ctx
										.getAlgorithm() !=
									29701)
							&&
								(Ctx
										.getAlgorithm() !=
									29702))
						Ctx.FSignSource =
							addAlgorithmPrefix(
								Ctx.getUsedHashFunctionOID(),
								Ctx.FSignSource);
				}

			}

			OutSize = 0;
			// first call only determines the required output size
			{ byte[][] TmpBufwrapper = new byte[1][];
        TmpBufwrapper[0] = TmpBuf;
        int[] OutSizewrapper = new int[1];
        OutSizewrapper[0] = OutSize;
        signPKI(
				Ctx,
				Ctx.FSignSource,
				0,
				(Ctx.FSignSource == null
				? 0
				: Ctx.FSignSource.length),
				TmpBufwrapper,
				0,
				OutSizewrapper);
        TmpBuf = TmpBufwrapper[0];
        OutSize = OutSizewrapper[0]; }
			if ((Buffer[0] == null
				? 0
				: Buffer[0].length) != 0) {
				if (Size[0] < OutSize)
					throw new EElSmartCardCryptoProviderError(
						88080,
						"Buffer too small");
				{ byte[][] Bufferwrapper = new byte[1][];
          Bufferwrapper[0] = Buffer[0];
          int[] Sizewrapper = new int[1];
          Sizewrapper[0] = Size[0];
          signed =
					signPKI(
						Ctx,
						Ctx.FSignSource,
						0,
						(Ctx.FSignSource == null
						? 0
						: Ctx.FSignSource.length),
						Bufferwrapper,
						StartIndex,
						Sizewrapper);
          Buffer[0] = Bufferwrapper[0];
          Size[0] = Sizewrapper[0]; }
				if (!signed)
					throw new EElSmartCardCryptoProviderError(
						88094,
						"Signing failed");
			}
			else
				{ if ((Size[0] = OutSize) == 0) Size[0] = 1; }
		}
	}

	public int verifyFinal(
		TElCustomCryptoContext Context,
		byte[][] Buffer,
		int StartIndex,
		int[] Size,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int Result = 0;
		{ if (!(Context instanceof TElSmartCardCryptoContext)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			{ byte[][] Bufferwrapper = new byte[1][];
        Bufferwrapper[0] = Buffer[0];
        int[] Sizewrapper = new int[1];
        Sizewrapper[0] = Size[0];
        Result =
				internalVerifyFinal(
					(TElSmartCardCryptoContext) Context,
					Bufferwrapper,
					StartIndex,
					Sizewrapper,
					Params,
					ProgressFunc,
					ProgressData);
        Buffer[0] = Bufferwrapper[0];
        Size[0] = Sizewrapper[0]; } }
		return Result;
	}

	public TElCustomCryptoContext hashInit(
		int Algorithm,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		if (!isOperationSupported(
				7,
				Algorithm,
				0,
				Key,
				Params))
			throw new EElSmartCardCryptoProviderError(
				88067,
				"Unsupported operation");
		result =
			internalCreateCryptoContext(
				Algorithm,
				0,
				Key,
				TSBSmartCardCryptoContextOperation.sccoHash,
				this,
				Params);
		FLock.waitToWrite();
		try {
			if (FOptions.getStoreKeys()) FContexts.add(result);
			internalHashInit(
				(TElSmartCardCryptoContext) result,
				Algorithm,
				Key,
				Params,
				ProgressFunc,
				ProgressData);
		} finally {
			FLock.done();
		}
		return result;
	}

	public TElCustomCryptoContext hashInit(
		byte[] AlgOID,
		byte[] AlgParams,
		TElCustomCryptoKey Key,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		int tMP0;
		tMP0 = SBConstants.getHashAlgorithmByOID(AlgOID);
		if (tMP0 != 0x7FFF)
			result =
				hashInit(tMP0, Key, Params, ProgressFunc, ProgressData);
		else
			throw new EElSmartCardCryptoProviderError(
				88081,
				"Unsupported algorithm (%s)",
				SBStrUtils.oidToStr(AlgOID));
		return result;
	}

	public void hashUpdate(
		TElCustomCryptoContext Context,
		byte[] Buffer,
		int StartIndex,
		int Size,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		internalHashUpdate(
			(TElSmartCardCryptoContext) Context,
			Buffer,
			StartIndex,
			Size,
			Params,
			ProgressFunc,
			ProgressData);
	}

	public byte[] hashFinal(
		TElCustomCryptoContext Context,
		TElCPParameters Params,
		TSBProgressFunc func,
		TObject ProgressData) {
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] result = new byte[0];
		if (!(Context instanceof TElSmartCardCryptoContext))
			throw new EElSmartCardCryptoProviderError(
				88074,
				"Invalid context");
		result =
			internalHashFinal(
				(TElSmartCardCryptoContext) Context,
				Params,
				ProgressFunc,
				ProgressData);
		return result;
	}

	public void releaseCryptoContext(TElCustomCryptoContext[] Context) {
		int Index = 0;
		{ if (!(Context[0] instanceof TElSmartCardCryptoContext) ||
					(Context[0].getCryptoProvider() != this)) {
				throw new EElSmartCardCryptoProviderError(88074, "Invalid context");
			}

			FLock.waitToWrite();
			try {
				Index = FContexts.indexOf(Context[0]);
				if (Index >= 0) FContexts.removeAt(Index);
			} finally {
				FLock.done();
			}
		}
    Object[] contextHolder = { Context[0] };
    SBUtils.freeAndNil(contextHolder);
    Context[0] = (TElCustomCryptoContext) contextHolder[0];
	}

	public TElCustomCryptoKeyContainer createKeyContainer(
		boolean Persistent,
		String ID,
		TSBKeyContainerAccessMode AccessMode,
		TElCPParameters Params) {
		TElCustomCryptoKeyContainer result = null;
		throw new EElSmartCardCryptoProviderError(
			88066,
			"Feature not available");
	}

	public TElCustomCryptoKeyContainer openKeyContainer(
		String ID,
		TSBKeyContainerAccessMode AccessMode,
		boolean ReadOnly,
		TElCPParameters Params) {
		TElCustomCryptoKeyContainer result = null;
		if ((ID == null
			? 0
			: ID.length()) == 0) {
			switch (AccessMode.fpcOrdinal()) {
				case 0:
				case 2:
					result =
						internalCreateKeyContainer(this);
					try {
						((TElSmartCardCryptoKeyContainer) result).open(
							ID,
							AccessMode,
							ReadOnly,
							Params);
					}
					catch (Exception e) {
						throw e;
					}
					FLock.waitToWrite();
					try {
						FContainer =
							(TElSmartCardCryptoKeyContainer)
							result;
					} finally {
						FLock.done();
					}
					break;
				default:
					throw new EElSmartCardCryptoProviderError(
						88115,
						"Unsupported key container access mode");
			}
		}
		else
			throw new EElSmartCardCryptoProviderError(
				88114,
				"Key container not found");
		return result;
	}

	public void releaseKeyContainer(
		TElCustomCryptoKeyContainer[] KeyContainer) {
		if (FContainer == KeyContainer[0]) {
			FLock.waitToWrite();
			try {
				((TElSmartCardCryptoKeyContainer)
					KeyContainer[0])
						.close(null);
        Object[] containerHolder = { KeyContainer[0] };
        SBUtils.freeAndNil(containerHolder);
        KeyContainer[0] = (TElCustomCryptoKeyContainer) containerHolder[0];
				FContainer = null;
			} finally {
				FLock.done();
			}
		}

	}

	public void deleteKeyContainer(
		TElCustomCryptoKeyContainer[] KeyContainer) {
		throw new EElSmartCardCryptoProviderError(
			88066,
			"Feature not available");
	}

	public int listKeyContainers(
		TElStringList IDList,
		TElCPParameters Params) {
		int result = 0;
		result = 1;
		if (IDList != null) IDList.add("");
		return result;
	}

	public int listKeyContainers(
		TElStringList IDList,
		int StartIndex,
		int MaxCount,
		TElCPParameters Params) {
		int result = 0;
		if ((StartIndex != 0) || (MaxCount <= 0))
			result = 0;
		else {
			result = 1;
			if (IDList != null) IDList.add("");
		}
		return result;
	}

	public boolean getIsObsolete() {
		boolean result = false;
		result = FIsObsolete;
		return result;
	}

	public void setIsObsolete(boolean value) {
		FIsObsolete = value;
	}

	public TSBSmartCardCryptoProviderAttributesPreparedEvent
		getOnAttributesPrepared() {
		TSBSmartCardCryptoProviderAttributesPreparedEvent result =
			new TSBSmartCardCryptoProviderAttributesPreparedEvent();
		FOnAttributesPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnAttributesPrepared(
		TSBSmartCardCryptoProviderAttributesPreparedEvent value) {
		value.fpcDeepCopy(FOnAttributesPrepared);
	}

	public String getReaderName() {
		String result = "";
		result = FReaderName;
		return result;
	}

	public int getCardHandle() {
		int result = 0;
		result = FCardHandle;
		return result;
	}

	public static void setAsDefault__fpcvirtualclassmethod__(Class c) {
		TElCustomCryptoProvider.setAsDefault__fpcvirtualclassmethod__(c);
	}

	public static TElSmartCardCryptoProvider create__fpcvirtualclassmethod__(Class<? extends TElSmartCardCryptoProvider> c) {
		TElSmartCardCryptoProvider result = null;
		return result;
	}

	public static TElSmartCardCryptoProvider create(Class<? extends TElSmartCardCryptoProvider> c) {
		VirtualClassMethodPv1 pv = new VirtualClassMethodPv1();
		new VirtualClassMethodPv1(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		TElSmartCardCryptoProvider result = pv.invoke();
		return result;
	}

	public static TElSmartCardCryptoProvider create__fpcvirtualclassmethod__(Class<? extends TElSmartCardCryptoProvider> c, TElCustomCryptoProviderOptions Options) {
		TElSmartCardCryptoProvider result = null;
		return result;
	}

	public static TElSmartCardCryptoProvider create(Class<? extends TElSmartCardCryptoProvider> c, TElCustomCryptoProviderOptions Options) {
		VirtualClassMethodPv2 pv = new VirtualClassMethodPv2();
		new VirtualClassMethodPv2(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElCustomCryptoProviderOptions.class }).fpcDeepCopy(pv);
		TElSmartCardCryptoProvider result = pv.invoke(Options);
		return result;
	}

	public static void setAsDefault(Class c) {
		TElCustomCryptoProvider.setAsDefault(c);
	}

	static
    {
        fpc_init_typed_consts_helper();
    }

	public static void fpc_init_typed_consts_helper() {
	}

	private static final class VirtualClassMethodPv1 extends FpcBaseProcVarType {

	    public VirtualClassMethodPv1(Object inst, String methodName, Class[] argTypes) {
	        super(inst, methodName, argTypes);
	    }

	    public VirtualClassMethodPv1(TMethod meth) {
	        super(meth);
	    }

	    public VirtualClassMethodPv1() {
	        super();
	    }

	    public final TElSmartCardCryptoProvider invoke() {
	        TElSmartCardCryptoProvider result = null;
	        Object[] argsEmpty = new Object[0];
	        result = (TElSmartCardCryptoProvider) invokeObjectFunc(argsEmpty);
	        return result;
	    }
	}

	private static final class VirtualClassMethodPv2 extends FpcBaseProcVarType {

	    public VirtualClassMethodPv2(Object inst, String methodName, Class[] argTypes) {
	        super(inst, methodName, argTypes);
	    }

	    public VirtualClassMethodPv2(TMethod meth) {
	        super(meth);
	    }

	    public VirtualClassMethodPv2() {
	        super();
	    }

	    public final TElSmartCardCryptoProvider invoke(TElCustomCryptoProviderOptions Options) {
	        TElSmartCardCryptoProvider result = null;
	        Object[] args = new Object[1];

	        args[0] = Options;
	        result = (TElSmartCardCryptoProvider) invokeObjectFunc(args);
	        return result;
	    }
	}
}
