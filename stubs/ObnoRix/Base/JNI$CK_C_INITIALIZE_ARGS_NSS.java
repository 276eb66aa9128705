/* Stand-in for ObnoRix.Base.JNI's NSS form of CK_C_INITIALIZE_ARGS (absent here): NSS modules read
   a library parameters string from the slot the standard form reserves, before pReserved. */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS_NSS extends JNI$CK_C_INITIALIZE_ARGS {
    public String LibraryParams;

    public JNI$CK_C_INITIALIZE_ARGS_NSS() {
    }
}
