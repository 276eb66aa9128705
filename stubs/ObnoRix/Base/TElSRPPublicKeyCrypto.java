/* Stand-in for ObnoRix.Base.TElSRPPublicKeyCrypto (absent here): the SRP public-key crypto. The code names it
   only to pick the key material it takes; the crypto factory makes none, so this stand-in is
   abstract and does no SRP work. */
package ObnoRix.Base;

public abstract class TElSRPPublicKeyCrypto extends TElPublicKeyCrypto {
    protected TElSRPPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }
}
