/* Stand-in for ObnoRix.Base.TElDHPublicKeyCrypto (absent here): the DH public-key crypto. The code names it
   only to pick the key material it takes; the crypto factory makes none, so this stand-in is
   abstract and does no DH work. */
package ObnoRix.Base;

public abstract class TElDHPublicKeyCrypto extends TElPublicKeyCrypto {
    protected TElDHPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }
}
