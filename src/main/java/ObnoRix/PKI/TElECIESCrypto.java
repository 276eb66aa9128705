/*
 * Encrypts and decrypts data with an elliptic-curve hybrid scheme. For each encryption a fresh key
 * pair is generated on the recipient's curve, and keyAgreement combines its private value with the
 * recipient's public point. deriveKeyKDF stretches that secret with a hash and counter into a
 * cipher key and a MAC key, the data is encrypted in CBC mode, and a keyed-hash tag over the
 * ciphertext is appended. The output is the fresh point (a leading 4 byte and two equal-length
 * coordinates), then the ciphertext, then FTagSize tag bytes. Calls must run initializeEncryption,
 * any number of encryptUpdate, then finalizeEncryption, or the matching decryption trio; the
 * one-shot and stream encrypt and decrypt methods run that sequence themselves, sharing FPubKey,
 * FSymmetricCrypto, FHashFunction and FMAC between the steps.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElSymmetricCryptoError;
import ObnoRix.Base.SBECCommon;
import ObnoRix.Base.SBECMath;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCrypto;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.freepascal.rtl.system;

/**
 * One instance carries one operation at a time: initialize calls reset the cipher and point
 * fields, and finalize calls free the cipher and, through finalizeMAC, the MAC.
 */
public class TElECIESCrypto extends TElCustomCrypto
{
	/**
	 * Held by reference, not owned. Encryption reads its curve and public point QX/QY; decryption
	 * reads its private value D and its P for sizing.
	 */
	TElECKeyMaterial FKeyMaterial;
	/**
	 * Copied in and out by value through setOnProgress and getOnProgress, so replacing the
	 * caller's event object later has no effect here.
	 */
	TSBProgressEvent FOnProgress = new TSBProgressEvent();
	TElCustomCryptoProvider FCryptoProvider;
	TElCustomCryptoProviderManager FCryptoProviderManager;
	/**
	 * Set only by the checking constructors, after the ID has passed isEncAlgorithmSupported; it
	 * picks the cipher and its default key and block lengths.
	 */
	int FEncAlgorithm;
	int FHashAlgorithm;
	int FMACAlgorithm;
	/**
	 * Number of whole bytes in the MAC digest. It fixes both the length of the appended tag and
	 * how many trailing bytes decryptUpdate holds back in FMAC.
	 */
	int FTagSize;
	TSBECIESKDFType FKDFType;
	TSBECIESKDFInterpretation FKDFInterpretation;
	/**
	 * Appended after the counter in every hash block of deriveKeyKDF; empty by default.
	 */
	byte[] FKDFOptionalInfo;
	/**
	 * Fed into the MAC after all ciphertext, just before the tag is computed.
	 */
	byte[] FMACOptionalInfo;
	/**
	 * During encryption this is the encoded ephemeral point still waiting to be written, and it is
	 * emptied once emitted. During decryption it collects the sender's point from the first
	 * FPubKeySize input bytes.
	 */
	byte[] FPubKey;
	/**
	 * Decryption only: the last FTagSize bytes seen so far, which may turn out to be the tag once
	 * input ends.
	 */
	byte[] FMAC;
	/**
	 * Second part (or first, per FKDFInterpretation) of the derived key stream; initializeMAC keys
	 * the MAC with it.
	 */
	byte[] FMacKey;
	/**
	 * Empty means an all-zero IV of the cipher's block length; otherwise its length must equal
	 * that block length.
	 */
	byte[] FIV;
	/**
	 * Created in CBC mode once the keys are known and freed by the finalize methods, so it is null
	 * between operations.
	 */
	TElSymmetricCrypto FSymmetricCrypto;
	/**
	 * How many derived bytes go to the MAC key; it starts equal to FTagSize but can be changed
	 * independently.
	 */
	int FMACKeySize;
	TSBECIESKAType FKAType;
	/**
	 * When set, keyAgreement multiplies the private value by the curve's cofactor H before the
	 * point multiplication.
	 */
	boolean FUseCofactor;
	/**
	 * When set, the encoded point is prepended to the shared secret and eight zero bytes are fed
	 * to the MAC before the tag.
	 */
	boolean FBCCompatible;
	TSBSymmetricCipherPadding FPadding;
	/**
	 * Expected length in bytes of the encoded point at the start of a ciphertext, computed in
	 * initializeDecryption.
	 */
	int FPubKeySize;
	/**
	 * The live keyed hash; initializeMAC creates it and finalizeMAC frees it, so updateMAC needs
	 * one initializeMAC call per tag.
	 */
	TElHashFunction FHashFunction;
	/**
	 * Upper bound on the plaintext slice passed to each encryptUpdate by the one-shot encrypt.
	 */
	static int CHUNK_SIZE = 65536;

	/**
	 * The helper called here has an empty body, so loading the class does no further setup.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * These bytes enter every KDF block, so both sides must set the same value before
	 * initialization.
	 */
	public final void setKDFOptionalInfo(byte[] Value) 
	{
		FKDFOptionalInfo = SBUtils.cloneArray(Value);
	}

	/**
	 * Must match on both sides, since it is hashed into the tag after the ciphertext.
	 */
	public final void setMACOptionalInfo(byte[] Value) 
	{
		FMACOptionalInfo = SBUtils.cloneArray(Value);
	}

	/**
	 * Checked against the cipher's block length only when the keys are set up, so a wrong length
	 * fails then, not here.
	 */
	public final void setIV(byte[] Value) 
	{
		FIV = SBUtils.cloneArray(Value);
	}

	/**
	 * Starts Cancel at false and lets the handler set it. Returns true to continue, so callers
	 * abort with "Interrupted by user" when this returns false.
	 */
	final protected boolean doProgress(long Total, long Current)
	{
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		// With no handler assigned, Cancel stays false and processing always continues.
		if (FOnProgress.method.code != null)
		{
			FOnProgress.invoke(this, Total, Current, Cancel);
		}
		return TSBBoolean.not(Cancel);
	}

