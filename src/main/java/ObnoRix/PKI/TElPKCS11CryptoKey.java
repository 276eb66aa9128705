package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TSBProgressFunc;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.freepascal.rtl.TObject;

/**
 * A key held on a PKCS#11 token: the private (or secret) key object FHandle and, for a key pair,
 * the public key object FPubHandle, in the session FSessionHandle of the provider's module. The
 * key's values are read from the token's attributes; generate and the imports create the token
 * objects (session objects, or token objects when SB_KEYPROP_PKCS11_PERSISTENT is set). Objects the
 * key created for itself are destroyed when it is dropped, unless they are persistent or the
 * caller asked for them to stay (SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT).
 */
public class TElPKCS11CryptoKey extends TElCustomCryptoKey
{
	protected int FAlgorithm;
	protected long FSessionHandle;
	protected long FHandle;
	protected long FPubHandle;
	protected byte[] FKeyID;
	protected boolean FDisposeTokenObject;
	protected TElPKCS11CryptoKeyContainer FKeyContainer;

	public TElPKCS11CryptoKey(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
		// reset leaves FSessionHandle and FAlgorithm alone.
		reset();
	}

	@Override
	public void reset()
	{
		// Only the handles are forgotten here. The token objects are left in place, and removing
		// them is dropObject's job.
		FHandle = 0;
		FPubHandle = 0;
		FKeyID = new byte[0];
		FDisposeTokenObject = false;
	}

	@Override
	public void Destroy()
	{
		dropObject();
		super.Destroy();
	}

	protected final TElPKCS11CryptoProvider getProvider()
	{
		return (TElPKCS11CryptoProvider) FCryptoProvider;
	}

	protected final TElPKCS11Module getModule()
	{
		if (getProvider().FModule == null)
			throw new EElPKCS11CryptoProviderError(88105, "PKCS#11 module not found");
		return getProvider().FModule;
	}

	protected final TElPKCS11SessionInfo getSession()
	{
		TElPKCS11SessionInfo result = getModule().getSessionByHandle(FSessionHandle);
		if (result == null)
			throw new EElPKCS11CryptoProviderError(88104, "PKCS#11 session not found");
		return result;
	}

	/**
	 * Destroys the objects the key created for itself, then forgets the handles.
	 */
	protected final void dropObject()
	{
		// If the module is gone, the objects are not destroyed, but the handles are still
		// forgotten.
		if (FDisposeTokenObject && getProvider().FModule != null)
		{
			destroy(FHandle);
			// The public handle equals FHandle after importPublic, and is then destroyed only
			// once.
			if (FPubHandle != 0 && FPubHandle != FHandle)
				destroy(FPubHandle);
		}
		// The key ID survives the drop, so the next generate or import still writes it as CKA_ID.
		byte[] id = FKeyID;
		reset();
		FKeyID = id;
	}

	/** Removes a token object, with its wrapper when the session lists it. */
	protected final void destroy(long Handle)
	{
		TElPKCS11SessionInfo sess = getModule().getSessionByHandle(FSessionHandle);
		// When the session lists the object, it is removed through the session so its wrapper list
		// stays in step. Otherwise C_DestroyObject is called directly.
		if (sess != null && sess.getObjectByHandle(Handle) != null)
			sess.removeObjectByHandle(Handle);
		else
			SBPKCS11Base.c_DestroyObject(getModule().getHLib(), FSessionHandle, Handle);
	}

	/**
	 * A key for the public key object of the pair, or null when there is no separate one.
	 */
	protected final TElCustomCryptoKey getPublic()
	{
		if (FPubHandle == 0 || FPubHandle == FHandle)
			return null;
		// Both handles name the public object, so publicHandle and getBits read it.
		TElPKCS11CryptoKey result = (TElPKCS11CryptoKey) FCryptoProvider.createKey(FAlgorithm, 0, null);
		result.FSessionHandle = FSessionHandle;
		result.FHandle = FPubHandle;
		result.FPubHandle = FPubHandle;
		return result;
	}

