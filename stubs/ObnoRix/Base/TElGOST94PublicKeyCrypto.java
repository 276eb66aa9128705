/* Stand-in for the base library's GOST R 34.10-94 signer (ObnoRix.Base, absent here): GOST R
   34.11-94 hash and BouncyCastle's GOST3410Signer; the signature is s then r, 32 octets each
   big-endian (RFC 4491). */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.GOST3410PrivateKeyParameters;
import org.bouncycastle.crypto.params.GOST3410PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.GOST3410Signer;

public class TElGOST94PublicKeyCrypto extends TElPublicKeyCrypto {
    public TElGOST94PublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }

    /** The GOST R 34.11-94 hash of the input (or the input itself when it is the hash). */
    static byte[] gostHash(boolean InputIsHash, byte[] Buffer, int Index, int Size) {
        if (InputIsHash) {
            return java.util.Arrays.copyOfRange(Buffer, Index, Index + Size);
        }
        GOST3411Digest d = new GOST3411Digest();
        d.update(Buffer, Index, Size);
        byte[] r = new byte[d.getDigestSize()];
        d.doFinal(r, 0);
        return r;
    }

    static byte[] encode(BigInteger[] RS, int Length) {
        byte[] r = new byte[2 * Length];
        System.arraycopy(TElPublicKeyMaterial.unsigned(RS[1], Length), 0, r, 0, Length);
        System.arraycopy(TElPublicKeyMaterial.unsigned(RS[0], Length), 0, r, Length, Length);
        return r;
    }

    static BigInteger[] decode(byte[] Signature) {
        int n = Signature.length / 2;
        return new BigInteger[]{
            TElPublicKeyMaterial.big(java.util.Arrays.copyOfRange(Signature, n, 2 * n)),
            TElPublicKeyMaterial.big(java.util.Arrays.copyOfRange(Signature, 0, n))};
    }

    @Override
    protected byte[] hash(byte[] Buffer, int Index, int Size) {
        return gostHash(FInputIsHash, Buffer, Index, Size);
    }

    @Override
    protected int maxSignatureSize() {
        return 64;
    }

    @Override
    protected byte[] signHash(byte[] Hash) {
        TElGOST94KeyMaterial k = (TElGOST94KeyMaterial) FKeyMaterial;
        GOST3410Signer s = new GOST3410Signer();
        s.init(true, new ParametersWithRandom(new GOST3410PrivateKeyParameters(k.getXValue(), k.domain())));
        return encode(s.generateSignature(Hash), 32);
    }

    @Override
    protected boolean verifyHash(byte[] Hash, byte[] Signature) {
        TElGOST94KeyMaterial k = (TElGOST94KeyMaterial) FKeyMaterial;
        GOST3410Signer s = new GOST3410Signer();
        s.init(false, new GOST3410PublicKeyParameters(k.getYValue(), k.domain()));
        BigInteger[] rs = decode(Signature);
        return s.verifySignature(Hash, rs[0], rs[1]);
    }
}
