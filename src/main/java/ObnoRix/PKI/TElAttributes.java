/*
 * Serializes an array of TPKCS11Attribute structures one after another through writeStruct;
 * deserializing is not supported and throws.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

public class TElAttributes extends TElDynStruct {
	static {
		fpc_init_typed_consts_helper();
	}

	public TPKCS11Attribute[] Attribs;

	protected void doSerialize() {
		int i = 0;
		// i1 is the last index, so a null or empty array writes nothing.
		int i1 = (Attribs != null ? Attribs.length : 0) - 1;
		i = 0;
		if (i1 >= i) {
			i--;
			do {
				i++;
				writeStruct(Attribs[i]);
			} while (i1 > i);
		}
	}

	protected void doDeserialize() {
		throw new EElPKCS11Error("Not implemented");
	}

	public TElAttributes(int Alignment, int PointerSize, int LongIntSize, TPKCS11Attribute[] Value) {
		super(Alignment, PointerSize, LongIntSize);
		// This constructor sets alignment to 1 whatever Alignment is passed; the other
		// constructors keep the base setting.
		FAlignment = 1;
		Attribs = Value;
	}

	@Override
	public void Destroy() {
		super.Destroy();
	}

	public TElAttributes(int Alignment, int PointerSize, int LongIntSize) {
		super(Alignment, PointerSize, LongIntSize);
	}

	public TElAttributes() {
		super();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
