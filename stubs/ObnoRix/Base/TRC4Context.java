/* Stand-in for the base library's RC4 state (ObnoRix.Base, absent here): BouncyCastle's RC4 engine. */
package ObnoRix.Base;

public class TRC4Context {
    org.bouncycastle.crypto.engines.RC4Engine FEngine;

    public TRC4Context() {
    }
}
