package ObnoRix.PKI;

public enum TSBASN1DirectoryStringEncoding
{
    /**
     * fpcOrdinal exposes declaration order, so new encodings go after dseBMPString.
     */
    dseTeletexString, dsePrintableString, dseUniversalString, dseUTF8String, dseBMPString;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
