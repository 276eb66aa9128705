/* Stand-in for ObnoRix.Base.JNI$SP_DEVINFO_DATA (absent here): SetupAPI's device record (cbSize,
   class GUID, device instance, reserved), 32 bytes. */
package ObnoRix.Base;

public class JNI$SP_DEVINFO_DATA extends WinHIDStruct {
    public int cbSize;

    public JNI$SP_DEVINFO_DATA() {
        super(32);
    }

    @Override
    void write() {
        FMem.FPtr.setInt(0, cbSize);
    }
}
