/* Stand-in for ObnoRix.Base.JNI$HIDD_ATTRIBUTES (absent here): hid.dll's attribute record (Size,
   vendor, product, version), 12 bytes. */
package ObnoRix.Base;

public class JNI$HIDD_ATTRIBUTES extends WinHIDStruct {
    public int size;
    public int vendorID;
    public int productID;
    public int versionNumber;

    public JNI$HIDD_ATTRIBUTES() {
        super(12);
    }

    @Override
    void write() {
        FMem.FPtr.setInt(0, size);
    }

    @Override
    public void deserialize() {
        vendorID = FMem.FPtr.getShort(4) & 0xFFFF;
        productID = FMem.FPtr.getShort(6) & 0xFFFF;
        versionNumber = FMem.FPtr.getShort(8) & 0xFFFF;
    }
}
