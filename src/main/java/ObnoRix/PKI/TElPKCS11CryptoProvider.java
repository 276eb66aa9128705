package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBDSA;
import ObnoRix.Base.SBDynStruct;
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
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBKeyContainerAccessMode;
import ObnoRix.Base.TSBProgressFunc;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11CryptoProvider extends TElCustomCryptoProvider 
{
	protected TElPKCS11Module FModule;

	ArrayList FKeys;

	ArrayList FContainers;

	ArrayList FContexts;

	ArrayList FObjects;

	TElSharedResource FLock;

	TElSharedResource FTokenLock;

	protected long FSessionHandle;

	String FDLLPath;

	protected TSBPKCS11CryptoProviderAttributesPreparedEvent FOnAttributesPrepared = new TSBPKCS11CryptoProviderAttributesPreparedEvent(); 

	final void clearKeys()
	{
		FLock.waitToWrite();
		try
		{
			for (int i = 0, stop = FKeys.getCount(); i < stop; i++)
				((TElCustomCryptoKey)(FKeys.getItem(i))).Free();
			((java.util.ArrayList)FKeys).clear();
		}
		finally
		{
			FLock.done();
		}
	}

	final void clearContainers()
	{
		FLock.waitToWrite();
		try
		{
			for (int i = 0, stop = FContainers.getCount(); i < stop; i++)
			{
				((TElPKCS11CryptoKeyContainer)(FContainers.getItem(i))).close(null);
				((TElCustomCryptoKeyContainer)(FContainers.getItem(i))).Free();
			}
			((java.util.ArrayList)FContainers).clear();
		}
		finally
		{
			FLock.done();
		}
	}

	final void clearContexts()
	{
		FLock.waitToWrite();
		try
		{
			for (int i = 0, stop = FContexts.getCount(); i < stop; i++)
				((TElCustomCryptoContext)(FContexts.getItem(i))).Free();
			((java.util.ArrayList)FContexts).clear();
		}
		finally
		{
			FLock.done();
		}
	}

	final void clearObjects()
	{
		FLock.waitToWrite();
		try
		{
			for (int i = 0, stop = FObjects.getCount(); i < stop; i++)
				((TElCustomCryptoObject)(FObjects.getItem(i))).Free();
			((java.util.ArrayList)FObjects).clear();
		}
		finally
		{
			FLock.done();
		}
	}

	final boolean decryptPKI(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, byte[][] OutBuffer, int OutStartIndex, int[] OutSize)
	{
		byte[] NormalizedInput = new byte[0];
		boolean result = false;
		TElPKCS11CryptoContext Ctx = null;
		SB_CK_MECHANISM Mech = null;
		JNI$Pointer pMech = null;
		long Len = 0;
		long R = 0;
		int RequiredSize = 0;
		JNI$Pointer InBufferPin = null;
		JNI$Pointer OutBufferPin = null;
		int DecKeyLen = 0;
		int ZeroCount = 0;

		checkDriverAvailability();
		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		if (!Ctx.FUseOAEP)
		{
			result = false;
            if (((Ctx.FKey.getBits() - 1) >>> 3) + 1 > OutSize[0])
            {
                OutSize[0] = ((Ctx.FKey.getBits() - 1) >>> 3) + 1;
                return result;
            }

            Mech = new SB_CK_MECHANISM(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(),
                FModule.getPlatformLongIntSize());
            try
            {
                switch (((TElCustomCryptoContext)Ctx).getAlgorithm())
                {
                    case 29697:
				        Mech.mechanism = 1;
                        break;
                    default:
                        throw new EElPKCS11CryptoProviderError(88073, "Certificate algorithm (%d) does not support encryption", ((TElCustomCryptoContext)Ctx).getAlgorithm());
                }

                Mech.pParameter = SBDynStruct.nullPtr();
			    Mech.ulParameterLen = 0;

                RequiredSize = Size;
			    if ((OutSize[0] < RequiredSize) || ((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0))
			    {
				    OutSize[0] = RequiredSize;
				    result = false;
				    return result;
			    }

                enterCS();
                try
                {
                    pMech = Mech.getPointer();
                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 33, 
                        SBPKCS11Base.c_DecryptInit(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, pMech,
								((TElPKCS11CryptoKey)Ctx.FKey).FHandle));

                    optionallyAuthenticateOperation(((TElPKCS11CryptoKey)Ctx.FKey).FHandle);

                    if (((TElPKCS11CryptoProviderOptions)(getOptions())).getNormalizeSourceLength())
                    {
                        DecKeyLen = ((Ctx.FKey.getBits() - 1) >>> 3) + 1;
                        if (DecKeyLen <= Size)
                        {
                            if (DecKeyLen < Size)
                            {
                                // skip leading zero bytes while the input is still longer than the key
                                ZeroCount = 0;
                                while ((Buffer[StartIndex + ZeroCount] & 0xff) == 0 && ((Size - ZeroCount) > DecKeyLen) && (ZeroCount < Size))
                                    ZeroCount++;

                                NormalizedInput = (byte[])system.fpc_setlength_dynarr_generic(NormalizedInput, new byte[Size - ZeroCount], false, true);
                                SBUtils.sbMove(Buffer, StartIndex + ZeroCount, NormalizedInput, 0, Size - ZeroCount);
                            }
                            else
                                NormalizedInput = SBUtils.cloneArray(Buffer, StartIndex, Size);
                        }
                        else
                        {
                            NormalizedInput = (byte[])system.fpc_setlength_dynarr_generic(NormalizedInput, new byte[DecKeyLen], false, true);
                            SBUtils.fillChar(NormalizedInput,
                                0, (byte)((DecKeyLen - Size) & 0xff), 0);
                            SBUtils.sbMove(Buffer, StartIndex, NormalizedInput, DecKeyLen - Size, Size);
                        }
                    }
                    else
                        NormalizedInput = SBUtils.cloneArray(Buffer, StartIndex, Size);

                    Len = OutSize[0];
                    InBufferPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(NormalizedInput), 0);
                    try
                    {
                        OutBufferPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(OutBuffer[0]), OutStartIndex);
                        try
                        {
                            long[] lenRef = new long[] {Len};
                            R = SBPKCS11Base.c_Decrypt(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, InBufferPin,
                                (NormalizedInput != null ? NormalizedInput.length : 0), OutBufferPin, lenRef);
                            Len = lenRef[0];
                        }
                        finally
                        {
                            OutBufferPin.free();
                        }
                    }
                    finally
                    {
                        InBufferPin.free();
                    }

                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 34, R);

                    OutSize[0] = (int)Len;
				    result = true;
                }
                finally
                {
                    leaveCS();
                }
            }
            finally
            {
                Object[] tempVar = new Object[] {Mech};
                SBUtils.freeAndNil(tempVar);
                Mech = (SB_CK_MECHANISM)tempVar[0];
            }
		}
		else
            result = decryptPKIOAEP(Context, Buffer, StartIndex, Size, OutBuffer, OutStartIndex, OutSize);

		return result;
	}

	final boolean decryptPKIOAEP(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, byte[][] OutBuffer, int OutStartIndex, int[] OutSize)
	{
		SBCryptoProvPKCS11_fpcNestedvarsClosure93 nested = new SBCryptoProvPKCS11_fpcNestedvarsClosure93();
		byte[] KeyBlob = new byte[0];
		boolean result = false;
		TElCustomCryptoKey CryptoKey = null;
		TElCustomCryptoProvider Prov = null;
		int Sz = 0;
		int EstSize = 0;

		nested.hiddenPars = null;
		nested.hiddenTokenCtx = null;
		
		result = false;
		EstSize = (((TElPKCS11CryptoContext)Context).FKey.getBits() >>> 3) + 1;
		if (OutSize[0] < EstSize)
			OutSize[0] = EstSize;
		else
		{
			nested.TokenCtx = ((TElPKCS11CryptoContext)Context);
			if (!nested.TokenCtx.FKey.getIsExportable())
				throw new EElPKCS11CryptoProviderError(88107, "Failed to export secret key");

			nested.Pars = new TElCPParameters();
			try
			{
				setupOAEPParams(nested);
				Prov = returnCryptoProviderManager().getSuitableProvider(2, 29697,
					0, nested.TokenCtx.FKey, nested.Pars);
				CryptoKey = Prov.createKey(29697, 0, null);

				try
				{
					Sz = 0;
					byte[][] keyBlobRef = new byte[][]{KeyBlob};
					int[] szRef = new int[]{Sz};
					nested.TokenCtx.FKey.exportSecret(keyBlobRef, 0, szRef, null);
					KeyBlob = keyBlobRef[0];
					Sz = szRef[0];
					KeyBlob = (byte[])system.fpc_setlength_dynarr_generic(KeyBlob, new byte[Sz], false, true);
					keyBlobRef = new byte[][]{KeyBlob};
					szRef = new int[]{Sz};
					nested.TokenCtx.FKey.exportSecret(keyBlobRef, 0, szRef, null);
					KeyBlob = keyBlobRef[0];
					Sz = szRef[0];
					CryptoKey.importSecret(KeyBlob, 0, Sz, null);

					Prov.decrypt(29697, 0, CryptoKey, Buffer, StartIndex, Size, OutBuffer, OutStartIndex, OutSize, nested.Pars, new TSBProgressFunc(), null);
				}
				finally
				{
					TElCustomCryptoKey[] keyRef = new TElCustomCryptoKey[] {CryptoKey};
					Prov.releaseKey(keyRef);
					CryptoKey = keyRef[0];
				}
			}
			finally
			{
				Object[] tempVar = new Object[] {nested.Pars};
				SBUtils.freeAndNil(tempVar);
				nested.Pars = (TElCPParameters)tempVar[0];
			}
		}
		return result;
	}

	public static final void setupOAEPParams(SBCryptoProvPKCS11_fpcNestedvarsClosure93 nested)
	{
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX),
			SBCryptoProvUtils.getBufferFromBool(true), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM),
			SBConstants.getOIDByAlgorithm(nested.TokenCtx.FHashAlgorithm), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH),
			SBCryptoProvUtils.getBufferFromBool(nested.TokenCtx.FInputIsHash), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_FUNC_OID),
			nested.TokenCtx.FHashFuncOID, (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME),
			TByteArrayConst.assign(SBCryptoProvPKCS11.SB_ALGSCHEME_OAEP), (byte)0);
	}

	final boolean signPKI(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, byte[][] OutBuffer, int OutStartIndex, int[] OutSize)
	{
		byte[] Buf = new byte[0];
		byte[] TmpBuf = new byte[0];
		boolean result = false;
		TElPKCS11CryptoContext Ctx = null;
		SB_CK_MECHANISM Mech = null;
		JNI$Pointer pMech = null;
		int RequiredSize = 0;
		long Len = 0;
		int HalfLen = 0;
		JNI$Pointer InBufferPin = null;
		JNI$Pointer BufPin = null;

		checkDriverAvailability();
		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		if (!Ctx.FUsePSS)
		{
			Mech = new SB_CK_MECHANISM(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), 
					FModule.getPlatformLongIntSize());
			try
			{
				int status = 0;
				do
				{
					switch (((TElCustomCryptoContext)Ctx).getAlgorithm())
					{
						case 29697:
							Mech.mechanism = 1;
							RequiredSize = (((TElCustomCryptoContext)(Ctx)).getKeySize() >>> 3) + 1;
							break;
						
						case 29698:
							Mech.mechanism = 17;
							RequiredSize = 0;
							Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[20], false, true);
							byte[][] tmpBufRef = new byte[][]{TmpBuf};
							int[] requiredSizeRef = new int[]{RequiredSize};
							SBDSA.encodeSignature(Buf, Buf, tmpBufRef, requiredSizeRef);
							TmpBuf = tmpBufRef[0];
							RequiredSize = requiredSizeRef[0];
							break;

						case 29701:
						case 29702:
							Mech.mechanism = 4161;
							RequiredSize = (Ctx.FKey.getBits() <= 0) ? 4096 : ((((Ctx.FKey.getBits() - 1) >>> 3) + 9) << 1) + 32;
							break;
							
						default:
							throw new EElPKCS11CryptoProviderError(88073, "Certificate algorithm (%d) does not support signing", ((TElCustomCryptoContext)Ctx).getAlgorithm());
					}

                    if (OutSize[0] < RequiredSize)
                    {
                        OutSize[0] = RequiredSize;
                        status = 2;
                        break;
                    }

	    			Mech.pParameter = SBDynStruct.nullPtr();
		    		Mech.ulParameterLen = 0;

                    pMech = Mech.getPointer();

                    enterCS();
                    try
                    {
                        if (Ctx.FSpecSignMechanism != -1)
                        {
                            Len = RequiredSize;
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)Len], false, true);
                            BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
                            try
                            {
                                long[] lenRef = new long[] {Len};
                                SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 45, 
                                    SBPKCS11Base.c_SignFinal(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, BufPin,
                                                                    lenRef));
                                Len = lenRef[0];
                            }
                            finally
                            {
                                BufPin.free();
                            }
                        }
                        else
                        {
                            SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 42,
                                                                    SBPKCS11Base.c_SignInit(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, pMech,
                                                                    ((TElPKCS11CryptoKey)Ctx.FKey).FHandle));

                            optionallyAuthenticateOperation(((TElPKCS11CryptoKey)Ctx.FKey).FHandle);
 
                            Len = RequiredSize;
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)Len], false, true);
                            InBufferPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer), StartIndex);
                            try
                            {
                                BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
                                try
                                {
                                    long[] lenRef = new long[] {Len};
                                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 43, 
                                        SBPKCS11Base.c_Sign(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, InBufferPin, Size,
                                                                        BufPin, lenRef));
                                    Len = lenRef[0];
                                }
                                finally
                                {
                                    BufPin.free();
                                }
                            }
                            finally
                            {
                                InBufferPin.free();
                            }
                        }
                    }
                    finally
                    {
                        leaveCS();
                    }
                } while (false);

                if (status == 0)
				{
					switch (((TElCustomCryptoContext)Ctx).getAlgorithm())
					{
						case 29697:
							SBUtils.sbMove(Buf, 0, OutBuffer[0], OutStartIndex, (int)Len);
							OutSize[0] = (int)Len;
							result = true;
							break;
						
						case 29698:
							if (Len != 40)
							{
								OutSize[0] = (int)Len;
								SBUtils.sbMove(Buf, 0, OutBuffer[0], OutStartIndex, OutSize[0]);
								result = true;
							}
							else
							{
								// raw r||s output, re-encode as a DER signature
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[20], false, true);
								SBUtils.sbMove(Buf, 20, TmpBuf, 0, 20);
								Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[20], false, true);
								result = SBDSA.encodeSignature(Buf, TmpBuf, OutBuffer, OutSize);
								if (!result)
									throw new EElPKCS11CryptoProviderError(88094, "Primitive operation failed");
							}
							break;

						case 29701:
						case 29702:
							if ((Ctx.FKey.getBits() != 0) && ((((((Ctx.FKey.getBits() - 1) >>> 3) + 1) << 1) & 0xffffffffL) != Len))
							{
								OutSize[0] = (int)Len;
								SBUtils.sbMove(Buf, 0, OutBuffer[0], OutStartIndex, OutSize[0]);
								result = true;
							}
							else
							{
								HalfLen = (int)(Len >>> 1);
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[HalfLen], false, true);
								SBUtils.sbMove(Buf, HalfLen, TmpBuf, 0, HalfLen);
								Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[HalfLen], false, true);
								result = SBDSA.encodeSignature(Buf, TmpBuf, OutBuffer, OutSize);
								if (!result)
									throw new EElPKCS11CryptoProviderError(88094, "Primitive operation failed");
							}
							break;

						default:
							throw new EElPKCS11CryptoProviderError(88073, "Invalid algorithm");
					}
				}
			}
			finally
			{
				Object[] tempVar = new Object[] {Mech};
				SBUtils.freeAndNil(tempVar);
				Mech = (SB_CK_MECHANISM)tempVar[0];
			}
		}
		else
			result = signPKIPSS(Context, Buffer, StartIndex, Size, OutBuffer, OutStartIndex, OutSize);
		return result;
	}

	final boolean signPKIPSS(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, byte[][] OutBuffer, int OutStartIndex, int[] OutSize)
	{
		SBCryptoProvPKCS11_fpcNestedvarsClosure95 nested = new SBCryptoProvPKCS11_fpcNestedvarsClosure95();
		byte[] KeyBlob = new byte[0];
		boolean result = false;
		TElCustomCryptoKey CryptoKey = null;
		TElCustomCryptoProvider Prov = null;
		int Sz = 0;
		int EstSize = 0;

		nested.hiddenPars = null;
		nested.hiddenTokenCtx = null;

		result = false;
		EstSize = (((TElPKCS11CryptoContext)Context).FKey.getBits() >>> 3) + 1;
		if (OutSize[0] < EstSize)
			OutSize[0] = EstSize;
		else
		{
			nested.TokenCtx = ((TElPKCS11CryptoContext)Context);
			if (!nested.TokenCtx.FKey.getIsExportable())
				throw new EElPKCS11CryptoProviderError(88107, "Failed to export secret key");

			nested.Pars = new TElCPParameters();
			try
			{
				setupPSSParams(nested);
				Prov = returnCryptoProviderManager().getSuitableProvider(4, 29697,
					0, nested.TokenCtx.FKey, nested.Pars);
				CryptoKey = Prov.createKey(29697, 0, null);

				try
				{
					Sz = 0;
					byte[][] keyBlobRef = new byte[][]{KeyBlob};
					int[] szRef = new int[]{Sz};
					nested.TokenCtx.FKey.exportSecret(keyBlobRef, 0, szRef, null);
					KeyBlob = keyBlobRef[0];
					Sz = szRef[0];
					KeyBlob = (byte[])system.fpc_setlength_dynarr_generic(KeyBlob, new byte[Sz], false, true);
					keyBlobRef = new byte[][]{KeyBlob};
					szRef = new int[]{Sz};
					nested.TokenCtx.FKey.exportSecret(keyBlobRef, 0, szRef, null);
					KeyBlob = keyBlobRef[0];
					Sz = szRef[0];
					CryptoKey.importSecret(KeyBlob, 0, Sz, null);

					Prov.sign(29697, CryptoKey, true, Buffer, StartIndex, Size, OutBuffer, OutStartIndex, OutSize, nested.Pars, new TSBProgressFunc(), null);
					result = true;
				}
				finally
				{
					TElCustomCryptoKey[] keyRef = new TElCustomCryptoKey[] {CryptoKey};
					Prov.releaseKey(keyRef);
					CryptoKey = keyRef[0];
				}
			}
			finally
			{
				Object[] tempVar = new Object[] {nested.Pars};
				SBUtils.freeAndNil(tempVar);
				nested.Pars = (TElCPParameters)tempVar[0];
			}
		}
		return result;
	}

	public static final void setupPSSParams(SBCryptoProvPKCS11_fpcNestedvarsClosure95 nested)
	{
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX),
			SBCryptoProvUtils.getBufferFromBool(true), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM),
			SBConstants.getOIDByAlgorithm(nested.TokenCtx.FHashAlgorithm), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH),
			SBCryptoProvUtils.getBufferFromBool(true), (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_FUNC_OID),
			nested.TokenCtx.FHashFuncOID, (byte)0);
		((TElRelativeDistinguishedName)nested.Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME),
			TByteArrayConst.assign(SBCryptoProvPKCS11.SB_ALGSCHEME_PSS), (byte)0);
	}

	final void initSigningForImplicitHashing(TElCustomCryptoContext Context)
	{
		SB_CK_MECHANISM Mech = null;
		JNI$Pointer pMech = null;
		TElPKCS11CryptoContext Ctx = null;

		Ctx = (TElPKCS11CryptoContext)Context;

		Mech = new SB_CK_MECHANISM(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		try
		{
            Mech.mechanism = Ctx.FSpecSignMechanism;
			Mech.pParameter = SBDynStruct.nullPtr();
			Mech.ulParameterLen = 0;

			pMech = Mech.getPointer();

			enterCS();
			try
			{
				SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 42,
												SBPKCS11Base.c_SignInit(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, pMech,
												((TElPKCS11CryptoKey)Ctx.FKey).FHandle));

				optionallyAuthenticateOperation(((TElPKCS11CryptoKey)Ctx.FKey).FHandle);
			}
			finally
			{
                leaveCS();
			}
		}
		finally
		{
			Object[] tempVar = new Object[] {Mech};
			SBUtils.freeAndNil(tempVar);
			Mech = (SB_CK_MECHANISM)tempVar[0];
		}
	}

	final byte[] addAlgorithmPrefix(byte[] OID, byte[] Hash)
	{
		byte[] result = new byte[0];

		result = SBUtils.sbConcatArrays((byte)6, (byte)((OID != null ? OID.length : 0) & 0xff), OID);
		result = SBUtils.sbConcatArrays(result, SBUtils.bytesOfString("\u0005\0"));
		result = SBUtils.sbConcatArrays((byte)48, (byte)((result != null ? result.length : 0) & 0xff), result);
		result = SBUtils.sbConcatArrays(result,
									  SBUtils.sbConcatArrays((byte)4, (byte)((Hash != null ? Hash.length : 0) & 0xff), Hash));
		result = SBUtils.sbConcatArrays((byte)48, (byte)((result != null ? result.length : 0) & 0xff), result);

		return result;
	}

	final void resetDriver()
	{
		if (FModule != null)
			SBPKCS11Base.ModuleList.unloadModule(FModule);

		FModule = null;

		FModule = SBPKCS11Base.ModuleList.loadModule(FDLLPath, TSBPKCS11ProcAccess.ppaAuto, false, true,
					((TElPKCS11CryptoProviderOptions)FOptions).getAutoDetectStructAlignment());
	}

	final void checkDriverAvailability()
	{
		if (FModule != null)
			return;

		throw new EElPKCS11CryptoProviderError(88106, "Driver not found");
	}

	protected TElCustomCryptoProviderOptions createOptions()
	{
		TElCustomCryptoProviderOptions result = null;

		result = new TElPKCS11CryptoProviderOptions();

		return result;
	}

	protected final void enterCS()
	{
		if (((TElPKCS11CryptoProviderOptions)getOptions()).FThreadSafe)
			FTokenLock.waitToWrite();
	}

	protected final void leaveCS()
	{
		if (((TElPKCS11CryptoProviderOptions)getOptions()).FThreadSafe)
			FTokenLock.done();
	}

	protected final TElCustomCryptoProviderManager returnCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;

		if (super.FCryptoProviderManager == null)
			result = SBCryptoProvManager.defaultCryptoProviderManager();
		else
			result = (TElCustomCryptoProviderManager)super.FCryptoProviderManager;

		return result;
	}

	protected final byte[] generateKeyID()
	{
		byte[] result = new byte[0];
		String ID = "";
		byte[] Buf = new byte[0];

		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[8], false, true);
		try
		{
			SBRandom.sbRndGenerate(Buf, 0, Buf != null ? Buf.length : 0);
			ID = SBUtils.binaryToString(Buf);
			result = SBStrUtils.strToUTF8(ID);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{Buf});
		}
		return result;
	}

	protected final void acquireSession()
	{
		TElPKCS11SessionInfo Sess = null;

		Sess = FModule.getSessionByHandle(FSessionHandle);
		Sess.acquireSession();
	}

	protected final void releaseSession()
	{
		TElPKCS11SessionInfo SessInfo = FModule.getSessionByHandle(FSessionHandle);
		SessInfo.releaseSession();
	}

	protected final void optionallyAuthenticateOperation(long Handle)
	{
		boolean AuthNeeded = false;
		TElPKCS11SessionInfo SessInfo = null;
		byte[] aPin = new byte[0];
		String Pin = "";
		JNI$Pointer pPin = null;
		int pPinLength = 0;
		int R = 0;

		if ((((TElPKCS11CryptoProviderOptions)FOptions).FOperationPIN == null ? 0 : ((TElPKCS11CryptoProviderOptions)FOptions).FOperationPIN.length()) == 0)
			return;

		// 514 = CKA_ALWAYS_AUTHENTICATE
		AuthNeeded = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSessionHandle, Handle, 514L, false);
		if (AuthNeeded)
		{
			SessInfo = FModule.getSessionByHandle(FSessionHandle);
			if (SessInfo != null)
			{
				Pin = ((TElPKCS11CryptoProviderOptions)FOptions).FOperationPIN;
                if ((Pin == null ? 0 : Pin.length()) <= 0)
                {
                    pPin = JNI$Pointer.getNull();
                    pPinLength = 0;
                }
                else
                {
                    aPin = SBStrUtils.strToUTF8(Pin);
    				pPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(aPin));
                    pPinLength = aPin != null ? aPin.length : 0;
                }

				R = (int)SBPKCS11Base.c_Login(FModule.getHLib(), SessInfo.getHandle(), 2L, pPin, pPinLength);
				if (R != 0 && R != 145)
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 18, R);
			}
		}
	}

	public void init()
	{
		FModule = null;
		FLock = new TElSharedResource();
		FTokenLock = new TElSharedResource();
		FKeys = new ArrayList();
		FContainers = new ArrayList();
		FContexts = new ArrayList();
		FObjects = new ArrayList();
		FSessionHandle = 0;
		FDLLPath = "";
	}

	public void deinit()
	{
		clearKeys();
		clearContainers();
		clearContexts();
		clearObjects();

		Object[] tempVar = new Object[] {FKeys};
		SBUtils.freeAndNil(tempVar);
		FKeys = (ArrayList)tempVar[0];
		tempVar = new Object[] {FContainers};
		SBUtils.freeAndNil(tempVar);
		FContainers = (ArrayList)tempVar[0];
		tempVar = new Object[] {FContexts};
		SBUtils.freeAndNil(tempVar);
		FContexts = (ArrayList)tempVar[0];
		tempVar = new Object[] {FObjects};
		SBUtils.freeAndNil(tempVar);
		FObjects = (ArrayList)tempVar[0];

		if ((FModule != null) && (SBPKCS11Base.ModuleList != null))
			SBPKCS11Base.ModuleList.unloadModule(FModule);

		FModule = null;
		tempVar = new Object[] {FLock};
		SBUtils.freeAndNil(tempVar);
		FLock = (TElSharedResource)tempVar[0];
		tempVar = new Object[] {FTokenLock};
		SBUtils.freeAndNil(tempVar);
		FTokenLock = (TElSharedResource)tempVar[0];
	}

	public static void setAsDefault__fpcvirtualclassmethod__(Class c)
	{
		TElCustomCryptoProvider.doSetAsDefault(c, TElPKCS11CryptoProvider.class);
	}

	@Override
	public TElCustomCryptoProvider clone_2()
	{
		TElPKCS11CryptoProvider result = null;

		result = new TElPKCS11CryptoProvider();
		result.getOptions().assign(getOptions());
		((TElPKCS11CryptoProvider)result).FDLLPath = FDLLPath;
		((TElPKCS11CryptoProvider)result).FModule = SBPKCS11Base.ModuleList.loadModule(FDLLPath, TSBPKCS11ProcAccess.ppaAuto, false, true, false);
		((TElPKCS11CryptoProvider)result).FSessionHandle = FSessionHandle;

		return result;
	}

	@Override
	public boolean isAlgorithmSupported(int Algorithm, int Mode)
	{
		boolean result = false;
		TElPKCS11SessionInfo Sess = null;
		ArrayList Infos = null;
		TElPKCS11CryptoProviderOptions Ops = null;

		Algorithm = SBConstants.normalizeAlgorithmConstant(Algorithm);

		Ops = (TElPKCS11CryptoProviderOptions)FOptions;
		if ((!SBConstants.isSymmetricKeyAlgorithm(Algorithm) || Ops.FUseForSymmetricKeyOperations)
			&& (!SBConstants.isHashAlgorithm(Algorithm) && !SBConstants.isMACAlgorithm(Algorithm) || Ops.FUseForHashingOperations)
			&& (!SBConstants.isPublicKeyAlgorithm(Algorithm) || Ops.FUseForPublicKeyOperations))
		{
			if (!Ops.FIgnoreReportedSupportedAlgorithms)
			{
				Sess = FModule.getSessionByHandle(FSessionHandle);
				if (Sess == null)
					throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
				result = false;
				Infos = new ArrayList();
				try
				{
					SBPKCS11Base.pkcs11AlgorithmConverter().find(Algorithm, Mode, Infos);
					for (int i = 0, stop = Infos.getCount() - 1; i <= stop; i++)
					{
						for (int j = 0, stop2 = Sess.getSlot().getSupportedPKCS11MechanismCount() - 1; j <= stop2; j++)
						{
							if (Sess.getSlot().getSupportedPKCS11Mechanism(j) == ((TElPKCS11AlgorithmInfo)(Infos.getItem(i))).getMechanism())
							{
								result = true;
								break;
							}
						}
						if (result)
							break;
					}
				}
				finally
				{
					Object[] tempVar = new Object[] {Infos};
					SBUtils.freeAndNil(tempVar);
					Infos = (ArrayList)tempVar[0];
				}
			}
			else 
				result = true;
		}
		else
			result = false;

		return result;
	}

	public boolean isAlgorithmSupported(byte[] AlgOID, byte[] AlgParams, int Mode)
	{
		boolean result = false;

		result = isAlgorithmSupported(SBConstants.getAlgorithmByOID(AlgOID, true), Mode);
		return result;
	}

	@Override
	public boolean isOperationSupported(int Operation, int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params)
	{
		boolean result = false;
		TElPKCS11SessionInfo Sess = null;
		int Idx = 0;
		ArrayList Infos = null;
		TElPKCS11CryptoProviderOptions Ops = null;
		boolean InputIsHash = false;
		int HashAlg = 0;

		Ops = (TElPKCS11CryptoProviderOptions)FOptions;
		if ((!SBConstants.isSymmetricKeyAlgorithm(Algorithm) || Ops.FUseForSymmetricKeyOperations)
			&& (!SBConstants.isHashAlgorithm(Algorithm) && !SBConstants.isMACAlgorithm(Algorithm) || Ops.FUseForHashingOperations)
			&& (!SBConstants.isPublicKeyAlgorithm(Algorithm) || Ops.FUseForPublicKeyOperations))
		{
			if (SBConstants.isPublicKeyAlgorithm(Algorithm))
			{
				switch (Operation)
				{
					case 1:
					case 5:
					case 6:
						if (!Ops.FUseForNonPrivateOperations)
						{
							result = false;
							return result;
						}
						break;
				}
			}

			if (!Ops.FIgnoreReportedSupportedAlgorithms)
			{
				Sess = FModule.getSessionByHandle(FSessionHandle);
				if (Sess != null)
				{
					if (Operation != 11)
					{
						result = false;
						Idx = SBPKCS11Base.pkcs11AlgorithmConverter().find(Algorithm, Mode, Operation, true);
						if (Idx >= 0)
						{
							for (int j = 0, stop2 = Sess.getSlot().getSupportedPKCS11MechanismCount() - 1; j <= stop2; j++)
							{
								if (Sess.getSlot().getSupportedPKCS11Mechanism(j) == SBPKCS11Base.pkcs11AlgorithmConverter().
									getAlgorithmInfo(Idx).getMechanism())
								{
									result = true;
									break;
								}
							}
						}

						// fall back to a combined hash-and-sign mechanism when the input is not a hash
						if ((!result) && (Operation == 4) &&
							(Params != null))
						{
							InputIsHash = false;
							HashAlg = 32767;
							for (int i = 0, stop = ((TElRelativeDistinguishedName)Params).getCount() - 1; i <= stop; i++)
							{
								if (SBUtils.compareContent(((TElRelativeDistinguishedName)Params).getOID(i), TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH)))
									InputIsHash = SBCryptoProvUtils.getBoolFromBuffer(((TElRelativeDistinguishedName)Params).getValue(i), false);
								else
								if (SBUtils.compareContent(((TElRelativeDistinguishedName)Params).getOID(i), TByteArrayConst.assign(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM)))
									HashAlg = SBConstants.getAlgorithmByOID(((TElRelativeDistinguishedName)Params).getValue(i), false);
							}
							if ((!InputIsHash) && (HashAlg != 32767))
							{
								Idx = SBPKCS11Base.pkcs11AlgorithmConverter().findSignatureAlgorithmInfo(Algorithm, HashAlg);
								if (Idx >= 0)
								{
									for (int j = 0, stop2 = Sess.getSlot().getSupportedPKCS11MechanismCount() - 1; j <= stop2; j++)
									{
										if (Sess.getSlot().getSupportedPKCS11Mechanism(j) == SBPKCS11Base.pkcs11AlgorithmConverter().
											getAlgorithmInfo(Idx).getMechanism())
										{
											result = true;
											break;
										}
									}
								}
							}
						}

						if ((!result) || (Key != null && (!(Key instanceof TElPKCS11CryptoKey))))
							result = false;
						else
							result = true;
					}
					else
					{
						Infos = new ArrayList();
						try
						{
							SBPKCS11Base.pkcs11AlgorithmConverter().find(Algorithm, Mode, Infos);
							if (Infos.getCount() <= 0)
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempVar = new Object[] {Infos};
							SBUtils.freeAndNil(tempVar);
							Infos = (ArrayList)tempVar[0];
						}
					}
				}
				else
					throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
			}
			else
				result = true;
		}
		else
			result = false;

		return result;
	}

	public boolean isOperationSupported(int Operation, byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TElCPParameters Params)
	{
		boolean result = false;

		result = isOperationSupported(Operation, SBConstants.getAlgorithmByOID(AlgOID, true), 0, Key, Params);
		return result;
	}

	public byte[] getAlgorithmProperty(int Algorithm, int Mode, byte[] PropID)
	{
		byte[] result = new byte[0];

		if (!isAlgorithmSupported(Algorithm, Mode))
			result = returnCryptoProviderManager().getAlgorithmProperty(Algorithm, Mode, PropID);
		else
			result = SBUtils.emptyArray();

		return result;
	}

	public byte[] getAlgorithmProperty(byte[] AlgOID, byte[] AlgParams, int Mode, byte[] PropID)
	{
		byte[] result = new byte[0];

		if (!isAlgorithmSupported(AlgOID, AlgParams, Mode))
			result = returnCryptoProviderManager().getAlgorithmProperty(AlgOID, AlgParams, Mode, PropID);
		else
			result = SBUtils.emptyArray();

		return result;
	}

	@Override
	public int getAlgorithmClass(int Algorithm)
	{
		int result = 0;

		if (!isAlgorithmSupported(Algorithm, 0))
			result = returnCryptoProviderManager().getAlgorithmClass(Algorithm);
		else
			result = 3;

		return result;
	}

	public int getAlgorithmClass(byte[] AlgOID, byte[] AlgParams)
	{
		int result = 0;

		if (!isAlgorithmSupported(AlgOID, AlgParams, 0))
			result = returnCryptoProviderManager().getAlgorithmClass(AlgOID, AlgParams);
		else
			result = 3;

		return result;
	}

	public byte[] getProviderProp(byte[] PropID, byte[] Default)
	{
		byte[] result = new byte[0];

		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_DLL_PATH)))
			result = SBStrUtils.strToUTF8(FDLLPath);
		else
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_SESSION_HANDLE)))
			result = SBCryptoProvUtils.getBufferFromInt64(FSessionHandle);
		else
			throw new EElPKCS11CryptoProviderError(88082, "Unsupported property (%s)", SBUtils.binaryToString(PropID));

		return result;
	}

	@Override
	public void setProviderProp(byte[] PropID, byte[] Value)
	{
		String NewVal = "";
		long Handle = 0;
		TElPKCS11SlotInfo Slot = null;

		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_DLL_PATH)))
		{
			NewVal = SBStrUtils.utf8ToStr(Value);
			if (FDLLPath.compareToIgnoreCase(NewVal) != 0)
			{
				FDLLPath = NewVal;
				resetDriver();
			}
		}
		else
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_SESSION_HANDLE)))
		{
			Handle = SBCryptoProvUtils.getInt64PropFromBuffer(Value, 0);
			if (FSessionHandle != Handle)
			{
				FSessionHandle = Handle;
				if (FModule != null)
				{
					for (int i = 0, stop = FModule.getSessionCount() - 1; i <= stop; i++)
					{
						if (FModule.getSession(i).getHandle() == FSessionHandle)
						{
							Slot = FModule.getSession(i).getSlot();
							if (Slot != null)
							{
								if (Slot.getSupportedPKCS11MechanismCount() == 0)
									Slot.refreshSupportedAlgorithms();
								for (int j = 0, stop2 = Slot.getSupportedPKCS11MechanismCount() - 1; j <= stop2; j++)
								{
								}
							}
							break;
						}
					}
				}
			}
		}
		else
			throw new EElPKCS11CryptoProviderError(88082, "Unsupported property (%s)", SBUtils.binaryToString(PropID));
	}

	public TElCustomCryptoProvider getDefaultInstance()
	{
		TElCustomCryptoProvider result = null;

		if (SBCryptoProvPKCS11.PKCS11CryptoProv == null)
		{
			SBCryptoProvPKCS11.PKCS11CryptoProv = new TElPKCS11CryptoProvider();
			SBUtils.registerGlobalObject(SBCryptoProvPKCS11.PKCS11CryptoProv);
		}

		result = SBCryptoProvPKCS11.PKCS11CryptoProv;

		return result;
	}

	@Override
	public TElCustomCryptoKey createKey(int Algorithm, int Mode, TElCPParameters Params)
	{
		TElCustomCryptoKey result = null;

		Algorithm = SBConstants.normalizeAlgorithmConstant(Algorithm);

		if (!isAlgorithmSupported(Algorithm, Mode))
			throw new EElPKCS11CryptoProviderError(88081, Algorithm, "Unsupported algorithm (%d)", Algorithm);

		result = new TElPKCS11CryptoKey(this);
		((TElPKCS11CryptoKey)result).FAlgorithm = Algorithm;
		((TElPKCS11CryptoKey)result).FSessionHandle = FSessionHandle;
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FKeys.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	@Override
	public TElCustomCryptoKey createKey(byte[] AlgOID, byte[] AlgParams, TElCPParameters Params)
	{
		TElCustomCryptoKey result = null;

		if (!isAlgorithmSupported(AlgOID, AlgParams, 0))
			throw new EElPKCS11CryptoProviderError(88081, "Unsupported algorithm (%s)", SBStrUtils.oidToStr(AlgOID));

		result = new TElPKCS11CryptoKey(this);
		((TElPKCS11CryptoKey)result).FAlgorithm = SBConstants.getAlgorithmByOID(AlgOID, false);
		((TElPKCS11CryptoKey)result).FSessionHandle = FSessionHandle;
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FKeys.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	public TElCustomCryptoKey cloneKey(TElCustomCryptoKey Key)
	{
		TElCustomCryptoKey result = null;

		if (!ownsObject(Key))
			throw new EElPKCS11CryptoProviderError(88070, "Invalid key material");

		result = Key.clone(null);
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				if (((java.util.ArrayList)FKeys).indexOf(result) < 0)
					FKeys.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	@Override
	public void releaseKey(TElCustomCryptoKey[] Key)
	{
		int Index = 0;

		if (ownsObject(Key[0]))
		{
			FLock.waitToWrite();
			try
			{
				Index = ((java.util.ArrayList)FKeys).indexOf(Key[0]);
				if (Index >= 0)
					FKeys.removeAt(Index);
			}
			finally
			{
				FLock.done();
			}
			((TElPKCS11CryptoKey)Key[0]).dropObject();
			Object[] tempVar = new Object[] {Key[0]};
			SBUtils.freeAndNil(tempVar);
			Key[0] = (TElCustomCryptoKey)tempVar[0];
		}
	}

	@Override
	public void deleteKey(TElCustomCryptoKey[] Key)
	{
		int Index = 0;
		TElPKCS11SessionInfo Sess = null;
		TElPKCS11Object Obj = null;

		if (ownsObject(Key[0]))
		{
			FLock.waitToWrite();
			try
			{
				Index = ((java.util.ArrayList)FKeys).indexOf(Key[0]);
				if (Index >= 0)
					FKeys.removeAt(Index);
			}
			finally
			{
				FLock.done();
			}

			Sess = ((TElPKCS11CryptoKey)Key[0]).getSession();
			enterCS();
			try
			{
				Obj = Sess.acquireObject(((TElPKCS11CryptoKey)Key[0]).FHandle);
				Sess.removeObject(Obj);
			}
			finally
			{
				leaveCS();
			}

			Object[] tempVar = new Object[] {Key[0]};
			SBUtils.freeAndNil(tempVar);
			Key[0] = (TElCustomCryptoKey)tempVar[0];
		}
	}

	public TElCustomCryptoKey decryptKey(byte[] EncKey, int EncKeyStartIndex, int EncKeySize, byte[] EncKeyAlgOID, byte[] EncKeyAlgParams, TElCustomCryptoKey Key,
		byte[] KeyAlgOID, byte[] KeyAlgParams, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);

		byte[] DecryptedKey = new byte[0];
		TElCustomCryptoProvider Prov = null;
		int Sz = 0;
		TElCustomCryptoKey result = null;

		if (!(Key instanceof TElPKCS11CryptoKey))
			throw new EElPKCS11CryptoProviderError(88085, "Unsupported key material");

		Sz = 0;
		byte[][] decryptedKeyRef = new byte[][]{DecryptedKey};
		int[] szRef = new int[]{Sz};
		decrypt(KeyAlgOID, KeyAlgParams, 0, Key, EncKey, EncKeyStartIndex, EncKeySize, decryptedKeyRef, 0, szRef, null, new TSBProgressFunc(), null);
		DecryptedKey = decryptedKeyRef[0];
		Sz = szRef[0];
		DecryptedKey = (byte[])system.fpc_setlength_dynarr_generic(DecryptedKey, new byte[Sz], false, true);
		decryptedKeyRef = new byte[][]{DecryptedKey};
		szRef = new int[]{Sz};
		decrypt(KeyAlgOID, KeyAlgParams, 0, Key, EncKey, EncKeyStartIndex, EncKeySize,
			decryptedKeyRef, 0, szRef, Params, ProgressFunc, ProgressData);
		DecryptedKey = decryptedKeyRef[0];
		Sz = szRef[0];
		DecryptedKey = (byte[])system.fpc_setlength_dynarr_generic(DecryptedKey, new byte[Sz], false, true);
		Prov = returnCryptoProviderManager().getSuitableProvider(EncKeyAlgOID, EncKeyAlgParams, 0);
		result = Prov.createKey(EncKeyAlgOID, EncKeyAlgParams, Params);
		result.setValue(DecryptedKey);

		return result;
	}

	@Override
	public TElCustomCryptoObject createObject(TElCPParameters Params)
	{
		TElCustomCryptoObject result = null;

		result = new TElPKCS11CryptoObject(this);
		((TElPKCS11CryptoObject)result).FSessionHandle = FSessionHandle;
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FObjects.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	public TElCustomCryptoObject cloneObject(TElCustomCryptoObject Obj)
	{
		TElCustomCryptoObject result = null;

		if (!ownsObject(Obj))
			throw new EElPKCS11CryptoProviderError(88070, "Invalid key material");

		result = Obj.clone(null);
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				if (((java.util.ArrayList)FObjects).indexOf(result) < 0)
					FObjects.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	@Override
	public void releaseObject(TElCustomCryptoObject[] Obj)
	{
		int Index = 0;

		if (ownsObject(Obj[0]))
		{
			FLock.waitToWrite();
			try
			{
				Index = ((java.util.ArrayList)FObjects).indexOf(Obj[0]);
				if (Index >= 0)
					FObjects.removeAt(Index);
			}
			finally
			{
				FLock.done();
			}

			((TElPKCS11CryptoObject)Obj[0]).dropObject();
			Object[] tempVar = new Object[] {Obj[0]};
			SBUtils.freeAndNil(tempVar);
			Obj[0] = (TElCustomCryptoObject)tempVar[0];
		}
	}

	@Override
	public void deleteObject(TElCustomCryptoObject[] Obj)
	{
		int Index = 0;
		TElPKCS11SessionInfo Sess = null;
		TElPKCS11Object P11Obj = null;

		if (ownsObject(Obj[0]))
		{
			FLock.waitToWrite();
			try
			{
				Index = ((java.util.ArrayList)FObjects).indexOf(Obj[0]);
				if (Index >= 0)
					FObjects.removeAt(Index);
			}
			finally
			{
				FLock.done();
			}

			Sess = ((TElPKCS11CryptoObject)Obj[0]).getSession();
			enterCS();
			try
			{
				P11Obj = Sess.acquireObject(((TElPKCS11CryptoObject)Obj[0]).FHandle);
				Sess.removeObject(P11Obj);
			}
			finally
			{
				leaveCS();
			}

			Object[] tempVar = new Object[] {Obj[0]};
			SBUtils.freeAndNil(tempVar);
			Obj[0] = (TElCustomCryptoObject)tempVar[0];
		}
	}

	public TElCustomCryptoContext encryptInit(int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		JNI$Pointer pMech = null;

		if (!isOperationSupported(1, Algorithm, Mode, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		result = new TElPKCS11CryptoContext(Algorithm, Mode, Key, TSBPKCS11CryptoContextOperation.ccoEncrypt, this, Params);
		FLock.waitToWrite();
		try
		{
			if (FOptions.getStoreKeys())
				FContexts.add(result);

			try
			{
				enterCS();
				try
				{
					pMech = ((TElPKCS11CryptoContext)result).FMechanism.getPointer();
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 29,
													SBPKCS11Base.c_EncryptInit(FModule.getHLib(), ((TElPKCS11CryptoContext)result).FSessionHandle, pMech,
													((TElPKCS11CryptoContext)result).FActualKeyHandle));
				}
				finally
				{
					leaveCS();
				}
			}
			catch (Throwable e)
			{
				TElCustomCryptoContext[] tempVar = new TElCustomCryptoContext[] {result};
				releaseCryptoContext(tempVar);
				result = tempVar[0];
				throw e;
			}
		}
		finally
		{
			FLock.done();
		}

		return result;
	}

	public TElCustomCryptoContext encryptInit(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;

		result = encryptInit(SBConstants.getAlgorithmByOID(AlgOID, false), Mode, Key, Params, ProgressFunc, ProgressData);
		return result;
	}

	public TElCustomCryptoContext decryptInit(int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		JNI$Pointer pMech = null;

		if (!isOperationSupported(2, Algorithm, Mode, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		result = new TElPKCS11CryptoContext(Algorithm, Mode, Key, TSBPKCS11CryptoContextOperation.ccoDecrypt, this, Params);
		FLock.waitToWrite();
		try
		{
			if (FOptions.getStoreKeys())
				FContexts.add(result);

			if (SBConstants.isSymmetricKeyAlgorithm(Algorithm))
			{
				enterCS();
				try
				{
					pMech = ((TElPKCS11CryptoContext)result).FMechanism.getPointer();
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 33,
													SBPKCS11Base.c_DecryptInit(FModule.getHLib(), ((TElPKCS11CryptoContext)result).FSessionHandle, pMech,
													((TElPKCS11CryptoContext)result).FActualKeyHandle));
				}
				finally
				{
					leaveCS();
				}
			}
		}
		finally
		{
			FLock.done();
		}

		return result;
	}

	public TElCustomCryptoContext decryptInit(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;

		if (!isOperationSupported(2, AlgOID, AlgParams, Mode, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		result = new TElPKCS11CryptoContext(AlgOID, AlgParams, Mode, Key, TSBPKCS11CryptoContextOperation.ccoDecrypt, this, Params);
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FContexts.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

		return result;
	}

	public TElCustomCryptoContext signInit(int Algorithm, TElCustomCryptoKey Key, boolean Detached, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;

		if (!isOperationSupported(4, Algorithm, 0, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");
		if (!Detached)
			throw new EElPKCS11CryptoProviderError(88066, "Feature not available");

		result = new TElPKCS11CryptoContext(Algorithm, 0, Key, TSBPKCS11CryptoContextOperation.ccoSignDetached, this, Params);
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FContexts.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

        if (((TElPKCS11CryptoContext)result).FSpecSignMechanism != -1)
        {
            initSigningForImplicitHashing(result);
        }

		return result;
	}

	public TElCustomCryptoContext signInit(byte[] AlgOID, byte[] AlgParams, TElCustomCryptoKey Key, boolean Detached, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;

		if (!isOperationSupported(4, AlgOID, AlgParams, 0, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");
		if (!Detached)
			throw new EElPKCS11CryptoProviderError(88066, "Feature not available");

		result = new TElPKCS11CryptoContext(AlgOID, AlgParams, 0, Key, TSBPKCS11CryptoContextOperation.ccoSignDetached, this, Params);
		if (FOptions.getStoreKeys())
		{
			FLock.waitToWrite();
			try
			{
				FContexts.add(result);
			}
			finally
			{
				FLock.done();
			}
		}

        if (((TElPKCS11CryptoContext)result).FSpecSignMechanism != -1)
        {
            initSigningForImplicitHashing(result);
        }

		return result;
	}

	public TElCustomCryptoContext verifyInit(int Algorithm, TElCustomCryptoKey Key, byte[] SigBuffer, int SigStartIndex, int SigSize, TElCPParameters Params,
		TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		TElCustomCryptoKey RealKey = null;

		result = null;
		if (!isOperationSupported(6, Algorithm, 0, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		RealKey = ((TElPKCS11CryptoKey)Key).getPublic();
		if (RealKey == null)
			RealKey = Key;
		try
		{
			result = new TElPKCS11CryptoContext(Algorithm, 0, RealKey, TSBPKCS11CryptoContextOperation.ccoVerifyDetached, this, Params);
			((TElPKCS11CryptoContext)result).FSignature = SBUtils.cloneArray(SigBuffer, SigStartIndex, SigSize);
			if (Key != RealKey)
				((TElPKCS11CryptoContext)result).FReleaseKeyObject = true;
			if (FOptions.getStoreKeys())
			{
				FLock.waitToWrite();
				try
				{
					FContexts.add(result);
				}
				finally
				{
					FLock.done();
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			if (Key != RealKey)
			{
				TElCustomCryptoKey[] keyRef = new TElCustomCryptoKey[] {RealKey};
				RealKey.getCryptoProvider().releaseKey(keyRef);
				RealKey = keyRef[0];
			}
		}

		return result;
	}

	public TElCustomCryptoContext verifyInit(byte[] AlgOID, byte[] AlgParams, TElCustomCryptoKey Key, byte[] SigBuffer, int SigStartIndex, int SigSize, TElCPParameters Params,
		TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		TElCustomCryptoKey RealKey = null;

		result = null;
		if (!isOperationSupported(6, AlgOID, AlgParams, 0, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		RealKey = ((TElPKCS11CryptoKey)Key).getPublic();
		if (RealKey == null)
			RealKey = Key;
		try
		{
			result = new TElPKCS11CryptoContext(AlgOID, AlgParams, 0, RealKey, TSBPKCS11CryptoContextOperation.ccoVerifyDetached, this, Params);
			((TElPKCS11CryptoContext)result).FSignature = SBUtils.cloneArray(SigBuffer, SigStartIndex, SigSize);
			if (Key != RealKey)
				((TElPKCS11CryptoContext)result).FReleaseKeyObject = true;
			if (FOptions.getStoreKeys())
			{
				FLock.waitToWrite();
				try
				{
					FContexts.add(result);
				}
				finally
				{
					FLock.done();
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			if (Key != RealKey)
			{
				TElCustomCryptoKey[] keyRef = new TElCustomCryptoKey[] {RealKey};
				RealKey.getCryptoProvider().releaseKey(keyRef);
				RealKey = keyRef[0];
			}
		}

		return result;
	}

	public void encryptUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
		TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElPKCS11CryptoContext Ctx = null;
		long EncLen = 0;
		JNI$Pointer InPin = null;
		JNI$Pointer OutPin = null;

		EncLen = 0;
		OldLen = 0;
		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		switch (Ctx.FContextType.fpcOrdinal())
		{
			case 1:
				enterCS();
				try
				{
					InPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(InBuffer), InStartIndex);
					try
					{
						OutPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(OutBuffer[0]), OutStartIndex);
						try
						{
							long[] encLenRef = new long[] {EncLen};
							SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 31,
														  SBPKCS11Base.c_EncryptUpdate(FModule.getHLib(), Ctx.FSessionHandle, InPin, InSize,
														  OutPin, encLenRef));
							EncLen = encLenRef[0];
							OutSize[0] = (int)EncLen;
						}
						finally
						{
							OutPin.free();
						}
					}
					finally
					{
						InPin.free();
					}
				}
				finally
				{
					leaveCS();
				}
				break;

			case 2:
				// public key operations are spooled and performed in encryptFinal
				if ((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0)
					OutSize[0] = 1;
				else
				{
					OldLen = Ctx.FSpool != null ? Ctx.FSpool.length : 0;
					Ctx.FSpool = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSpool, new byte[OldLen + InSize], false, true);
					SBUtils.sbMove(InBuffer, InStartIndex, Ctx.FSpool, OldLen, InSize);
					OutSize[0] = 0;
				}
				break;
		}
	}

	public void decryptUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
		TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElPKCS11CryptoContext Ctx = null;
		long EncLen = 0;
		JNI$Pointer InPin = null;
		JNI$Pointer OutPin = null;

		EncLen = 0;
		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		switch (Ctx.FContextType.fpcOrdinal())
		{
			case 1:
				enterCS();
				try
				{
					Ctx = (TElPKCS11CryptoContext)Context;
					InPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(InBuffer), InStartIndex);
					try
					{
						OutPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(OutBuffer[0]), OutStartIndex);
						try
						{
							long[] encLenRef = new long[] {EncLen};
							SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 35,
														  SBPKCS11Base.c_DecryptUpdate(FModule.getHLib(), Ctx.FSessionHandle, InPin, InSize,
														  OutPin, encLenRef));
							EncLen = encLenRef[0];
							OutSize[0] = (int)EncLen;
						}
						finally
						{
							OutPin.free();
						}
					}
					finally
					{
						InPin.free();
					}
				}
				finally
				{
					leaveCS();
				}
				break;
			
			case 2:
				if ((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0)
					OutSize[0] = 1;
				else
				{
					OldLen = Ctx.FSpool != null ? Ctx.FSpool.length : 0;
					Ctx.FSpool = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSpool, new byte[OldLen + InSize], false, true);
					SBUtils.sbMove(InBuffer, InStartIndex, Ctx.FSpool, OldLen, InSize);
					OutSize[0] = 0;
				}
				break;
			
			default:
				throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");
		}
	}

	public void signUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
		TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElPKCS11CryptoContext Ctx = null;
		JNI$Pointer InBufferPin = null;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		if (((TElPKCS11CryptoContext)Context).FContextType.fpcOrdinal() == 2)
		{
			if ((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0)
				OutSize[0] = 1;
			else
			{
				Ctx = (TElPKCS11CryptoContext)Context;
				if (!Ctx.FInputIsHash)
				{
                    if (((TElPKCS11CryptoContext)Context).FSpecSignMechanism == -1)
                    {
    					Ctx.FHashContext.getCryptoProvider().hashUpdate(Ctx.FHashContext, InBuffer, InStartIndex, InSize, Params,
    						new TSBProgressFunc(), null);
                    }
                    else
                    {
                        enterCS();
                        try
                        {
			                InBufferPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(InBuffer), InStartIndex);
                            try
                            {
                                SBPKCS11Base.pkcs11CheckError(FModule.getHLib(),
                                    44, SBPKCS11Base.c_SignUpdate(FModule.getHLib(),
                                    ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, InBufferPin, InSize));
                            }
                            finally
                            {
                                InBufferPin.free();
                            }
                        }
                        finally
                        {
                            leaveCS();
                        }
                    }
					OutSize[0] = 0;
				}
				else
				{
					OldLen = Ctx.FSpool != null ? Ctx.FSpool.length : 0;
					Ctx.FSpool = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSpool, new byte[OldLen + InSize], false, true);
					SBUtils.sbMove(InBuffer, InStartIndex, Ctx.FSpool, OldLen, InSize);
					OutSize[0] = 0;
				}
			}
		}
	}

	public void verifyUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
		TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int OldLen = 0;
		TElPKCS11CryptoContext Ctx = null;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		if (((TElPKCS11CryptoContext)Context).FContextType.fpcOrdinal() == 2)
		{
			if ((OutBuffer[0] != null ? OutBuffer[0].length : 0) == 0)
				OutSize[0] = 1;
			else
			{
				Ctx = (TElPKCS11CryptoContext)Context;
				if (!Ctx.FInputIsHash)
				{
					Ctx.FHashContext.getCryptoProvider().hashUpdate(Ctx.FHashContext, InBuffer, InStartIndex, InSize, Params,
						new TSBProgressFunc(), null);
					OutSize[0] = 0;
				}
				else
				{
					OldLen = Ctx.FSpool != null ? Ctx.FSpool.length : 0;
					Ctx.FSpool = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSpool, new byte[OldLen + InSize], false, true);
					SBUtils.sbMove(InBuffer, InStartIndex, Ctx.FSpool, OldLen, InSize);
					OutSize[0] = 0;
				}
			}
		}
	}

	public void encryptFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] Buf = new byte[0];
		TElPKCS11CryptoContext Ctx = null;
		long EncLen = 0;
		JNI$Pointer BufPin = null;
		JNI$Pointer OutPin = null;

		Buf = SBUtils.emptyArray();
		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		switch (Ctx.FContextType.fpcOrdinal())
		{
			case 2:
				enterCS();
				try
				{
					EncLen = 0;
					Buf = Ctx.FSpool;
					BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
					try
					{
						// a null output pointer queries the required output length
						long[] encLenRef = new long[] {EncLen};
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 30,
													  SBPKCS11Base.c_Encrypt(FModule.getHLib(), Ctx.FSessionHandle, BufPin,
													  (Buf != null ? Buf.length : 0),
													  JNI$Pointer.getNull(), encLenRef));
						EncLen = encLenRef[0];
					}
					finally
					{
						BufPin.free();
					}

					if ((Buffer[0] != null ? Buffer[0].length : 0) == 0)
					{
						Size[0] = (int)EncLen;
						if (Size[0] == 0)
							Size[0] = 1;
					}
					else
					{
						if (((long)Size[0] & 0xffffffffL) < EncLen)
							throw new EElPKCS11CryptoProviderError(88080, "Buffer is too small");
						OutPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer[0]), StartIndex);
						try
						{
							BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
							try
							{
								long[] encLenRef = new long[] {EncLen};
								SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 30,
															  SBPKCS11Base.c_Encrypt(FModule.getHLib(), Ctx.FSessionHandle, BufPin,
															  (Buf != null ? Buf.length : 0),
															  OutPin, encLenRef));
								EncLen = encLenRef[0];
							}
							finally
							{
								BufPin.free();
							}
						}
						finally
						{
							OutPin.free();
						}
						Size[0] = (int)EncLen;
					}
				}
				finally
				{
					leaveCS();
				}
				break;

			case 1:
				enterCS();
				try
				{
					EncLen = ((long)Size[0]) & 0xffffffffL;
					OutPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer[0]), StartIndex);
					try
					{
						long[] encLenRef = new long[] {EncLen};
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 32,
													  SBPKCS11Base.c_EncryptFinal(FModule.getHLib(), Ctx.FSessionHandle, OutPin, encLenRef));
						EncLen = encLenRef[0];
						Size[0] = (int)EncLen;
					}
					finally
					{
						OutPin.free();
					}
				}
				finally
				{
					leaveCS();
				}
				break;
		}
	}

	public void decryptFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] TmpBuf = new byte[0];
		TElPKCS11CryptoContext Ctx = null;
		int OutSize = 0;
		long TmpSize64 = 0;
		JNI$Pointer OutPin = null;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		Ctx = (TElPKCS11CryptoContext)Context;

		switch (Ctx.FContextType.fpcOrdinal())
		{
			case 1:
				enterCS();
				try
				{
					TmpSize64 = ((long)Size[0]) & 0xffffffffL;
					OutPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer[0]), StartIndex);
					try
					{
						long[] sizeRef = new long[] {TmpSize64};
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 36,
													  SBPKCS11Base.c_DecryptFinal(FModule.getHLib(), Ctx.FSessionHandle, OutPin, sizeRef));
						TmpSize64 = sizeRef[0];
						Size[0] = (int)TmpSize64;
					}
					finally
					{
						OutPin.free();
					}
				}
				finally
				{
					leaveCS();
				}
				break;

			case 2:
				OutSize = 0;
				byte[][] tmpBufRef = new byte[][]{TmpBuf};
				int[] outSizeRef = new int[]{OutSize};
				decryptPKI(Ctx, Ctx.FSpool, 0, Ctx.FSpool != null ? Ctx.FSpool.length : 0, tmpBufRef, 0, outSizeRef);
				TmpBuf = tmpBufRef[0];
				OutSize = outSizeRef[0];
				if ((Buffer[0] != null ? Buffer[0].length : 0) == 0)
				{
					Size[0] = OutSize;
					if (Size[0] == 0)
						Size[0] = 1;
				}
				else
				{
					if (Size[0] >= OutSize)
						decryptPKI(Ctx, Ctx.FSpool, 0, Ctx.FSpool != null ? Ctx.FSpool.length : 0, Buffer, StartIndex, Size);
					else
						throw new EElPKCS11CryptoProviderError(88080, "Buffer is too small");
				}
				break;

			default:
				Size[0] = 0;
				break;
		}
	}

	public void signFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] HashResult = new byte[0];
		byte[] TmpBuf = new byte[0];
		TElPKCS11CryptoContext Ctx = null;
		int OutSize = 0;
		boolean B1 = false;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		if (((TElPKCS11CryptoContext)Context).FContextType.fpcOrdinal() == 2)
		{
			Ctx = (TElPKCS11CryptoContext)Context;
			if ((Ctx.FSignSource != null ? Ctx.FSignSource.length : 0) == 0)
			{
				if (!Ctx.FInputIsHash)
				{
					if (Ctx.FHashContext == null)
						HashResult = SBUtils.emptyArray();
					else
					{
						HashResult = SBUtils.cloneArray(Ctx.FHashContext.getCryptoProvider().
							hashFinal(Ctx.FHashContext, null, new TSBProgressFunc(), null));
						if (Ctx.FHashContext.getCryptoProvider() != null)
						{
							TElCustomCryptoContext[] contextRef = new TElCustomCryptoContext[] {Ctx.FHashContext};
							Ctx.FHashContext.getCryptoProvider().releaseCryptoContext(contextRef);
							Ctx.FHashContext = contextRef[0];
						}
					}
					Ctx.FSignSource = SBUtils.cloneArray(HashResult);
				}
				else
					Ctx.FSignSource = SBUtils.cloneArray(Ctx.FSpool);

				if ((Ctx.FUseAlgorithmPrefix) && ((Ctx.getAlgorithm() != 29698) &&
					  (Ctx.getAlgorithm() != 29701) &&
					  (Ctx.getAlgorithm() != 29702)))
					Ctx.FSignSource = addAlgorithmPrefix(Ctx.getUsedHashFunctionOID(), Ctx.FSignSource);
			}

			OutSize = 0;
			byte[][] tmpBufRef = new byte[][]{TmpBuf};
			int[] outSizeRef = new int[]{OutSize};
			signPKI(Ctx, Ctx.FSignSource, 0, (Ctx.FSignSource != null ? Ctx.FSignSource.length : 0), tmpBufRef, 0, outSizeRef);
			TmpBuf = tmpBufRef[0];
			OutSize = outSizeRef[0];
            
			if ((Buffer[0] != null ? Buffer[0].length : 0) != 0)
			{
				if (Size[0] >= OutSize)
				{
					B1 = signPKI(Ctx, Ctx.FSignSource, 0, (Ctx.FSignSource != null ? Ctx.FSignSource.length : 0), Buffer, StartIndex, Size);
					if (!B1)
						throw new EElPKCS11CryptoProviderError(88094, "Signing failed");
				}
				else
					throw new EElPKCS11CryptoProviderError(88080, "Buffer is too small");
			}
			else
			{
				Size[0] = OutSize;
				if (Size[0] == 0)
					Size[0] = 1;
			}
		}
	}

	public int verifyFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		int result = 0;
		byte[] HashResult = new byte[0];
		byte[] Buf = new byte[0];
		byte[] SigBuf = new byte[0];
		byte[] DSAR = new byte[0];
		byte[] DSAS = new byte[0];
		int DSARSize = 0;
		int DSASSize = 0;
		byte[][] dsarRef = null;
		int[] dsarSizeRef = null;
		byte[][] dsasRef = null;
		int[] dsasSizeRef = null;
		boolean decoded = false;
		TElPKCS11CryptoContext Ctx = null;
		int Res = 0;
		SB_CK_MECHANISM Mech = null;
		JNI$Pointer pMech = null;
		JNI$Pointer BufPin = null;
		JNI$Pointer SigPin = null;
		int KeyBytes = 0;

		DSARSize = 0;
		DSASSize = 0;
		Res = 0;
		result = 1;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		

		Mech = new SB_CK_MECHANISM(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), 
				FModule.getPlatformLongIntSize());
		try
		{
			Buf = SBUtils.emptyArray();
            Ctx = (TElPKCS11CryptoContext)Context;
			if (!Ctx.FOperationDone)
			{
				if (Ctx.FContextType.fpcOrdinal() == 2)
				{
					if ((Ctx.FSignSource != null ? Ctx.FSignSource.length : 0) == 0)
					{
						if (!Ctx.FInputIsHash)
						{
							if (Ctx.FHashContext == null)
								HashResult = SBUtils.emptyArray();
							else
							{
								HashResult = SBUtils.cloneArray(Ctx.FHashContext.getCryptoProvider().
									hashFinal(Ctx.FHashContext, null, new TSBProgressFunc(), null));
								if (Ctx.FHashContext.getCryptoProvider() != null)
								{
									TElCustomCryptoContext[] contextRef = new TElCustomCryptoContext[] {Ctx.FHashContext};
									Ctx.FHashContext.getCryptoProvider().releaseCryptoContext(contextRef);
									Ctx.FHashContext = contextRef[0];
								}
							}
							Ctx.FSignSource = SBUtils.cloneArray(HashResult);
						}
						else
							Ctx.FSignSource = SBUtils.cloneArray(Ctx.FSpool);
						if ((Ctx.FUseAlgorithmPrefix) && (Ctx.getAlgorithm() != 29698) &&
								(Ctx.getAlgorithm() != 29701) &&
								(Ctx.getAlgorithm() != 29702))
							Ctx.FSignSource = addAlgorithmPrefix(Ctx.getUsedHashFunctionOID(), Ctx.FSignSource);
					}
				}
				else
					throw new EElPKCS11CryptoProviderError(88074, "Invalid context");

				switch (((TElCustomCryptoContext)Ctx).getAlgorithm())
				{
					case 29697:
						Mech.mechanism = 1;
						break;
					
					case 29698:
						Mech.mechanism = 17;
						DSARSize = 0;
						// first call obtains the component sizes
						dsarRef = new byte[][]{DSAR};
						dsarSizeRef = new int[]{DSARSize};
						dsasRef = new byte[][]{DSAS};
						dsasSizeRef = new int[]{DSASSize};
						SBDSA.decodeSignature(Ctx.FSignature, dsarRef, dsarSizeRef, dsasRef, dsasSizeRef);
						DSAR = dsarRef[0];
						DSARSize = dsarSizeRef[0];
						DSAS = dsasRef[0];
						DSASSize = dsasSizeRef[0];
						DSAR = (byte[])system.fpc_setlength_dynarr_generic(DSAR, new byte[DSARSize], false, true);
						DSAS = (byte[])system.fpc_setlength_dynarr_generic(DSAS, new byte[DSASSize], false, true);
						dsarRef = new byte[][]{DSAR};
						dsarSizeRef = new int[]{DSARSize};
						dsasRef = new byte[][]{DSAS};
						dsasSizeRef = new int[]{DSASSize};
						decoded = SBDSA.decodeSignature(Ctx.FSignature, dsarRef, dsarSizeRef, dsasRef, dsasSizeRef);
						DSAR = dsarRef[0];
						DSARSize = dsarSizeRef[0];
						DSAS = dsasRef[0];
						DSASSize = dsasSizeRef[0];
						if (decoded)
						{
							if ((DSAR != null ? DSAR.length : 0) > 20)
								DSAR = SBUtils.cloneArray(DSAR, (DSAR != null ? DSAR.length : 0) - 20, 20);
							if ((DSAR != null ? DSAR.length : 0) < 20)
								DSAR = SBUtils.prefixByteArray(DSAR, 20 - (DSAR != null ? DSAR.length : 0), (byte)0);
							if ((DSAS != null ? DSAS.length : 0) > 20)
								DSAS = SBUtils.cloneArray(DSAS, (DSAS != null ? DSAS.length : 0) - 20, 20);
							if ((DSAS != null ? DSAS.length : 0) < 20)
								DSAS = SBUtils.prefixByteArray(DSAS, 20 - (DSAS != null ? DSAS.length : 0), (byte)0);
							Ctx.FSignature = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSignature, new byte[40], false, true);
							SBUtils.sbMove(DSAR, 0, Ctx.FSignature, 0, 20);
							SBUtils.sbMove(DSAS, 0, Ctx.FSignature, 20, 20);
						}
						else
							throw new EElPKCS11CryptoProviderError(88110, "Bad signature formatting");
						break;

                    case 29701:
                    case 29702:
						Mech.mechanism = 4161;
						DSARSize = 0;
						dsarRef = new byte[][]{DSAR};
						dsarSizeRef = new int[]{DSARSize};
						dsasRef = new byte[][]{DSAS};
						dsasSizeRef = new int[]{DSASSize};
						SBDSA.decodeSignature(Ctx.FSignature, dsarRef, dsarSizeRef, dsasRef, dsasSizeRef);
						DSAR = dsarRef[0];
						DSARSize = dsarSizeRef[0];
						DSAS = dsasRef[0];
						DSASSize = dsasSizeRef[0];
						DSAR = (byte[])system.fpc_setlength_dynarr_generic(DSAR, new byte[DSARSize], false, true);
						DSAS = (byte[])system.fpc_setlength_dynarr_generic(DSAS, new byte[DSASSize], false, true);
						dsarRef = new byte[][]{DSAR};
						dsarSizeRef = new int[]{DSARSize};
						dsasRef = new byte[][]{DSAS};
						dsasSizeRef = new int[]{DSASSize};
						decoded = SBDSA.decodeSignature(Ctx.FSignature, dsarRef, dsarSizeRef, dsasRef, dsasSizeRef);
						DSAR = dsarRef[0];
						DSARSize = dsarSizeRef[0];
						DSAS = dsasRef[0];
						DSASSize = dsasSizeRef[0];
						if (decoded)
						{
                            if (Ctx.FKey.getBits() <= 0)
                                KeyBytes = 0;
                            else
                                KeyBytes = ((Ctx.FKey.getBits() - 1) >>> 3) + 1;

                            if (KeyBytes <= 0)
                            {
                                while (((DSAR != null ? DSAR.length : 0) > 0) && ((DSAR[0] & 0xff) == 0))
                                    DSAR = SBUtils.cloneArray(DSAR, 1, (DSAR != null ? DSAR.length : 0) - 1);
                                while (((DSAS != null ? DSAS.length : 0) > 0) && ((DSAS[0] & 0xff) == 0))
                                    DSAS = SBUtils.cloneArray(DSAS, 1, (DSAS != null ? DSAS.length : 0) - 1);
                                // r and s go to the token as two halves of one length.
                                if ((DSAR != null ? DSAR.length : 0) < (DSAS != null ? DSAS.length : 0))
                                    DSAR = SBUtils.prefixByteArray(DSAR, (DSAS != null ? DSAS.length : 0) - (DSAR != null ? DSAR.length : 0), (byte)0);
                                if ((DSAS != null ? DSAS.length : 0) < (DSAR != null ? DSAR.length : 0))
                                    DSAS = SBUtils.prefixByteArray(DSAS, (DSAR != null ? DSAR.length : 0) - (DSAS != null ? DSAS.length : 0), (byte)0);
                                Ctx.FSignature = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSignature, 
                                    new byte[(DSAR != null ? DSAR.length : 0) + (DSAS != null ? DSAS.length : 0)], false, true);
                                SBUtils.sbMove(DSAR, 0, Ctx.FSignature, 0, (DSAR != null ? DSAR.length : 0));
                                SBUtils.sbMove(DSAS, 0, Ctx.FSignature, (DSAR != null ? DSAR.length : 0), (DSAS != null ? DSAS.length : 0));
                            }
                            else
                            {
                                if ((DSAR != null ? DSAR.length : 0) > KeyBytes)
                                    DSAR = SBUtils.cloneArray(DSAR, (DSAR != null ? DSAR.length : 0) - KeyBytes, KeyBytes);
                                if ((DSAR != null ? DSAR.length : 0) < KeyBytes)
                                    DSAR = SBUtils.prefixByteArray(DSAR, KeyBytes - (DSAR != null ? DSAR.length : 0), (byte)0);
                                if ((DSAS != null ? DSAS.length : 0) > KeyBytes)
                                    DSAS = SBUtils.cloneArray(DSAS, (DSAS != null ? DSAS.length : 0) - KeyBytes, KeyBytes);
                                if ((DSAS != null ? DSAS.length : 0) < KeyBytes)
                                    DSAS = SBUtils.prefixByteArray(DSAS, KeyBytes - (DSAS != null ? DSAS.length : 0), (byte)0);
                                Ctx.FSignature = (byte[])system.fpc_setlength_dynarr_generic(Ctx.FSignature, new byte[KeyBytes << 1], false, true);
                                SBUtils.sbMove(DSAR, 0, Ctx.FSignature, 0, KeyBytes);
                                SBUtils.sbMove(DSAS, 0, Ctx.FSignature, KeyBytes, KeyBytes);
                            }
                        }
                        else
                            throw new EElPKCS11CryptoProviderError(88110, "Bad signature formatting");
				        break;

					default:
						throw new EElPKCS11CryptoProviderError(88073, "Certificate algorithm (%d) does not support signing",
													((TElCustomCryptoContext)Ctx).getAlgorithm());
				}

				Mech.pParameter = SBDynStruct.nullPtr();
	    		Mech.ulParameterLen = 0;
                pMech = Mech.getPointer();

                enterCS();
				try
				{
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 48, 
                        SBPKCS11Base.c_VerifyInit(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle, pMech,
						((TElPKCS11CryptoKey)Ctx.FKey).FHandle));

					Buf = SBUtils.cloneArray(Ctx.FSignSource);
					SigBuf = SBUtils.cloneArray(Ctx.FSignature);
					SigPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SigBuf));
					try
					{
						BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
						try
						{
							Res = (int)SBPKCS11Base.c_Verify(FModule.getHLib(), ((TElPKCS11CryptoKey)Ctx.FKey).FSessionHandle,
							BufPin, (Buf != null ? Buf.length : 0),
							SigPin, (SigBuf != null ? SigBuf.length : 0));
						}
						finally
						{
							BufPin.free();
						}
					}
					finally
					{
						SigPin.free();
					}
				}
				finally
				{
					leaveCS();
				}

				if (Res >= 0)
				{
					switch ((int)Res)
					{
						case 0:
							result = 0;
							break;

						case 192:
							result = 1;
							break;

						case 193:
							throw new EElPKCS11CryptoProviderError(88111, "Signature value is too long");

						default:
							result = 3;
							break;
					}
				}
				else
					result =  3;
				Ctx.FOperationDone = true;
				Ctx.FOperationResult = result;
			}
			else
				result = Ctx.FOperationResult;
		}
		finally
		{
			Object[] tempVar = new Object[] {Mech};
			SBUtils.freeAndNil(tempVar);
			Mech = (SB_CK_MECHANISM)tempVar[0];
		}
		return result;
	}

	@Override
	public TElCustomCryptoContext hashInit(int Algorithm, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		JNI$Pointer pMech = null;

		if (!isOperationSupported(7, Algorithm, 0, Key, Params))
			throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");

		result = new TElPKCS11CryptoContext(Algorithm, 0, Key, TSBPKCS11CryptoContextOperation.ccoHash, this, Params);
		FLock.waitToWrite();
		try
		{
			if (FOptions.getStoreKeys())
				FContexts.add(result);
			enterCS();
			try
			{
				pMech = ((TElPKCS11CryptoContext)result).FMechanism.getPointer();
                if (!SBConstants.isMACAlgorithm(Algorithm))
                {
				    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 37,
					    SBPKCS11Base.c_DigestInit(FModule.getHLib(), ((TElPKCS11CryptoContext)result).FSessionHandle, pMech));
                }
                else
                {
                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 42,
                        SBPKCS11Base.c_SignInit(FModule.getHLib(), ((TElPKCS11CryptoContext)result).FSessionHandle, pMech,
                        ((TElPKCS11CryptoContext)result).FActualKeyHandle));
                }

				optionallyAuthenticateOperation(((TElPKCS11CryptoContext)result).FActualKeyHandle);
			}
			finally
			{
				leaveCS();
			}
		}
		finally
		{
			FLock.done();
		}

		return result;
	}

	public TElCustomCryptoContext hashInit(byte[] AlgOID, byte[] AlgParams, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomCryptoContext result = null;
		int Alg = 0;

		Alg = SBConstants.getHashAlgorithmByOID(AlgOID);
		if (Alg != 32767)
			result = hashInit(Alg, Key, Params, ProgressFunc, ProgressData);
		else
			throw new EElPKCS11CryptoProviderError(88081, "Unsupported algorithm (%s)", SBStrUtils.oidToStr(AlgOID));

		return result;
	}

	@Override
	public void hashUpdate(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElPKCS11CryptoContext Ctx = null;
		JNI$Pointer BufPin = null;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		enterCS();
		try
		{
			Ctx = (TElPKCS11CryptoContext)Context;
			switch (Ctx.FContextType.fpcOrdinal())
			{
				case 3:
					BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer), StartIndex);
					try
					{
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 39, SBPKCS11Base.c_DigestUpdate(FModule.getHLib(), Ctx.FSessionHandle, BufPin, Size));
					}
					finally
					{
						BufPin.free();
					}
					break;

				case 4:
					BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer), StartIndex);
					try
					{
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 44, SBPKCS11Base.c_SignUpdate(FModule.getHLib(), Ctx.FSessionHandle, BufPin, Size));
					}
					finally
					{
						BufPin.free();
					}
					break;

				default:
                    throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
			}
		}
		finally
		{
			leaveCS();
		}
	}

	@Override
	public byte[] hashFinal(TElCustomCryptoContext Context, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData)
	{
		TSBProgressFunc ProgressFunc = new TSBProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		TElPKCS11CryptoContext Ctx = null;
		long BufLen = 0;
		JNI$Pointer BufPin = null;

		if (!(Context instanceof TElPKCS11CryptoContext))
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		enterCS();
		try
		{
			Ctx = (TElPKCS11CryptoContext)Context;
			switch (Ctx.FContextType.fpcOrdinal())
			{
				case 3:
					BufLen = SBUtils.getDigestSizeBits(Ctx.FAlgorithm) >>> 3;
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)BufLen], false, true);
					BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
					try
					{
						long[] bufLenRef = new long[] {BufLen};
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 41, SBPKCS11Base.c_DigestFinal(FModule.getHLib(), Ctx.FSessionHandle, BufPin,
													  bufLenRef));
						BufLen = bufLenRef[0];
					}
					finally
					{
						BufPin.free();
					}
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)BufLen], false, true);
					result = SBUtils.cloneArray(Buf);
					break;

				case 4:
					BufLen = SBUtils.getDigestSizeBits(Ctx.FAlgorithm) >>> 3;
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)BufLen], false, true);
					BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buf));
					try
					{
						long[] bufLenRef = new long[] {BufLen};
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 45, SBPKCS11Base.c_SignFinal(FModule.getHLib(), Ctx.FSessionHandle, BufPin,
													  bufLenRef));
						BufLen = bufLenRef[0];
					}
					finally
					{
						BufPin.free();
					}
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)BufLen], false, true);
					result = SBUtils.cloneArray(Buf);
					break;

				default:
					throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
			}
		}
		finally
		{
			leaveCS();
		}
		return result;
	}

	@Override
	public void releaseCryptoContext(TElCustomCryptoContext[] Context)
	{
		int Index = 0;

		if (!(Context[0] instanceof TElPKCS11CryptoContext) || Context[0].getCryptoProvider() != this)
			throw new EElPKCS11CryptoProviderError(88074, "Invalid context");
		FLock.waitToWrite();
		try
		{
			Index = ((java.util.ArrayList)FContexts).indexOf(Context[0]);
			if (Index >= 0)
				FContexts.removeAt(Index);
		}
		finally
		{
			FLock.done();
		}
		Object[] tempVar = new Object[] {Context[0]};
		SBUtils.freeAndNil(tempVar);
		Context[0] = (TElCustomCryptoContext)tempVar[0];
	}

	public TElCustomCryptoKeyContainer createKeyContainer(boolean Persistent, String ID, TSBKeyContainerAccessMode AccessMode, TElCPParameters Params)
	{
		throw new EElPKCS11CryptoProviderError(88066, "Feature not available");
	}

	public TElCustomCryptoKeyContainer openKeyContainer(String ID, TSBKeyContainerAccessMode AccessMode, boolean ReadOnly, TElCPParameters Params)
	{
		TElCustomCryptoKeyContainer result = null;

		if ((ID == null ? 0 : ID.length()) != 0)
			throw new EElPKCS11CryptoProviderError(88114, "Key container not found");
		switch (AccessMode.fpcOrdinal())
		{
			case 0:
			case 2:
				break;

			default:
				throw new EElPKCS11CryptoProviderError(88115, "Unsupported key container access mode");
		}
		result = new TElPKCS11CryptoKeyContainer(this);

		try
		{
			((TElPKCS11CryptoKeyContainer)result).open(ID, AccessMode, ReadOnly, Params);
		}
		catch (Exception e)
		{
			Object[] tempVar = new Object[] {result};
			SBUtils.freeAndNil(tempVar);
			result = (TElCustomCryptoKeyContainer)tempVar[0];
			throw e;
		}

		FLock.waitToWrite();
		try
		{
			FContainers.add(result);
		}
		finally
		{
			FLock.done();
		}

		return result;
	}

	public void releaseKeyContainer(TElCustomCryptoKeyContainer[] KeyContainer)
	{
		int Index = 0;

		if (ownsObject(KeyContainer[0]))
		{
			FLock.waitToWrite();
			try
			{
				Index = ((java.util.ArrayList)FContainers).indexOf(KeyContainer[0]);
				if (Index >= 0)
					FContainers.removeAt(Index);
			}
			finally
			{
				FLock.done();
			}
			
			((TElPKCS11CryptoKeyContainer)KeyContainer[0]).close(null);
			Object[] tempVar = new Object[] {KeyContainer[0]};
			SBUtils.freeAndNil(tempVar);
			KeyContainer[0] = (TElCustomCryptoKeyContainer)tempVar[0];
		}
	}

	public void deleteKeyContainer(TElCustomCryptoKeyContainer[] KeyContainer)
	{
		throw new EElPKCS11CryptoProviderError(88066, "Feature not available");
	}

	public int listKeyContainers(TElStringList IDList, TElCPParameters Params)
	{
		int result = 0;

		result = 1;
		if (IDList != null)
			IDList.add("");
		
		return result;
	}

	public int listKeyContainers(TElStringList IDList, int StartIndex, int MaxCount, TElCPParameters Params)
	{
		int result = 0;

		if ((StartIndex == 0) && (MaxCount > 0))
		{
			result = 1;
			if (IDList != null)
				IDList.add("");
		}
		else
			result = 0;

		return result;
	}

	public void randomInit(byte[] BaseData, int BaseStartIndex, int BaseDataSize, TElCPParameters Params)
	{
		randomSeed(BaseData, BaseStartIndex, BaseDataSize);
	}

	public void randomSeed(byte[] Data, int DataStartIndex, int DataSize)
	{
		JNI$Pointer BufPin = null;
		TElPKCS11SessionInfo Sess = null;

		Sess = FModule.getSessionByHandle(FSessionHandle);
		if (Sess == null)
			throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
		BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Data), DataStartIndex);
		try
		{
			SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 63, SBPKCS11Base.c_SeedRandom(FModule.getHLib(), Sess.getHandle(), BufPin, DataSize));
		}
		finally
		{
			BufPin.free();
		}
	}

	public void randomGenerate(byte[][] Buffer, int StartIndex, int Size)
	{
		JNI$Pointer BufPin = null;
		TElPKCS11SessionInfo Sess = null;

		Sess = FModule.getSessionByHandle(FSessionHandle);
		if (Sess == null)
			throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
		BufPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Buffer[0]), StartIndex);
		try
		{
			SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 64, SBPKCS11Base.c_GenerateRandom(FModule.getHLib(), Sess.getHandle(), BufPin, Size));
		}
		finally
		{
			BufPin.free();
		}
	}

	public int randomGenerate(int MaxValue)
	{
		throw new EElPKCS11CryptoProviderError(88067, "Unsupported operation");
	}

	public TSBPKCS11CryptoProviderAttributesPreparedEvent getOnAttributesPrepared()
	{
		TSBPKCS11CryptoProviderAttributesPreparedEvent result = new TSBPKCS11CryptoProviderAttributesPreparedEvent();
		FOnAttributesPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnAttributesPrepared(TSBPKCS11CryptoProviderAttributesPreparedEvent value)
	{
		value.fpcDeepCopy(FOnAttributesPrepared);
	}

	public TElPKCS11CryptoProvider()
	{
		super();
	}

	public TElPKCS11CryptoProvider(TElCustomCryptoProviderOptions Options)
	{
		super(Options);
	}

	public static void setAsDefault(Class c)
	{
		TElCustomCryptoProvider.setAsDefault(c);
	}

	public static TElPKCS11CryptoProvider create__fpcvirtualclassmethod__(Class<? extends TElPKCS11CryptoProvider> c)
	{
		TElPKCS11CryptoProvider result = null;

		result = new TElPKCS11CryptoProvider();

		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
			super();
		}

		public final TElPKCS11CryptoProvider invoke()
		{
			TElPKCS11CryptoProvider result  = null;
			Object[] args = new Object[0];
			result = (TElPKCS11CryptoProvider)invokeObjectFunc(args);
			return result;
		}
	}

	public static TElPKCS11CryptoProvider create(Class<? extends TElPKCS11CryptoProvider> c)
	{
		TElPKCS11CryptoProvider result = null;
		CreateProcVar procVar = new CreateProcVar();

		// dispatch to the class-specific factory so that subclasses are honoured
		procVar = new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
		result = procVar.invoke();

		return result;
	}

	public static TElPKCS11CryptoProvider create__fpcvirtualclassmethod__(Class<? extends TElPKCS11CryptoProvider> c, TElCustomCryptoProviderOptions Options)
	{
		TElPKCS11CryptoProvider result = null;

		result = new TElPKCS11CryptoProvider(Options);

		return result;
	}

	private static final class CreateWithOptionsProcVar extends FpcBaseProcVarType
	{
		public CreateWithOptionsProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateWithOptionsProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateWithOptionsProcVar()
		{
			super();
		}

		public final TElPKCS11CryptoProvider invoke(TElCustomCryptoProviderOptions Options)
		{
			TElPKCS11CryptoProvider result  = null;
			Object[] args = new Object[1];
			args[0] = Options;
			result = (TElPKCS11CryptoProvider)invokeObjectFunc(args);
			return result;
		}
	}

	public static TElPKCS11CryptoProvider create(Class<? extends TElPKCS11CryptoProvider> c, TElCustomCryptoProviderOptions Options)
	{
		TElPKCS11CryptoProvider result = null;
		CreateWithOptionsProcVar procVar = new CreateWithOptionsProcVar();

		procVar = new CreateWithOptionsProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElCustomCryptoProviderOptions.class});
		result = procVar.invoke(Options);

		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
