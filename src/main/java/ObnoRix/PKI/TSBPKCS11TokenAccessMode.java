package ObnoRix.PKI;

public enum TSBPKCS11TokenAccessMode
{
    /**
     * One mode only, so fpcOrdinal is always 0.
     */
    tamCompatible;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
