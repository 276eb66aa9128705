/* Stand-in for ObnoRix.Base.JNI$OVERLAPPED (absent here): kernel32's overlapped-I/O record
   (status, bytes transferred, offset, event handle at byte 24), 32 bytes. */
package ObnoRix.Base;

public class JNI$OVERLAPPED extends WinHIDStruct {
    public long hEvent;

    public JNI$OVERLAPPED() {
        super(32);
    }

    @Override
    void write() {
        // Byte 24 and the 32-byte size fit only the 64-bit Windows record; on 32-bit Windows
        // hEvent sits at byte 16 of a 20-byte record.
        FMem.FPtr.setLong(24, hEvent);
    }
}
