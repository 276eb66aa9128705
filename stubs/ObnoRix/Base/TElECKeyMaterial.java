/* SKELETON stand-in for ObnoRix.Base.TElECKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElECKeyMaterial extends TElPublicKeyMaterial {
    public TElECKeyMaterial() { /* SKELETON */ }
    public void setCurve(int p0) { /* SKELETON */  }
    public int getCurve() { /* SKELETON */ return 0; }
    public void assign(TElECKeyMaterial p0) { /* SKELETON */  }
    public int getFieldType() { /* SKELETON */ return 0; }
    public byte[] getP() { /* SKELETON */ return null; }
    public byte[] getA() { /* SKELETON */ return null; }
    public byte[] getB() { /* SKELETON */ return null; }
    public int getH() { /* SKELETON */ return 0; }
    public int getField() { /* SKELETON */ return 0; }
    public TElECKeyMaterial(TElCustomCryptoProvider p0) { /* SKELETON */ }
    public void generate() { /* SKELETON */  }
    public byte[] getQX() { /* SKELETON */ return null; }
    public byte[] getQY() { /* SKELETON */ return null; }
    public byte[] getD() { /* SKELETON */ return null; }
    public void setCurveOID(byte[] p0) { /* SKELETON */  }
    public int getRecommendedHashAlgorithm() { /* SKELETON */ return 0; }
}
