package ObnoRix.PKI;

public enum TSBCMSSignaturePolicyStoreType
{
    /**
     * Only two store types; any new one must follow pstURI to keep ordinals.
     */
    pstDocument, pstURI;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
