/* Part of the Windows HID stand-in (see StandInWinHID): the common part of the JNI$ structures, a
   block of native memory in the 64-bit Windows layout that the fields are written to before a
   call (getPointer) and read from after it (deserialize). */
package ObnoRix.Base;

abstract class WinHIDStruct {
    JNI$Pointer FMem;

    WinHIDStruct(int Size) {
        FMem = JNI$Pointer.getInstance(Size);
    }

    /** Writes the fields the caller sets into the memory. */
    void write() {
    }

    /** Reads the fields the call fills from the memory. */
    public void deserialize() {
    }

    public JNI$Pointer getPointer() {
        write();
        return FMem;
    }

    public int getSize() {
        return (int) FMem.FSize;
    }

    public void free() {
        FMem.free();
    }
}
