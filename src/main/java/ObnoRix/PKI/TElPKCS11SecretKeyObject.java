/*
 * Wraps a secret-key object on a token reached through the inherited module, session and handle,
 * and exposes its boolean usage flags and a checksum buffer as getters and setters. Each getter
 * either queries the token through TElPKCS11Utils or, when FUseCachedProperties is set, returns a
 * field filled by readProperties, so readProperties must run before cached reads mean anything.
 * Setters always write straight to the token and leave the cached fields unchanged. In compatible
 * mode the checksum, wrap-with-trusted and trusted values are never queried and fall back to empty
 * or false. The static create methods build instances through a procedure-variable object bound to
 * a class argument.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPKCS11SecretKeyObject extends TElPKCS11KeyObject 
{
	/**
	 * Snapshot fields, filled only by readProperties and read only when FUseCachedProperties is
	 * set; until readProperties runs, every boolean here stays false and FPropChecksum stays null.
	 */
	protected boolean FPropSensitive;
	protected boolean FPropCanEncrypt;
	protected boolean FPropCanDecrypt;
	protected boolean FPropCanSign;
	protected boolean FPropCanVerify;
	protected boolean FPropCanWrap;
	protected boolean FPropCanUnwrap;
	protected boolean FPropExtractable;
	protected boolean FPropAlwaysSensitive;
	protected boolean FPropNeverExtractable;
	protected byte[] FPropChecksum;
	protected boolean FPropWrapWithTrusted;
	protected boolean FPropTrusted;

	@Override
	protected void init() {
		// Fixes the object kind and the numeric class value 4 for every secret-key wrapper.
		FObjectType = TSBPKCS11ObjectType.otSecretKey;
		FObjectClass = 4L;
	}

	@Override
	protected void load() {
		// Adds nothing to the base load; the flags of this type are fetched by the getters or by
		// readProperties instead.
		super.load();
	}

	/**
	 * Empty override, so this type builds no key material of its own.
	 */
	@Override
	protected void createKeyMaterial()
	{
	}

	@Override
	protected java.lang.Class  getClassType() {
		java.lang.Class<? extends TElPKCS11Object>  result = null;
		result = TElPKCS11SecretKeyObject.class;
		return result;
	}

	public final boolean  getSensitive() {
		boolean  result = false;
		// The cached path skips the token entirely. The live path sends attribute 259 to
		// getBooleanAttribute with false as the default argument, and every boolean getter below
		// follows this shape with its own attribute number.
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, false );
		}
		else
		{
			result = FPropSensitive;
		}
		return result;
	}

	public final void  setSensitive(boolean Value) {
		// Writes to the token at once but does not touch FPropSensitive, so with caching on,
		// getSensitive keeps returning the old value until readProperties runs again; the other
		// setters behave the same way.
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, Value);
	}

	public final boolean  getCanEncrypt() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 260L, false );
		}
		else
		{
			result = FPropCanEncrypt;
		}
		return result;
	}

	public final void  setCanEncrypt(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 260L, Value);
	}

	public final boolean  getCanDecrypt() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, false );
		}
		else
		{
			result = FPropCanDecrypt;
		}
		return result;
	}

	public final void  setCanDecrypt(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, Value);
	}

	public final boolean  getCanSign() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, false );
		}
		else
		{
			result = FPropCanSign;
		}
		return result;
	}

	public final void  setCanSign(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, Value);
	}

	public final boolean  getCanVerify() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 266L, false );
		}
		else
		{
			result = FPropCanVerify;
		}
		return result;
	}

	public final void  setCanVerify(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 266L, Value);
	}

	public final boolean  getCanWrap() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 262L, false );
		}
		else
		{
			result = FPropCanWrap;
		}
		return result;
	}

	public final void  setCanWrap(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 262L, Value);
	}

	public final boolean  getCanUnwrap() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, false );
		}
		else
		{
			result = FPropCanUnwrap;
		}
		return result;
	}

	public final void  setCanUnwrap(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, Value);
	}

	public final boolean  getExtractable() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, false );
		}
		else
		{
			result = FPropExtractable;
		}
		return result;
	}

	public final void  setExtractable(boolean Value) {
		TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, Value);
	}

	/**
	 * Read-only here: no setter exists for attribute 357, nor for attribute 356 used by
	 * getNeverExtractable.
	 */
	public final boolean  getAlwaysSensitive() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 357L, false );
		}
		else
		{
			result = FPropAlwaysSensitive;
		}
		return result;
	}

	public final boolean  getNeverExtractable() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 356L, false );
		}
		else
		{
			result = FPropNeverExtractable;
		}
		return result;
	}

	public final byte[]  getChecksum() {
		// The empty initial value is always replaced. Live mode returns the token buffer, with an
		// empty array passed as the default. Compatible mode returns an empty array without a
		// token call. Cached mode returns FPropChecksum, which is null if readProperties never
		// ran.
		byte[]  result = new byte[0];
		if (!FUseCachedProperties)
		{
			if (!FCompatibleMode)
			{
				result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 144L, SBUtils.emptyArray());
			}
			else
			{
				result = SBUtils.emptyArray();
			}
		}
		else
		{
			result = FPropChecksum;
		}
		return result;
	}

	public final boolean  getWrapWithTrusted() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			if (!FCompatibleMode)
			{
				result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, false );
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = FPropWrapWithTrusted;
		}
		return result;
	}

	public final void  setWrapWithTrusted(boolean Value) {
		// In compatible mode the write is skipped without any error, and getWrapWithTrusted then
		// reports false; setTrusted follows the same rule.
		if (!FCompatibleMode)
		{
			TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, Value);
		}
	}

	public final boolean  getTrusted() {
		boolean  result = false;
		if (!FUseCachedProperties)
		{
			if (!FCompatibleMode)
			{
				result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 134L, false );
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = FPropTrusted;
		}
		return result;
	}

	public final void  setTrusted(boolean Value) {
		if (!FCompatibleMode)
		{
			TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 134L, Value);
		}
	}

	@Override
	public void Destroy() {
		// The checksum is passed through a one-element array so releaseArray can replace the slot.
		// The slot is then copied back into the field before the base Destroy runs.
		byte[][]
		arr = new byte[1][];
		system.fpc_initialize_array_dynarr(arr, 0);
		arr[0] = FPropChecksum;
		SBUtils.releaseArray(arr);
		FPropChecksum = arr[0];
		super.Destroy();
	}

	@Override
	public void readProperties()
	{
		// Base properties are read first. Each flag is then fetched once with the same attribute
		// numbers the live getters use, so cached and live reads agree at this moment.
		super.readProperties();
		FPropSensitive = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 259L, false );
		FPropCanEncrypt = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 260L, false );
		FPropCanDecrypt = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 261L, false );
		FPropCanSign = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 264L, false );
		FPropCanVerify = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 266L, false );
		FPropCanWrap = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 262L, false );
		FPropCanUnwrap = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 263L, false );
		FPropExtractable = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 354L, false );
		FPropAlwaysSensitive = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 357L, false );
		FPropNeverExtractable = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 356L, false );
		// The compatible branch stores the same values the live getters report in that mode, an
		// empty checksum and false for both trust flags, without querying the token.
		if (!FCompatibleMode)
		{
			FPropChecksum = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 144L, SBUtils.emptyArray());
			FPropWrapWithTrusted = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 528L, false );
			FPropTrusted = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 134L, false );
		}
		else
		{
			FPropChecksum = SBUtils.emptyArray();
			FPropWrapWithTrusted = false;
			FPropTrusted = false;
		}
	}

	public TElPKCS11SecretKeyObject ()
	{
		// Builds an instance with no module, session or handle; the no-argument create path uses
		// it.
		super();
	}

	public TElPKCS11SecretKeyObject (TElPKCS11Module Module, TElPKCS11SessionInfo Session,
		TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
	{
		// The module, session, slot, handle, compatible flag and crypto provider are all kept by
		// the base type, and every getter and setter here reads its state from there.
		super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
	}

	/**
	 * Target named in create(Class); the c parameter is unused and only gives the signature listed
	 * in that call's parameter-type array.
	 */
	public static TElPKCS11SecretKeyObject create__fpcvirtualclassmethod__(Class  c) {
		TElPKCS11SecretKeyObject  result = new TElPKCS11SecretKeyObject();
		return result;
	}

	/**
	 * Builds a procedure variable naming create__fpcvirtualclassmethod__ on c with a Class
	 * parameter, copies it into procvar with fpcDeepCopy, then invokes it. The instance therefore
	 * comes from whatever method that binding resolves, not from a direct constructor call.
	 */
	public static TElPKCS11SecretKeyObject create(Class  c) {
		CreateNoArgsProcVar
		procvar = new CreateNoArgsProcVar();
		((CreateNoArgsProcVar)new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{java.lang.Class.class})).fpcDeepCopy(procvar);
		TElPKCS11SecretKeyObject  result = procvar.invoke();
		return result;
	}

	public static TElPKCS11SecretKeyObject create__fpcvirtualclassmethod__(Class  c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
		TElPKCS11SecretKeyObject  result = new TElPKCS11SecretKeyObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
		return result;
	}

	/**
	 * Same indirection as create(Class). The parameter-type array lists the seven types in the
	 * same order as the matching create__fpcvirtualclassmethod__ signature.
	 */
	public static TElPKCS11SecretKeyObject create(Class  c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
		CreateArgsProcVar
		procvar = new CreateArgsProcVar();
		((CreateArgsProcVar)new CreateArgsProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{java.lang.Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class})).fpcDeepCopy(procvar);
		TElPKCS11SecretKeyObject  result = procvar.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
		return result;
	}

	static {
		// Runs the empty typed-constant helper once when the class loads.
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() {
	}

	/**
	 * Typed wrapper whose invoke casts the untyped result of invokeObjectFunc to
	 * TElPKCS11SecretKeyObject; a non-null result of any other type would fail at this cast with
	 * ClassCastException.
	 */
	private static final class CreateNoArgsProcVar extends FpcBaseProcVarType {
		public CreateNoArgsProcVar(Object inst, String methodName, java.lang.Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateNoArgsProcVar(TMethod meth) { super(meth); }
		public CreateNoArgsProcVar() {}
		public final TElPKCS11SecretKeyObject  invoke() {
			TElPKCS11SecretKeyObject  result = null;
			result = (TElPKCS11SecretKeyObject) invokeObjectFunc(new Object[] {});
			return result;
		}
	}
	private static final class CreateArgsProcVar extends FpcBaseProcVarType {
		public CreateArgsProcVar(Object inst, String methodName, java.lang.Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateArgsProcVar(TMethod meth) { super(meth); }
		public CreateArgsProcVar() {}
		public final TElPKCS11SecretKeyObject  invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) {
			TElPKCS11SecretKeyObject  result = null;
			// Handle and CompatibleMode are boxed to Long and Boolean when placed in the Object
			// array.
			result = (TElPKCS11SecretKeyObject) invokeObjectFunc(new Object[] {Module, Session, Slot, Handle, CompatibleMode, CryptoProvider});
			return result;
		}
	}
}
