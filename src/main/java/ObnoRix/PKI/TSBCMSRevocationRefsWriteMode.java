package ObnoRix.PKI;

public enum TSBCMSRevocationRefsWriteMode
{
    /**
     * fpcOrdinal is the declaration position; reordering modes changes the numbers callers get.
     */
    rrwmWriteAll, rrwmWriteCRLIfPresent, rrwmWriteOCSPIfPresent;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
