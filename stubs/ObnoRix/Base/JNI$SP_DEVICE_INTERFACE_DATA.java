/* Stand-in for ObnoRix.Base.JNI$SP_DEVICE_INTERFACE_DATA (absent here): SetupAPI's device
   interface record (cbSize, class GUID, flags, reserved), 32 bytes. */
package ObnoRix.Base;

public class JNI$SP_DEVICE_INTERFACE_DATA extends WinHIDStruct {
    public int cbSize;

    public JNI$SP_DEVICE_INTERFACE_DATA() {
        // 32 bytes is the 64-bit Windows size of this record; on 32-bit Windows it is 28.
        super(32);
    }

    @Override
    void write() {
        FMem.FPtr.setInt(0, cbSize);
    }
}
