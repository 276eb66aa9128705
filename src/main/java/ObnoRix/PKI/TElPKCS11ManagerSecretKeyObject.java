/*
 * Holds the eight boolean usage flags of a PKCS#11 secret key object: decrypt, encrypt,
 * extractable, sensitive, sign, wrap, unwrap and verify. loadProperties fills these flags after
 * the base key properties are loaded. Both constructors allocate every flag as a TSBBoolean.
 * Getters hand out copies, and setters copy into the held instance, so each field object keeps its
 * identity after construction.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TSBBoolean;

public class TElPKCS11ManagerSecretKeyObject extends TElPKCS11ManagerKeyObject
{
	/**
	 * Base key properties are read first. Then each flag is read by its numeric attribute code,
	 * with false as the second argument. The field object itself is passed in, so it must already
	 * exist, and both constructors make sure of that.
	 */
	protected void loadProperties()
	{
		super.loadProperties();
		readBoolAttribute(261L, false, FDecrypt); // CKA_DECRYPT
		readBoolAttribute(260L, false, FEncrypt); // CKA_ENCRYPT
		readBoolAttribute(354L, false, FExtractable); // CKA_EXTRACTABLE
		readBoolAttribute(259L, false, FSensitive); // CKA_SENSITIVE
		readBoolAttribute(264L, false, FSign); // CKA_SIGN
		readBoolAttribute(262L, false, FWrap); // CKA_WRAP
		readBoolAttribute(263L, false, FUnwrap); // CKA_UNWRAP
		readBoolAttribute(266L, false, FVerify); // CKA_VERIFY
	}
	
	protected TSBBoolean FDecrypt;
	/**
	 * Returns a new TSBBoolean filled by fpcDeepCopy, so changing the returned value leaves the
	 * stored flag untouched. The other getters follow the same pattern.
	 */
	public ObnoRix.Base.TSBBoolean getDecrypt()
	{
		TSBBoolean result = new TSBBoolean();
		FDecrypt.fpcDeepCopy(result);
		return result;
	}
	/**
	 * Copies into the existing field instead of replacing it, which keeps the instance that
	 * loadProperties is given. A null newValue throws NullPointerException. The other setters
	 * behave the same way.
	 */
	public void setDecrypt(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FDecrypt);
	}
	
	protected TSBBoolean FEncrypt;
	public ObnoRix.Base.TSBBoolean getEncrypt()
	{
		TSBBoolean result = new TSBBoolean();
		FEncrypt.fpcDeepCopy(result);
		return result;
	}
	public void setEncrypt(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FEncrypt);
	}
	
	protected TSBBoolean FExtractable;
	public ObnoRix.Base.TSBBoolean getExtractable()
	{
		TSBBoolean result = new TSBBoolean();
		FExtractable.fpcDeepCopy(result);
		return result;
	}
	public void setExtractable(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FExtractable);
	}
	
	protected TSBBoolean FSensitive;
	public ObnoRix.Base.TSBBoolean getSensitive()
	{
		TSBBoolean result = new TSBBoolean();
		FSensitive.fpcDeepCopy(result);
		return result;
	}
	public void setSensitive(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FSensitive);
	}
	
	protected TSBBoolean FSign;
	public ObnoRix.Base.TSBBoolean getSign()
	{
		TSBBoolean result = new TSBBoolean();
		FSign.fpcDeepCopy(result);
		return result;
	}
	public void setSign(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FSign);
	}
	
	protected TSBBoolean FUnwrap;
	public ObnoRix.Base.TSBBoolean getUnwrap()
	{
		TSBBoolean result = new TSBBoolean();
		FUnwrap.fpcDeepCopy(result);
		return result;
	}
	public void setUnwrap(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FUnwrap);
	}
	
	protected TSBBoolean FVerify;
	public ObnoRix.Base.TSBBoolean getVerify()
	{
		TSBBoolean result = new TSBBoolean();
		FVerify.fpcDeepCopy(result);
		return result;
	}
	public void setVerify(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FVerify);
	}
	
	protected TSBBoolean FWrap;
	public ObnoRix.Base.TSBBoolean getWrap()
	{
		TSBBoolean result = new TSBBoolean();
		FWrap.fpcDeepCopy(result);
		return result;
	}
	public void setWrap(TSBBoolean newValue)
	{
		newValue.fpcDeepCopy(FWrap);
	}

	
	
	/**
	 * Passes Owner to the base constructor, then allocates every flag so the accessors and
	 * loadProperties never dereference a null field.
	 */
	public TElPKCS11ManagerSecretKeyObject (TElPKCS11Manager Owner)
	{
		super(Owner);
		FDecrypt = new TSBBoolean();
		FEncrypt = new TSBBoolean();
		FExtractable = new TSBBoolean();
		FSensitive = new TSBBoolean();
		FSign = new TSBBoolean();
		FUnwrap = new TSBBoolean();
		FVerify = new TSBBoolean();
		FWrap = new TSBBoolean();
	}

	/**
	 * Uses the implicit base no-argument constructor and allocates the flags exactly as the owning
	 * constructor does.
	 */
	public TElPKCS11ManagerSecretKeyObject ()
	{
		FDecrypt = new TSBBoolean();
		FEncrypt = new TSBBoolean();
		FExtractable = new TSBBoolean();
		FSensitive = new TSBBoolean();
		FSign = new TSBBoolean();
		FUnwrap = new TSBBoolean();
		FVerify = new TSBBoolean();
		FWrap = new TSBBoolean();
	}


	/**
	 * Runs once when the class is loaded. The helper it calls has an empty body.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
