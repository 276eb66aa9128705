package ObnoRix.PKI;

/**
 * Which form a tagged request holds; ordinal 1 is the PKCS#10 request.
 */
public enum TSBTaggedRequestType
{
    /**
     * trtUnknown is 0; trtExternal, ordinal 3, is the last form.
     */
    trtUnknown, trtPKCS10, trtCRMF, trtExternal;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
