package ObnoRix.PKI;

public enum TSBSmartCardCryptoContextOperation
{
    /**
     * The same five operations, in the same order, as the PKCS#11 counterpart.
     */
    sccoEncrypt, sccoDecrypt, sccoSignDetached, sccoVerifyDetached, sccoHash;
}
