/* Stand-in for the base library's asynchronous public-key calculator (ObnoRix.Base, absent here):
   RSA and DSA key generation on a background thread (TElPublicKeyComputationToken); the end* calls
   wait for it and give the private key blob as the key materials' loadSecret reads it, with the
   Pascal size query (Size[0] too small: Size[0] gets the length, false is returned). */
package ObnoRix.Base;

public class TElPublicKeyAsyncCalculator extends TSBBaseObject {
    private static byte[] generate(TElPublicKeyMaterial Key, int Bits) {
        Key.generate(Bits);
        return Key.secretBlob();
    }

    public TElPublicKeyComputationToken beginRSAGeneration(int Bits) {
        return new TElPublicKeyComputationToken(0, () -> generate(new TElRSAKeyMaterial(), Bits));
    }

    public TElPublicKeyComputationToken beginDSAGeneration(int Bits) {
        return new TElPublicKeyComputationToken(1, () -> generate(new TElDSAKeyMaterial(), Bits));
    }

    private static boolean end(TElPublicKeyComputationToken Token, int Kind, byte[] Blob, int Index, int[] Size) {
        if (Token == null || Token.FKind != Kind) {
            throw new EObnoRixError("Invalid computation token");
        }
        return TElCustomCryptoKey.output(Token.result(), new byte[][]{Blob}, Index, Size);
    }

    public boolean endRSAGeneration(TElPublicKeyComputationToken Token, byte[] Blob, int Index, int[] Size) {
        return end(Token, 0, Blob, Index, Size);
    }

    public boolean endDSAGeneration(TElPublicKeyComputationToken Token, byte[] Blob, int Index, int[] Size) {
        return end(Token, 1, Blob, Index, Size);
    }
}
