/* SKELETON stand-in for ObnoRix.Base.TElRSAKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElRSAKeyMaterial extends TElPublicKeyMaterial {
    public TElRSAKeyMaterial() { /* SKELETON */ }
    public byte[] getPublicModulus() { /* SKELETON */ return null; }
    public byte[] getPublicExponent() { /* SKELETON */ return null; }
    public void setRawPublicKey(boolean p0) { /* SKELETON */  }
    public TElRSAKeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
}
