package ObnoRix.PKI;

public enum TSBPKCS11CertStorageImportOrder
{
    /**
     * csioAuto is ordinal 0; the two explicit orders follow as 1 and 2.
     */
    csioAuto, csioCertificateFirst, csioKeyFirst;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