	protected final byte[] attribute(long Handle, long Attribute)
	{
		return TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, getModule(), FSessionHandle, Handle, Attribute, SBUtils.emptyArray());
	}

	/** The public object when there is one, else the key object. */
	protected final long publicHandle()
	{
		return FPubHandle != 0 ? FPubHandle : FHandle;
	}

	protected final long objectClass()
	{
		// -1 when there is no object or no CKA_CLASS.
		return FHandle == 0 ? -1 : TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, getModule(), FSessionHandle, FHandle, SBPKCS11Common.SB_CKA_CLASS, -1);
	}

	@Override
	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	/**
	 * RSA and DSA keys count the bits of the modulus or prime, secret keys those of the value; an
	 * EC key's size is the one TElPKCS11ECParamsDirectory knows for its curve.
	 */
	@Override
	public int getBits()
	{
		if (FHandle == 0)
			return 0;
		switch (FAlgorithm)
		{
			case 29697:
				// The attribute is read as unsigned. For example, a 256-byte modulus with its top
				// bit set gives 2048.
				return new BigInteger(1, attribute(publicHandle(), SBPKCS11Common.SB_CKA_MODULUS)).bitLength();
			case 29698:
				return new BigInteger(1, attribute(publicHandle(), SBPKCS11Common.SB_CKA_PRIME)).bitLength();
			case 29701:
			case 29702:
				return SBCryptoProvPKCS11.pkcs11ECParamsDirectory().getKeyBits(attribute(publicHandle(), SBPKCS11Common.SB_CKA_EC_PARAMS));
			default:
				// CKA_VALUE_LEN counts bytes. For example, 32 becomes 256 bits.
				return (int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, getModule(), FSessionHandle, FHandle, SBPKCS11Common.SB_CKA_VALUE_LEN, 0) << 3;
		}
	}

	@Override
	public boolean getIsSecret()
	{
		long cls = objectClass();
		// 3 and 4 are the PKCS#11 private and secret key classes.
		return cls == 3 || cls == 4;
	}

	@Override
	public boolean getIsExportable()
	{
		// A public key is always exportable.
		if (!getIsSecret())
			return true;
		// The defaults are not extractable and sensitive, so a missing attribute blocks export.
		return TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, getModule(), FSessionHandle, FHandle, SBPKCS11Common.SB_CKA_EXTRACTABLE, false)
			&& !TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, getModule(), FSessionHandle, FHandle, SBPKCS11Common.SB_CKA_SENSITIVE, true);
	}

	@Override
	public byte[] getValue()
	{
		if (!getIsExportable())
			throw new EElPKCS11CryptoProviderError(88107, "Failed to export secret key");
		return attribute(FHandle, SBPKCS11Common.SB_CKA_VALUE);
	}

	@Override
	public byte[] getKeyProp(byte[] PropID, byte[] Default)
	{
		// The handle properties are answered even when there is no object.
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE)))
			return SBCryptoProvUtils.getBufferFromInt64(FHandle);
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE)))
			return SBCryptoProvUtils.getBufferFromInt64(FPubHandle);
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SESSION_HANDLE)))
			return SBCryptoProvUtils.getBufferFromInt64(FSessionHandle);
		// With no object, only the key ID is available. Every other property gives Default.
		if (FHandle == 0)
			return SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID)) ? SBUtils.cloneArray(FKeyID) : Default;
		// Parallel to ids below. Column 0 is read from the public object, 1 and 2 from the key
		// object.
		long[][] props = {
			{1, SBPKCS11Common.SB_CKA_ID}, {1, SBPKCS11Common.SB_CKA_LABEL}, {1, SBPKCS11Common.SB_CKA_SUBJECT},
			{0, SBPKCS11Common.SB_CKA_MODULUS}, {0, SBPKCS11Common.SB_CKA_PUBLIC_EXPONENT}, {2, SBPKCS11Common.SB_CKA_PRIVATE_EXPONENT},
			{0, SBPKCS11Common.SB_CKA_PRIME}, {0, SBPKCS11Common.SB_CKA_SUBPRIME}, {0, SBPKCS11Common.SB_CKA_BASE}, {0, SBPKCS11Common.SB_CKA_VALUE}};
		TByteArrayConst[] ids = {SBCryptoProv.SB_KEYPROP_ID, SBCryptoProv.SB_KEYPROP_LABEL, SBCryptoProv.SB_KEYPROP_SUBJECT,
			SBCryptoProv.SB_KEYPROP_RSA_M, SBCryptoProv.SB_KEYPROP_RSA_E, SBCryptoProv.SB_KEYPROP_RSA_D,
			SBCryptoProv.SB_KEYPROP_DSA_P, SBCryptoProv.SB_KEYPROP_DSA_Q, SBCryptoProv.SB_KEYPROP_DSA_G, SBCryptoProv.SB_KEYPROP_DSA_Y};
		for (int i = 0; i < ids.length; i++)
			if (SBUtils.compareContent(PropID, TByteArrayConst.assign(ids[i])))
				return attribute(props[i][0] == 0 ? publicHandle() : FHandle, props[i][1]);
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE)))
		{
			// CKA_EC_PARAMS holds the curve's OBJECT IDENTIFIER; the property is its content
			byte[] p = attribute(publicHandle(), SBPKCS11Common.SB_CKA_EC_PARAMS);
			// Strips the 06 tag and a one-byte length. For example, 06 05 plus five bytes gives
			// those five bytes. Only short-form lengths (under 128) are handled.
			return p.length > 2 && p[0] == 6 ? SBUtils.cloneArray(p, 2, p.length - 2) : Default;
		}
		// CKA_EC_POINT holds the point inside a DER OCTET STRING, which is unwrapped here.
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_Q)))
			return ASN1OctetString.getInstance(attribute(publicHandle(), SBPKCS11Common.SB_CKA_EC_POINT)).getOctets();
		return Default;
	}

	@Override
	public void setKeyProp(byte[] PropID, byte[] Value)
	{
		if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE)))
		{
			// The old objects are dropped before a new handle is set. That also clears FPubHandle,
			// so set the public handle after this one.
			dropObject();
			FHandle = SBCryptoProvUtils.getInt64PropFromBuffer(Value, 0);
		}
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE)))
			FPubHandle = SBCryptoProvUtils.getInt64PropFromBuffer(Value, 0);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SESSION_HANDLE)))
			FSessionHandle = SBCryptoProvUtils.getInt64PropFromBuffer(Value, 0);
		else if (SBUtils.compareContent(PropID, TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID)))
			FKeyID = SBUtils.cloneArray(Value);
		else
			throw new EElPKCS11CryptoProviderError(88082, "Unsupported property (%s)", SBUtils.binaryToString(PropID));
	}

	@Override
	public TElCustomCryptoKey clone(TElCPParameters Params)
	{
		// Both keys then name the same token objects in the same session.
		TElPKCS11CryptoKey result = (TElPKCS11CryptoKey) FCryptoProvider.createKey(FAlgorithm, 0, Params);
		result.FSessionHandle = FSessionHandle;
		result.FHandle = FHandle;
		result.FPubHandle = FPubHandle;
		result.FKeyID = SBUtils.cloneArray(FKeyID);
		return result;
	}

	static byte[] param(TElCPParameters Params, TByteArrayConst Specific, TByteArrayConst General, byte[] Default)
	{
		// The specific property comes first, then the general one. An empty value counts as
		// absent.
		byte[] v = SBCryptoProvUtils.getBufferTypeParameter(Params, TByteArrayConst.assign(Specific), SBUtils.emptyArray());
		if (v.length == 0 && General != null)
			v = SBCryptoProvUtils.getBufferTypeParameter(Params, TByteArrayConst.assign(General), SBUtils.emptyArray());
		return v.length == 0 ? Default : v;
	}

	static boolean flag(TElCPParameters Params, TByteArrayConst Id, boolean Default)
	{
		return SBCryptoProvUtils.getBoolFromBuffer(param(Params, Id, null, null), Default);
	}

	/**
	 * The attributes both objects of a pair carry (ID, label; subject on the private one) and the
	 * ones naming the key's use; frame.Attrs is the private key's list when frame.Sensitive is set.
	 */
	static void addKeyAttributes(SBCryptoProvPKCS11_fpcNestedvarsClosure406 frame, TElCPParameters Params, boolean Private)
	{
		TElPKCS11CryptoKey key = frame.owner;
		// Without a parameter, the ID kept across dropObject is used.
		byte[] id = param(Params, SBCryptoProv.SB_KEYPROP_PKCS11_ID, SBCryptoProv.SB_KEYPROP_ID, key.FKeyID);
		byte[] label = param(Params, SBCryptoProv.SB_KEYPROP_PKCS11_LABEL, SBCryptoProv.SB_KEYPROP_LABEL, SBUtils.emptyArray());
		byte[] subject = param(Params, SBCryptoProv.SB_KEYPROP_PKCS11_SUBJECT, SBCryptoProv.SB_KEYPROP_SUBJECT, SBUtils.emptyArray());
		// Empty values are left out rather than written empty.
		if (id.length > 0)
			frame.Attrs.add(SBPKCS11Common.SB_CKA_ID, id);
		if (label.length > 0)
			frame.Attrs.add(SBPKCS11Common.SB_CKA_LABEL, label);
		boolean rsa = key.FAlgorithm == 29697;
		if (Private)
		{
			if (subject.length > 0)
				frame.Attrs.add(SBPKCS11Common.SB_CKA_SUBJECT, subject);
			frame.Attrs.add(SBPKCS11Common.SB_CKA_SENSITIVE, frame.Sensitive);
			// Extractable is always the opposite of sensitive.
			frame.Attrs.add(SBPKCS11Common.SB_CKA_EXTRACTABLE, !frame.Sensitive);
			frame.Attrs.add(SBPKCS11Common.SB_CKA_SIGN, true);
			if (rsa)
				frame.Attrs.add(SBPKCS11Common.SB_CKA_DECRYPT, true);
		}
		else
		{
			frame.Attrs.add(SBPKCS11Common.SB_CKA_VERIFY, true);
			if (rsa)
				frame.Attrs.add(SBPKCS11Common.SB_CKA_ENCRYPT, true);
		}
	}

	protected final SBCryptoProvPKCS11_fpcNestedvarsClosure406 newFrame(boolean Sensitive)
	{
		TElPKCS11Module mod = getModule();
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 frame = new SBCryptoProvPKCS11_fpcNestedvarsClosure406();
		frame.owner = this;
		frame.Sensitive = Sensitive;
		frame.Attrs = new TElPKCS11AttributeList(mod.getPlatformAlignment(), mod.getPlatformPointerSize(), mod.getPlatformLongIntSize());
		return frame;
	}

	/** A CK_ATTRIBUTE array in native memory, for the caller to free. */
	static JNI$Pointer template(TElPKCS11AttributeList Attrs)
	{
		// Two passes: the first, with a null pointer, only reports the size. The second fills the
		// buffer.
		int[] size = {0};
		Attrs.serialize(JNI$Pointer.getNull(), size);
		JNI$Pointer result = JNI$Pointer.getInstance(new byte[size[0]]);
		Attrs.serialize(result, size);
		return result;
	}

	/** The curve's OBJECT IDENTIFIER as CKA_EC_PARAMS holds it. */
	static byte[] curveParams(byte[] CurveOID)
	{
		if (CurveOID == null || CurveOID.length == 0)
			throw new EElPKCS11CryptoProviderError(88070, "Invalid key material");
		return SBASN1.writeOID(CurveOID);
	}

	/**
	 * Generates a key pair on the token (C_GenerateKeyPair): RSA of Bits bits with the options'
	 * public exponent, DSA, or EC on the curve SB_KEYPROP_EC_CURVE.
	 */
	@Override
	public void generate(int Bits, TElCPParameters Params, TSBProgressFunc ProgressFunc, TObject ProgressData)
	{
		dropObject();
		TElPKCS11Module mod = getModule();
		// By default these are session objects. Persistent ones become token objects.
		boolean token = flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT, false);
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 pub = newFrame(false);
		// The private key is sensitive unless a parameter turns it off.
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 priv = newFrame(flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE, true));
		SB_CK_MECHANISM mech = new SB_CK_MECHANISM(mod.getPlatformAlignment(), mod.getPlatformPointerSize(), mod.getPlatformLongIntSize());
		JNI$Pointer pPub = null;
		JNI$Pointer pPriv = null;
		try
		{
			// Operation 11 is key generation. An algorithm without a generation row throws as
			// unsupported.
			mech.mechanism = TElPKCS11CryptoContext.mechanism(FAlgorithm, 0, 11);
			pub.Attrs.add(SBPKCS11Common.SB_CKA_TOKEN, token);
			priv.Attrs.add(SBPKCS11Common.SB_CKA_TOKEN, token);
			priv.Attrs.add(SBPKCS11Common.SB_CKA_PRIVATE, flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_PRIVATE, true));
			// Any algorithm other than RSA or DSA is treated as EC. A missing curve makes
			// curveParams throw.
			if (FAlgorithm == 29697)
			{
				pub.Attrs.add(SBPKCS11Common.SB_CKA_MODULUS_BITS, (long) Bits);
				// The exponent comes from the provider options, never from Params.
				pub.Attrs.add(SBPKCS11Common.SB_CKA_PUBLIC_EXPONENT, ((TElPKCS11CryptoProviderOptions) getProvider().getOptions()).FDefRSAPublicExponent);
			}
			else if (FAlgorithm == 29698)
			{
				// Missing DSA parameters are passed as empty values.
				pub.Attrs.add(SBPKCS11Common.SB_CKA_PRIME, param(Params, SBCryptoProv.SB_KEYPROP_DSA_P, null, SBUtils.emptyArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_SUBPRIME, param(Params, SBCryptoProv.SB_KEYPROP_DSA_Q, null, SBUtils.emptyArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_BASE, param(Params, SBCryptoProv.SB_KEYPROP_DSA_G, null, SBUtils.emptyArray()));
			}
			else
				pub.Attrs.add(SBPKCS11Common.SB_CKA_EC_PARAMS, curveParams(param(Params, SBCryptoProv.SB_KEYPROP_EC_CURVE, null, null)));
			addKeyAttributes(pub, Params, false);
			addKeyAttributes(priv, Params, true);
			pPub = template(pub.Attrs);
			pPriv = template(priv.Attrs);
			long[] hPub = {0};
			long[] hPriv = {0};
			// The critical section serializes module calls across threads.
			getProvider().enterCS();
			try
			{
				SBPKCS11Base.pkcs11CheckError(mod.getHLib(), 59, SBPKCS11Base.c_GenerateKeyPair(mod.getHLib(), FSessionHandle, mech.getPointer(),
					pPub, pub.Attrs.getCount(), pPriv, priv.Attrs.getCount(), hPub, hPriv));
			}
			finally
			{
				getProvider().leaveCS();
			}
			// The handles are set only after the call succeeds. On error, pkcs11CheckError throws
			// and the key stays empty.
			FHandle = hPriv[0];
			FPubHandle = hPub[0];
			// Persistent objects are never destroyed by the key, and neither are objects created
			// with CREATE_FREE_OBJECT.
			FDisposeTokenObject = !token && !flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT, false);
		}
		finally
		{
			// The native templates are freed whether the call succeeded or failed.
			if (pPub != null)
				pPub.free();
			if (pPriv != null)
				pPriv.free();
			Object[] refs = {mech, pub.Attrs, priv.Attrs};
			for (int i = 0; i < refs.length; i++)
				SBUtils.freeAndNil(new Object[] {refs[i]});
		}
	}

	/**
	 * Creates one key object through the session, which lists it (class, token and private flags
	 * are the session's to set).
	 */
	protected final long createObject(TSBPKCS11ObjectType Type, boolean Token, boolean Private, TElPKCS11AttributeList Attrs)
	{
		TElPKCS11SessionInfo sess = getSession();
		getProvider().enterCS();
		try
		{
			return sess.getObject(sess.addObject(Type, Token, Private, true, Attrs)).getHandle();
		}
		finally
		{
			getProvider().leaveCS();
		}
	}

	static ASN1Sequence privateKeySequence(byte[] Blob) throws java.io.IOException
	{
		ASN1Sequence seq = ASN1Sequence.getInstance(Blob);
		// PKCS#8 has an AlgorithmIdentifier SEQUENCE as its second element. PKCS#1 and SEC1 keys
		// have an INTEGER or OCTET STRING there instead.
		if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence)
			seq = ASN1Sequence.getInstance(PrivateKeyInfo.getInstance(seq).parsePrivateKey());
		return seq;
	}

	/**
	 * Puts a private key on the token: a PKCS#1 RSA key or a SEC1 EC key (either also inside
	 * PKCS#8), with a public key object beside it unless SB_KEYPROP_PKCS11_CREATE_PUBLIC is off.
	 */
	@Override
	public void importSecret(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params)
	{
		dropObject();
		boolean token = flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT, false);
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 pub = newFrame(false);
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 priv = newFrame(flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE, true));
		try
		{
			ASN1Sequence seq = privateKeySequence(SBUtils.cloneArray(Buffer, StartIndex, Count));
			if (FAlgorithm == 29697)
			{
				RSAPrivateKey k = RSAPrivateKey.getInstance(seq);
				// Index i maps to MODULUS for 0 and MODULUS+i+1 after that, skipping MODULUS+1.
				// For example, i=2, the private exponent, lands on 0x123.
				BigInteger[] v = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
					k.getExponent1(), k.getExponent2(), k.getCoefficient()};
				// CKA_MODULUS, then CKA_PUBLIC_EXPONENT .. CKA_COEFFICIENT (0x122 .. 0x128)
				for (int i = 0; i < v.length; i++)
					priv.Attrs.add(SBPKCS11Common.SB_CKA_MODULUS + (i == 0 ? 0 : i + 1), SBCryptoProvPKCS11.trimParam(v[i].toByteArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_MODULUS, SBCryptoProvPKCS11.trimParam(v[0].toByteArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_PUBLIC_EXPONENT, SBCryptoProvPKCS11.trimParam(v[1].toByteArray()));
				// 0 and 3 are the PKCS#11 key types for RSA and EC.
				priv.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 0L);
				pub.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 0L);
			}
			else if (FAlgorithm == 29701 || FAlgorithm == 29702)
			{
				org.bouncycastle.asn1.sec.ECPrivateKey k = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(seq);
				byte[] curve = param(Params, SBCryptoProv.SB_KEYPROP_EC_CURVE, null, null);
				// The curve parameter wins over the key's own. Without either, or with explicit
				// parameters in the key, curveParams throws.
				byte[] ecParams = curve == null && k.getParametersObject() instanceof ASN1ObjectIdentifier
					? k.getParametersObject().getEncoded() : curveParams(curve);
				// Only named curves resolve here. The curve is needed only when the key carries no
				// public point.
				X9ECParameters x9 = org.bouncycastle.asn1.x9.ECNamedCurveTable.getByOID(ASN1ObjectIdentifier.getInstance(ecParams));
				// When the key has no public point, it is computed as d·G, uncompressed.
				byte[] point = k.getPublicKey() != null ? k.getPublicKey().getOctets() : x9.getG().multiply(k.getKey()).getEncoded(false);
				priv.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 3L);
				priv.Attrs.add(SBPKCS11Common.SB_CKA_EC_PARAMS, ecParams);
				priv.Attrs.add(SBPKCS11Common.SB_CKA_VALUE, SBCryptoProvPKCS11.trimParam(k.getKey().toByteArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 3L);
				pub.Attrs.add(SBPKCS11Common.SB_CKA_EC_PARAMS, ecParams);
				// The point is wrapped in a DER OCTET STRING, the form getKeyProp unwraps.
				pub.Attrs.add(SBPKCS11Common.SB_CKA_EC_POINT, new DEROctetString(point).getEncoded());
			}
			else
				throw new EElPKCS11CryptoProviderError(88085, "Unsupported key material");
			addKeyAttributes(priv, Params, true);
			addKeyAttributes(pub, Params, false);
			FHandle = createObject(TSBPKCS11ObjectType.otPrivateKey, token, flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_PRIVATE, true), priv.Attrs);
			// A public object is created beside the private one unless the parameter turns it off.
			// It is never marked private.
			if (flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_PUBLIC, true))
				FPubHandle = createObject(TSBPKCS11ObjectType.otPublicKey, token, false, pub.Attrs);
			FDisposeTokenObject = !token && !flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT, false);
		}
		catch (java.io.IOException e)
		{
			// Any parse failure becomes 88070.
			throw new EElPKCS11CryptoProviderError(88070, "Invalid key material", e);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {pub.Attrs});
			SBUtils.freeAndNil(new Object[] {priv.Attrs});
		}
	}

	/**
	 * Puts a public key on the token: an RSAPublicKey or SubjectPublicKeyInfo for RSA, the encoded
	 * point for EC (curve SB_KEYPROP_EC_CURVE).
	 */
	@Override
	public void importPublic(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params)
	{
		dropObject();
		boolean token = flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT, false);
		SBCryptoProvPKCS11_fpcNestedvarsClosure406 pub = newFrame(false);
		try
		{
			byte[] blob = SBUtils.cloneArray(Buffer, StartIndex, Count);
			if (FAlgorithm == 29697)
			{
				ASN1Sequence seq = ASN1Sequence.getInstance(blob);
				// A SubjectPublicKeyInfo starts with an AlgorithmIdentifier SEQUENCE, a bare
				// RSAPublicKey with an INTEGER.
				RSAPublicKey k = seq.getObjectAt(0) instanceof ASN1Sequence
					? RSAPublicKey.getInstance(SubjectPublicKeyInfo.getInstance(seq).parsePublicKey()) : RSAPublicKey.getInstance(seq);
				pub.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 0L);
				pub.Attrs.add(SBPKCS11Common.SB_CKA_MODULUS, SBCryptoProvPKCS11.trimParam(k.getModulus().toByteArray()));
				pub.Attrs.add(SBPKCS11Common.SB_CKA_PUBLIC_EXPONENT, SBCryptoProvPKCS11.trimParam(k.getPublicExponent().toByteArray()));
			}
			else if (FAlgorithm == 29701 || FAlgorithm == 29702)
			{
				pub.Attrs.add(SBPKCS11Common.SB_CKA_KEY_TYPE, 3L);
				pub.Attrs.add(SBPKCS11Common.SB_CKA_EC_PARAMS, curveParams(param(Params, SBCryptoProv.SB_KEYPROP_EC_CURVE, null, null)));
				// The buffer is taken as the encoded point and wrapped for CKA_EC_POINT.
				pub.Attrs.add(SBPKCS11Common.SB_CKA_EC_POINT, new DEROctetString(blob).getEncoded());
			}
			else
				throw new EElPKCS11CryptoProviderError(88085, "Unsupported key material");
			addKeyAttributes(pub, Params, false);
			FHandle = createObject(TSBPKCS11ObjectType.otPublicKey, token, false, pub.Attrs);
			// One object serves as both halves. getPublic then gives null, and dropObject destroys
			// it once.
			FPubHandle = FHandle;
			FDisposeTokenObject = !token && !flag(Params, SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT, false);
		}
		catch (java.io.IOException e)
		{
			throw new EElPKCS11CryptoProviderError(88070, "Invalid key material", e);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {pub.Attrs});
		}
	}

	/**
	 * The public key: a SubjectPublicKeyInfo for RSA, the encoded point for EC.
	 */
	@Override
	public void exportPublic(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params)
	{
		byte[] blob;
		try
		{
			// For EC, the output is the unwrapped point that SB_KEYPROP_EC_Q gives.
			if (FAlgorithm == 29697)
				blob = new SubjectPublicKeyInfo(new AlgorithmIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption,
					DERNull.INSTANCE), new RSAPublicKey(new BigInteger(1, attribute(publicHandle(), SBPKCS11Common.SB_CKA_MODULUS)),
					new BigInteger(1, attribute(publicHandle(), SBPKCS11Common.SB_CKA_PUBLIC_EXPONENT)))).getEncoded("DER");
			else if (FAlgorithm == 29701 || FAlgorithm == 29702)
				blob = getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_Q), null);
			else
				throw new EElPKCS11CryptoProviderError(88085, "Unsupported key material");
		}
		catch (java.io.IOException e)
		{
			throw new EElPKCS11CryptoProviderError(88094, "Primitive operation failed", e);
		}
		output(blob, Buffer, StartIndex, Size);
	}

	/**
	 * The private key, when the token lets it out: PKCS#1 for RSA, SEC1 for EC.
	 */
	@Override
	public void exportSecret(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params)
	{
		// Only keys the token marks extractable and not sensitive get past this.
		if (!getIsExportable())
			throw new EElPKCS11CryptoProviderError(88107, "Failed to export secret key");
		byte[] blob;
		try
		{
			if (FAlgorithm == 29697)
			{
				BigInteger[] v = new BigInteger[8];
				// Same attribute mapping as importSecret, read back as unsigned.
				for (int i = 0; i < v.length; i++)
					v[i] = new BigInteger(1, attribute(FHandle, SBPKCS11Common.SB_CKA_MODULUS + (i == 0 ? 0 : i + 1)));
				blob = new RSAPrivateKey(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]).getEncoded("DER");
			}
			else if (FAlgorithm == 29701 || FAlgorithm == 29702)
			{
				ASN1Primitive curve = ASN1Primitive.fromByteArray(attribute(FHandle, SBPKCS11Common.SB_CKA_EC_PARAMS));
				BigInteger d = new BigInteger(1, attribute(FHandle, SBPKCS11Common.SB_CKA_VALUE));
				// CKA_EC_PARAMS must be a named-curve OID. d is encoded to the curve order's bit
				// length.
				blob = new org.bouncycastle.asn1.sec.ECPrivateKey(X9ECParameters.getInstance(
					org.bouncycastle.asn1.x9.ECNamedCurveTable.getByOID((ASN1ObjectIdentifier) curve)).getN().bitLength(), d, (ASN1Encodable) curve).getEncoded("DER");
			}
			else
				throw new EElPKCS11CryptoProviderError(88085, "Unsupported key material");
		}
		catch (java.io.IOException e)
		{
			throw new EElPKCS11CryptoProviderError(88094, "Primitive operation failed", e);
		}
		output(blob, Buffer, StartIndex, Size);
	}
}
