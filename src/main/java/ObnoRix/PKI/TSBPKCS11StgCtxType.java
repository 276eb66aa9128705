package ObnoRix.PKI;

public enum TSBPKCS11StgCtxType
{
    /**
     * Two storage context kinds; ordinal() is the only numeric form.
     */
    sctCertificate, sctKey;
}
