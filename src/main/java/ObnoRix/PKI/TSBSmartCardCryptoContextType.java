package ObnoRix.PKI;

public enum TSBSmartCardCryptoContextType
{
    /**
     * Same order as TSBPKCS11CryptoContextType, constant for constant, ordinals 0 to 4.
     */
    scctUndefined, scctSymCrypto, scctPKICrypto, scctHash, scctHMAC;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
