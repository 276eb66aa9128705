package ObnoRix.PKI;

public enum TSBCMSSignerIdentifierType
{
    sitESSCertID, sitESSCertIDV2, sitOtherCertID;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
