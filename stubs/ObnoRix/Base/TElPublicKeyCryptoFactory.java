/* Stand-in for the base library's public-key crypto factory (ObnoRix.Base, absent here): the signer
   class for a certificate algorithm id (or a normalized public-key id), and key material read from
   a key blob (DER or PEM: PKCS#1, OpenSSL DSA, SEC1, PKCS#8, SubjectPublicKeyInfo), parsed with
   BouncyCastle's ASN.1 classes and SBPEM. */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

public class TElPublicKeyCryptoFactory extends TSBBaseObject {
    protected TElCustomCryptoProvider FCryptoProvider;

    public TElPublicKeyCryptoFactory(TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
    }

    public TElPublicKeyCryptoFactory(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
    }

    /** The signer for Algorithm, or null when no signer does it. */
    public TElPublicKeyCrypto createInstance(int Algorithm) {
        switch (SBConstants.normalizeAlgorithmConstant(Algorithm)) {
            case SBConstants.PK_RSA:
                return Algorithm == 12 ? null : new TElRSAPublicKeyCrypto(Algorithm, FCryptoProvider);
            case SBConstants.PK_DSA:
                return new TElDSAPublicKeyCrypto(Algorithm, FCryptoProvider);
            case SBConstants.PK_EC:
            case SBConstants.PK_ECDSA:
                return new TElECDSAPublicKeyCrypto(Algorithm, FCryptoProvider);
            case SBConstants.PK_GOST94:
                return new TElGOST94PublicKeyCrypto(Algorithm, FCryptoProvider);
            case SBConstants.PK_GOST2001:
                return new TElGOST2001PublicKeyCrypto(Algorithm, FCryptoProvider);
            default:
                return null;
        }
    }

    /** The crypto object for an algorithm OID (content bytes): a key algorithm (an RSA key of
        either form encrypts) or a signature algorithm; null when none does it. */
    public TElPublicKeyCrypto createInstance(byte[] OID) {
        int alg = SBConstants.getAlgorithmByOID(OID, false);
        return alg == 12 ? new TElRSAPublicKeyCrypto(alg, FCryptoProvider) : createInstance(alg);
    }

    /** Key material for a certificate key algorithm id (0, 4, 6, 11, 12, 21, 23, 24). */
    static TElPublicKeyMaterial createKeyMaterial(int KeyAlgorithm) {
        switch (KeyAlgorithm) {
            case 0:
            case 11:
            case 12:
                return new TElRSAKeyMaterial();
            case 4:
                return new TElDSAKeyMaterial();
            case 6:
                return new TElDHKeyMaterial();
            case 21:
                return new TElECKeyMaterial();
            case 23:
                return new TElGOST94KeyMaterial();
            case 24:
                return new TElGOST2001KeyMaterial();
            default:
                throw new EObnoRixError("Unsupported key algorithm " + KeyAlgorithm);
        }
    }

    /** Reads a key from Buffer (PEM is opened with Passphrase). */
    public TElPublicKeyMaterial createKeyInstance(byte[] Buffer, int StartIndex, int Size, String Passphrase) {
        byte[] data = java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size);
        if (new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).contains("-----BEGIN ")) {
            data = pemContent(data, Passphrase);
        }
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(data);
        } catch (RuntimeException e) {
            throw new EObnoRixError("Invalid key format", e);
        }
        ASN1Encodable first = seq.getObjectAt(0);
        ASN1Encodable second = seq.size() > 1 ? seq.getObjectAt(1) : null;
        TElPublicKeyMaterial result;
        if (first instanceof ASN1Sequence && second instanceof DERBitString) {
            // SubjectPublicKeyInfo
            TElAlgorithmIdentifier alg = algorithmIdentifier((ASN1Sequence) first);
            result = createKeyMaterial(SBConstants.keyAlgorithmOf(alg.getAlgorithm()));
            if (result instanceof TElRSAKeyMaterial) {
                ((TElRSAKeyMaterial) result).setRawPublicKey(true);
            }
            result.loadParameters(alg);
            byte[] bits = ((DERBitString) second).getOctets();
            result.loadPublic(bits, 0, bits.length);
            return result;
        }
        if (first instanceof ASN1Integer && second instanceof ASN1Sequence) {
            // PKCS#8 PrivateKeyInfo
            TElAlgorithmIdentifier alg = algorithmIdentifier((ASN1Sequence) second);
            result = createKeyMaterial(SBConstants.keyAlgorithmOf(alg.getAlgorithm()));
        } else if (first instanceof ASN1Integer && second instanceof ASN1OctetString) {
            result = new TElECKeyMaterial();
        } else if (seq.size() == 9) {
            result = new TElRSAKeyMaterial();
        } else if (seq.size() == 6) {
            result = new TElDSAKeyMaterial();
        } else if (seq.size() == 2) {
            result = new TElRSAKeyMaterial();
            result.loadPublic(data, 0, data.length);
            return result;
        } else {
            throw new EObnoRixError("Invalid key format");
        }
        result.loadSecret(data, 0, data.length);
        return result;
    }

    private static TElAlgorithmIdentifier algorithmIdentifier(ASN1Sequence Seq) {
        return TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, TElX509Certificate.tagOf(TElX509Certificate.encode(Seq)));
    }

    private static byte[] pemContent(byte[] Pem, String Passphrase) {
        byte[][] out = new byte[][]{new byte[0]};
        int[] size = new int[]{0};
        String[] header = new String[]{""};
        SBPEM.decode(Pem, out, Passphrase, size, header);
        out[0] = new byte[size[0]];
        if (SBPEM.decode(Pem, out, Passphrase, size, header) != 0) {
            throw new EObnoRixError("Invalid PEM key or passphrase");
        }
        return java.util.Arrays.copyOf(out[0], size[0]);
    }

    /** Key material for a public-key algorithm (29697 RSA, 29698 DSA, 29701/29702 EC, 29703 DH,
        29700/29705 GOST) whose key the factory's provider keeps. */
    public TElPublicKeyMaterial createKeyInstance(int Algorithm) {
        int alg = SBConstants.normalizeAlgorithmConstant(Algorithm);
        TElPublicKeyMaterial result = createKeyMaterial(alg == SBConstants.PK_RSA ? 0 : alg == SBConstants.PK_DSA ? 4 : alg == SBConstants.PK_DH ? 6
                : alg == SBConstants.PK_GOST94 ? 23 : alg == SBConstants.PK_GOST2001 ? 24 : 21);
        result.FCryptoProvider = FCryptoProvider;
        return result;
    }
}
