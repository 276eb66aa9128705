/* Stand-in for ObnoRix.Base.SBRSA (absent here): RSA public keys as PKCS#1 RSAPublicKey (raw) or
   SubjectPublicKeyInfo, written with BouncyCastle; with too small a size, Size gets the length
   needed and the result is false. */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class SBRSA {
    private SBRSA() {
    }

    public static boolean encodePublicKey(byte[] Modulus, byte[] PublicExponent, byte[] AlgOID, byte[][] Blob, int[] Size, boolean RawPublicKey) {
        try {
            org.bouncycastle.asn1.pkcs.RSAPublicKey k = new org.bouncycastle.asn1.pkcs.RSAPublicKey(new BigInteger(1, Modulus), new BigInteger(1, PublicExponent));
            byte[] der = RawPublicKey ? k.getEncoded("DER") : new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                    new org.bouncycastle.asn1.ASN1ObjectIdentifier(SBConstants.oidString(AlgOID)), DERNull.INSTANCE), k).getEncoded("DER");
            return TElCustomCryptoKey.output(der, Blob, 0, Size);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
