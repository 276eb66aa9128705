/* Stand-in for the base library's Microsoft key blob unit (ObnoRix.Base, absent here): turns a
   private key blob (PKCS#1 RSAPrivateKey for blob type 1, OpenSSL's DSA SEQUENCE for type 2) into a
   CryptoAPI PRIVATEKEYBLOB (BLOBHEADER, RSAPUBKEY "RSA2" or DSSPUBKEY "DSS2", little-endian
   numbers); read with BouncyCastle's ASN.1 classes. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public final class SBMSKeyBlob {
    private SBMSKeyBlob() {
    }

    private static final int CALG_RSA_KEYX = 0xA400;
    private static final int CALG_DSS_SIGN = 0x2200;

    private static void header(ByteArrayOutputStream Out, int AlgId, int Magic, int Bits) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 7).put((byte) 2).putShort((short) 0).putInt(AlgId).putInt(Magic).putInt(Bits);
        Out.write(b.array(), 0, 16);
    }

    private static void number(ByteArrayOutputStream Out, BigInteger Value, int Length) {
        byte[] le = TElGOST94KeyMaterial.littleEndian(Value, Length);
        Out.write(le, 0, Length);
    }

    private static BigInteger at(ASN1Sequence Seq, int Index) {
        return ASN1Integer.getInstance(Seq.getObjectAt(Index)).getPositiveValue();
    }

    private static byte[] convert(byte[] Blob, byte BlobType) {
        ASN1Sequence s = ASN1Sequence.getInstance(Blob);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (BlobType == 1) {
            org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(s);
            int bits = k.getModulus().bitLength();
            int n = (bits + 7) / 8;
            int h = (bits + 15) / 16;
            header(out, CALG_RSA_KEYX, 0x32415352, bits);
            ByteBuffer e = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(k.getPublicExponent().intValueExact());
            out.write(e.array(), 0, 4);
            number(out, k.getModulus(), n);
            number(out, k.getPrime1(), h);
            number(out, k.getPrime2(), h);
            number(out, k.getExponent1(), h);
            number(out, k.getExponent2(), h);
            number(out, k.getCoefficient(), h);
            number(out, k.getPrivateExponent(), n);
        } else if (BlobType == 2) {
            BigInteger p = at(s, 1);
            BigInteger q = at(s, 2);
            if (q.bitLength() > 160) {
                throw new EObnoRixError("DSS blobs take a 160-bit Q only");
            }
            int bits = p.bitLength();
            int n = (bits + 7) / 8;
            header(out, CALG_DSS_SIGN, 0x32535344, bits);
            number(out, p, n);
            number(out, q, 20);
            number(out, at(s, 3), n);
            number(out, at(s, 5), 20);
            // DSSSEED with counter 0xFFFFFFFF: no seed is kept
            byte[] seed = new byte[24];
            java.util.Arrays.fill(seed, 0, 4, (byte) 0xFF);
            out.write(seed, 0, seed.length);
        } else {
            throw new EObnoRixError("Unsupported key blob type " + BlobType);
        }
        return out.toByteArray();
    }

    /** Writes the blob to Out[0]; when Size[0] is too small it gets the length needed and false is
        returned. False with Size[0] 0 when the key cannot be written. */
    public static boolean writeMSKeyBlob(byte[] Blob, byte[][] Out, int[] Size, byte BlobType) {
        byte[] r;
        try {
            r = convert(Blob, BlobType);
        } catch (RuntimeException e) {
            Size[0] = 0;
            return false;
        }
        return TElCustomCryptoKey.output(r, Out, 0, Size);
    }
}
