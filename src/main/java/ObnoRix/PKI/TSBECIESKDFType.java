package ObnoRix.PKI;

public enum TSBECIESKDFType
{
    /**
     * Only ktKDF1 exists, so fpcOrdinal returns 0 for every value.
     */
    ktKDF1;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
