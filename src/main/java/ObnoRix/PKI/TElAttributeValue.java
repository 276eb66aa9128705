/*
 * Holds one attribute value as a byte array: setValue stores the result of cloneArray, the byte[]
 * constructor keeps the given array itself, and Destroy releases it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAttributeValue extends TObject {
	static {
		fpc_init_typed_consts_helper();
	}

	byte[] FValue;

	public final void setValue(byte[] V) {
		FValue = SBUtils.cloneArray(V);
	}

	public TElAttributeValue() {
		super();
		FValue = SBUtils.emptyArray();
	}

	public TElAttributeValue(byte[] Value) {
		FValue = Value;
	}

	@Override
	public void Destroy() {
		{
			byte[][] valueHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(valueHolder, 0);
			byte[][] valueRef = valueHolder;
			valueRef[0] = FValue;
			SBUtils.releaseArray(valueRef);
			FValue = valueRef[0];
		}
		super.Destroy();
	}

	/**
	 * Returns the stored array itself, with no copy.
	 */
	public byte[] getValue() {
		byte[] result = new byte[0];
		result = FValue;
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
