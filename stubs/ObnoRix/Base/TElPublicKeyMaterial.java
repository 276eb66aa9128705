/* SKELETON stand-in for ObnoRix.Base.TElPublicKeyMaterial (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPublicKeyMaterial extends TElKeyMaterial {
    public void savePublic(byte[] p0, int p1, TSBInteger p2) { /* SKELETON */  }
    public void loadParameters(TElAlgorithmIdentifier p0) { /* SKELETON */  }
    public void loadPublic(byte[] p0, int p1, int p2) { /* SKELETON */  }
    public void saveParameters(TElAlgorithmIdentifier p0) { /* SKELETON */  }
    public int getBits() { /* SKELETON */ return 0; }
    public void generate(int p0) { /* SKELETON */  }
    public boolean getSecretKey() { /* SKELETON */ return false; }
    public void saveSecret(byte[] p0, int p1, TSBInteger p2) { /* SKELETON */  }
    public Object clone() { /* SKELETON */ return null; }
    public static int getMaxPublicKeySize(Class<TElPublicKeyMaterial> p0, TElCustomCryptoProvider p1) { /* SKELETON */ return 0; }
    public void loadSecret(byte[] p0, int p1, int p2) { /* SKELETON */ }
}
