/*
 * Holds four byte arrays labelled key type, curve, X and Y, each with a get/set pair that stores
 * and returns the array itself without copying. Destroy releases the four arrays in declaration
 * order and then calls the base destructor.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElU2FJwkKey extends TObject {
	/**
	 * Every member starts as the array from SBUtils.emptyArray(), so a getter returns that rather
	 * than null until a setter is called.
	 */
	byte[] FKTY = SBUtils.emptyArray();
	byte[] FCRV = SBUtils.emptyArray();
	byte[] FX = SBUtils.emptyArray();
	byte[] FY = SBUtils.emptyArray();

	static {
		fpc_init_typed_consts_helper();
	}

	@Override
	public void Destroy () {
		// The field is passed through a one-element array so the release helper can replace the
		// reference, and the slot's final value is written back to the field.
		byte[][] TempDynArray_1 = new byte[1][];
system.fpc_initialize_array_dynarr(TempDynArray_1,0);
byte[][] TempDynArray_2 = TempDynArray_1;
		TempDynArray_2[0] = this.FKTY;
		SBUtils.releaseArray(TempDynArray_2);
this.FKTY = TempDynArray_2[0];
		byte[][] TempDynArray_3 = new byte[1][];
system.fpc_initialize_array_dynarr(TempDynArray_3,0);
byte[][] TempDynArray_4 = TempDynArray_3;
		TempDynArray_4[0] = this.FCRV;
		SBUtils.releaseArray(TempDynArray_4);
this.FCRV = TempDynArray_4[0];
		byte[][] TempDynArray_5 = new byte[1][];
system.fpc_initialize_array_dynarr(TempDynArray_5,0);
byte[][] TempDynArray_6 = TempDynArray_5;
		TempDynArray_6[0] = this.FX;
		SBUtils.releaseArray(TempDynArray_6);
this.FX = TempDynArray_6[0];
		byte[][] TempDynArray_7 = new byte[1][];
system.fpc_initialize_array_dynarr(TempDynArray_7,0);
byte[][] TempDynArray_8 = TempDynArray_7;
		TempDynArray_8[0] = this.FY;
		SBUtils.releaseArray(TempDynArray_8);
this.FY = TempDynArray_8[0];
		super.Destroy();
	}

	/**
	 * The key type (KTY)
	 */
	public byte[] getKTY () 
	{
		// The new empty array is overwritten at once, so what is returned is the field's own
		// array.
		byte[] result = new byte[0];
		result = this.FKTY;
		return result;
	}
	public void setKTY (byte[] newValue) {
		this.FKTY = newValue;
	}

	/**
	 * The curve (CRV)
	 */
	public byte[] getCRV () 
	{
		byte[] result = new byte[0];
		result = this.FCRV;
		return result;
	}
	public void setCRV (byte[] newValue) {
		this.FCRV = newValue;
	}

	/**
	 * The X value
	 */
	public byte[] getX () 
	{
		byte[] result = new byte[0];
		result = this.FX;
		return result;
	}
	public void setX (byte[] newValue) {
		this.FX = newValue;
	}

	/**
	 * The Y value
	 */
	public byte[] getY () 
	{
		byte[] result = new byte[0];
		result = this.FY;
		return result;
	}
	public void setY (byte[] newValue) {
		this.FY = newValue;
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
