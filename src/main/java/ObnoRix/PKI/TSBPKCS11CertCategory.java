package ObnoRix.PKI;

public enum TSBPKCS11CertCategory
{
    /**
     * Four categories, ordinals 0 to 3, with no fpcOrdinal accessor.
     */
    ccUnspecified, ccTokenUser, ccAuthority, ccOtherEntity;
}
