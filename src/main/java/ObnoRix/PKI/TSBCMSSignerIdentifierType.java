package ObnoRix.PKI;

public enum TSBCMSSignerIdentifierType
{
    /**
     * Three identifier forms; no fpcOrdinal, so ordinal() is the only numeric form.
     */
    sitESSCertID, sitESSCertIDV2, sitOtherCertID;
}
