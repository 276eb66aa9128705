/* Stand-in for the base library's RC4 unit (ObnoRix.Base, absent here): keying and en/decryption
   handed to BouncyCastle's RC4 engine kept in the context. */
package ObnoRix.Base;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class SBRC4 {
    private SBRC4() {
    }

    public static void initialize(TRC4Context Context, byte[] Key) {
        Context.FEngine = new RC4Engine();
        Context.FEngine.init(true, new KeyParameter(Key));
    }

    /** Processes Size bytes of InBuffer into OutBuffer[0] (made when it is too short). */
    public static void encrypt(TRC4Context Context, byte[] InBuffer, byte[][] OutBuffer, int Size) {
        if (OutBuffer[0] == null || OutBuffer[0].length < Size) {
            OutBuffer[0] = new byte[Size];
        }
        Context.FEngine.processBytes(InBuffer, 0, Size, OutBuffer[0], 0);
    }
}
