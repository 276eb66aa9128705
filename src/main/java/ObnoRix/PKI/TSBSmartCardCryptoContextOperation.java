package ObnoRix.PKI;

public enum TSBSmartCardCryptoContextOperation
{
    sccoEncrypt, sccoDecrypt, sccoSignDetached, sccoVerifyDetached, sccoHash;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