	/**
	 * Must be called before either initialize method, which both throw "Key material is not set"
	 * when this is null.
	 */
	final public void setKeyMaterial(TElECKeyMaterial Material)
	{
		FKeyMaterial = Material;
	}

	
	/**
	 * Multiplies the point (QX, QY) by the private value D on the curve of FKeyMaterial and turns
	 * the resulting point into the shared secret according to FKAType. Encryption passes the fresh
	 * private value with the recipient's point; decryption passes the recipient's D with the
	 * received point, so both sides reach the same product. All big integers and the working key
	 * copy are released in the finally block even on failure.
	 */
	final protected byte[] keyAgreement(byte[] D, byte[] QX, byte[] QY)
	{
		byte[] Result = new byte[0];
		byte[] KX = new byte[0];
		byte[] KY = new byte[0];
		int i = 0;
		int KXSize = 0;
		int KYSize = 0;
		TLInt LA = null, LB = null, LP = null, LD = null, LX = null, LY = null, LDR = null;
		TLInt LKX = null, LKY = null;
		TElECKeyMaterial ECKey = null;
		TElHashFunction HashFunc = null;
		Result = SBUtils.emptyArray();
		TLInt[] refD = new TLInt[1];
		SBMath.lCreate(refD);
		LD = refD[0];
		TLInt[] refX = new TLInt[1];
		SBMath.lCreate(refX);
		LX = refX[0];
		TLInt[] refY = new TLInt[1];
		SBMath.lCreate(refY);
		LY = refY[0];
		TLInt[] refA = new TLInt[1];
		SBMath.lCreate(refA);
		LA = refA[0];
		TLInt[] refB = new TLInt[1];
		SBMath.lCreate(refB);
		LB = refB[0];
		TLInt[] refP = new TLInt[1];
		SBMath.lCreate(refP);
		LP = refP[0];
		TLInt[] refDR = new TLInt[1];
		SBMath.lCreate(refDR);
		LDR = refDR[0];
		TLInt[] refKX = new TLInt[1];
		SBMath.lCreate(refKX);
		LKX = refKX[0];
		TLInt[] refKY = new TLInt[1];
		SBMath.lCreate(refKY);
		LKY = refKY[0];
		ECKey = new TElECKeyMaterial();
		try
		{
			// For curve value 25088 the whole key material is copied so its explicit domain
			// parameters carry over; any other value only names the curve.
			if (FKeyMaterial.getCurve() == 25088)
			{
				ECKey.assign(FKeyMaterial);
			}
			else
			{
				ECKey.setCurve(FKeyMaterial.getCurve());
			}
			// The point must lie on this curve before D multiplies it: importing it into the copy
			// refuses a point that does not.
			ECKey.importPublicKey(QX, 0, QX.length, QY, 0, QY.length);
			// Byte length of one coordinate from the bit count of P. This branch rounds up bits
			// minus one, the other rounds up all bits: for a 257-bit P they give 32 and 33 bytes.
			if (ECKey.getFieldType() != 24577)
			{
				KXSize = ((SBUtils.bufferBitCount(ECKey.getP(), 0, ((ECKey.getP() != null) ? ECKey.getP().length : 0)) + 7 - 1) >>> 3);
			}
			else
			{
				KXSize = ((SBUtils.bufferBitCount(ECKey.getP(), 0, ((ECKey.getP() != null) ? ECKey.getP().length : 0)) + 7) >>> 3);
			}
			// Both coordinates lie in the same field, so they share one width.
			KYSize = KXSize;
			TLInt[] refP2 = new TLInt[1];
			refP2[0] = LP;
			SBUtils.pointerToLInt(refP2, ECKey.getP(), ((ECKey.getP() != null) ? ECKey.getP().length : 0));
			LP = refP2[0];
			TLInt[] refD2 = new TLInt[1];
			refD2[0] = LD;
			// D, the coordinates and the curve constants a and b are all converted as field
			// elements relative to P before the multiplication routines use them.
			SBECCommon.bufferToFieldElement(D, refD2, LP);
			LD = refD2[0];
			TLInt[] refX2 = new TLInt[1];
			refX2[0] = LX;
			SBECCommon.bufferToFieldElement(QX, refX2, LP);
			LX = refX2[0];
			TLInt[] refY2 = new TLInt[1];
			refY2[0] = LY;
			SBECCommon.bufferToFieldElement(QY, refY2, LP);
			LY = refY2[0];
			TLInt[] refA2 = new TLInt[1];
			refA2[0] = LA;
			SBECCommon.bufferToFieldElement(ECKey.getA(), refA2, LP);
			LA = refA2[0];
			TLInt[] refB2 = new TLInt[1];
			refB2[0] = LB;
			SBECCommon.bufferToFieldElement(ECKey.getB(), refB2, LP);
			LB = refB2[0];
			// With H of 1 or less, or the flag off, D is used unchanged.
			if (getUseCofactor() && ECKey.getH() > 1)
			{
				// multiply the private value by the cofactor through repeated addition
				TLInt[] refDR2 = new TLInt[1];
				refDR2[0] = LDR;
				SBMath.lCopy(refDR2, LD);
				LDR = refDR2[0];
				// The loop adds the original D once for each i from 2 to H, so H = 4 adds it three
				// times and leaves LD = 4·D.
				i = 2;
				while (ECKey.getH() >= i)
				{
					TLInt[] refAdd = new TLInt[1];
					refAdd[0] = LD;
					SBMath.lAdd(LD, LDR, refAdd);
					LD = refAdd[0];
					i++;
				}
			}
			// Field type 24577 takes ecpFpExpJA and 24578 takes ecpf2mPExpLDA; any other field
			// type runs neither multiplication.
			if (ECKey.getFieldType() != 24577)
			{
				if (ECKey.getFieldType() == 24578)
				{
					TLInt[] refKX2 = new TLInt[1];
					refKX2[0] = LKX;
					TLInt[] refKY2 = new TLInt[1];
					refKY2[0] = LKY;
					SBECMath.ecpf2mPExpLDA(LX, LY, LA, LB, LP, LD, refKX2, refKY2, ECKey.getField());
					LKX = refKX2[0];
					LKY = refKY2[0];
				}
			}
			else
			{
				TLInt[] refKX2 = new TLInt[1];
				refKX2[0] = LKX;
				TLInt[] refKY2 = new TLInt[1];
				refKY2[0] = LKY;
				SBECMath.ecpFpExpJA(LX, LY, LP, LA, LD, refKX2, refKY2, ECKey.getField());
				LKX = refKX2[0];
				LKY = refKY2[0];
			}
			// Each result coordinate is written into a buffer of the coordinate width;
			// lIntToPointerTrunc receives the size by reference and may change it.
			KX = (byte[]) system.fpc_setlength_dynarr_generic(KX, new byte[KXSize], false, true);
			byte[][] kxHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(kxHolder, 0);
			byte[][] kxRef = kxHolder;
			kxRef[0] = KX;
			int[] kxSize = new int[1];
			kxSize[0] = KXSize;
			SBUtils.lIntToPointerTrunc(LKX, kxRef, kxSize);
			KX = kxRef[0];
			KXSize = kxSize[0];
			KY = (byte[]) system.fpc_setlength_dynarr_generic(KY, new byte[KYSize], false, true);
			byte[][] kyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(kyHolder, 0);
			byte[][] kyRef = kyHolder;
			kyRef[0] = KY;
			int[] kySize = new int[1];
			kySize[0] = KYSize;
			SBUtils.lIntToPointerTrunc(LKY, kyRef, kySize);
			KY = kyRef[0];
			KYSize = kySize[0];
			// FKAType ordinals give X followed by Y, X alone, the hash of X followed by Y, or the
			// hash of X; any other ordinal leaves Result empty.
			switch (FKAType.fpcOrdinal())
			{
				case 0:
					Result = SBUtils.sbConcatArrays(KX, KY);
					break;
				case 1:
					Result = SBUtils.cloneArray(KX);
					break;
				case 2:
					// The hashing variants use the fixed hash ID 28929, not FHashAlgorithm, so
					// changing the KDF hash does not change this step.
					HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
					HashFunc.reset();
					HashFunc.update(SBUtils.sbConcatArrays(KX, KY), 0, ((SBUtils.sbConcatArrays(KX, KY) != null) ? SBUtils.sbConcatArrays(KX, KY).length : 0));
					Result = HashFunc.finish();
					break;
				case 3:
					HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
					HashFunc.reset();
					HashFunc.update(KX, 0, ((KX != null) ? KX.length : 0));
					Result = HashFunc.finish();
					break;
			}
			// Both sides hold the same encoded point in FPubKey at this moment (the fresh one when
			// encrypting, the received one when decrypting), so the prefixed secret still matches.
			if (FBCCompatible)
			{
				Result = SBUtils.sbConcatArrays(FPubKey, Result);
			}
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = ECKey;
			SBUtils.freeAndNil(holder);
			ECKey = (TElECKeyMaterial)holder[0];
			TLInt[] refD3 = new TLInt[1];
			refD3[0] = LD;
			SBMath.lDestroy(refD3);
			LD = refD3[0];
			TLInt[] refDR3 = new TLInt[1];
			refDR3[0] = LDR;
			SBMath.lDestroy(refDR3);
			LDR = refDR3[0];
			TLInt[] refX3 = new TLInt[1];
			refX3[0] = LX;
			SBMath.lDestroy(refX3);
			LX = refX3[0];
			TLInt[] refY3 = new TLInt[1];
			refY3[0] = LY;
			SBMath.lDestroy(refY3);
			LY = refY3[0];
			TLInt[] refA3 = new TLInt[1];
			refA3[0] = LA;
			SBMath.lDestroy(refA3);
			LA = refA3[0];
			TLInt[] refB3 = new TLInt[1];
			refB3[0] = LB;
			SBMath.lDestroy(refB3);
			LB = refB3[0];
			TLInt[] refP3 = new TLInt[1];
			refP3[0] = LP;
			SBMath.lDestroy(refP3);
			LP = refP3[0];
			TLInt[] refKX3 = new TLInt[1];
			refKX3[0] = LKX;
			SBMath.lDestroy(refKX3);
			LKX = refKX3[0];
			TLInt[] refKY3 = new TLInt[1];
			refKY3[0] = LKY;
			SBMath.lDestroy(refKY3);
			LKY = refKY3[0];
			byte[][] kxHolder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(kxHolder2, 0);
			byte[][] kxRef2 = kxHolder2;
			kxRef2[0] = KX;
			SBUtils.releaseArray(kxRef2);
			KX = kxRef2[0];
			byte[][] kyHolder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(kyHolder2, 0);
			byte[][] kyRef2 = kyHolder2;
			kyRef2[0] = KY;
			SBUtils.releaseArray(kyRef2);
			KY = kyRef2[0];
		}
		return Result;
	}

