package ObnoRix.PKI;

/**
 * Ordinals follow SBPKCS11Base.SB_PROCACCESS_FLG_*. For ordinal 3, ppaGetProcAddress, the module
 * list asks the bridge for a "relaxed" load, which takes the C_* functions by name instead of
 * through C_GetFunctionList.
 */
public enum TSBPKCS11ProcAccess
{
    ppaAuto, ppaAutoRelaxed, ppaGetFunctionList, ppaGetProcAddress;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
