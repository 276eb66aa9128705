/* Stand-in for ObnoRix.Base.SBCryptoProvManager (absent here): the default crypto provider
   manager, one for the process. */
package ObnoRix.Base;

public final class SBCryptoProvManager {
    private SBCryptoProvManager() {
    }

    private static final TElCustomCryptoProviderManager DEFAULT = new TElCustomCryptoProviderManager();

    public static TElCustomCryptoProviderManager defaultCryptoProviderManager() {
        return DEFAULT;
    }
}
