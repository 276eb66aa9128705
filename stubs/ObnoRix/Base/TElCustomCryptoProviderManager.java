/* Stand-in for the base library's crypto provider manager (ObnoRix.Base, absent here): it picks
   the provider for an operation: the provider made default by setAsDefault when it takes the
   operation, else the software provider (JCACryptoProvider: the JDK and BouncyCastle). */
package ObnoRix.Base;

public class TElCustomCryptoProviderManager extends TSBBaseObject {
    TElCustomCryptoProvider FDefaultProvider;
    final JCACryptoProvider FSoftware = new JCACryptoProvider();

    public TElCustomCryptoProvider getSuitableProvider(int Operation, int Algorithm, int Mode, Object Key, TElCPParameters Params) {
        try {
            if (FDefaultProvider != null && FDefaultProvider.isOperationSupported(Operation, Algorithm, Mode, null, Params)) {
                return FDefaultProvider;
            }
        } catch (RuntimeException e) {
            // the default provider cannot tell; the software provider is asked
        }
        if (FSoftware.isAlgorithmSupported(Algorithm, Mode)) {
            return FSoftware;
        }
        throw new EElCryptoProviderError(88081, "Unsupported algorithm (%d)", Algorithm);
    }

    public TElCustomCryptoProvider getSuitableProvider(byte[] AlgOID, byte[] AlgParams, int Mode) {
        return getSuitableProvider(0, SBConstants.getAlgorithmByOID(AlgOID, true), Mode, null, null);
    }

    public byte[] getAlgorithmProperty(int Algorithm, int Mode, byte[] PropID) {
        return getSuitableProvider(0, Algorithm, Mode, null, null).getAlgorithmProperty(Algorithm, Mode, PropID);
    }

    public byte[] getAlgorithmProperty(byte[] AlgOID, byte[] AlgParams, int Mode, byte[] PropID) {
        return getAlgorithmProperty(SBConstants.getAlgorithmByOID(AlgOID, true), Mode, PropID);
    }

    public int getAlgorithmClass(int Algorithm) {
        return getSuitableProvider(0, Algorithm, 0, null, null).getAlgorithmClass(Algorithm);
    }

    public int getAlgorithmClass(byte[] AlgOID, byte[] AlgParams) {
        return getAlgorithmClass(SBConstants.getAlgorithmByOID(AlgOID, true));
    }
}
