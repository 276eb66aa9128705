/* Stand-in for the base library's GOST R 34.10-2001 signer (ObnoRix.Base, absent here): GOST R
   34.11-94 hash and BouncyCastle's ECGOST3410Signer; the signature is s then r, 32 octets each
   big-endian (RFC 4491). */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

public class TElGOST2001PublicKeyCrypto extends TElPublicKeyCrypto {
    protected byte[] FEphemeralKey = new byte[0];
    protected byte[] FUKM = new byte[0];
    protected byte[] FCEKMAC = new byte[0];

    public TElGOST2001PublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        super(Algorithm, CryptoProvider);
    }

    public TElGOST2001PublicKeyCrypto() {
        this(24, null);
    }

    public void setEphemeralKey(byte[] Value) {
        FEphemeralKey = Value.clone();
    }

    public byte[] getUKM() {
        return FUKM.clone();
    }

    public void setUKM(byte[] Value) {
        FUKM = Value.clone();
    }

    public byte[] getCEKMAC() {
        return FCEKMAC.clone();
    }

    public void setCEKMAC(byte[] Value) {
        FCEKMAC = Value.clone();
    }

    /** GOST R 34.10-2001 key transport (VKO and the CryptoPro key wrap) is not provided by this
        stand-in: no job of the library needs it here. */
    public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        throw new EObnoRixError("GOST R 34.10-2001 key transport is not supported");
    }

    public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        throw new EObnoRixError("GOST R 34.10-2001 key transport is not supported");
    }

    @Override
    protected byte[] hash(byte[] Buffer, int Index, int Size) {
        return TElGOST94PublicKeyCrypto.gostHash(FInputIsHash, Buffer, Index, Size);
    }

    @Override
    protected int maxSignatureSize() {
        return 64;
    }

    @Override
    protected byte[] signHash(byte[] Hash) {
        TElGOST2001KeyMaterial k = (TElGOST2001KeyMaterial) FKeyMaterial;
        ECGOST3410Signer s = new ECGOST3410Signer();
        s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(k.getDValue(), k.domain())));
        return TElGOST94PublicKeyCrypto.encode(s.generateSignature(Hash), 32);
    }

    @Override
    protected boolean verifyHash(byte[] Hash, byte[] Signature) {
        TElGOST2001KeyMaterial k = (TElGOST2001KeyMaterial) FKeyMaterial;
        ECGOST3410Signer s = new ECGOST3410Signer();
        s.init(false, new ECPublicKeyParameters(k.getQValue(), k.domain()));
        BigInteger[] rs = TElGOST94PublicKeyCrypto.decode(Signature);
        return s.verifySignature(Hash, rs[0], rs[1]);
    }
}
