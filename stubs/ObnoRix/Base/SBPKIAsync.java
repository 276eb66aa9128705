/* Stand-in for the base library's PKI async unit (ObnoRix.Base, absent here): the shared
   calculator. */
package ObnoRix.Base;

public final class SBPKIAsync {
    private SBPKIAsync() {
    }

    private static final TElPublicKeyAsyncCalculator GLOBAL = new TElPublicKeyAsyncCalculator();

    public static TElPublicKeyAsyncCalculator getGlobalAsyncCalculator() {
        return GLOBAL;
    }
}