	/**
	 * Fills Size bytes by hashing SharedSecret, a 32-bit counter from SBUtils.getBytes32 and
	 * FKDFOptionalInfo for each counter value, joining the digests and cutting the result to Size.
	 * Example: Size 48 with a 20-byte digest needs three blocks, whose 60 bytes are cut to 48.
	 */
	final protected byte[] deriveKeyKDF(byte[] SharedSecret, int Size)
	{
		byte[] Result = new byte[0];
		byte[] Data = new byte[0];
		byte[] Res = new byte[0];
		int i = 0;
		int DigestSize = 0, Count = 0;
		TElHashFunction HashFunc = null;
		// The hash ID is checked again here, not only in the constructor.
		if (!isHashAlgorithmSupported(this.getClass(), FHashAlgorithm))
		{
			Object[] holder = new Object[1];
			holder[0] = SBStrUtils.intToStr(FHashAlgorithm);
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", holder));
		}
		HashFunc = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
		try
		{
			try
			{
				// Digest length in whole bytes, rounding bits up: 160 bits gives 20 and 161 would
				// give 21.
				DigestSize = ((TElHashFunction.getDigestSizeBits(HashFunc.getClass(),FHashAlgorithm,null) - 1) >>> 3) + 1;
				// Ceiling division: Size 48 with DigestSize 20 gives Count 3.
				Count = ((Size - 1) / DigestSize) + 1;
				// KDF type ordinal 0 runs counters 0 to Count-1, every other type runs 1 to Count;
				// both produce Count blocks with different counter values.
				if (this.getKDFType().fpcOrdinal() != 0)
				{
					i = 1;
				}
				else
				{
					i = 0;
					Count = Count - 1;
				}
				Res = new byte[0];
				while (Count >= i)
				{
					// The counter sits between the secret and the optional info, so both sides
					// must agree on all three parts.
					Data = SBUtils.sbConcatArrays(SharedSecret, SBUtils.getBytes32(i), FKDFOptionalInfo);
					HashFunc.reset();
					HashFunc.update(Data, 0, ((Data != null) ? Data.length : 0));
					Res = SBUtils.sbConcatArrays(Res, HashFunc.finish());
					i++;
				}
				// Resizing to Size drops any surplus digest bytes from the last block.
				Res = (byte[]) system.fpc_setlength_dynarr_generic(Res, new byte[Size], false, true);
				Result = SBUtils.cloneArray(Res);
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = HashFunc;
				SBUtils.freeAndNil(holder);
				HashFunc = (TElHashFunction)holder[0];
				byte[][] dataHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(dataHolder, 0);
				byte[][] dataRef = dataHolder;
				dataRef[0] = Data;
				byte[][] resHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(resHolder, 0);
				byte[][] resRef = resHolder;
				resRef[0] = Res;
				SBUtils.releaseArrays(dataRef, resRef);
				Data = dataRef[0];
				Res = resRef[0];
			}
		}
		catch (Exception e)
		{
			// Exceptions the default handler does not claim are rewrapped as EElECIESCryptoError
			// with the same message; the others propagate as they are.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				throw new EElECIESCryptoError(e.getMessage());
			}
			throw e;
		}
		return Result;
	}

	/**
	 * Replaces any existing MAC with a new keyed hash of FMACAlgorithm under the current FMacKey,
	 * so FMacKey must already hold the derived key.
	 */
	final protected void initializeMAC()
	{
		Object o = null;
		if (FHashFunction != null)
		{
			Object[] holder = new Object[1];
			holder[0] = FHashFunction;
			SBUtils.freeAndNil(holder);
			FHashFunction = (TElHashFunction)holder[0];
		}
		TElHMACKeyMaterial KM = new TElHMACKeyMaterial(null);
		KM.setKey(FMacKey);
		try
		{
			// An exception the default handler does not claim is dropped here, which leaves
			// FHashFunction null.
			FHashFunction = new TElHashFunction(FMACAlgorithm, KM, FCryptoProviderManager, null);
		}
		catch (Exception o1) { if (SBUtils.defaultExceptionHandler(o1)) throw o1; }
	}

	/**
	 * Feeds bytes into the MAC; initializeMAC must have run since the last finalizeMAC, since that
	 * call frees the hash object.
	 */
	final protected void updateMAC(byte[] Mes, int MesIndex, int MesSize)
	{
		FHashFunction.update(Mes, MesIndex, MesSize);
	}

	/**
	 * Finishes the tag after appending FMACOptionalInfo and then frees the hash object, so each
	 * tag needs a fresh initializeMAC.
	 */
	final protected byte[] finalizeMAC()
	{
		byte[] Result = new byte[0];
		byte[] Tmp = new byte[0];
		FHashFunction.update(FMACOptionalInfo, 0, ((FMACOptionalInfo != null) ? FMACOptionalInfo.length : 0));
		if (FBCCompatible)
		{
			// A freshly sized array, so eight zero bytes are hashed in this mode.
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[8], false, true);
			FHashFunction.update(Tmp, 0, ((Tmp != null) ? Tmp.length : 0));
		}
		Result = SBUtils.cloneArray(FHashFunction.finish());
		Object[] holder = new Object[1];
		holder[0] = FHashFunction;
		SBUtils.freeAndNil(holder);
		FHashFunction = (TElHashFunction)holder[0];
		return Result;
	}

	/**
	 * Runs a full initialize, update and finalize pass over one buffer.
	 */
	final protected byte[] computeMAC(byte[] Mes)
	{
		byte[] Result = new byte[0];
		initializeMAC();
		updateMAC(Mes, 0, ((Mes != null) ? Mes.length : 0));
		Result = finalizeMAC();
		return Result;
	}

	/**
	 * Returns a size bound from sizes alone, without running any cipher. The encoded point counts
	 * as two coordinates plus one byte, FTagSize is added, and when encrypting with padding
	 * ordinal 1 or 2 the input is rounded up to the next whole block. An unknown padding ordinal
	 * throws "Internal exception".
	 */
	final protected int estimatedOutputSize(int InputSize, boolean Encrypt)
	{
		int Result = 0;
		int PubKeySize = 0, KeySize = 0, BlockSize = 0;
		TElSymmetricKeyAndBlockLengths Lens = null;
		Object o = null;
		// Same coordinate width rule as keyAgreement, doubled and plus one: a 32-byte coordinate
		// gives 65.
		if (FKeyMaterial.getFieldType() != 24577)
		{
			PubKeySize = ((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, ((FKeyMaterial.getP() != null) ? FKeyMaterial.getP().length : 0)) + 7 - 1) >>> 3 << 1) + 1;
		}
		else
		{
			PubKeySize = ((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, ((FKeyMaterial.getP() != null) ? FKeyMaterial.getP().length : 0)) + 7) >>> 3 << 1) + 1;
		}
		// The factory is created only to read the cipher's default block length and is freed
		// straight away.
		TElSymmetricCryptoFactory EncFactory = new TElSymmetricCryptoFactory();
		try
		{
			EncFactory.setCryptoProvider(FCryptoProvider);
			EncFactory.setCryptoProviderManager(FCryptoProviderManager);
			Lens = new TElSymmetricKeyAndBlockLengths();
			EncFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
			BlockSize = Lens.BlockLen;
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = EncFactory;
			SBUtils.freeAndNil(holder);
			EncFactory = (TElSymmetricCryptoFactory)holder[0];
		}
		// For decryption the padding is not subtracted, so the value is an upper bound for the
		// plaintext length.
		if (!Encrypt)
		{
			switch (getPadding().fpcOrdinal())
			{
				case 0:
					Result = InputSize - PubKeySize - FTagSize;
					break;
				case 1:
					Result = InputSize - PubKeySize - FTagSize;
					break;
				case 2:
					Result = InputSize - PubKeySize - FTagSize;
					break;
				default: throw new EElSymmetricCryptoError("Internal exception");
			}
		}
		else
		{
			switch (getPadding().fpcOrdinal())
			{
				case 0:
					Result = InputSize + (PubKeySize + FTagSize);
					break;
				case 1:
					// Example: 100 input bytes, 16-byte blocks, a 65-byte point and a 20-byte tag
					// give 100 + 85 + 16 - 4 = 197. A whole-block input still gains one full
					// block.
					Result = InputSize + (PubKeySize + FTagSize) + BlockSize - (InputSize % BlockSize);
					break;
				case 2:
					Result = InputSize + (PubKeySize + FTagSize) + BlockSize - (InputSize % BlockSize);
					break;
				default: throw new EElSymmetricCryptoError("Internal exception");
			}
		}
		return Result;
	}

	/**
	 * Bit length of Buf as a 64-bit big-endian value: a 10-byte buffer gives 80.
	 */
	final protected byte[] getLengthTag(byte[] Buf)
	{
		byte[] Result = new byte[0];
		Result = SBUtils.getByteArrayFromInt64BE(((Buf != null) ? Buf.length : 0) << 3);
		return Result;
	}

	/**
	 * Rejects any ID missing from the supported tables before storing it, then sets the defaults:
	 * PKCS5 padding, coordinate key agreement, the first KDF type, cipher key before MAC key, both
	 * flags off and all byte fields empty.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, int MACAlgID, TElCustomCryptoProvider CryptoProvider) 
	{
		super();
		FCryptoProvider = CryptoProvider;
		if (!isEncAlgorithmSupported(this.getClass(), EncAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = EncAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported encryption algorithm %d", holder));
		}
		if (!isHashAlgorithmSupported(this.getClass(), HashAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = HashAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", holder));
		}
		if (!isMACAlgorithmSupported(this.getClass(), MACAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = MACAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported MAC algorithm %d", holder));
		}
		FEncAlgorithm = EncAlgID;
		FHashAlgorithm = HashAlgID;
		FMACAlgorithm = MACAlgID;
		// The tag is as long as the MAC digest in whole bytes.
		FTagSize = TElHashFunction.getDigestSizeBits(TElHashFunction.class,FMACAlgorithm, null) >>> 3;
		// Until setMACKeySize changes it, the derived MAC key is as long as the tag.
		FMACKeySize = FTagSize;
		FPadding = TSBSymmetricCipherPadding.cpPKCS5;
		FKAType = TSBECIESKAType.katCoordinate;
		FKDFType = TSBECIESKDFType.ktKDF1;
		FKDFInterpretation = TSBECIESKDFInterpretation.kiEncMac;
		FKDFOptionalInfo = SBUtils.emptyArray();
		FMACOptionalInfo = SBUtils.emptyArray();
		FUseCofactor = false;
		FBCCompatible = false;
		FPubKey = SBUtils.emptyArray();
		FMacKey = SBUtils.emptyArray();
		FIV = SBUtils.emptyArray();
	}

	/**
	 * Uses MAC ID 29441 and otherwise passes its arguments on unchanged.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, TElCustomCryptoProvider CryptoProvider) 
	{
		this(EncAlgID, HashAlgID, 29441, CryptoProvider);
	}

	/**
	 * Uses hash ID 28929 and MAC ID 29441 as defaults.
	 */
	public TElECIESCrypto(int EncAlgID, TElCustomCryptoProvider CryptoProvider) 
	{
		this(EncAlgID, 28929, 29441, CryptoProvider);
	}

	/**
	 * Uses the default cipher ID 28675 together with the default hash and MAC IDs.
	 */
	public TElECIESCrypto(TElCustomCryptoProvider CryptoProvider) 
	{
		this(28675, 28929, 29441, CryptoProvider);
	}

	/**
	 * Same checks and defaults as the provider-only constructor, but also keeps the provider
	 * manager used for the factories, key material and MAC.
	 */
	public TElECIESCrypto(int EncAlgID, int HashAlgID, int MACAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) 
	{
		super();
		FCryptoProvider = CryptoProvider;
		FCryptoProviderManager = Manager;
		if (!isEncAlgorithmSupported(this.getClass(), EncAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = EncAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported encryption algorithm %d", holder));
		}
		if (!isHashAlgorithmSupported(this.getClass(), HashAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = HashAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported hash algorithm %d", holder));
		}
		if (!isMACAlgorithmSupported(this.getClass(), MACAlgID))
		{
			Object[] holder = new Object[1];
			holder[0] = MACAlgID;
			throw new EElECIESCryptoError(SBStrUtils.format("Unsupported MAC algorithm %d", holder));
		}
		FEncAlgorithm = EncAlgID;
		FHashAlgorithm = HashAlgID;
		FMACAlgorithm = MACAlgID;
		FTagSize = TElHashFunction.getDigestSizeBits(TElHashFunction.class,FMACAlgorithm, null) >>> 3;
		FMACKeySize = FTagSize;
		FPadding = TSBSymmetricCipherPadding.cpPKCS5;
		FKAType = TSBECIESKAType.katCoordinate;
		FKDFType = TSBECIESKDFType.ktKDF1;
		FKDFInterpretation = TSBECIESKDFInterpretation.kiEncMac;
		FKDFOptionalInfo = SBUtils.emptyArray();
		FMACOptionalInfo = SBUtils.emptyArray();
		FUseCofactor = false;
		FBCCompatible = false;
		FPubKey = SBUtils.emptyArray();
		FMacKey = SBUtils.emptyArray();
		FIV = SBUtils.emptyArray();
	}

	public TElECIESCrypto(int EncAlgID, int HashAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) 
	{
		this(EncAlgID, HashAlgID, 29441, Manager, CryptoProvider);
	}

	public TElECIESCrypto(int EncAlgID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) 
	{
		this(EncAlgID, 28929, 29441, Manager, CryptoProvider);
	}

	public TElECIESCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) 
	{
		this(28675, 28929, 29441, Manager, CryptoProvider);
	}

	/**
	 * Leaves every field at its Java default, so none of the checks or defaults of the other
	 * constructors apply.
	 */
	public TElECIESCrypto()
	{
	}

	/**
	 * Releases the optional info, pending point, MAC key and IV arrays before the base class
	 * cleans up.
	 */
	@Override
	public void Destroy()
	{
		byte[][] kdfHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(kdfHolder, 0);
		byte[][] kdfRef = kdfHolder;
		kdfRef[0] = FKDFOptionalInfo;
		byte[][] macInfoHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(macInfoHolder, 0);
		byte[][] macInfoRef = macInfoHolder;
		macInfoRef[0] = FMACOptionalInfo;
		byte[][] pubHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(pubHolder, 0);
		byte[][] pubRef = pubHolder;
		pubRef[0] = FPubKey;
		byte[][] macKeyHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(macKeyHolder, 0);
		byte[][] macKeyRef = macKeyHolder;
		macKeyRef[0] = FMacKey;
		byte[][] ivHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(ivHolder, 0);
		byte[][] ivRef = ivHolder;
		ivRef[0] = FIV;
		SBUtils.releaseArrays(kdfRef, macInfoRef, pubRef, macKeyRef, ivRef);
		FKDFOptionalInfo = kdfRef[0];
		FMACOptionalInfo = macInfoRef[0];
		FPubKey = pubRef[0];
		FMacKey = macKeyRef[0];
		FIV = ivRef[0];
		super.Destroy();
	}

	
	/**
	 * Scans entries 0 through 3 of SB_ENC_ALGORITHMS and returns true on the first equal ID.
	 */
	public static boolean isEncAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID)
	{
		boolean Result = false;
		int i = 0;
		Result = false;
		i = 0;
		while (true)
		{
			if (SBECIESCrypto.SB_ENC_ALGORITHMS[i] == AlgID)
			{
				Result = true;
				return Result;
			}
			// The test comes after the comparison, so index 3 is checked before the loop stops;
			// the hash scan below stops after index 4 and the MAC scan after index 5.
			if (!((i < 3)))
			{
				break;
			}
			i++;
		}
		return Result;
	}

	
	public static boolean isHashAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID)
	{
		boolean Result = false;
		int i = 0;
		Result = false;
		i = 0;
		while (true)
		{
			if (SBECIESCrypto.SB_HASH_ALGORITHMS[i] == AlgID)
			{
				Result = true;
				return Result;
			}
			if (!((i < 4)))
			{
				break;
			}
			i++;
		}
		return Result;
	}

	
	public static boolean isMACAlgorithmSupported(Class<? extends TElECIESCrypto> c, int AlgID)
	{
		boolean Result = false;
		int i = 0;
		Result = false;
		i = 0;
		while (true)
		{
			if (SBECIESCrypto.SB_MAC_ALGORITHMS[i] == AlgID)
			{
				Result = true;
				return Result;
			}
			if (!((i < 5)))
			{
				break;
			}
			i++;
		}
		return Result;
	}

	
	/**
	 * Sets up one encryption: generates a fresh key pair on the recipient's curve, encodes its
	 * public point into FPubKey, agrees a secret with the recipient's point, derives the cipher
	 * and MAC keys and starts a CBC cipher and the MAC. Calling it again discards any unfinished
	 * operation and starts over with a new key pair.
	 */
	final public void initializeEncryption()
	{
		byte[] SharedSecret = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] Key = new byte[0];
		byte[] IV = new byte[0];
		byte[] Qx = new byte[0];
		byte[] Qy = new byte[0];
		int i = 0;
		int KeyLen = 0;
		int IVLen = 0;
		int ECLen = 0;
		TElSymmetricKeyAndBlockLengths Lens = null;
		TElECKeyMaterial ECKey = null;
		TElSymmetricCryptoFactory EncFactory = null;
		TElSymmetricKeyMaterial EncKeyMaterial = null;
		Object o = null;
		if (FKeyMaterial == null)
		{
			throw new EElECIESCryptoError("Key material is not set");
		}
		// A cipher left over from an unfinished operation is freed so its state does not leak into
		// this one.
		if (FSymmetricCrypto != null)
		{
			Object[] holder = new Object[1];
			holder[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(holder);
			FSymmetricCrypto = (TElSymmetricCrypto)holder[0];
		}
		ECKey = new TElECKeyMaterial(FCryptoProvider);
		EncFactory = new TElSymmetricCryptoFactory();
		try
		{
			EncFactory.setCryptoProvider(FCryptoProvider);
			EncFactory.setCryptoProviderManager(FCryptoProviderManager);
			Lens = new TElSymmetricKeyAndBlockLengths();
			EncFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
			KeyLen = Lens.KeyLen;
			IVLen = Lens.BlockLen;
			// With no IV set, an all-zero IV of the cipher's block length is used; decryptUpdate
			// applies the same rule, so both sides agree.
			if (((FIV != null) ? FIV.length : 0) <= 0)
			{
				IV = (byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[IVLen], false, true);
				i = 0;
				while (i <= IVLen - 1)
				{
					IV[i] = (byte)0;
					i++;
				}
			}
			else
			{
				if (((FIV != null) ? FIV.length : 0) == IVLen)
				{
					IV = SBStrUtils.sbCopy(FIV);
				}
				else
				{
					throw new EElECIESCryptoError("Wrong IV length");
				}
			}
			// The fresh key uses the recipient's curve; for curve value 25088 the full material is
			// copied so its explicit parameters carry over.
			if (FKeyMaterial.getCurve() != 25088)
			{
				ECKey.setCurve(FKeyMaterial.getCurve());
			}
			else
			{
				ECKey.assign(FKeyMaterial);
			}
			// The fresh private value exists only inside ECKey and is released with it in the
			// finally block.
			ECKey.generate();
			// Coordinate width, matching the rule keyAgreement and initializeDecryption use, so
			// the encoded point has the length the receiver expects.
			if (ECKey.getFieldType() != 24577)
			{
				ECLen = ((SBUtils.bufferBitCount(ECKey.getP(), 0, ((ECKey.getP() != null) ? ECKey.getP().length : 0)) + 7 - 1) >>> 3);
			}
			else
			{
				ECLen = ((SBUtils.bufferBitCount(ECKey.getP(), 0, ((ECKey.getP() != null) ? ECKey.getP().length : 0)) + 7) >>> 3);
			}
			Qx = (byte[]) system.fpc_setlength_dynarr_generic(Qx, new byte[ECLen], false, true);
			// Right-aligns a coordinate that may come back shorter: with ECLen 32 and a 31-byte
			// QX, it lands at offset 1 and byte 0 stays zero.
			SBUtils.sbMove(ECKey.getQX(), 0, Qx, ECLen - ((ECKey.getQX() != null) ? ECKey.getQX().length : 0), ((ECKey.getQX() != null) ? ECKey.getQX().length : 0));
			i = 0;
			while (i <= ECLen - ((ECKey.getQX() != null) ? ECKey.getQX().length : 0) - 1)
			{
				Qx[i] = (byte)0;
				i++;
			}
			Qy = (byte[]) system.fpc_setlength_dynarr_generic(Qy, new byte[ECLen], false, true);
			SBUtils.sbMove(ECKey.getQY(), 0, Qy, ECLen - ((ECKey.getQY() != null) ? ECKey.getQY().length : 0), ((ECKey.getQY() != null) ? ECKey.getQY().length : 0));
			i = 0;
			while (i <= ECLen - ((ECKey.getQY() != null) ? ECKey.getQY().length : 0) - 1)
			{
				Qy[i] = (byte)0;
				i++;
			}
			byte[][] pubHolder = new byte[3][];
			system.fpc_initialize_array_dynarr(pubHolder, 0);
			byte[][] pubAlias = pubHolder;
			byte[][] pubRef = pubAlias;
			// A leading byte 4 followed by X and Y is the layout decryptUpdate checks for and
			// splits in half.
			pubRef[0] = SBUtils.getByteArrayFromByte((byte)4);
			pubRef[1] = Qx;
			pubRef[2] = Qy;
			FPubKey = SBUtils.sbConcatMultipleArrays((byte[][])pubAlias);
			// FPubKey is filled before this call because the prefix option inside keyAgreement
			// reads it.
			SharedSecret = keyAgreement(ECKey.getD(), FKeyMaterial.getQX(), FKeyMaterial.getQY());
			// One KDF run yields both keys: KeyLen cipher bytes plus FMACKeySize MAC bytes.
			Tmp = deriveKeyKDF(SharedSecret, KeyLen + FMACKeySize);
			Key = (byte[]) system.fpc_setlength_dynarr_generic(Key, new byte[KeyLen], false, true);
			FMacKey = (byte[]) system.fpc_setlength_dynarr_generic(FMacKey, new byte[FMACKeySize], false, true);
			// Ordinal 0 takes the cipher key first and the MAC key after it; any other ordinal
			// reverses them. Both sides must use the same setting.
			if (FKDFInterpretation.fpcOrdinal() != 0)
			{
				SBUtils.sbMove(Tmp, 0, FMacKey, 0, FMACKeySize);
				SBUtils.sbMove(Tmp, FMACKeySize, Key, 0, KeyLen);
			}
			else
			{
				SBUtils.sbMove(Tmp, 0, Key, 0, KeyLen);
				SBUtils.sbMove(Tmp, KeyLen, FMacKey, 0, FMACKeySize);
			}
			EncKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			EncKeyMaterial.setKey(Key);
			EncKeyMaterial.setIV(IV);
			// The mode is fixed at CBC here and in decryptUpdate; only padding and IV are
			// configurable.
			FSymmetricCrypto =  EncFactory.createInstance(FEncAlgorithm, TSBSymmetricCryptoMode.cmCBC);
			FSymmetricCrypto.setPadding(FPadding);
			FSymmetricCrypto.setKeyMaterial(EncKeyMaterial);
			FSymmetricCrypto.initializeEncryption();
			// Comes last because the MAC is keyed with FMacKey, which was only just derived.
			initializeMAC();
		}
		finally
		{
			// The factory, the temporary key material and the fresh key pair are freed, and the
			// plain key, IV, secret and coordinate buffers are released, whether or not setup
			// succeeded.
			Object[] holder1 = new Object[1];
			holder1[0] = EncFactory;
			SBUtils.freeAndNil(holder1);
			EncFactory = (TElSymmetricCryptoFactory)holder1[0];
			Object[] holder2 = new Object[1];
			holder2[0] = EncKeyMaterial;
			SBUtils.freeAndNil(holder2);
			EncKeyMaterial = (TElSymmetricKeyMaterial)holder2[0];
			Object[] holder3 = new Object[1];
			holder3[0] = ECKey;
			SBUtils.freeAndNil(holder3);
			ECKey = (TElECKeyMaterial)holder3[0];
			byte[][] keyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(keyHolder, 0);
			byte[][] keyRef = keyHolder;
			keyRef[0] = Key;
			byte[][] ivHolder1 = new byte[1][];
			system.fpc_initialize_array_dynarr(ivHolder1, 0);
			byte[][] ivRef = ivHolder1;
			ivRef[0] = IV;
			byte[][] secretHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(secretHolder, 0);
			byte[][] secretRef = secretHolder;
			secretRef[0] = SharedSecret;
			byte[][] tmpHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpHolder, 0);
			byte[][] tmpRef = tmpHolder;
			tmpRef[0] = Tmp;
			byte[][] qxHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(qxHolder, 0);
			byte[][] qxRef = qxHolder;
			qxRef[0] = Qx;
			byte[][] qyHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(qyHolder, 0);
			byte[][] qyRef = qyHolder;
			qyRef[0] = Qy;
			SBUtils.releaseArrays(keyRef, ivRef, secretRef, tmpRef, qxRef, qyRef);
			Key = keyRef[0];
			IV = ivRef[0];
			SharedSecret = secretRef[0];
			Tmp = tmpRef[0];
			Qx = qxRef[0];
			Qy = qyRef[0];
		}
	}

	
	/**
	 * Encrypts everything a Java stream yields until read returns zero or less, writing the point,
	 * ciphertext and tag to OutStream.
	 */
	final public void encrypt(InputStream InStream, OutputStream OutStream)
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		int Size = 0;
		long Processed = 0, BytesLeft = 0;
		try
		{
			// The input length is unknown, so the largest int value serves as the remaining-byte
			// budget and as the total reported to progress.
			BytesLeft = 2147483647L;
			Processed = 0;
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[16384], false, true);
			initializeEncryption();
			if (!doProgress(BytesLeft + Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int)(SBUtils.min(16384L, BytesLeft)));
				if (Size <= 0)
				{
					break;
				}
				BytesLeft = BytesLeft - Size;
				// The first write also carries the pending point, so the buffer gets room for it
				// on top of the 16384 chunk.
				if (((FPubKey != null) ? FPubKey.length : 0) <= 0)
				{
					TSBInteger.assign(16384).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(((FPubKey != null) ? FPubKey.length : 0) + 16384).fpcDeepCopy(OutSize);
				}
				OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				// encryptUpdate sets OutSize to the bytes actually produced, which may be fewer
				// than were read because CBC keeps a partial block back.
				encryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
				OutBuffer = outRef[0];
				OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}
			// The final call emits any pending public key, the last padded block and the tag.
			TSBInteger.assign(16384).fpcDeepCopy(OutSize);
			OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[16384], false, true);
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer;
			finalizeEncryption(finRef, 0, OutSize);
			OutBuffer = finRef[0];
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
			}
			if (!doProgress(Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
		}
		catch (Throwable e)
		{
			// Lets checked IOExceptions from the streams pass through without a throws clause.
			throw rethrow(e);
		}
		finally
		{
			// Only the local references are dropped here; the cipher and MAC are freed by
			// finalizeEncryption.
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
	}

	
	/**
	 * Encrypts from the current position of InStream to its end, so unlike the Java stream version
	 * the progress total is the real remaining length.
	 */
	final public void encrypt(TElStream InStream, TElStream OutStream)
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		int Size = 0;
		long Processed = 0, BytesLeft = 0;
		try
		{
			// Remaining bytes are taken once up front and counted down by what each read returns.
			BytesLeft = InStream.getLength() - InStream.getPosition();
			Processed = 0;
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[16384], false, true);
			initializeEncryption();
			if (!doProgress(BytesLeft + Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int)(SBUtils.min(16384L, BytesLeft)));
				BytesLeft = BytesLeft - Size;
				if (((FPubKey != null) ? FPubKey.length : 0) <= 0)
				{
					TSBInteger.assign(16384).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(((FPubKey != null) ? FPubKey.length : 0) + 16384).fpcDeepCopy(OutSize);
				}
				OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				encryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
				OutBuffer = outRef[0];
				OutStream.write(OutBuffer, 0, OutSize.value);
				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}
			TSBInteger.assign(16384).fpcDeepCopy(OutSize);
			OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer;
			finalizeEncryption(finRef, 0, OutSize);
			OutBuffer = finRef[0];
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(OutBuffer, 0, OutSize.value);
			}
			if (!doProgress(Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
		}
		finally
		{
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
	}

	
	/**
	 * With OutSize 0 this only reports the estimatedOutputSize bound. Otherwise it needs OutSize
	 * to be at least that bound, encrypts InSize bytes in CHUNK_SIZE slices and sets OutSize to
	 * the total bytes written from OutIndex.
	 */
	final public void encrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		TSBInteger OutCount = new TSBInteger();
		int i = 0, Count = 0;
		int PtrIn = 0, PtrOut = 0;
		int TotalIn = 0;
		// Checked before the size estimate, which reads the key material's field type and P.
		if (FKeyMaterial == null)
		{
			throw new EElECIESCryptoError("Key material is not set");
		}
		int EstimatedSize = estimatedOutputSize(InSize, true);
		if (!TSBInteger.equal(OutSize, 0))
		{
			if (TSBInteger.lower(OutSize, EstimatedSize))
			{
				throw new EElSymmetricCryptoError("Output buffer too small");
			}
			initializeEncryption();
			PtrIn = InIndex;
			PtrOut = OutIndex;
			TotalIn = InSize;
			// The tag's bytes are set aside so the update calls cannot use the space
			// finalizeEncryption needs for it.
			TSBInteger.minus(OutSize, FTagSize).fpcDeepCopy(OutSize);
			while (true)
			{
				if (InSize > 0)
				{
					// 200000 input bytes become slices of 65536, 65536, 65536 and 3392, each
					// followed by a progress report.
					Count = (int)(SBUtils.min(CHUNK_SIZE, InSize));
					OutSize.fpcDeepCopy(OutCount);
					byte[][] updHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(updHolder, 0);
					byte[][] updRef = updHolder;
					updRef[0] = OutBuffer[0];
					encryptUpdate(InBuffer, PtrIn, Count, updRef, PtrOut, OutCount);
					OutBuffer[0] = updRef[0];
					PtrIn = PtrIn + Count;
					PtrOut = PtrOut + OutCount.value;
					InSize = InSize - Count;
					// The space left shrinks by what each update wrote, so later slices cannot
					// overrun the buffer.
					OutSize.value -= OutCount.value;
				}
				else
				{
					break;
				}
				if (!doProgress(TotalIn, TotalIn - InSize))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}
			// Gives the tag's reserved bytes back to finalizeEncryption, which needs room for the
			// last block plus the tag.
			TSBInteger.plus(OutSize, FTagSize).fpcDeepCopy(OutSize);
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer[0];
			finalizeEncryption(finRef, PtrOut, OutSize);
			OutBuffer[0] = finRef[0];
			PtrOut = PtrOut + OutSize.value;
			// Turns the final write position back into a byte count from OutIndex.
			TSBInteger.assign(PtrOut - OutIndex).fpcDeepCopy(OutSize);
		}
		else
		{
			TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
		}
	}

	
	/**
	 * Encrypts a slice and sets OutSize to the bytes written. The first call that writes also
	 * emits the encoded point in front of its ciphertext; only ciphertext goes into the MAC. An
	 * empty output buffer or OutSize 0 turns the call into a size query.
	 */
	final public void encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		byte[] Tmp = new byte[0];
		byte[] EncMes = new byte[0];
		int EstimatedSize = 0, Count = 0;
		// Empty input writes nothing and leaves the cipher and MAC untouched.
		if (InSize == 0)
		{
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
		}
		else
		{
			if (((OutBuffer[0] != null) ? OutBuffer[0].length : 0) != 0 && !TSBInteger.equal(OutSize, 0))
			{
				// Point already sent: cipher output goes straight into OutBuffer and those exact
				// bytes feed the MAC.
				if (((FPubKey != null) ? FPubKey.length : 0) <= 0)
				{
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer[0];
					Count = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, outRef, OutIndex, TSBInteger.assign(OutSize));
					OutBuffer[0] = outRef[0];
					TSBInteger.assign(Count).fpcDeepCopy(OutSize);
					updateMAC(OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));
				}
				else
				{
					// The space the point will take is subtracted before the cipher is given its
					// limit.
					TSBInteger.minus(OutSize, ((FPubKey != null) ? FPubKey.length : 0)).fpcDeepCopy(OutSize);
					EncMes = (byte[]) system.fpc_setlength_dynarr_generic(EncMes, new byte[TSBInteger.assign(OutSize)], false, true);
					byte[][] encHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(encHolder, 0);
					byte[][] encRef = encHolder;
					encRef[0] = EncMes;
					Count = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, encRef, 0, TSBInteger.assign(OutSize));
					EncMes = encRef[0];
					TSBInteger.assign(Count).fpcDeepCopy(OutSize);
					// Trims the temporary buffer to what the cipher produced, so padding space
					// beyond it is not hashed or written.
					EncMes = (byte[]) system.fpc_setlength_dynarr_generic(EncMes, new byte[TSBInteger.assign(OutSize)], false, true);
					updateMAC(EncMes, 0, ((EncMes != null) ? EncMes.length : 0));
					byte[][] concatHolder = new byte[2][];
					system.fpc_initialize_array_dynarr(concatHolder, 0);
					byte[][] concatAlias = concatHolder;
					byte[][] concatRef = concatAlias;
					concatRef[0] = FPubKey;
					concatRef[1] = EncMes;
					Tmp = SBUtils.sbConcatMultipleArrays((byte[][])concatAlias);
					TSBInteger.assign(((Tmp != null) ? Tmp.length : 0)).fpcDeepCopy(OutSize);
					SBUtils.sbMove(Tmp, 0, OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));
					// Emptying FPubKey makes this branch run only once per operation, so later
					// calls and finalizeEncryption do not write the point again.
					FPubKey = new byte[0];
					byte[][] encMesHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(encMesHolder, 0);
					byte[][] encMesRef = encMesHolder;
					encMesRef[0] = EncMes;
					byte[][] tmpHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder, 0);
					byte[][] tmpRef = tmpHolder;
					tmpRef[0] = Tmp;
					SBUtils.releaseArrays(encMesRef, tmpRef);
					EncMes = encMesRef[0];
					Tmp = tmpRef[0];
				}
			}
			else
			{
				EstimatedSize = 0;
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer[0];
				// The cipher is asked with a size of 0; the point still pending is added to its
				// answer.
				Count = FSymmetricCrypto.encryptUpdate(InBuffer, InIndex, InSize, outRef, OutIndex, EstimatedSize);
				OutBuffer[0] = outRef[0];
				EstimatedSize = Count + ((FPubKey != null) ? FPubKey.length : 0);
				// A zero estimate is reported as 1, so a caller that allocates OutSize and passes
				// it back takes the writing branch rather than this query branch.
				if (EstimatedSize != 0)
				{
					TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(1).fpcDeepCopy(OutSize);
				}
			}
		}
	}

	
	/**
	 * Allocates OutSize bytes, runs the buffer form of encryptUpdate into it and cuts the array to
	 * the length written.
	 */
	final public byte[] encryptUpdate(byte[] InBuffer, int InIndex, int InSize, int OutSize)
	{
		TSBInteger NewSize = new TSBInteger();
		byte[] Result = new byte[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[OutSize], false, true);
		TSBInteger.assign(OutSize).fpcDeepCopy(NewSize);
		byte[][] resHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(resHolder, 0);
		byte[][] resRef = resHolder;
		resRef[0] = Result;
		encryptUpdate(InBuffer, InIndex, InSize, resRef, 0, NewSize);
		Result = resRef[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[NewSize.value], false, true);
		return Result;
	}

	
	/**
	 * OutSize 0 only reports the remaining size plus any pending public key and the tag. Otherwise
	 * it writes any pending public key, the last ciphertext and the tag, then frees the cipher, so
	 * a new initializeEncryption is needed afterwards.
	 */
	public void finalizeEncryption(byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		byte[] EncMes = new byte[0];
		byte[] Tag = new byte[0];
		byte[] Tmp = new byte[0];
		if (!TSBInteger.equal(OutSize, 0))
		{
			// Reserves room for the tag and for the point when no update has written it yet (for
			// example on empty input); what remains is the room for the cipher's last block.
			TSBInteger.minus(OutSize, FTagSize + ((FPubKey != null) ? FPubKey.length : 0)).fpcDeepCopy(OutSize);
			if (TSBInteger.lower(OutSize, 0))
			{
				// The space left after reserving the tag and any pending public key must not be negative.
				throw new EElECIESCryptoError(88080, "Buffer too small");
			}
			EncMes = (byte[]) system.fpc_setlength_dynarr_generic(EncMes, new byte[TSBInteger.assign(OutSize)], false, true);
			byte[][] encHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encHolder, 0);
			byte[][] encRef = encHolder;
			encRef[0] = EncMes;
			int Count = FSymmetricCrypto.finalizeEncryption(encRef, 0, TSBInteger.assign(OutSize));
			EncMes = encRef[0];
			TSBInteger.assign(Count).fpcDeepCopy(OutSize);
			EncMes = (byte[]) system.fpc_setlength_dynarr_generic(EncMes, new byte[TSBInteger.assign(OutSize)], false, true);
			try
			{
				// The last ciphertext joins the MAC before the tag is taken, so the tag covers
				// every ciphertext byte but not the point.
				updateMAC(EncMes, 0, ((EncMes != null) ? EncMes.length : 0));
				Tag = finalizeMAC();
				byte[][] concatHolder = new byte[3][];
				system.fpc_initialize_array_dynarr(concatHolder, 0);
				byte[][] concatAlias = concatHolder;
				byte[][] concatRef = concatAlias;
				concatRef[0] = FPubKey;
				concatRef[1] = EncMes;
				concatRef[2] = Tag;
				Tmp = SBUtils.sbConcatMultipleArrays((byte[][])concatAlias);
				TSBInteger.assign(((Tmp != null) ? Tmp.length : 0)).fpcDeepCopy(OutSize);
				SBUtils.sbMove(Tmp, 0, OutBuffer[0], OutIndex, TSBInteger.assign(OutSize));
				// Clearing the point again here ensures a repeated call on the same state does not
				// write it twice.
				FPubKey = new byte[0];
			}
			finally
			{
				// The cipher is freed even when finalization fails, so a new initializeEncryption
				// is required after any outcome.
				Object[] holder = new Object[1];
				holder[0] = FSymmetricCrypto;
				SBUtils.freeAndNil(holder);
				FSymmetricCrypto = (TElSymmetricCrypto)holder[0];
				byte[][] encMesHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(encMesHolder, 0);
				byte[][] encMesRef = encMesHolder;
				encMesRef[0] = EncMes;
				byte[][] tagHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tagHolder, 0);
				byte[][] tagRef = tagHolder;
				tagRef[0] = Tag;
				byte[][] tmpHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder, 0);
				byte[][] tmpRef = tmpHolder;
				tmpRef[0] = Tmp;
				SBUtils.releaseArrays(encMesRef, tagRef, tmpRef);
				EncMes = encMesRef[0];
				Tag = tagRef[0];
				Tmp = tmpRef[0];
			}
		}
		else
		{
			byte[][] encHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encHolder, 0);
			byte[][] encRef = encHolder;
			encRef[0] = EncMes;
			// The cipher's answer for its last block is increased by the tag and by any point not
			// yet sent, matching what the writing branch would produce.
			int Count = FSymmetricCrypto.finalizeEncryption(encRef, 0, TSBInteger.assign(OutSize));
			EncMes = encRef[0];
			TSBInteger.assign(Count).fpcDeepCopy(OutSize);
			TSBInteger.plus(OutSize, FTagSize + ((FPubKey != null) ? FPubKey.length : 0)).fpcDeepCopy(OutSize);
		}
	}

	
	/**
	 * Allocates OutSize bytes, runs the buffer form of finalizeEncryption into it and cuts the
	 * array to the length written.
	 */
	final public byte[] finalizeEncryption(int OutSize)
	{
		TSBInteger NewSize = new TSBInteger();
		byte[] Result = new byte[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[OutSize], false, true);
		TSBInteger.assign(OutSize).fpcDeepCopy(NewSize);
		byte[][] resHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(resHolder, 0);
		byte[][] resRef = resHolder;
		resRef[0] = Result;
		finalizeEncryption(resRef, 0, NewSize);
		Result = resRef[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[NewSize.value], false, true);
		return Result;
	}

	
	/**
	 * Resets the decryption state: no cipher yet, no collected point and no held-back tag bytes.
	 * The cipher and MAC are built later by decryptUpdate once the whole point has arrived,
	 * because their keys depend on it.
	 */
	final public void initializeDecryption()
	{
		if (FKeyMaterial == null)
		{
			throw new EElECIESCryptoError("Key material is not set");
		}
		if (FSymmetricCrypto != null)
		{
			Object[] holder = new Object[1];
			holder[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(holder);
			FSymmetricCrypto = (TElSymmetricCrypto)holder[0];
		}
		FPubKey = new byte[0];
		FMAC = new byte[0];
		// Expected point length from the bit count of P, with the same rounding rules as
		// encryption: a 256-bit P gives 32-byte coordinates and 65 bytes.
		if (FKeyMaterial.getFieldType() != 24577)
		{
			FPubKeySize = ((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, ((FKeyMaterial.getP() != null) ? FKeyMaterial.getP().length : 0)) + 7 - 1) >>> 3 << 1) + 1;
		}
		else
		{
			FPubKeySize = ((SBUtils.bufferBitCount(FKeyMaterial.getP(), 0, ((FKeyMaterial.getP() != null) ? FKeyMaterial.getP().length : 0)) + 7) >>> 3 << 1) + 1;
		}
	}

	
	/**
	 * Decrypts up to InCount bytes from a Java stream, or until it ends when InCount is 0, and
	 * returns whether the tag matched. Plaintext chunks reach OutStream as they are decrypted,
	 * before the tag check at the end.
	 */
	final public boolean decrypt(InputStream InStream, OutputStream OutStream, int InCount)
	{
		boolean Result = false;
		TSBInteger OutSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		int Size = 0;
		long BytesLeft = 0, Processed = 0;
		try
		{
			// With InCount 0 the largest int value stands in for an unknown length; reading still
			// stops early once read returns zero or less.
			if (InCount != 0)
			{
				BytesLeft = InCount;
			}
			else
			{
				BytesLeft = 2147483647L;
			}
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[16384], false, true);
			Processed = 0;
			initializeDecryption();
			if (!doProgress(BytesLeft + Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int)(SBUtils.min(16384L, BytesLeft)));
				if (Size <= 0)
				{
					break;
				}
				BytesLeft = BytesLeft - Size;
				if (((FPubKey != null) ? FPubKey.length : 0) <= 0)
				{
					TSBInteger.assign(16384).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(((FPubKey != null) ? FPubKey.length : 0) + 16384).fpcDeepCopy(OutSize);
				}
				OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				decryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
				OutBuffer = outRef[0];
				OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}
			TSBInteger.assign(16384).fpcDeepCopy(OutSize);
			OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer;
			// The result comes from the tag comparison; the last plaintext block is still written
			// when it is false.
			boolean finalizeResult = finalizeDecryption(finRef, 0, OutSize);
			OutBuffer = finRef[0];
			Result = finalizeResult;
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(SBUtils.byteArrayToJByteArray(OutBuffer), 0, OutSize.value);
			}
			if (!doProgress(Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
		}
		catch (Throwable e)
		{
			// Lets checked IOExceptions from the streams pass through without a throws clause.
			throw rethrow(e);
		}
		finally
		{
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
		return Result;
	}

	
	/**
	 * Decrypts from the current position of a TElStream and returns whether the tag matched.
	 */
	final public boolean decrypt(TElStream InStream, TElStream OutStream, int InCount)
	{
		boolean Result = false;
		TSBInteger OutSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		byte[] OutBuffer = new byte[0];
		int Size = 0;
		long BytesLeft = 0, Processed = 0;
		try
		{
			if (InCount != 0)
			{
				// InCount is capped by what remains in the stream, so a count larger than the data
				// cannot make the loop read past its end.
				BytesLeft = SBUtils.min(InCount, InStream.getLength() - InStream.getPosition());
			}
			else
			{
				BytesLeft = InStream.getLength() - InStream.getPosition();
			}
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[16384], false, true);
			Processed = 0;
			initializeDecryption();
			if (!doProgress(BytesLeft + Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
			while (BytesLeft > 0)
			{
				Size = InStream.read(Buffer, 0, (int)(SBUtils.min(16384L, BytesLeft)));
				BytesLeft = BytesLeft - Size;
				if (((FPubKey != null) ? FPubKey.length : 0) <= 0)
				{
					TSBInteger.assign(16384).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(((FPubKey != null) ? FPubKey.length : 0) + 16384).fpcDeepCopy(OutSize);
				}
				OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
				byte[][] outHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(outHolder, 0);
				byte[][] outRef = outHolder;
				outRef[0] = OutBuffer;
				decryptUpdate(Buffer, 0, Size, outRef, 0, OutSize);
				OutBuffer = outRef[0];
				OutStream.write(OutBuffer, 0, OutSize.value);
				Processed = Processed + Size;
				if (!doProgress(BytesLeft + Processed, Processed))
				{
					throw new EElSymmetricCryptoError("Interrupted by user");
				}
			}
			TSBInteger.assign(16384).fpcDeepCopy(OutSize);
			OutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize.value], false, true);
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer;
			boolean finalizeResult = finalizeDecryption(finRef, 0, OutSize);
			OutBuffer = finRef[0];
			Result = finalizeResult;
			if (TSBInteger.greater(OutSize, 0))
			{
				OutStream.write(OutBuffer, 0, OutSize.value);
			}
			if (!doProgress(Processed, Processed))
			{
				throw new EElSymmetricCryptoError("Interrupted by user");
			}
		}
		finally
		{
			Buffer = new byte[0];
			OutBuffer = new byte[0];
		}
		return Result;
	}

	
	/**
	 * With OutSize 0 this only reports the estimatedOutputSize bound and returns true. Otherwise
	 * it decrypts the whole input in one update, finalizes into the remaining space and returns
	 * whether the tag matched.
	 */
	final public boolean decrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		TSBInteger Count = new TSBInteger();
		boolean Result = false;
		int i = 0;
		Result = true;
		int EstimatedSize = estimatedOutputSize(InSize, false);
		if (!TSBInteger.equal(OutSize, 0))
		{
			if (TSBInteger.lower(OutSize, EstimatedSize))
			{
				throw new EElSymmetricCryptoError("Output buffer too small");
			}
			initializeDecryption();
			// Count starts as the whole buffer size and comes back as the bytes the update wrote.
			OutSize.fpcDeepCopy(Count);
			byte[][] decHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(decHolder, 0);
			byte[][] decRef = decHolder;
			decRef[0] = OutBuffer[0];
			decryptUpdate(InBuffer, InIndex, InSize, decRef, OutIndex, Count);
			OutBuffer[0] = decRef[0];
			OutSize.value -= Count.value;
			byte[][] finHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(finHolder, 0);
			byte[][] finRef = finHolder;
			finRef[0] = OutBuffer[0];
			// Finalization writes right after the update's output and may use only the space the
			// update left.
			boolean finalizeResult = finalizeDecryption(finRef, OutIndex + Count.value, OutSize);
			OutBuffer[0] = finRef[0];
			Result = finalizeResult;
			// OutSize ends as the update's bytes plus the final block's bytes.
			OutSize.value += Count.value;
		}
		else
		{
			TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
		}
		return Result;
	}

	
	/**
	 * Consumes input in three layers. The first FPubKeySize bytes collect into FPubKey, and once
	 * complete they set up the keys, cipher and MAC. The last FTagSize bytes seen so far are held
	 * back in FMAC as the possible tag. Everything between feeds the MAC and the cipher, and
	 * OutSize returns the plaintext bytes written.
	 */
	final public void decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		byte[] SharedSecret = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] Key = new byte[0];
		byte[] IV = new byte[0];
		byte[] QX = new byte[0];
		byte[] QY = new byte[0];
		byte[] Mes = new byte[0];
		int EstimatedSize = 0, OldSize = 0;
		int SPos = 0, Count = 0, Size = 0, i = 0, KeyLen = 0, IVLen = 0;
		TElSymmetricKeyAndBlockLengths Lens = null;
		TElSymmetricKeyMaterial DecKeyMaterial = null;
		TElSymmetricCryptoFactory DecFactory = null;
		if (InSize != 0)
		{
			// Count estimates the ciphertext this call can pass on: input, minus bytes still
			// needed for the point, plus held-back bytes, minus the tag length.
			if (((FPubKey != null) ? FPubKey.length : 0) >= FPubKeySize)
			{
				Count = InSize + ((FMAC != null) ? FMAC.length : 0) - FTagSize;
			}
			else
			{
				// Example: nothing read yet, FPubKeySize 65, InSize 200, empty FMAC and a 20-byte
				// tag give 200 - 65 + 0 - 20 = 115.
				Count = (int)(InSize - SBUtils.min(InSize, FPubKeySize - ((FPubKey != null) ? FPubKey.length : 0)) + ((FMAC != null) ? FMAC.length : 0) - FTagSize);
			}
			// An input too short to get past the point and tag gives a negative estimate, which is
			// clamped to zero.
			if (Count < 0)
			{
				Count = 0;
			}
			if (((OutBuffer[0] != null) ? OutBuffer[0].length : 0) != 0 && !TSBInteger.equal(OutSize, 0))
			{
				if (((FPubKey != null) ? FPubKey.length : 0) >= FPubKeySize)
				{
					// Point already complete: the whole slice is message data.
					Mes = (byte[]) system.fpc_setlength_dynarr_generic(Mes, new byte[InSize], false, true);
					SBUtils.sbMove(InBuffer, InIndex, Mes, 0, InSize);
				}
				else
				{
					OldSize = (FPubKey != null) ? FPubKey.length : 0;
					// Takes only as many bytes as the point still needs; a slice shorter than that
					// just adds to FPubKey and waits for more.
					Count = (int)(SBUtils.min(InSize, FPubKeySize - OldSize));
					FPubKey = (byte[]) system.fpc_setlength_dynarr_generic(FPubKey, new byte[OldSize + Count], false, true);
					SBUtils.sbMove(InBuffer, InIndex, FPubKey, OldSize, Count);
					if (((FPubKey != null) ? FPubKey.length : 0) == FPubKeySize)
					{
						// A complete point must start with byte 4; anything else stops decryption
						// before any key is derived.
						if ((FPubKey[0] & 255) != 4)
						{
							throw new EElECIESCryptoError(88098, "Invalid public key");
						}
						DecFactory = new TElSymmetricCryptoFactory();
						try
						{
							DecFactory.setCryptoProvider(FCryptoProvider);
							DecFactory.setCryptoProviderManager(FCryptoProviderManager);
							Lens = new TElSymmetricKeyAndBlockLengths();
							DecFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
							KeyLen = Lens.KeyLen;
							IVLen = Lens.BlockLen;
							// Same IV rule as initializeEncryption: empty means all zeros,
							// otherwise it must match the block length exactly.
							if (((FIV != null) ? FIV.length : 0) <= 0)
							{
								IV = (byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[IVLen], false, true);
								i = 0;
								while (i <= IVLen - 1)
								{
									IV[i] = (byte)0;
									i++;
								}
							}
							else
							{
								if (((FIV != null) ? FIV.length : 0) == IVLen)
								{
									IV = SBStrUtils.sbCopy(FIV);
								}
								else
								{
									throw new EElECIESCryptoError("Wrong IV length");
								}
							}
							// Splits the point after its leading byte into two equal halves: 65
							// bytes give 32-byte X and Y.
							Size = (FPubKeySize - 1) >>> 1;
							QX = (byte[]) system.fpc_setlength_dynarr_generic(QX, new byte[Size], false, true);
							SBUtils.sbMove(FPubKey, 1, QX, 0, Size);
							QY = (byte[]) system.fpc_setlength_dynarr_generic(QY, new byte[Size], false, true);
							SBUtils.sbMove(FPubKey, Size + 1, QY, 0, Size);
							// The recipient's private value times the sender's fresh point gives
							// the same secret the sender computed.
							SharedSecret = keyAgreement(FKeyMaterial.getD(), QX, QY);
							Tmp = deriveKeyKDF(SharedSecret, KeyLen + FMACKeySize);
							Key = (byte[]) system.fpc_setlength_dynarr_generic(Key, new byte[KeyLen], false, true);
							FMacKey = (byte[]) system.fpc_setlength_dynarr_generic(FMacKey, new byte[FMACKeySize], false, true);
							// The key order must match the setting the sender used, or both the
							// cipher key and the MAC key come out wrong.
							if (FKDFInterpretation.fpcOrdinal() != 0)
							{
								SBUtils.sbMove(Tmp, 0, FMacKey, 0, FMACKeySize);
								SBUtils.sbMove(Tmp, FMACKeySize, Key, 0, KeyLen);
							}
							else
							{
								SBUtils.sbMove(Tmp, 0, Key, 0, KeyLen);
								SBUtils.sbMove(Tmp, KeyLen, FMacKey, 0, FMACKeySize);
							}
							DecKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
							DecKeyMaterial.setKey(Key);
							DecKeyMaterial.setIV(IV);
							FSymmetricCrypto =  DecFactory.createInstance(FEncAlgorithm, TSBSymmetricCryptoMode.cmCBC);
							FSymmetricCrypto.setPadding(FPadding);
							FSymmetricCrypto.setKeyMaterial(DecKeyMaterial);
							FSymmetricCrypto.initializeDecryption();
							initializeMAC();
						}
						finally
						{
							Object[] holder1 = new Object[1];
							holder1[0] = DecFactory;
							SBUtils.freeAndNil(holder1);
							DecFactory = (TElSymmetricCryptoFactory)holder1[0];
							Object[] holder2 = new Object[1];
							holder2[0] = DecKeyMaterial;
							SBUtils.freeAndNil(holder2);
							DecKeyMaterial = (TElSymmetricKeyMaterial)holder2[0];
							byte[][] keyHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(keyHolder, 0);
							byte[][] keyRef = keyHolder;
							keyRef[0] = Key;
							byte[][] ivHolder2 = new byte[1][];
							system.fpc_initialize_array_dynarr(ivHolder2, 0);
							byte[][] ivRef = ivHolder2;
							ivRef[0] = IV;
							byte[][] secretHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(secretHolder, 0);
							byte[][] secretRef = secretHolder;
							secretRef[0] = SharedSecret;
							byte[][] qxHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(qxHolder, 0);
							byte[][] qxRef = qxHolder;
							qxRef[0] = QX;
							byte[][] qyHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(qyHolder, 0);
							byte[][] qyRef = qyHolder;
							qyRef[0] = QY;
							SBUtils.releaseArrays(keyRef, ivRef, secretRef, qxRef, qyRef);
							Key = keyRef[0];
							IV = ivRef[0];
							SharedSecret = secretRef[0];
							QX = qxRef[0];
							QY = qyRef[0];
						}
					}
					// Count now holds how many point bytes this slice supplied; the rest of the
					// slice is message data.
					SPos = Count;
					Count = InSize - Count;
					Mes = (byte[]) system.fpc_setlength_dynarr_generic(Mes, new byte[Count], false, true);
					SBUtils.sbMove(InBuffer, InIndex + SPos, Mes, 0, Count);
				}
				try
				{
					byte[][] concatHolder = new byte[2][];
					system.fpc_initialize_array_dynarr(concatHolder, 0);
					byte[][] concatAlias = concatHolder;
					byte[][] concatRef = concatAlias;
					concatRef[0] = FMAC;
					concatRef[1] = Mes;
					Tmp = SBUtils.sbConcatMultipleArrays((byte[][])concatAlias);
					// The newest FTagSize bytes are kept back because the end of input is unknown.
					// Example: 20 held bytes plus 50 new ones make 70; the first 50 are MACed and
					// decrypted and the last 20 become the new FMAC.
					if (((Tmp != null) ? Tmp.length : 0) > FTagSize)
					{
						Count = ((Tmp != null) ? Tmp.length : 0) - FTagSize;
						Mes = (byte[]) system.fpc_setlength_dynarr_generic(Mes, new byte[Count], false, true);
						SBUtils.sbMove(Tmp, 0, Mes, 0, Count);
						FMAC = (byte[]) system.fpc_setlength_dynarr_generic(FMAC, new byte[FTagSize], false, true);
						SBUtils.sbMove(Tmp, Count, FMAC, 0, FTagSize);
						updateMAC(Mes, 0, ((Mes != null) ? Mes.length : 0));
						byte[][] outHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(outHolder, 0);
						byte[][] outRef = outHolder;
						outRef[0] = OutBuffer[0];
						// The cipher may return fewer bytes than it was given, because CBC keeps
						// back a partial block and, with padding, a final block.
						Count = FSymmetricCrypto.decryptUpdate(Mes, 0, ((Mes != null) ? Mes.length : 0), outRef, OutIndex, TSBInteger.assign(OutSize));
						OutBuffer[0] = outRef[0];
						TSBInteger.assign(Count).fpcDeepCopy(OutSize);
					}
					else
					{
						// Not more than a tag's worth seen yet, so everything is held and nothing
						// is decrypted.
						FMAC = SBUtils.cloneArray(Tmp);
						TSBInteger.assign(0).fpcDeepCopy(OutSize);
					}
				}
				finally
				{
					byte[][] memHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(memHolder, 0);
					byte[][] memRef = memHolder;
					memRef[0] = Mes;
					byte[][] tmpHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder, 0);
					byte[][] tmpRef = tmpHolder;
					tmpRef[0] = Tmp;
					SBUtils.releaseArrays(memRef, tmpRef);
					Mes = memRef[0];
					Tmp = tmpRef[0];
				}
			}
			else
			{
				EstimatedSize = 0;
				// Before the point is complete no cipher exists, so the estimate is Count rounded
				// down to whole blocks: 115 with 16-byte blocks gives 112.
				if (FSymmetricCrypto == null)
				{
					DecFactory = new TElSymmetricCryptoFactory();
					try
					{
						DecFactory.setCryptoProvider(FCryptoProvider);
						DecFactory.setCryptoProviderManager(FCryptoProviderManager);
						Lens = new TElSymmetricKeyAndBlockLengths();
						DecFactory.getDefaultKeyAndBlockLengths(FEncAlgorithm, Lens);
						IVLen = Lens.BlockLen;
						EstimatedSize = Count;
						EstimatedSize = EstimatedSize - EstimatedSize % IVLen;
					}
					finally
					{
						Object[] holder = new Object[1];
						holder[0] = DecFactory;
						SBUtils.freeAndNil(holder);
						DecFactory = (TElSymmetricCryptoFactory)holder[0];
					}
				}
				else
				{
					// With a cipher already set up, the cipher itself is asked, with a size of 0,
					// how much Count bytes would produce.
					Mes = (byte[]) system.fpc_setlength_dynarr_generic(Mes, new byte[Count], false, true);
					byte[][] outHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(outHolder, 0);
					byte[][] outRef = outHolder;
					outRef[0] = OutBuffer[0];
					Count = FSymmetricCrypto.decryptUpdate(Mes, 0, ((Mes != null) ? Mes.length : 0), outRef, OutIndex, EstimatedSize);
					OutBuffer[0] = outRef[0];
					EstimatedSize = Count;
				}
				// A zero estimate is reported as 1, so a caller that allocates OutSize and passes
				// it back takes the writing branch rather than this query branch.
				if (EstimatedSize != 0)
				{
					TSBInteger.assign(EstimatedSize).fpcDeepCopy(OutSize);
				}
				else
				{
					TSBInteger.assign(1).fpcDeepCopy(OutSize);
				}
			}
		}
		else
		{
			// Empty input produces nothing and changes no state.
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
		}
	}

	
	/**
	 * Allocates OutSize bytes, runs the buffer form of decryptUpdate into it and cuts the array to
	 * the length written.
	 */
	final public byte[] decryptUpdate(byte[] InBuffer, int InIndex, int InSize, int OutSize)
	{
		TSBInteger NewSize = new TSBInteger();
		byte[] Result = new byte[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[OutSize], false, true);
		TSBInteger.assign(OutSize).fpcDeepCopy(NewSize);
		byte[][] resHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(resHolder, 0);
		byte[][] resRef = resHolder;
		resRef[0] = Result;
		decryptUpdate(InBuffer, InIndex, InSize, resRef, 0, NewSize);
		Result = resRef[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[NewSize.value], false, true);
		return Result;
	}

	
	/**
	 * Writes the cipher's last plaintext, then finishes the MAC and compares it with the held-back
	 * FMAC. Returns true only when both are exactly FTagSize bytes and equal. The cipher and MAC
	 * are both freed afterwards, so a new initializeDecryption is needed.
	 */
	final public boolean finalizeDecryption(byte[][] OutBuffer, int OutIndex, TSBInteger OutSize)
	{
		byte[] Tag = new byte[0];
		boolean Result = false;
		// OutSize 0 only asks the cipher for its final size and returns false; the MAC is not
		// finished.
		if (TSBInteger.equal(OutSize, 0))
		{
			byte[][] outHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(outHolder, 0);
			byte[][] outRef = outHolder;
			outRef[0] = OutBuffer[0];
			int Count = FSymmetricCrypto.finalizeDecryption(outRef, OutIndex, TSBInteger.assign(OutSize));
			OutBuffer[0] = outRef[0];
			TSBInteger.assign(Count).fpcDeepCopy(OutSize);
			return Result;
		}
		byte[][] outHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(outHolder, 0);
		byte[][] outRef = outHolder;
		outRef[0] = OutBuffer[0];
		// Removes padding and flushes the last block before the tag check, so padding errors
		// surface from the cipher first.
		int Count = FSymmetricCrypto.finalizeDecryption(outRef, OutIndex, TSBInteger.assign(OutSize));
		OutBuffer[0] = outRef[0];
		TSBInteger.assign(Count).fpcDeepCopy(OutSize);
		try
		{
			Tag = finalizeMAC();
			// MessageDigest.isEqual compares the tags in time that does not depend on where they
			// first differ; the length checks stop a short held-back tag from matching.
			Result = (FMAC != null) && (Tag != null) && (FMAC.length == FTagSize) && (Tag.length == FTagSize) && MessageDigest.isEqual(FMAC, Tag);
		}
		finally
		{
			// The cipher is freed even if the MAC step throws.
			Object[] holder = new Object[1];
			holder[0] = FSymmetricCrypto;
			SBUtils.freeAndNil(holder);
			FSymmetricCrypto = (TElSymmetricCrypto)holder[0];
			byte[][] tagHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tagHolder, 0);
			byte[][] tagRef = tagHolder;
			tagRef[0] = Tag;
			SBUtils.releaseArray(tagRef);
			Tag = tagRef[0];
		}
		return Result;
	}

	
	/**
	 * Unlike the buffer form, this throws "Wrong MAC value" on a tag mismatch instead of returning
	 * false, so no plaintext array is returned then.
	 */
	final public byte[] finalizeDecryption(int OutSize)
	{
		TSBInteger NewSize = new TSBInteger();
		byte[] Result = new byte[0];
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[OutSize], false, true);
		TSBInteger.assign(OutSize).fpcDeepCopy(NewSize);
		byte[][] resHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(resHolder, 0);
		byte[][] resRef = resHolder;
		resRef[0] = Result;
		boolean finalizeResult = finalizeDecryption(resRef, 0, NewSize);
		Result = resRef[0];
		if (!finalizeResult)
		{
			throw new EElSymmetricCryptoError("Wrong MAC value");
		}
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[NewSize.value], false, true);
		return Result;
	}

	public int getEncryptionAlgorithm() 
	{
		int Result = 0;
		Result = FEncAlgorithm;
		return Result;
	}

	public int getHashAlgorithm() 
	{
		int Result = 0;
		Result = FHashAlgorithm;
		return Result;
	}

	public int getMACAlgorithm() 
	{
		int Result = 0;
		Result = FMACAlgorithm;
		return Result;
	}

	/**
	 * Fixed by the MAC algorithm in the constructor; there is no setter.
	 */
	public int getTagSize() 
	{
		int Result = 0;
		Result = FTagSize;
		return Result;
	}

	public TSBSymmetricCipherPadding getPadding() 
	{
		TSBSymmetricCipherPadding Result = TSBSymmetricCipherPadding.cpNone;
		Result = FPadding;
		return Result;
	}

	public void setPadding(TSBSymmetricCipherPadding __fpc_newval__) 
	{
		FPadding = __fpc_newval__;
	}

	/**
	 * Returns the stored array itself, with no copy made here.
	 */
	public byte[] getIV() 
	{
		byte[] Result = new byte[0];
		Result = FIV;
		return Result;
	}

	public int getMACKeySize() 
	{
		int Result = 0;
		Result = FMACKeySize;
		return Result;
	}

	/**
	 * Changes how many derived bytes go to the MAC key, but not the tag length; both sides must
	 * use the same value.
	 */
	public void setMACKeySize(int __fpc_newval__) 
	{
		FMACKeySize = __fpc_newval__;
	}

	public TSBECIESKAType getKeyAgreementType() 
	{
		TSBECIESKAType Result = TSBECIESKAType.katPoint;
		Result = FKAType;
		return Result;
	}

	/**
	 * Selects which of the four secret forms keyAgreement produces from the shared point.
	 */
	public void setKeyAgreementType(TSBECIESKAType __fpc_newval__) 
	{
		FKAType = __fpc_newval__;
	}

	public TSBECIESKDFType getKDFType() 
	{
		TSBECIESKDFType Result = TSBECIESKDFType.ktKDF1;
		Result = FKDFType;
		return Result;
	}

	/**
	 * Ordinal 0 starts the KDF counter at 0; other values start it at 1.
	 */
	public void setKDFType(TSBECIESKDFType __fpc_newval__) 
	{
		FKDFType = __fpc_newval__;
	}

	public TSBECIESKDFInterpretation getKDFInterpretation() 
	{
		TSBECIESKDFInterpretation Result = TSBECIESKDFInterpretation.kiEncMac;
		Result = FKDFInterpretation;
		return Result;
	}

	/**
	 * Ordinal 0 puts the cipher key first in the derived bytes; other values put the MAC key
	 * first.
	 */
	public void setKDFInterpretation(TSBECIESKDFInterpretation __fpc_newval__) 
	{
		FKDFInterpretation = __fpc_newval__;
	}

	public byte[] getKDFOptionalInfo() 
	{
		byte[] Result = new byte[0];
		Result = FKDFOptionalInfo;
		return Result;
	}

	public byte[] getMACOptionalInfo() 
	{
		byte[] Result = new byte[0];
		Result = FMACOptionalInfo;
		return Result;
	}

	public TElECKeyMaterial getKeyMaterial() 
	{
		TElECKeyMaterial Result = null;
		Result = FKeyMaterial;
		return Result;
	}

	public TElCustomCryptoProvider getCryptoProvider() 
	{
		TElCustomCryptoProvider Result = null;
		Result = FCryptoProvider;
		return Result;
	}

	public void setCryptoProvider(TElCustomCryptoProvider __fpc_newval__) 
	{
		FCryptoProvider = __fpc_newval__;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
		TElCustomCryptoProviderManager Result = null;
		Result = FCryptoProviderManager;
		return Result;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager __fpc_newval__) 
	{
		FCryptoProviderManager = __fpc_newval__;
	}

	public boolean getUseCofactor() 
	{
		boolean Result = false;
		Result = FUseCofactor;
		return Result;
	}

	/**
	 * Takes effect only when the curve's cofactor H is above 1.
	 */
	public void setUseCofactor(boolean __fpc_newval__) 
	{
		FUseCofactor = __fpc_newval__;
	}

	public boolean getBouncyCastleCompatible() 
	{
		boolean Result = false;
		Result = FBCCompatible;
		return Result;
	}

	/**
	 * Changes both the key agreement input and the MAC input, so both sides must set it alike.
	 */
	public void setBouncyCastleCompatible(boolean __fpc_newval__) 
	{
		FBCCompatible = __fpc_newval__;
	}

	/**
	 * Returns a copy, so changing the returned event does not change the handler stored here.
	 */
	public TSBProgressEvent getOnProgress() 
	{
		TSBProgressEvent Result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnProgress(TSBProgressEvent __fpc_newval__) 
	{
		__fpc_newval__.fpcDeepCopy(FOnProgress);
	}

	/**
	 * Intentionally empty; the static initializer calls it.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

	// rethrows checked stream exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so the original throwable, checked or not,
		// propagates unchanged; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}
}
