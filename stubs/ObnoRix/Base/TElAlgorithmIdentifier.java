/* SKELETON stand-in for ObnoRix.Base.TElAlgorithmIdentifier (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElAlgorithmIdentifier {
    public void saveToBuffer(byte[][] p0, int[] p1) { /* SKELETON */  }
    public boolean getIsSignatureAlgorithm() { /* SKELETON */ return false; }
    public int getAlgorithm() { /* SKELETON */ return 0; }
    public int getSignatureHashAlgorithm() { /* SKELETON */ return 0; }
    public static TElAlgorithmIdentifier createFromTag(Class<TElAlgorithmIdentifier> p0, TElASN1ConstrainedTag p1) { /* SKELETON */ return null; }
    public static TElAlgorithmIdentifier createByAlgorithm(Class<TElAlgorithmIdentifier> p0, int p1) { /* SKELETON */ return null; }
    public void assign(TElAlgorithmIdentifier p0) { /* SKELETON */  }
    public void saveToTag(TElASN1ConstrainedTag p0) { /* SKELETON */  }
    public Object clone() { /* SKELETON */ return null; }
}
