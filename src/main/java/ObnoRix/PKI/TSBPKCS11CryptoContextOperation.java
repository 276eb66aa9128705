package ObnoRix.PKI;

public enum TSBPKCS11CryptoContextOperation
{
    /**
     * Matches TSBSmartCardCryptoContextOperation constant for constant, in the same order.
     */
    ccoEncrypt, ccoDecrypt, ccoSignDetached, ccoVerifyDetached, ccoHash;
}
