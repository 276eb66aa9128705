/*
 * Keeps an in-memory table that maps elliptic-curve OID byte arrays to a name and a key size in
 * bits, and answers lookups against it. The constructor creates the list and fills it with a fixed
 * set of entries through addKnownCurve, the same public method callers use to add more. getKeyBits
 * and isKnownCurve both scan the list from the start and stop at the first entry whose OID bytes
 * match. Because of that, entry order decides which size is returned when an OID is registered
 * twice. All state lives in the single list field, which Destroy hands to freeAndNil.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.AnsistringClass;

public class TElPKCS11ECParamsDirectory extends TSBBaseObject
{
    /**
     * Holds TElPKCS11KnownECCurveInfo entries in insertion order; lookups depend on that order,
     * since the first match ends each scan.
     */
    protected ArrayList FKnownCurves;

	/**
	 * Registers the built-in table by calling addKnownCurve once per entry, with key sizes ranging
	 * from 113 to 571 bits. Entries are appended in call order and nothing here removes
	 * duplicates, so moving a line changes which entry a lookup reaches first.
	 */
	protected final void addPredefinedCurves()
	{
		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 112);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 112);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 128);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 128);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 160);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 160);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 160);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 224);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 224);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 256);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 384);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 521);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 256);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 113);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 113);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 131);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 131);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 193);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 193);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 233);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 233);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 283);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 283);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 409);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 409);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 571);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 571);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 163);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 176);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 191);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 191);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 191);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 208);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 239);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 272);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 304);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 359);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 368);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 431);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 160);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 160);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 192);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 224);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 224);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 256);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 256);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 320);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 320);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 384);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 384);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 512);

		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 512);

		// Last built-in entry; anything added later through addKnownCurve goes after it and is
		// only reached when no earlier entry matched.
		addKnownCurve("", SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0)), 256);

	}

	/**
	 * Builds a ready-to-query directory, already holding the predefined entries.
	 */
	public TElPKCS11ECParamsDirectory()
	{
		// The list must exist before the table is filled, because addKnownCurve appends to this
		// field; swapping the two steps would dereference a null field.
		FKnownCurves = new ArrayList();

		addPredefinedCurves();
	}

	/**
	 * Releases the list before running the base class teardown.
	 */
	@Override
	public void Destroy()
	{
		// The field is passed through a one-element array so the helper can replace the reference
		// it holds.
		Object[] tmpObject0 = new Object[1];
		tmpObject0[0] = FKnownCurves;
		SBUtils.freeAndNil(tmpObject0);
		// Copies back whatever the helper left in the array slot, so the field reflects the
		// helper's change to the reference.
		FKnownCurves = (ArrayList)tmpObject0[0];

		// Base teardown runs last, after this class's own resources are handed off.
		super.Destroy();
	}

	/**
	 * Appends one entry and never checks for an existing OID, so registering the same OID twice
	 * keeps both entries, and lookups see only the earlier one. KeyBits is stored as given, with
	 * no range check.
	 */
	public final void addKnownCurve(String Name, byte[] CurveOID, int KeyBits)
	{
		TElPKCS11KnownECCurveInfo Info = null;
		Info = new TElPKCS11KnownECCurveInfo();
		Info.FName = Name;
		// The OID is passed through cloneArray before being stored, rather than keeping the
		// caller's array reference directly.
		Info.FOID = SBUtils.cloneArray(CurveOID);
		Info.FBits = KeyBits;
		
		FKnownCurves.add(Info);
	}

	/**
	 * Returns the bit size of the first entry whose OID bytes match, or 0 when none does. Since 0
	 * also comes back for an unknown curve, callers that must tell "unknown" apart from a size
	 * should use isKnownCurve.
	 */
	public final int getKeyBits(byte[] CurveOID)
	{
		int result = 0;
int i = 0;
		// Default for the no-match case; an empty list skips the loop and returns this 0.
		result = 0;
		// Walks indices 0 through count-1. For example, with entries A(256) and then B(384)
		// sharing one OID, the loop stops at index 0 and returns 256.
		for (i = 0; i <= FKnownCurves.getCount() - 1; i++)
			if (SBUtils.compareContent(((TElPKCS11KnownECCurveInfo) (FKnownCurves.getItem(i))).FOID, CurveOID))
			{
				result = ((TElPKCS11KnownECCurveInfo) (FKnownCurves.getItem(i))).FBits;
				// Stops at the first match, which is what gives earlier registrations priority
				// over later duplicates.
				break;
			}
		return result;
	}

	/**
	 * Reports whether any entry's OID bytes match, using the same first-match scan as getKeyBits
	 * but returning only presence.
	 */
	public final boolean isKnownCurve(byte[] CurveOID)
	{
		boolean result = false;
int i = 0;
		result = false;
		// Same index range as getKeyBits; with an empty list the loop body never runs and the
		// result stays false.
		for (i = 0; i <= FKnownCurves.getCount() - 1; i++)
			if (SBUtils.compareContent(((TElPKCS11KnownECCurveInfo) (FKnownCurves.getItem(i))).FOID, CurveOID))
			{
				result = true;
				break;
			}
		return result;
	}


    /**
     * Has an empty body; it is invoked once from the static initializer below when the class is
     * loaded.
     */
    public static void fpc_init_typed_consts_helper() {
    }

    static {
        // Runs a single time at class initialization, before any instance is constructed.
        fpc_init_typed_consts_helper();
    }
}
