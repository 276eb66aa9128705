/*
 * Holds a certificate object's attributes as plain fields, which loadProperties fills in one pass
 * through the inherited read helpers. First it reads the certificate type, category, trusted flag
 * and dates, then it reads the binary and URL attributes only for the type ordinals that use them.
 * Getters and setters only work on these fields. Byte-array setters store copies, while getters
 * hand back the stored arrays themselves. Destroy releases all seven arrays before the superclass
 * teardown.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

public class TElPKCS11ManagerCertificateObject extends TElPKCS11ManagerObject
{
	protected byte[] FACAttrTypes;
	protected byte[] FACIssuer;
	protected byte[] FACOwner;
	protected TElPKCS11CertificateCategory FCategory;
	protected TElPKCS11CertificateType FCertificateType;
	protected byte[] FIssuer;
	protected byte[] FSerialNumber;
	protected byte[] FSubject;
	/**
	 * Created once and never replaced: loadProperties and setTrusted copy into it, and getTrusted
	 * copies out of it.
	 */
	protected TSBBoolean FTrusted = new TSBBoolean();
	protected String FURL;
	protected Date FValidFrom;
	protected Date FValidTo;
	protected byte[] FValue;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected void loadProperties()
	{
		long AType = 0;
		long ACat = 0;
		// The superclass loads its part first.
		super.loadProperties();
		// One-element arrays act as out parameters for the read helpers.
		long[] AType_r = new long[1]; 
		readIntAttribute(128L /* CKA_CERTIFICATE_TYPE */, 0L, AType_r);
		AType = AType_r[0];
		// Any value from 3 up to 2147483647 matches no branch and leaves FCertificateType as it
		// was, and the ordinal checks below then use that value.
		if (AType == 0L /* CKC_X_509 */)
		{
			FCertificateType = TElPKCS11CertificateType.pctX509;
		}
		else if (AType == 1L /* CKC_X_509_ATTR_CERT */)
		{
			FCertificateType = TElPKCS11CertificateType.pctAttribute;
		}
		else if (AType == 2L /* CKC_WTLS */)
		{
			FCertificateType = TElPKCS11CertificateType.pctWTLS;
		}
		else if (AType >= 2147483648L /* CKC_VENDOR_DEFINED */)
		{
			FCertificateType = TElPKCS11CertificateType.pctVendorDefined;
		}

		long[] temp_r = new long[1];
		readIntAttribute(135L /* CKA_CERTIFICATE_CATEGORY */, 0L, temp_r);
		ACat = temp_r[0];
		// The category number is narrowed to int and looked up by value through fpcValueOf.
		FCategory = (TElPKCS11CertificateCategory)TElPKCS11CertificateCategory.fpcValueOf((int)ACat);
		readBoolAttribute(134L /* CKA_TRUSTED */, false, FTrusted);
		Date[] temp_r0 = new Date[1];
		readDateAttribute(272L /* CKA_START_DATE */, temp_r0);
		FValidFrom = temp_r0[0];
		Date[] temp_r1 = new Date[1];
		readDateAttribute(273L /* CKA_END_DATE */, temp_r1);
		FValidTo = temp_r1[0];
		// These are reset to empty before the type-specific reads, so a type that skips an
		// attribute reports an empty value rather than one from an earlier load. The three AC
		// fields are not reset here and keep their prior values unless the ordinal-2 branch runs.
		FSubject = SBUtils.emptyArray();
		FIssuer = SBUtils.emptyArray();
		FSubject = SBUtils.emptyArray();
		FValue = SBUtils.emptyArray();
		FSerialNumber = SBUtils.emptyArray();
		FURL = "";
		// Subject, issuer, value and URL are read only for type ordinals 0 and 1, and each holder
		// is pre-filled with an empty value.
		if (FCertificateType.fpcOrdinal() == 0 || FCertificateType.fpcOrdinal() == 1)
		{
			byte[][] temp_r2 = new byte[1][]; 
			temp_r2[0] = new byte[0];
			readBinaryAttribute(257L /* CKA_SUBJECT */, temp_r2);
			FSubject = temp_r2[0];
			byte[][] temp_r3 = new byte[1][]; 
			temp_r3[0] = new byte[0];
			readBinaryAttribute(129L /* CKA_ISSUER */, temp_r3);
			FIssuer = temp_r3[0];
			byte[][] temp_r4 = new byte[1][]; 
			temp_r4[0] = new byte[0];
			readBinaryAttribute(17L /* CKA_VALUE */, temp_r4);
			FValue = temp_r4[0];
			String[] temp_r5 = new String[1];
			temp_r5[0] = "";
			readStringAttribute(137L /* CKA_URL */, "", temp_r5);
			FURL = temp_r5[0];
		}

		// The serial number is read for ordinals 0 and 2, so it overlaps both neighbouring
		// branches.
		if (FCertificateType.fpcOrdinal() == 0 || FCertificateType.fpcOrdinal() == 2)
		{
			byte[][] temp_r6 = new byte[1][]; 
			temp_r6[0] = new byte[0];
			readBinaryAttribute(130L /* CKA_SERIAL_NUMBER */, temp_r6);
			FSerialNumber = temp_r6[0];
		}

		// Owner, AC issuer and attribute types are read only for ordinal 2.
		if (FCertificateType.fpcOrdinal() == 2)
		{
			byte[][] temp_r7 = new byte[1][]; 
			temp_r7[0] = new byte[0];
			readBinaryAttribute(132L /* CKA_OWNER */, temp_r7);
			FACOwner = temp_r7[0];
			byte[][] temp_r8 = new byte[1][]; 
			temp_r8[0] = new byte[0];
			readBinaryAttribute(131L /* CKA_AC_ISSUER */, temp_r8);
			FACIssuer = temp_r8[0];
			byte[][] temp_r9 = new byte[1][]; 
			temp_r9[0] = new byte[0];
			readBinaryAttribute(133L /* CKA_ATTR_TYPES */, temp_r9);
			FACAttrTypes = temp_r9[0];
		}

	}
	
	/**
	 * Stores a copy, so later changes to the caller's array do not reach this object. Nothing here
	 * sends the value back to the module.
	 */
	public final void setACAttrTypes(byte[] V)
	{
		FACAttrTypes = SBUtils.cloneArray(V);
	}

	public final void setACIssuer(byte[] V)
	{
		FACIssuer = SBUtils.cloneArray(V);
	}

	public final void setACOwner(byte[] V)
	{
		FACOwner = SBUtils.cloneArray(V);
	}

	public final void setIssuer(byte[] V)
	{
		FIssuer = SBUtils.cloneArray(V);
	}

	public final void setSerialNumber(byte[] V)
	{
		FSerialNumber = SBUtils.cloneArray(V);
	}

	public final void setSubject(byte[] V)
	{
		FSubject = SBUtils.cloneArray(V);
	}

	public final void setValue(byte[] V)
	{
		FValue = SBUtils.cloneArray(V);
	}

	
	/**
	 * Each field goes through a one-element holder so releaseArrays can replace the references,
	 * and the fields take back what it leaves before the superclass teardown.
	 */
	public void Destroy()
	{
		byte[][] acAttrTypesRef = new byte[1][];
		acAttrTypesRef[0] = FACAttrTypes;
		byte[][] acIssuerRef = new byte[1][];
		acIssuerRef[0] = FACIssuer;
		byte[][] acOwnerRef = new byte[1][];
		acOwnerRef[0] = FACOwner;
		byte[][] issuerRef = new byte[1][];
		issuerRef[0] = FIssuer;
		byte[][] serialNumberRef = new byte[1][];
		serialNumberRef[0] = FSerialNumber;
		byte[][] subjectRef = new byte[1][];
		subjectRef[0] = FSubject;
		byte[][] valueRef = new byte[1][];
		valueRef[0] = FValue;
		SBUtils.releaseArrays(acAttrTypesRef, acIssuerRef, acOwnerRef, issuerRef, serialNumberRef, subjectRef, valueRef);
		FACAttrTypes = acAttrTypesRef[0];
		FACIssuer = acIssuerRef[0];
		FACOwner = acOwnerRef[0];
		FIssuer = issuerRef[0];
		FSerialNumber = serialNumberRef[0];
		FSubject = subjectRef[0];
		FValue = valueRef[0];
		super.Destroy();
	}
	
	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it also changes this
	 * object.
	 */
	public byte[] getACAttrTypes()
	{
		byte[] result = new byte[0];
		result = FACAttrTypes;
		return result;
	}
	
	public byte[] getACIssuer()
	{
		byte[] result = new byte[0];
		result = FACIssuer;
		return result;
	}
	
	public byte[] getACOwner()
	{
		byte[] result = new byte[0];
		result = FACOwner;
		return result;
	}

	public TElPKCS11CertificateCategory getCategory()
	{
		TElPKCS11CertificateCategory result = TElPKCS11CertificateCategory.pccUnspecified;
		result = FCategory;
		return result;
	}
	
	public void setCategory(TElPKCS11CertificateCategory __fpc_newval__)
	{
		FCategory = __fpc_newval__;
	}

	public TElPKCS11CertificateType getCertificateType()
	{
		TElPKCS11CertificateType result = TElPKCS11CertificateType.pctX509;
		result = FCertificateType;
		return result;
	}
	
	public void setCertificateType(TElPKCS11CertificateType __fpc_newval__)
	{
		FCertificateType = __fpc_newval__;
	}

	public byte[] getIssuer()
	{
		byte[] result = new byte[0];
		result = FIssuer;
		return result;
	}

	public byte[] getSerialNumber()
	{
		byte[] result = new byte[0];
		result = FSerialNumber;
		return result;
	}
	
	public byte[] getSubject()
	{
		byte[] result = new byte[0];
		result = FSubject;
		return result;
	}

	/**
	 * Hands out a fresh copy, so changing the result leaves FTrusted alone.
	 */
	public TSBBoolean getTrusted()
	{
		TSBBoolean result = new TSBBoolean();
		FTrusted.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies the value into FTrusted rather than keeping the caller's object, and a null argument
	 * throws NullPointerException.
	 */
	public void setTrusted(TSBBoolean __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FTrusted);
	}

	public Date getValidFrom()
	{
		Date result = null;
		result = FValidFrom;
		return result;
	}
	
	public void setValidFrom(Date __fpc_newval__)
	{
		FValidFrom = __fpc_newval__;
	}

	public Date getValidTo()
	{
		Date result = null;
		result = FValidTo;
		return result;
	}
	
	public void setValidTo(Date __fpc_newval__)
	{
		FValidTo = __fpc_newval__;
	}

	public String getURL()
	{
		String result = "";
		result = FURL;
		return result;
	}
	
	public void setURL(String __fpc_newval__)
	{
		FURL = __fpc_newval__;
	}

	public byte[] getValue()
	{
		byte[] result = new byte[0];
		result = FValue;
		return result;	
	}
	
	public TElPKCS11ManagerCertificateObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}

	public TElPKCS11ManagerCertificateObject()
	{
		super();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
