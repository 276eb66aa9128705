/*
 * Models a certificate-class object on a PKCS#11 token that holds an attribute certificate. It
 * reads and writes the owner, AC issuer, serial number, attribute types and value attributes
 * through TElPKCS11Utils, using the module, the session handle and the object handle. When
 * FUseCachedProperties is false, each getter queries the token on every call. When it is true, the
 * getters return copies that readProperties stored earlier, so readProperties must run first. The
 * static create overloads build instances by reflectively invoking the matching
 * create__fpcvirtualclassmethod__ on the given class.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPKCS11X509AttributeCertificateObject extends TElPKCS11CertificateObject
{
    /**
     * Cached attribute buffers that readProperties fills and the getters return while
     * FUseCachedProperties is true; Destroy releases them.
     */
    protected byte[] FPropOwner;
    protected byte[] FPropACIssuer;
    protected byte[] FPropSerialNumber;
    protected byte[] FPropAttrTypes;
    protected byte[] FPropValue;
    
    /**
     * Sets the object type to attribute certificate while keeping the generic certificate object
     * class, so the token sees a plain certificate object.
     */
    protected void init() 
    {
        FObjectType = TSBPKCS11ObjectType.otX509AttributeCertificate;
        // CKO_CERTIFICATE
        FObjectClass = 1L;
    }
    
    /**
     * Adds nothing to the parent's loading; the five attributes of this class are read only by
     * readProperties or on demand by the getters.
     */
    protected void load() 
    {
        super.load();
    }
    
    /**
     * Returns this subclass's own class literal rather than an inherited one.
     */
    protected Class getClassType()
    {
        Class result;
        result = TElPKCS11X509AttributeCertificateObject.class;
        return result;
    }

	public final byte[] getOwner() 
    {
        // The empty initial value is always replaced, by either the token read or the cached
        // field.
        byte[] result = new byte[0];
        // Live mode reads the attribute from the token on each call, so every call costs a round
        // trip; cached mode returns the stored array itself.
        if (!FUseCachedProperties)
            result = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
            		132L /* CKA_OWNER */, SBUtils.emptyArray());

        else
            result = FPropOwner;

        return result;
    }
	
	public final byte[] getACIssuer() 
    {
        byte[] result = new byte[0];
        if (!FUseCachedProperties)
            result = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
            		131L /* CKA_AC_ISSUER */, SBUtils.emptyArray());

        else
            result = FPropACIssuer;

        return result;
    }

	/**
	 * Writes straight to the token whatever FUseCachedProperties says, and leaves FPropACIssuer
	 * untouched, so cached reads show the old value until readProperties runs again.
	 */
	public final void setACIssuer(byte[] Value) 
    {
        ObnoRix.PKI.TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
        		131L /* CKA_AC_ISSUER */, Value);
    }
	
	public final byte[] getSerialNumber() 
    {
        byte[] result = new byte[0];
        if (!FUseCachedProperties)
            result = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
            		130L /* CKA_SERIAL_NUMBER */, SBUtils.emptyArray());

        else
            result = FPropSerialNumber;

        return result;
    }

	/**
	 * Like the other setters, this updates only the token and not FPropSerialNumber.
	 */
	public final void setSerialNumber(byte[] Value) 
    {
        ObnoRix.PKI.TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
        		130L /* CKA_SERIAL_NUMBER */, Value);
    }
	
	public final byte[] getAttrTypes() 
    {
        byte[] result = new byte[0];
        if (!FUseCachedProperties)
            result = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
            		133L /* CKA_ATTR_TYPES */, SBUtils.emptyArray());

        else
            result = FPropAttrTypes;

        return result;
    }

	/**
	 * Sends the buffer as given to the token under the attribute-types attribute; FPropAttrTypes
	 * keeps its old contents.
	 */
	public final void setAttrTypes(byte[] Value) 
    {
        ObnoRix.PKI.TElPKCS11Utils.setBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
        		133L /* CKA_ATTR_TYPES */, Value);
    }
	
	/**
	 * The value attribute can only be read here, because this class declares no setter for it or
	 * for the owner.
	 */
	public final byte[] getValue() 
    {
        byte[] result = new byte[0];
        if (!FUseCachedProperties)
            result = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, 
            		17L /* CKA_VALUE */, SBUtils.emptyArray());

        else
            result = FPropValue;

        return result;
    }

	/**
	 * Each cached field is wrapped in a one-element holder array so releaseArrays can replace the
	 * reference, and whatever the holder then contains is written back to the field.
	 */
	public void Destroy()
	{
		byte [][] tempArray0 = new byte [1][];
		system.fpc_initialize_array_dynarr(tempArray0, 0);
		
        tempArray0[0] = FPropOwner;
        byte [][] tempArray1 = new byte [1][];
        system.fpc_initialize_array_dynarr(tempArray1, 0);
        
        tempArray1[0] = FPropACIssuer;
        byte [][] tempArray2 = new byte [1][];
        system.fpc_initialize_array_dynarr(tempArray2, 0);
        
        tempArray2[0] = FPropSerialNumber;
        byte [][] tempArray3 = new byte [1][];
        system.fpc_initialize_array_dynarr(tempArray3, 0);
        
        tempArray3[0] = FPropAttrTypes;
        byte [][] tempArray4 = new byte [1][];
        system.fpc_initialize_array_dynarr(tempArray4, 0);
        
        tempArray4[0] = FPropValue;
        // All five holders are released in one call before the parent's Destroy, so the buffers of
        // this class are handled before the base object is torn down.
        ObnoRix.Base.SBUtils.releaseArrays(tempArray0, tempArray1, tempArray2, tempArray3, tempArray4);
        // Copying back from the holders stores in the fields whatever releaseArrays left there,
        // rather than the references they held before.
        FPropOwner = tempArray0[0];
        FPropACIssuer = tempArray1[0];
        FPropSerialNumber = tempArray2[0];
        FPropAttrTypes = tempArray3[0];
        FPropValue = tempArray4[0];
        super.Destroy();
	}

    /**
     * The parent's properties are read first, then the five attributes of this class, each in its
     * own token query that uses FSession's handle and FHandle.
     */
    public void readProperties()
    {
        super.readProperties();
        FPropOwner = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
                FHandle, 132L /* CKA_OWNER */, SBUtils.emptyArray());
        FPropACIssuer = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
                FHandle, 131L /* CKA_AC_ISSUER */, SBUtils.emptyArray());
        FPropSerialNumber = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
                FHandle, 130L /* CKA_SERIAL_NUMBER */, SBUtils.emptyArray());
        FPropAttrTypes = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
                FHandle, 133L /* CKA_ATTR_TYPES */, SBUtils.emptyArray());
        FPropValue = ObnoRix.PKI.TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), 
                FHandle, 17L /* CKA_VALUE */, SBUtils.emptyArray());
    }
	
	public TElPKCS11X509AttributeCertificateObject() {}
	/**
	 * Passes every argument unchanged to the parent constructor; this class adds no setup of its
	 * own.
	 */
	public TElPKCS11X509AttributeCertificateObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) 
    {
        super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    }
	
	/**
	 * Reflective target for the one-argument create; it returns a plain instance built by the
	 * no-argument constructor.
	 */
	public static TElPKCS11X509AttributeCertificateObject create__fpcvirtualclassmethod__(Class cls)
	{
	    TElPKCS11X509AttributeCertificateObject result;
	    result = new  TElPKCS11X509AttributeCertificateObject();
	    return result;
	}
	
	/**
	 * Holds a reflective method reference; invoke calls it with no arguments and casts the
	 * returned object to this class.
	 */
	private static final class ClassMethodInvoker1 extends FpcBaseProcVarType
    {
    	public ClassMethodInvoker1(Object inst, String methodName, Class[] argTypes) 
        {
            super(inst, methodName, argTypes);
        }
        
        public ClassMethodInvoker1(TMethod meth)
        {
            super(meth);
        }
        
        public ClassMethodInvoker1()
        {
        }

        public final TElPKCS11X509AttributeCertificateObject invoke()
        {
            TElPKCS11X509AttributeCertificateObject result;
            result = null;
            Object[] args = new Object[0];
            result = (TElPKCS11X509AttributeCertificateObject)invokeObjectFunc(args);
            return result;
        }
    }
	
	public static TElPKCS11X509AttributeCertificateObject create(Class cls)
	{
	    // The empty invoker receives the bound method through fpcDeepCopy from the temporary one,
	    // and the call is then made through it.
	    ClassMethodInvoker1 invoker = new ClassMethodInvoker1();
	    TElPKCS11X509AttributeCertificateObject result;
	    result = null;
	    // Looks up a method named create__fpcvirtualclassmethod__ with a single Class parameter on
	    // cls, so a subclass passed as cls can supply its own factory.
	    ClassMethodInvoker1 tempInvoker1 = new ClassMethodInvoker1(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
	    tempInvoker1.fpcDeepCopy(invoker);
	    result = invoker.invoke();
	    return result;
	}
	
	/**
	 * Reflective target for the seven-argument create, which forwards to the full constructor.
	 */
	public static TElPKCS11X509AttributeCertificateObject create__fpcvirtualclassmethod__(Class cls, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) 
	{
	    TElPKCS11X509AttributeCertificateObject result;
	    result = new TElPKCS11X509AttributeCertificateObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
	    return result;
	}
	
	private static final class ClassMethodInvoker2 extends FpcBaseProcVarType
    {
    	public ClassMethodInvoker2(Object inst, String methodName, Class[] argTypes) 
        {
            super(inst, methodName, argTypes);
        }
        
        public ClassMethodInvoker2(TMethod meth)
        {
            super(meth);
        }
        
        public ClassMethodInvoker2()
        {
        }

        /**
         * Packs the six constructor arguments into an Object array in parameter order; Handle and
         * CompatibleMode are autoboxed to Long and Boolean.
         */
        public final TElPKCS11X509AttributeCertificateObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
        {
            TElPKCS11X509AttributeCertificateObject result;
            result = null;
            Object[] args = new Object[6];
            args[0] = Module;
            args[1] = Session;
            args[2] = Slot;
            args[3] = Handle;
            args[4] = CompatibleMode;
            args[5] = CryptoProvider;
            result = (TElPKCS11X509AttributeCertificateObject)invokeObjectFunc(args);
            return result;
        }
    }
	
	public static TElPKCS11X509AttributeCertificateObject create(Class cls, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
	{
	    ClassMethodInvoker2 invoker = new ClassMethodInvoker2();
	    TElPKCS11X509AttributeCertificateObject result;
	    result = null;
	    // The parameter list, including the primitive long.class and boolean.class, selects the
	    // seven-parameter factory overload rather than the one-parameter one.
	    ClassMethodInvoker2 tempInvoker2 = new ClassMethodInvoker2(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class});
	    tempInvoker2.fpcDeepCopy(invoker);
	    result = invoker.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
	    return result;
	}
	
	/**
	 * The class initializer runs the typed-constants helper once, when the class is loaded.
	 */
	static 
	{
	    fpc_init_typed_consts_helper();
	}
	
	/**
	 * Has an empty body, so loading this class sets up no constants.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
