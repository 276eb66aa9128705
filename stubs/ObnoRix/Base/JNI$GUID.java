/* Stand-in for ObnoRix.Base.JNI$GUID (absent here): a Windows GUID, 16 bytes of memory the
   Windows HID stand-in fills. */
package ObnoRix.Base;

public class JNI$GUID extends WinHIDStruct {
    public JNI$GUID() {
        super(16);
    }
}
