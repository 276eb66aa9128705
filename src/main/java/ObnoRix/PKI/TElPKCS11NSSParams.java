/*
 * Holds NSS settings for a PKCS#11 module and turns them into the parameter bytes that
 * TElPKCS11ModuleList passes as LibraryParams when NSS mode is on. getParamsString uses a
 * non-empty raw string as is, or otherwise builds one from the five text fields. load and save
 * convert all seven settings to and from an ASN.1 SEQUENCE made of five OCTET STRINGs, a BOOLEAN
 * and one more OCTET STRING, in that fixed order.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

public class TElPKCS11NSSParams extends TObject 
{

	protected String FConfigDir = "";

	protected String FCertPrefix = "";

	protected String FKeyPrefix = "";

	/**
	 * Default used until set or loaded; it is the only field with a non-empty initial value.
	 */
	protected String FSecMod = "secmod.db";

	protected String FFlags = "";

	protected boolean FUseNSSMode = false;

	/**
	 * When non-empty, this replaces the composed text entirely in getParamsString.
	 */
	protected String FRawParamsStr = "";

	/**
	 * With all defaults the composed text is configDir='' certPrefix='' keyPrefix=''
	 * secmod='secmod.db' flags= followed by a "\0" character, returned as UTF-8. The raw-string
	 * branch adds no trailing zero.
	 */
	protected final byte[] getParamsString() 
	{
		byte[] result = new byte[0];
		// A null or empty raw string selects the composed form.
		if ((FRawParamsStr == null ? 0 : FRawParamsStr.length()) <= 0) 
		{
			String s = "";
			String[] UnicodeStringArray = new String[1];
			org.freepascal.rtl.system.fpc_initialize_array_unicodestring(UnicodeStringArray, 0);
			UnicodeStringArray[0] = s;

			String[] Parts = new String[11];
			org.freepascal.rtl.system.fpc_initialize_array_unicodestring(Parts, 0);
			Parts[0] = "configDir=\'";
			Parts[1] = FConfigDir;
			Parts[2] = "\' certPrefix=\'";
			Parts[3] = FCertPrefix;
			Parts[4] = "\' keyPrefix=\'";
			Parts[5] = FKeyPrefix;
			Parts[6] = "\' secmod=\'";
			Parts[7] = FSecMod;
			// Unlike the other values, flags is not wrapped in quotes.
			Parts[8] = "\' flags=";
			Parts[9] = FFlags;
			// This "\0" becomes a single zero byte at the end of the UTF-8 output.
			Parts[10] = "\0";
			
			org.freepascal.rtl.system.fpc_unicodestr_concat_multi(UnicodeStringArray, Parts);
			
			s = UnicodeStringArray[0];
			result = SBStrUtils.strToUTF8(s);
		}
		else
			result = SBStrUtils.strToUTF8(FRawParamsStr);
		return result;
	}

	@Override
	public void Destroy() 
	{
		FConfigDir = "";
		FCertPrefix = "";
		FKeyPrefix = "";
		FSecMod = "";
		FFlags = "";
		FRawParamsStr = "";
		super.Destroy();
	}

	/**
	 * Returns true only when all seven elements parse. The five strings are assigned before
	 * elements 5 and 6 are checked, so a wrong type there returns false with those fields already
	 * overwritten. Elements past the seventh are ignored.
	 */
	public final boolean load(byte[] Data) 
	{
		boolean result = false;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		int i = 0;
		result = false;
		Tag = TElASN1ConstrainedTag.createInstance();
		try 
		{
			// The buffer must decode to exactly one top-level element, and that element must be a
			// SEQUENCE.
			if ( ((TElASN1CustomTag)(Tag)).loadFromBuffer(Data) && ((TElASN1ConstrainedTag)(Tag)).getCount() == 1 && 
			     ((TElASN1ConstrainedTag)(Tag)).getField(0).checkType((byte)(SBASN1Tree.SB_ASN1_SEQUENCE), true) )
			{
				Seq = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Tag)).getField(0));
				if (Seq.getCount() >= 7) 
				{
					for (i = 0; i <= 4; ++i) 
					{
						// An early return here leaves every field unchanged, and the finally block
						// still frees Tag.
						if (!Seq.getField(i).checkType((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING), false)) 
						{
							result = false;
							return result;
						}
					}
					FConfigDir = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(0))).getContent());
					FCertPrefix = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(1))).getContent());
					FKeyPrefix = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(2))).getContent());
					FSecMod = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(3))).getContent());
					FFlags = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(4))).getContent());
					// FRawParamsStr is read only when element 5 is a BOOLEAN and element 6 is an
					// OCTET STRING.
					if (Seq.getField(5).checkType((byte)(SBASN1Tree.SB_ASN1_BOOLEAN), false)) 
					{
						FUseNSSMode = SBASN1Tree.asn1ReadBoolean((TElASN1SimpleTag)(Seq.getField(5)));
						if (Seq.getField(6).checkType((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING), false)) 
						{
							FRawParamsStr = SBStrUtils.utf8ToStr(((TElASN1SimpleTag)(Seq.getField(6))).getContent());
							result = true;
						}
					}
				}
			}
		}
		finally 
		{
			{
				Object[] ObjectArray = new Object[] { Tag };
				SBUtils.freeAndNil(ObjectArray);
				Tag = (TElASN1ConstrainedTag) ObjectArray[0];
			}
		}
		
		return result;
	}

	/**
	 * Writes the seven elements in the same order and with the same types that load expects, so
	 * save output reloads into the same settings.
	 */
	public final byte[] save() 
	{
		byte[] result = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int i = 0;
		int Count = 0;
		{
			result = SBUtils.emptyArray();
		}
		
		Tag = TElASN1ConstrainedTag.createInstance();
		try 
		{
			((TElASN1CustomTag)(Tag)).setTagId((byte)(SBASN1Tree.SB_ASN1_SEQUENCE));
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FConfigDir));
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FCertPrefix));
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FKeyPrefix));
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FSecMod));
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FFlags));
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_BOOLEAN));
			SBASN1Tree.asn1WriteBoolean(STag, FUseNSSMode);
			
			i = Tag.addField(false);
			STag = (TElASN1SimpleTag)(Tag.getField(i));
			((TElASN1CustomTag)(STag)).setTagId((byte)(SBASN1Tree.SB_ASN1_OCTETSTRING));
			STag.setContent(SBStrUtils.strToUTF8(FRawParamsStr));
			
			Count = 0;// Get the length first
			byte[][] bufHolder = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufHolder, 0);
			bufHolder[0] = result;
			int[] countHolder = new int[1];
			countHolder[0] = Count;
			// The size reported by this first pass sets the array length for the second pass.
			Tag.saveToBuffer(bufHolder, 0, countHolder);result = bufHolder[0];
			Count = countHolder[0];
			result = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(result, new byte[Count], false, true);
			byte[][] bufHolder2 = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufHolder2, 0);
			bufHolder2[0] = result;
			int[] countHolder2 = new int[1];
			countHolder2[0] = Count;
			Tag.saveToBuffer(bufHolder2, 0, countHolder2);result = bufHolder2[0];
			Count = countHolder2[0];
			// Trims the result to the count the second pass reports.
			result = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(result, new byte[Count], false, true);
		}
		finally 
		{
			{
				// Tag is freed on every path, including when a field operation throws.
				Object[] ObjectArray = new Object[] { Tag };
				SBUtils.freeAndNil(ObjectArray);
				Tag = (TElASN1ConstrainedTag) ObjectArray[0];
			}
		}
		
		return result;
	}

	public String getConfigDir() 
	{
		String result = "";
		result = FConfigDir;
		return result;
	}

	public void setConfigDir(String __fpc_newval__) 
	{
		FConfigDir = __fpc_newval__;
	}

	public String getCertPrefix() 
	{
		String result = "";
		result = FCertPrefix;
		return result;
	}

	public void setCertPrefix(String __fpc_newval__) 
	{
		FCertPrefix = __fpc_newval__;
	}

	public String getKeyPrefix() 
	{
		String result = "";
		result = FKeyPrefix;
		return result;
	}

	public void setKeyPrefix(String __fpc_newval__) 
	{
		FKeyPrefix = __fpc_newval__;
	}

	public String getSecMod() 
	{
		String result = "";
		result = FSecMod;
		return result;
	}

	public void setSecMod(String __fpc_newval__) 
	{
		FSecMod = __fpc_newval__;
	}

	public String getFlags() 
	{
		String result = "";
		result = FFlags;
		return result;
	}

	public void setFlags(String __fpc_newval__) 
	{
		FFlags = __fpc_newval__;
	}

	public boolean getUseNSSMode() 
	{
		boolean result = false;
		result = FUseNSSMode;
		return result;
	}

	public void setUseNSSMode(boolean __fpc_newval__) 
	{
		FUseNSSMode = __fpc_newval__;
	}

	public String getRawParamsStr() 
	{
		String result = "";
		result = FRawParamsStr;
		return result;
	}

	public void setRawParamsStr(String __fpc_newval__) 
	{
		FRawParamsStr = __fpc_newval__;
	}

	static 
	{
		// Runs the empty static-initialization helper below.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() 
	{
	}
}
