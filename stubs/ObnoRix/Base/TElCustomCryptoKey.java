/* Stand-in for ObnoRix.Base.TElCustomCryptoKey (absent here): a key held by a crypto provider. The
   operations are the provider's own; a provider that has no such operation says so. Blobs follow
   the Pascal size query: with too small a Size, Size gets the length needed. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoKey extends TObject {
    protected TElCustomCryptoProvider FCryptoProvider;

    public TElCustomCryptoKey() {
    }

    public TElCustomCryptoKey(TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
    }

    public TElCustomCryptoProvider getCryptoProvider() {
        return FCryptoProvider;
    }

    static EElCryptoProviderError unsupported() {
        return new EElCryptoProviderError(88066, "Unsupported feature");
    }

    public int getAlgorithm() {
        throw unsupported();
    }

    public int getBits() {
        throw unsupported();
    }

    public boolean getIsSecret() {
        return false;
    }

    public boolean getIsExportable() {
        return false;
    }

    public byte[] getValue() {
        throw unsupported();
    }

    public void setValue(byte[] Value) {
        throw unsupported();
    }

    public void reset() {
    }

    public void generate(int Bits, TElCPParameters Params, TSBProgressFunc ProgressFunc, TObject ProgressData) {
        throw unsupported();
    }

    public void importPublic(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params) {
        throw unsupported();
    }

    public void importSecret(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params) {
        throw unsupported();
    }

    public void exportPublic(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params) {
        throw unsupported();
    }

    public void exportSecret(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params) {
        throw unsupported();
    }

    public byte[] getKeyProp(byte[] PropID, byte[] Default) {
        return Default;
    }

    public void setKeyProp(byte[] PropID, byte[] Value) {
        throw unsupported();
    }

    public TElCustomCryptoKey clone(TElCPParameters Params) {
        throw unsupported();
    }

    /** Writes Data into Buffer[0] at StartIndex when Size[0] gives room (true); Size[0] gets the
        length either way. */
    protected static boolean output(byte[] Data, byte[][] Buffer, int StartIndex, int[] Size) {
        boolean fits = Size[0] >= Data.length && Buffer[0] != null && Buffer[0].length >= StartIndex + Data.length;
        if (fits) {
            System.arraycopy(Data, 0, Buffer[0], StartIndex, Data.length);
        }
        Size[0] = Data.length;
        return fits;
    }
}
