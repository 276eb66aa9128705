/* Stand-in for ObnoRix.Base.JNI$HIDP_CAPS (absent here): hid.dll's capability record, 64 bytes;
   the first five 16-bit words are usage, usage page and the input, output and feature report
   lengths. */
package ObnoRix.Base;

public class JNI$HIDP_CAPS extends WinHIDStruct {
    public int usage;
    public int usagePage;
    public int inputReportByteLength;
    public int outputReportByteLength;
    public int featureReportByteLength;

    public JNI$HIDP_CAPS() {
        super(64);
    }

    @Override
    public void deserialize() {
        usage = FMem.FPtr.getShort(0) & 0xFFFF;
        usagePage = FMem.FPtr.getShort(2) & 0xFFFF;
        inputReportByteLength = FMem.FPtr.getShort(4) & 0xFFFF;
        outputReportByteLength = FMem.FPtr.getShort(6) & 0xFFFF;
        featureReportByteLength = FMem.FPtr.getShort(8) & 0xFFFF;
    }
}
