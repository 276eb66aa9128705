/* Stand-in for ObnoRix.Base.SBDynStruct (absent here): the null native pointer the structures
   start their pointer fields with. */
package ObnoRix.Base;

public final class SBDynStruct {
    private SBDynStruct() {
    }

    public static JNI$Pointer nullPtr() {
        return JNI$Pointer.getNull();
    }
}
