package ObnoRix.PKI;

public enum TSBCMSTimestampType
{
    /**
     * Ordinals run from 0 (cvtGeneric) to 6 (cvtContent); the three archive variants are 3 to 5.
     */
    cvtGeneric, cvtESC, cvtCertsAndCRLs, cvtArchive, cvtArchive2, cvtArchive3, cvtContent;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
