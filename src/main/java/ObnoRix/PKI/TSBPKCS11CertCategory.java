package ObnoRix.PKI;

public enum TSBPKCS11CertCategory
{
    ccUnspecified, ccTokenUser, ccAuthority, ccOtherEntity;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
