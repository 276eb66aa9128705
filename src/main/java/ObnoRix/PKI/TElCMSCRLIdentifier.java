/*
 * Holds the identity of one CRL (issuer name, issue time and an optional CRL number) and converts
 * it to and from an ASN.1 SEQUENCE of issuer name, UTCTime and optional INTEGER. loadFromTag and
 * saveToTag are the only paths between the fields and the encoded form, though other classes in
 * the package read and write the fields directly. The constructor and clear share one reset state:
 * an empty issuer, the zero date and number 0.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElRelativeDistinguishedName;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElCMSCRLIdentifier extends TObject 
{
	public static void fpc_init_typed_consts_helper()
	{}

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected TElRelativeDistinguishedName FIssuer;
	protected Date FTime;
	/**
	 * CRL number: 0 after construction or clear. Any negative value makes saveToTag leave the
	 * INTEGER out.
	 */
	protected int FNumber;
	public TElCMSCRLIdentifier()
	{
		super();
		FIssuer = new TElRelativeDistinguishedName();
		FTime = SBUtils.dateTimeFromOADate(0.0);
		FNumber = 0;
	}

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// The reset runs first, so a rejected tag still leaves the object cleared when the
		// exception is thrown.
		clear();
		if ((Tag.getTagId() & 255) == 48 && Tag.getCount() >= 2 && Tag.getCount() <= 3 && Tag.getField(0).checkType((byte)48, true) && Tag.getField(1).checkType((byte)23, false))
		{
			FIssuer.loadFromTag((TElASN1ConstrainedTag)Tag.getField(0), false);
			FTime = SBUtils.utcTimeToDateTime(SBUtils.stringOfBytes(((TElASN1SimpleTag)Tag.getField(1)).getContent()), false);
			// A third field that is not an INTEGER is ignored, and the number stays 0.
			if (Tag.getCount() == 3 && Tag.getField(2).checkType((byte)2, false))
			{
				FNumber = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(2));
			}
		}
		else
		{
			throw new EElCMSError(9220, "Invalid CRL Identifier");
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1ConstrainedTag CTag = null;
		TElASN1SimpleTag STag = null;
		Tag.setTagId((byte)48);
		CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		CTag.setTagId((byte)48);
		FIssuer.saveToTag(CTag);
		STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		STag.setTagId((byte)23);
		STag.setContent(SBUtils.bytesOfString(SBUtils.dateTimeToUTCTime(FTime, false)));
		// a negative number means the CRL number is absent and is not written
		if (FNumber >= 0)
		{
			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
			STag.setTagId((byte)2);
			SBASN1Tree.asn1WriteInteger(STag, FNumber);
		}
	}

	@Override
	public void Destroy()
	{
		Object[] TempObjs = new Object[1];
		TempObjs[0] = FIssuer;
		SBUtils.freeAndNil(TempObjs);
		// freeAndNil works on a one-slot array so that it can write the released reference back
		// into the field.
		FIssuer = (TElRelativeDistinguishedName)TempObjs[0];
		super.Destroy();
	}

	public final void clear()
	{
		FIssuer.clear();
		FTime = SBUtils.dateTimeFromOADate(0.0);
		FNumber = 0;
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		TElRelativeDistinguishedName result = null;
		result = FIssuer;
		return result;
	}

	public Date getTime()
	{
		Date result = null;
		result = FTime;
		return result;
	}

	public void setTime(Date __fpc_newval__)
	{
		FTime = __fpc_newval__;
	}

	public int getNumber()
	{
		int result = 0;
		result = FNumber;
		return result;
	}

	public void setNumber(int __fpc_newval__)
	{
		FNumber = __fpc_newval__;
	}
}
