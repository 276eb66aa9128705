/* Stand-in for ObnoRix.Base.TElElGamalPublicKeyCrypto (absent here): the ElGamal public-key crypto. The code names it
   only to pick the key material it takes; the crypto factory makes none, so this stand-in is
   abstract and does no ElGamal work. */
package ObnoRix.Base;

public abstract class TElElGamalPublicKeyCrypto extends TElPublicKeyCrypto {
    protected TElElGamalPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }
}
