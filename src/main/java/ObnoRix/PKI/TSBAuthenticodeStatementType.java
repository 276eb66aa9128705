package ObnoRix.PKI;

/**
 * Ordinals as SBAuthenticode.getStatementTypeOID reads them: 0 unknown, 1 individual, 2 commercial.
 */
public enum TSBAuthenticodeStatementType
{
    /**
     * New statement types go after acsCommercial, or the ordinals getStatementTypeOID reads shift.
     */
    acsUnknown, acsIndividual, acsCommercial;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
