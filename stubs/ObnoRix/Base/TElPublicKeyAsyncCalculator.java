/* SKELETON stand-in for ObnoRix.Base.TElPublicKeyAsyncCalculator (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPublicKeyAsyncCalculator {
    public boolean endRSAGeneration(TElPublicKeyComputationToken p0, byte[] p1, int p2, int[] p3) { /* SKELETON */ return false; }
    public boolean endDSAGeneration(TElPublicKeyComputationToken p0, byte[] p1, int p2, int[] p3) { /* SKELETON */ return false; }
    public TElPublicKeyComputationToken beginRSAGeneration(int p0) { /* SKELETON */ return null; }
    public TElPublicKeyComputationToken beginDSAGeneration(int p0) { /* SKELETON */ return null; }
}
