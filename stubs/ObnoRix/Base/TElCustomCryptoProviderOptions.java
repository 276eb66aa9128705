/* Stand-in for ObnoRix.Base.TElCustomCryptoProviderOptions (absent here): the options every crypto
   provider has; whether it keeps track of the keys, objects and contexts it creates, and whether
   key containers make up an ID for a key that has none. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProviderOptions extends TObject {
    protected boolean FStoreKeys;
    protected boolean FAutoGenerateKeyIDs;

    public TElCustomCryptoProviderOptions() {
        init();
    }

    protected void init() {
        FStoreKeys = true;
        FAutoGenerateKeyIDs = false;
    }

    public void assign(TElCustomCryptoProviderOptions Options) {
        FStoreKeys = Options.FStoreKeys;
        FAutoGenerateKeyIDs = Options.FAutoGenerateKeyIDs;
    }

    public boolean getStoreKeys() {
        return FStoreKeys;
    }

    public boolean getAutoGenerateKeyIDs() {
        return FAutoGenerateKeyIDs;
    }
}
