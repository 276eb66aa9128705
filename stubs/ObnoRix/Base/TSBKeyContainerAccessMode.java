/* Stand-in for ObnoRix.Base.TSBKeyContainerAccessMode (absent here): how a key container reaches
   its store. The PKCS#11 and smart-card containers accept ordinals 0 and 2 and name them
   kcamDefault and kcamInstant; no caller names ordinal 1, which stays a placeholder. */
package ObnoRix.Base;

public enum TSBKeyContainerAccessMode {
    kcamDefault, kcamReserved, kcamInstant;

    public int fpcOrdinal() {
        return ordinal();
    }
}
