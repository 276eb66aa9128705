/* Stand-in for ObnoRix.Base.TElGOST28147SymmetricCrypto (absent here): the GOST 28147-89 cipher.
   It is not available here (the symmetric crypto factory never makes one), so setting its
   parameters refuses with an error. */
package ObnoRix.Base;

public class TElGOST28147SymmetricCrypto extends TElSymmetricCrypto {
    public TElGOST28147SymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode) {
        super(Algorithm, Mode);
    }

    public void setParamSet(byte[] Value) {
        throw new EElSymmetricCryptoError("GOST 28147-89 is not supported");
    }

    public void setUseKeyMeshing(boolean Value) {
        throw new EElSymmetricCryptoError("GOST 28147-89 is not supported");
    }
}
