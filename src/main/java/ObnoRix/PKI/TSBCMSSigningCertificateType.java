package ObnoRix.PKI;

public enum TSBCMSSigningCertificateType
{
    /**
     * sctOtherSigningCertificate sits in between, so the V2 type has ordinal 2, not 1.
     */
    sctESSSigningCertificate, sctOtherSigningCertificate, sctESSSigningCertificateV2;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
