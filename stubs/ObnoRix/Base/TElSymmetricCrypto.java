/* SKELETON stand-in for ObnoRix.Base.TElSymmetricCrypto (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElSymmetricCrypto {
    public void setPadding(TSBSymmetricCipherPadding p0) { /* SKELETON */  }
    public void setKeyMaterial(TElSymmetricKeyMaterial p0) { /* SKELETON */  }
    public void initializeEncryption() { /* SKELETON */  }
    public int encryptUpdate(byte[] p0, int p1, int p2, byte[][] p3, int p4, int p5) { /* SKELETON */ return 0; }
    public void initializeDecryption() { /* SKELETON */  }
    public int decryptUpdate(byte[] p0, int p1, int p2, byte[][] p3, int p4, int p5) { /* SKELETON */ return 0; }
    public int finalizeDecryption(byte[][] p0, int p1, int p2) { /* SKELETON */ return 0; }
    public int finalizeEncryption(byte[][] p0, int p1, int p2) { /* SKELETON */ return 0; }
}
