/* SKELETON stand-in for ObnoRix.Base.TElMessageVerifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElMessageVerifier {
    public TElMessageVerifier(Object p0) { /* SKELETON */ }
    public void setCertStorage(TElMemoryCertStorage p0) { /* SKELETON */  }
    public static boolean isSignatureDetached(byte[] p0) { /* SKELETON */ return false; }
    public int verify(byte[] p0, byte[] p1, TSBInteger p2) { /* SKELETON */ return 0; }
    public int verifyDetached(byte[] p0, byte[] p1) { /* SKELETON */ return 0; }
}
