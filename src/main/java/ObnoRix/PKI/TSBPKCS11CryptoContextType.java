package ObnoRix.PKI;

/**
 * What a PKCS#11 crypto context does; TElPKCS11CryptoProvider switches on ordinals 1 (symmetric
 * cipher), 2 (public-key operation, spooled), 3 (hash) and 4 (MAC).
 */
public enum TSBPKCS11CryptoContextType
{
    /**
     * Ordinal 0, cctUndefined, is outside the four cases the provider switches on.
     */
    cctUndefined, cctSymCrypto, cctPKICrypto, cctHash, cctHMAC;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
