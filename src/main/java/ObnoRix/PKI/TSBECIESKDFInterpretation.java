package ObnoRix.PKI;

public enum TSBECIESKDFInterpretation
{
    /**
     * A single constant, so fpcOrdinal always returns 0.
     */
    kiEncMac;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
