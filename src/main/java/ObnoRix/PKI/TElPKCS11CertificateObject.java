/*
 * Wraps a PKCS#11 certificate object on a token and exposes its certificate type, category,
 * trusted flag, checksum and validity dates. Each getter either reads the attribute live through
 * TElPKCS11Utils, using the module, the session handle and this object's handle, or returns a copy
 * cached by readProperties, depending on FUseCachedProperties. In compatible mode every attribute
 * except the certificate type is skipped and a fixed default is used instead. The static create
 * overloads build instances by looking up a named factory method on a given class at run time.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPKCS11CertificateObject extends TElPKCS11Object 
{
    /**
     * Cached attribute values, filled only by readProperties; until it runs they keep Java field
     * defaults (0, false, null).
     */
    protected int FPropCertType;
    protected boolean FPropTrusted;
    protected TSBPKCS11CertCategory FPropCertCategory;
    protected byte[] FPropChecksum;
    protected Date FPropStartDate;
    protected Date FPropEndDate;
    
    /**
     * Marks this object as a certificate, both in the library's own object-type enum and in the
     * PKCS#11 object class.
     */
    protected void init()
    {
        FObjectType = TSBPKCS11ObjectType.otCertificate;
        FObjectClass = SBPKCS11Common.SB_CKO_CERTIFICATE;
    }
    
    protected void load()
    {
        super.load();
    }
    
    protected Class getClassType() 
    { 
        Class result = null;
        result = TElPKCS11CertificateObject.class;
        return result;
    }
    
    public final int getCertType() 
    {
        int result = 0;

        // Unlike the other getters, this one ignores compatible mode, so the certificate type is
        // always read from the token when caching is off.
        if (!FUseCachedProperties)
             result = (int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, 0);
        else
            result = FPropCertType;
        return result;
    }
    
    public final TSBPKCS11CertCategory getCertCategory() 
    {
        TSBPKCS11CertCategory result = TSBPKCS11CertCategory.ccUnspecified;
        
        int CatInt = 0;
        if (!FUseCachedProperties)
        {
            if (!FCompatibleMode)
            {
                CatInt = (int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CERTIFICATE_CATEGORY, 0);
                // The token's numeric category is mapped by value: 1 is token user, 2 is authority
                // and 3 is other entity. Values of 0 or below, or above 3, fall through to
                // unspecified.
                if (CatInt >= 1)
                {
                    switch (CatInt)
                    {
                        case 1: 
                                result = TSBPKCS11CertCategory.ccTokenUser;
                                return result;
                        case 2: 
                                result = TSBPKCS11CertCategory.ccAuthority;
                                return result;
                        case 3:
                                result = TSBPKCS11CertCategory.ccOtherEntity;
                                return result;
                    }
                }
                // Reached for any value the switch does not match. For example, a category of 5
                // skips all three cases and ends here as ccUnspecified, while 2 returns
                // ccAuthority from inside the switch.
                result = TSBPKCS11CertCategory.ccUnspecified;	
            }
            else
                result = TSBPKCS11CertCategory.ccUnspecified;
        }
        else
            result = FPropCertCategory;
		
        return result;
    }
    
    public final boolean getTrusted() 
    {
        boolean result = false;

        // With caching on, this returns the value stored at the last readProperties call, even if
        // setTrusted has changed the token since then.
        if (!FUseCachedProperties)
        {
            if (!FCompatibleMode)
                result = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_TRUSTED, false);
            else
                result = false;
        }
        else
            result = FPropTrusted;
		
        return result;
    }
    
    /**
     * Writes straight to the token and never updates FPropTrusted. In compatible mode the call
     * does nothing at all.
     */
    public final void setTrusted(boolean Value) 
    {
        if (!FCompatibleMode)
            TElPKCS11Utils.setBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_TRUSTED, Value);
    }
    
    public final byte[] getChecksum() 
    {
        // The result falls back to an empty array when compatible mode is on or the attribute read
        // uses its default. Under caching it is the stored array itself.
        byte[] result = new byte[0];

        if (!FUseCachedProperties)
        {
            if (!FCompatibleMode)
                result = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CHECK_VALUE, SBUtils.emptyArray());
            else
                result = SBUtils.emptyArray();	
        }
        else
            result = FPropChecksum;
        return result;
    }
    
    public final Date getStartDate()
    {
		Date result = null;

		if (!FUseCachedProperties)
		{
			// The default date built from OA value 0 is used both as the read fallback and as the
			// compatible-mode result, so callers cannot tell an absent date from one stored as
			// that value.
			if (!FCompatibleMode)
				result = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_START_DATE, SBUtils.dateTimeFromOADate(0));
			else
				result = SBUtils.dateTimeFromOADate(0);
		}
		else
			result = FPropStartDate;
		return result;
    }
    
    /**
     * Like setTrusted, this writes only to the token: cached start dates go stale until
     * readProperties is called again, and compatible mode ignores the call.
     */
    public final void setStartDate(Date Value) 
    {
        if (!FCompatibleMode)
            TElPKCS11Utils.setDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_START_DATE, Value);
    }
    
    public final Date getEndDate()
    {
		Date result = null;

		if (!FUseCachedProperties)
		{
			if (!FCompatibleMode)
				result = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_END_DATE, SBUtils.dateTimeFromOADate(0));
			else
				result = SBUtils.dateTimeFromOADate(0);
		}
		else
			result = FPropEndDate;
		return result;
    }
    
    /**
     * Same rule as setStartDate: the cache is not updated, and compatible mode makes this a no-op.
     */
    public final void setEndDate(Date Value) 
    {
        if (!FCompatibleMode)
            TElPKCS11Utils.setDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_END_DATE, Value);
    }
    
    public void Destroy()
    {
        // releaseArray takes the array by reference
        byte[][] ChecksumRef = new byte[][] { FPropChecksum };
        SBUtils.releaseArray(ChecksumRef);
        // The field is written back with whatever releaseArray left in the wrapper before the base
        // class tears down.
        FPropChecksum = ChecksumRef[0];
        super.Destroy();
    }
    
    public void readProperties()
    {
        int CatInt = 0;
        // The base properties are loaded first, then the certificate type is read in every mode,
        // matching getCertType.
        super.readProperties();
        FPropCertType = (int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CERTIFICATE_TYPE, 0);
        if (!FCompatibleMode)
        {
            FPropTrusted = TElPKCS11Utils.getBooleanAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_TRUSTED, false);
            CatInt = (int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CERTIFICATE_CATEGORY, 0);
            // Uses the same 1/2/3 mapping as getCertCategory, but an explicit default handles
            // values above 3 instead of a fall-through.
            if (CatInt >= 1)
            {
                switch (CatInt)
                {
                    case 1:
                        FPropCertCategory = TSBPKCS11CertCategory.ccTokenUser;
                        break;
                    case 2:
                        FPropCertCategory = TSBPKCS11CertCategory.ccAuthority;
                        break;
                    case 3:
                        FPropCertCategory = TSBPKCS11CertCategory.ccOtherEntity;
                        break;
                    default:
                        FPropCertCategory = TSBPKCS11CertCategory.ccUnspecified;
                }
            }
            else
                FPropCertCategory = TSBPKCS11CertCategory.ccUnspecified;
            FPropChecksum = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_CHECK_VALUE, SBUtils.emptyArray());
            FPropStartDate = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_START_DATE, SBUtils.dateTimeFromOADate(0));
            FPropEndDate = TElPKCS11Utils.getDateAttribute(TElPKCS11Utils.class, FModule, FSession.getHandle(), FHandle, SBPKCS11Common.SB_CKA_END_DATE, SBUtils.dateTimeFromOADate(0));
        }
        else
        {
            // The compatible-mode defaults are the same values the live getters return in that
            // mode, so switching caching on or off does not change what callers see.
            FPropCertCategory = TSBPKCS11CertCategory.ccUnspecified;
            FPropTrusted = false;
            FPropChecksum = SBUtils.emptyArray();
            FPropStartDate = SBUtils.dateTimeFromOADate(0);
            FPropEndDate = SBUtils.dateTimeFromOADate(0);
        }
    }
    

    public TElPKCS11CertificateObject()
    {
        super();
    }

    /**
     * All state setup, including the compatible-mode flag that every getter tests, is left to the
     * base constructor.
     */
    public TElPKCS11CertificateObject(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider) 
    { 
        super(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider); 
        
    }
    
    public static TElPKCS11CertificateObject create__fpcvirtualclassmethod__(Class c)
    {
        return new TElPKCS11CertificateObject();
    }
    
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElPKCS11CertificateObject create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        Class[] argTypes = new Class[] { Class.class };
        // The proc var is bound by name to create__fpcvirtualclassmethod__ on class c with a
        // single Class parameter, then deep-copied into pv. A subclass that declares its own
        // method with that name is therefore the one invoked.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        return pv.invoke();
    }
    
    /**
     * Ignores c and always constructs this exact class. Subclasses get their own type only by
     * declaring a method with the same name and signature.
     */
    public static TElPKCS11CertificateObject create__fpcvirtualclassmethod__(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
        return new TElPKCS11CertificateObject(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    }
    
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElPKCS11CertificateObject create(Class c, TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
    {
        CreateWithParamsProcVar pv = new CreateWithParamsProcVar();
        // The argument types must match the seven-parameter factory exactly, including the
        // primitive long and boolean, or the name lookup finds no method.
        Class[] argTypes = new Class[] { Class.class, TElPKCS11Module.class, TElPKCS11SessionInfo.class, TElPKCS11SlotInfo.class, long.class, boolean.class, TElCustomCryptoProvider.class };
        new CreateWithParamsProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        return pv.invoke(Module, Session, Slot, Handle, CompatibleMode, CryptoProvider);
    }
    
    /**
     * Typed wrapper over FpcBaseProcVarType whose invoke casts the reflective result back to
     * TElPKCS11CertificateObject.
     */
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
        }
        
        public final TElPKCS11CertificateObject invoke()
        {
            Object[] args = new Object[0];
            return (TElPKCS11CertificateObject) invokeObjectFunc(args);
        }
    }
    
    private static final class CreateWithParamsProcVar extends FpcBaseProcVarType
    {
        public CreateWithParamsProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateWithParamsProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public CreateWithParamsProcVar()
        {
        }
        
        public final TElPKCS11CertificateObject invoke(TElPKCS11Module Module, TElPKCS11SessionInfo Session, TElPKCS11SlotInfo Slot, long Handle, boolean CompatibleMode, TElCustomCryptoProvider CryptoProvider)
        {
            // Handle and CompatibleMode are autoboxed into Long and Boolean to fit the Object
            // array passed to invokeObjectFunc.
            Object[] args = new Object[] { Module, Session, Slot, Handle, CompatibleMode, CryptoProvider };
            return (TElPKCS11CertificateObject) invokeObjectFunc(args);
        }
    }
}
