/* Stand-in for ObnoRix.Base.SBDSA (absent here): DSA/ECDSA signature values, the DER SEQUENCE of
   the INTEGERs r and s, written and read with BouncyCastle. With too small a size the sizes get
   the lengths needed and the result is false. */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public final class SBDSA {
    private SBDSA() {
    }

    public static boolean encodeSignature(byte[] R, byte[] S, byte[][] Blob, int[] Size) {
        try {
            byte[] der = new DERSequence(new ASN1Integer[]{new ASN1Integer(new BigInteger(1, R)), new ASN1Integer(new BigInteger(1, S))}).getEncoded("DER");
            return TElCustomCryptoKey.output(der, Blob, 0, Size);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static boolean decodeSignature(byte[] Blob, byte[][] R, int[] RSize, byte[][] S, int[] SSize) {
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(Blob);
        } catch (RuntimeException e) {
            return false;
        }
        byte[] r = TElPublicKeyMaterial.unsigned(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
        byte[] s = TElPublicKeyMaterial.unsigned(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
        boolean room = RSize[0] >= r.length && SSize[0] >= s.length;
        if (room) {
            System.arraycopy(r, 0, R[0], 0, r.length);
            System.arraycopy(s, 0, S[0], 0, s.length);
        }
        RSize[0] = r.length;
        SSize[0] = s.length;
        return room;
    }
}
