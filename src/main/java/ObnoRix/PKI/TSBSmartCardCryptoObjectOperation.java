package ObnoRix.PKI;

public enum TSBSmartCardCryptoObjectOperation
{
    ;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
