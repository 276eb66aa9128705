/* SKELETON stand-in for ObnoRix.Base.TElPublicKeyCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPublicKeyCrypto {
    public void setInputIsHash(boolean p0) { /* SKELETON */  }
    public int signDetached(byte[] p0, int p1, int p2, byte[] p3, int p4, int p5) { /* SKELETON */ return 0; }
    public TSBPublicKeyVerificationResult verifyDetached(byte[] p0, int p1, int p2, byte[] p3, int p4, int p5) { /* SKELETON */ return null; }
    public void setKeyMaterial(TElPublicKeyMaterial p0) { /* SKELETON */  }
    public void loadParameters(TElAlgorithmIdentifier p0) { /* SKELETON */  }
    public void setHashAlgorithm(int p0) { /* SKELETON */  }
}
