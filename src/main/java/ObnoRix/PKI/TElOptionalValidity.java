package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

/**
 * CRMF OptionalValidity: SEQUENCE { notBefore [0] Time OPTIONAL, notAfter [1] Time OPTIONAL };
 * a null date is absent. Times before 2050 are written as UTCTime, later ones as GeneralizedTime.
 */
public class TElOptionalValidity extends TSBBaseObject
{
	Date FNotBefore = null;
	Date FNotAfter = null;

	public final Date getNotBefore()
	{
		return FNotBefore;
	}

	public final void setNotBefore(Date Value)
	{
		FNotBefore = Value;
	}

	public final Date getNotAfter()
	{
		return FNotAfter;
	}

	public final void setNotAfter(Date Value)
	{
		FNotAfter = Value;
	}

	/**
	 * At least one of the two dates must be set.
	 */
	public final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		if (FNotBefore == null && FNotAfter == null)
			throw new EElCertificateRequestError(SBCMC.SValidityNotSet);
		// 48 is the SEQUENCE tag.
		Tag.setTagId((byte)48);
		// 0xa0 and 0xa1 are the constructed context tags [0] and [1]. An absent date writes no
		// field at all.
		writeTime(Tag, (byte)0xa0, FNotBefore);
		writeTime(Tag, (byte)0xa1, FNotAfter);
	}

	static final void writeTime(TElASN1ConstrainedTag Tag, byte TagId, Date Time)
	{
		TElASN1ConstrainedTag Ct = null;
		TElASN1SimpleTag St = null;
		if (Time == null)
			return;
		Ct = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		Ct.setTagId(TagId);
		St = (TElASN1SimpleTag)Ct.getField(Ct.addField(false));
		// The content goes out as is, so it has to be the whole encoded time, tag and length
		// included.
		St.setWriteHeader(false);
		// Date.getYear counts from 1900. UTCTime's two-digit year only covers 1950 to 2049, so
		// 2050 on needs GeneralizedTime.
		if ((Time.getYear() + 1900) >= 2050)
			St.setContent(SBASN1.writeGeneralizedTime(Time));
		else
			St.setContent(SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(Time, false)));
	}

	/**
	 * Reads the [0] and [1] fields, each holding one time; other fields are refused.
	 */
	public final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1CustomTag T = null;
		// Both dates are cleared first, so nothing from an earlier load survives this one.
		FNotBefore = null;
		FNotAfter = null;
		for (int i = 0; i <= Tag.getCount() - 1; i++)
		{
			T = Tag.getField(i);
			// Every field must be constructed and hold exactly one time. A repeated [0] or [1]
			// overwrites the earlier one.
			if (!T.getIsConstrained() || ((TElASN1ConstrainedTag)T).getCount() != 1)
				throw new EElCertificateRequestError(SBCMC.SWrongAttribute);
			if (T.checkType((byte)0xa0, true))
				FNotBefore = SBCMC.readTime(((TElASN1ConstrainedTag)T).getField(0));
			else if (T.checkType((byte)0xa1, true))
				FNotAfter = SBCMC.readTime(((TElASN1ConstrainedTag)T).getField(0));
			else
				throw new EElCertificateRequestError(SBCMC.SWrongAttribute);
		}
		// An empty SEQUENCE is refused, the same rule saveToTag keeps.
		if (FNotBefore == null && FNotAfter == null)
			throw new EElCertificateRequestError(SBCMC.SValidityNotSet);
	}
}
