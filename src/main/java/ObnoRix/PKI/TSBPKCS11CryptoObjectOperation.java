package ObnoRix.PKI;

public enum TSBPKCS11CryptoObjectOperation
{
    pcooCreateSecretKey, pcooCreateCertificate, pcooCreateData;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
