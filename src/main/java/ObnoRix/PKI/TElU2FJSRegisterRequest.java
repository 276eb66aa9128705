/*
 * Holds the application identifier, challenge and protocol version strings of one U2F registration
 * request, each as a plain get/set pair. Destroy hands each string to a release helper and only
 * then calls the base destructor.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElU2FJSRegisterRequest extends TObject {
	public static void fpc_init_typed_consts_helper() {
	}
	/**
	 * All three fields start as empty strings, so a getter returns empty rather than null until a
	 * setter stores another value.
	 */
	String FApplicationID = "";
	String FChallenge = "";
	String FVersion = "";

	static {
		fpc_init_typed_consts_helper();
	}

    @Override
	public void Destroy () 
	{
		// Each field goes through a one-element array so the release helper can replace the value
		// in place, and whatever it leaves in the slot is written back to the field.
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
		// The base destructor runs only after all three strings have been handled.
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
}
