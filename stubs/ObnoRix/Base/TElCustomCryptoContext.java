/* Stand-in for ObnoRix.Base.TElCustomCryptoContext (absent here): the state of one operation
   (encryption, signing, hashing) begun by a crypto provider's ...Init call. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoContext extends TObject {
    protected TElCustomCryptoProvider FProvider;

    public TElCustomCryptoContext() {
    }

    public TElCustomCryptoProvider getCryptoProvider() {
        return FProvider;
    }

    public int getAlgorithm() {
        throw TElCustomCryptoKey.unsupported();
    }

    public int getKeySize() {
        return 0;
    }
}
