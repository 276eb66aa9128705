package ObnoRix.PKI;

public enum TSBSigPolicyQualifierType
{
    /**
     * Three qualifier kinds, ordinals 0 to 2, with no fpcOrdinal accessor.
     */
    spqtURI, spqtUserNotice, spqtCustom;
}
