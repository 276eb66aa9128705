package ObnoRix.PKI;

public enum TSBPKCS11CryptoObjectOperation
{
    /**
     * Three creatable object kinds, ordinals 0 to 2; no fpcOrdinal here.
     */
    pcooCreateSecretKey, pcooCreateCertificate, pcooCreateData;
}
