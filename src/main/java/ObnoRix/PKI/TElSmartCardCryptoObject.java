/*
 * Abstract base for an object stored on a smart card, holding a key ID byte array and an integer
 * handle. The provider constructor and `clear` both call `reset`, so clearing puts the object back
 * in its just-constructed state. `setKeyContainer` lets the key container unlink the object before
 * the provider releases it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoKeyContainer;
import ObnoRix.Base.TElCustomCryptoObject;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElSmartCardCryptoObject extends TElCustomCryptoObject 
{

	
	protected byte[] FKeyID;
	protected int FHandle;
	
	
	/**
	 * Used by the key container's `releaseObject` to clear the object's link to it.
	 */
	protected final void setKeyContainer(TElCustomCryptoKeyContainer Container)
	{
		super.FKeyContainer = Container;
	}
	
	
	protected abstract void dropObject();
	
	
	public TElSmartCardCryptoObject()
	{
		super();
	}
	
	
	public TElSmartCardCryptoObject(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
        // `reset` runs after the base constructor, so the base is fully set up first.
        this.reset();
	}
	
	
	public void clear()
	{
		this.reset();
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class<?>... argTypes)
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
		
		public final TElSmartCardCryptoObject invoke(TElCustomCryptoProvider CryptoProvider)
		{
			TElSmartCardCryptoObject result = null;
			result = (TElSmartCardCryptoObject)invokeObjectFunc(new Object[] { CryptoProvider });
			return result;
		}
		
	}
	
	
	/**
	 * Binds `c`'s `create__fpcvirtualclassmethod__` by name, invokes it with the provider, and
	 * casts the result; in this class that method returns null.
	 */
	public static TElSmartCardCryptoObject create(Class<? extends TElSmartCardCryptoObject> c, TElCustomCryptoProvider CryptoProvider)
	{
		CreateProcVar proc = new CreateProcVar();
		TElSmartCardCryptoObject result = null;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", Class.class, TElCustomCryptoProvider.class).fpcDeepCopy(proc);
		result = proc.invoke(CryptoProvider);
		return result;
	}
	
	
	public static TElSmartCardCryptoObject create__fpcvirtualclassmethod__(Class<? extends TElSmartCardCryptoObject> c, TElCustomCryptoProvider CryptoProvider)
	{
		TElSmartCardCryptoObject result = null;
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
