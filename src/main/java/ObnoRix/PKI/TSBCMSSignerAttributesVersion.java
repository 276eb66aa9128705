package ObnoRix.PKI;

public enum TSBCMSSignerAttributesVersion
{
    /**
     * saVersion1 maps to ordinal 0 and saVersion2 to 1, not 1 and 2.
     */
    saVersion1, saVersion2;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
