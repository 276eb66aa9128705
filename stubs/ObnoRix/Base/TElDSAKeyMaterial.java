/* SKELETON stand-in for ObnoRix.Base.TElDSAKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElDSAKeyMaterial extends TElPublicKeyMaterial {
    public TElDSAKeyMaterial() { /* SKELETON */ }
    public void exportPublicKey(byte[][] p0, int p1, int[] p2, byte[][] p3, int p4, int[] p5, byte[][] p6, int p7, int[] p8, byte[][] p9, int p10, int[] p11) { /* SKELETON */  }
    public byte[] getY() { /* SKELETON */ return null; }
    public TElDSAKeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
}
