package ObnoRix.PKI;

public enum TSBSigPolicyQualifierType
{
    spqtURI, spqtUserNotice, spqtCustom;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
