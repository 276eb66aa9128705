package ObnoRix.PKI;

public enum TSBCMSSignatureState
{
    /**
     * cssSigned is ordinal 0; inserting before it renumbers cssUnsigned.
     */
    cssSigned, cssUnsigned;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
