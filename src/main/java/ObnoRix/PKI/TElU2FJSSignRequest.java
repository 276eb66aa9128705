/*
 * Holds one U2F sign request: the application identifier, challenge and protocol version strings
 * plus a key handle byte array, each read and written through a get/set pair. Destroy passes every
 * field through a release helper, the key handle last, and then calls the base destructor.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElU2FJSSignRequest extends TObject {
	String FApplicationID = "";
	String FChallenge = "";
	String FVersion = "";
	/**
	 * The key handle starts as the array returned by SBUtils.emptyArray() rather than null.
	 */
	byte[] FKeyHandle = SBUtils.emptyArray();

	static {
		fpc_init_typed_consts_helper();
	}

    @Override
	public void Destroy () 
	{
		// Each string is placed in a one-element array so the release helper can replace it, and
		// the slot's final value is stored back in the field.
		String[] TempDynArray_1 = new String[1];
system.fpc_initialize_array_unicodestring(TempDynArray_1,0);
String[] TempDynArray_2 = TempDynArray_1;
		TempDynArray_2[0] = this.FApplicationID;
		SBUtils.releaseString(TempDynArray_2);
this.FApplicationID = TempDynArray_2[0];
		String[] TempDynArray_3 = new String[1];
system.fpc_initialize_array_unicodestring(TempDynArray_3,0);
String[] TempDynArray_4 = TempDynArray_3;
		TempDynArray_4[0] = this.FChallenge;
		SBUtils.releaseString(TempDynArray_4);
this.FChallenge = TempDynArray_4[0];
		String[] TempDynArray_5 = new String[1];
system.fpc_initialize_array_unicodestring(TempDynArray_5,0);
String[] TempDynArray_6 = TempDynArray_5;
		TempDynArray_6[0] = this.FVersion;
		SBUtils.releaseString(TempDynArray_6);
this.FVersion = TempDynArray_6[0];
		// The key handle follows the same pattern, using a one-element array of byte arrays and
		// the array release helper.
		byte[][] TempDynArray_7 = new byte[1][];
system.fpc_initialize_array_dynarr(TempDynArray_7,0);
byte[][] TempDynArray_8 = TempDynArray_7;
		TempDynArray_8[0] = this.FKeyHandle;
		SBUtils.releaseArray(TempDynArray_8);
this.FKeyHandle = TempDynArray_8[0];
		super.Destroy();
	}

	/**
	 * The application identifier.
	 */
	public String getApplicationID () 
	{
		String result = "";
		result = this.FApplicationID;
		return result;
	}
	public void setApplicationID (String newValue) {
		this.FApplicationID = newValue;
	}

	/**
	 * The challenge.
	 */
	public String getChallenge () 
	{
		String result = "";
		result = this.FChallenge;
		return result;
	}
	public void setChallenge (String newValue) {
		this.FChallenge = newValue;
	}

	/**
	 * The key handle.
	 */
	public byte[] getKeyHandle () 
	{
		byte[] result = new byte[0];
		// The stored array itself is returned, so changes a caller makes to its bytes reach this
		// object. The empty array made on the line before is discarded.
		result = this.FKeyHandle;
		return result;
	}
	public void setKeyHandle (byte[] newValue) {
		this.FKeyHandle = newValue;
	}

	/**
	 * The U2F protocol version identifier.
	 */
	public String getVersion () 
	{
		String result = "";
		result = this.FVersion;
		return result;
	}
	public void setVersion (String newValue) {
		this.FVersion = newValue;
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
