package ObnoRix.PKI;

public enum TSBPKCS11StgCtxType
{
    sctCertificate, sctKey;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
