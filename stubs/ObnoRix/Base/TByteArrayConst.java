/* Stand-in for ObnoRix.Base.TByteArrayConst (absent here): a typed byte-array constant held by
   reference, read as a copy of its bytes. */
package ObnoRix.Base;

public class TByteArrayConst {
    public byte[] value = new byte[0];
    /** The same bytes as value, under the name the code reads. */
    public byte[] Data = value;

    public TByteArrayConst(byte[] Value) {
        value = Value == null ? new byte[0] : Value.clone();
        Data = value;
    }

    public TByteArrayConst() {
    }

    public static TByteArrayConst assign(byte[] Value) {
        return new TByteArrayConst(Value);
    }

    public void fpcDeepCopy(TByteArrayConst Dest) {
        Dest.value = value.clone();
        Dest.Data = Dest.value;
    }

    /** The bytes of the constant (empty for an unset constant). */
    public static byte[] assign(TByteArrayConst C) {
        return C == null || C.value == null ? new byte[0] : C.value.clone();
    }
}
