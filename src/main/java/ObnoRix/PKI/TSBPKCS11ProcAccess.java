package ObnoRix.PKI;

/**
 * Ordinals follow SBPKCS11Base.SB_PROCACCESS_FLG_*: the module list loads a module "relaxed" for
 * ordinal 3.
 */
public enum TSBPKCS11ProcAccess
{
    /**
     * Reordering these breaks the match with SBPKCS11Base.SB_PROCACCESS_FLG_* described above.
     */
    ppaAuto, ppaAutoRelaxed, ppaGetFunctionList, ppaGetProcAddress;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
