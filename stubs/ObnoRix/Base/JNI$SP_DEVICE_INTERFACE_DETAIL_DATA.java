/* Stand-in for ObnoRix.Base.JNI$SP_DEVICE_INTERFACE_DETAIL_DATA (absent here): SetupAPI's
   variable-length record of a device path (cbSize, then the UTF-16 path); its fixed size is 8. */
package ObnoRix.Base;

public class JNI$SP_DEVICE_INTERFACE_DETAIL_DATA extends WinHIDStruct {
    public int cbSize;

    public JNI$SP_DEVICE_INTERFACE_DETAIL_DATA() {
        super(8);
    }

    @Override
    public int getSize() {
        // This is always 8, the 64-bit Windows value; 32-bit Windows expects 6 for the UTF-16
        // form.
        return 8;
    }

    /** A block of Size bytes with cbSize written at its start. */
    public JNI$Pointer getPointer(int Size) {
        FMem.free();
        FMem = JNI$Pointer.getInstance(Size);
        FMem.FPtr.setInt(0, cbSize);
        return FMem;
    }
}
