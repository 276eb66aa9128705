/* Stand-in for the base library's constants unit (ObnoRix.Base, absent here): algorithm ids and
   OIDs. The numeric ids take the values the library's own code shows beside them (the hash ids in
   TElX509CertificateEx.composeSigAlgorithmFromPKAndHashAlgorithms, the certificate algorithm ids in
   its getKeyAndSignatureAlgorithm, the normalized public-key ids 29697.. in the switches that read
   normalizeAlgorithmConstant); this is the one table that maps them to the JDK's algorithm names
   and to their OIDs. OID constants hold the OID content bytes (what SBASN1.writeOID takes). */
package ObnoRix.Base;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmc.CMCObjectIdentifiers;

public final class SBConstants {
    private SBConstants() {
    }

    /** Algorithm id to the JDK/BouncyCastle name. */
    static final Map<Integer, String> JCA_NAMES = new HashMap<>();
    /** Algorithm id to its dotted OID (same rows as JCA_NAMES). */
    static final Map<Integer, String> OIDS = new HashMap<>();
    /** Signature id to {public-key id, hash id}; public-key id to {normalized id}. */
    static final Map<Integer, int[]> PARTS = new HashMap<>();

    static final int UNKNOWN = 32767;
    static final int PK_RSA = 29697;
    static final int PK_DSA = 29698;
    static final int PK_GOST94 = 29700;
    static final int PK_EC = 29701;
    static final int PK_ECDSA = 29702;
    static final int PK_DH = 29703;
    static final int PK_GOST2001 = 29705;

    private static void row(int Id, String Name, String Oid) {
        if (Name != null) {
            JCA_NAMES.put(Id, Name);
        }
        if (Oid != null) {
            OIDS.put(Id, Oid);
        }
    }

    /** A public-key algorithm of a certificate and the normalized id it stands for. */
    private static void key(int Id, int Normalized, String Name, String Oid) {
        row(Id, Name, Oid);
        PARTS.put(Id, new int[]{Normalized});
    }

    /** A signature algorithm: its key algorithm and hash (32767: the hash is chosen elsewhere). */
    private static void sig(int Id, int KeyAlg, int Hash, String Oid) {
        row(Id, null, Oid);
        PARTS.put(Id, new int[]{KeyAlg, Hash});
    }

    static {
        // hashes
        row(28929, "SHA-1", "1.3.14.3.2.26");
        row(28930, "MD5", "1.2.840.113549.2.5");
        row(28931, "MD2", "1.2.840.113549.2.2");
        row(28932, "SHA-256", "2.16.840.1.101.3.4.2.1");
        row(28933, "SHA-384", "2.16.840.1.101.3.4.2.2");
        row(28934, "SHA-512", "2.16.840.1.101.3.4.2.3");
        row(28935, "SHA-224", "2.16.840.1.101.3.4.2.4");
        row(28937, "RIPEMD160", "1.3.36.3.2.1");
        // MACs
        row(29441, "HmacSHA1", "1.2.840.113549.2.7");
        row(29442, "HmacSHA224", "1.2.840.113549.2.8");
        row(29443, "HmacSHA256", "1.2.840.113549.2.9");
        row(29444, "HmacSHA384", "1.2.840.113549.2.10");
        row(29445, "HmacSHA512", "1.2.840.113549.2.11");
        // symmetric ciphers (ids as the PKCS#11 key-type mapping in TElPKCS11Utils gives them; OIDs
        // of the CBC forms that CMS names)
        row(28673, "ARC4", "1.2.840.113549.3.4");
        row(28674, "DES", "1.3.14.3.2.7");
        row(28675, "DESede", "1.2.840.113549.3.7");
        row(28676, "RC2", "1.2.840.113549.3.2");
        row(28677, "AES", null);
        row(28688, "Blowfish", null);
        row(28689, "Twofish", null);
        row(28691, "CAST5", null);
        row(28692, "IDEA", null);
        // public-key algorithms of certificates
        key(0, PK_RSA, "RSA", "1.2.840.113549.1.1.1");
        key(4, PK_DSA, "DSA", "1.2.840.10040.4.1");
        key(6, PK_DH, "DH", "1.2.840.10046.2.1");
        key(11, PK_RSA, "RSA", "1.2.840.113549.1.1.10");
        key(12, PK_RSA, "RSA", "1.2.840.113549.1.1.7");
        key(21, PK_EC, "EC", "1.2.840.10045.2.1");
        key(23, PK_GOST94, "GOST3410", "1.2.643.2.2.20");
        key(24, PK_GOST2001, "ECGOST3410", "1.2.643.2.2.19");
        // signature algorithms
        sig(1, 0, 28931, "1.2.840.113549.1.1.2");
        sig(2, 0, 28930, "1.2.840.113549.1.1.4");
        sig(3, 0, 28929, "1.2.840.113549.1.1.5");
        sig(7, 0, 28935, "1.2.840.113549.1.1.14");
        sig(8, 0, 28932, "1.2.840.113549.1.1.11");
        sig(9, 0, 28933, "1.2.840.113549.1.1.12");
        sig(10, 0, 28934, "1.2.840.113549.1.1.13");
        sig(13, 0, 28937, "1.3.36.3.3.1.2");
        sig(5, 4, 28929, "1.2.840.10040.4.3");
        sig(34, 4, 28935, "2.16.840.1.101.3.4.3.1");
        sig(35, 4, 28932, "2.16.840.1.101.3.4.3.2");
        sig(15, 21, 28929, "1.2.840.10045.4.1");
        sig(16, 21, UNKNOWN, "1.2.840.10045.4.2");
        sig(17, 21, 28935, "1.2.840.10045.4.3.1");
        sig(18, 21, 28932, "1.2.840.10045.4.3.2");
        sig(19, 21, 28933, "1.2.840.10045.4.3.3");
        sig(20, 21, 28934, "1.2.840.10045.4.3.4");
        sig(25, 23, UNKNOWN, "1.2.643.2.2.4");
        sig(26, 24, UNKNOWN, "1.2.643.2.2.3");
        // named curves (25101 is the P-256 id SBU2FCommon sets)
        row(25101, "secp256r1", "1.2.840.10045.3.1.7");
    }

    static String jcaName(int Algorithm) {
        String name = JCA_NAMES.get(Algorithm);
        if (name == null) {
            throw new EObnoRixError("Unsupported algorithm " + Algorithm);
        }
        return name;
    }

    /** OID content bytes of a dotted OID. */
    static byte[] oidBytes(String Dotted) {
        try {
            byte[] der = new ASN1ObjectIdentifier(Dotted).getEncoded();
            return java.util.Arrays.copyOfRange(der, 2, der.length);
        } catch (java.io.IOException e) {
            throw new EObnoRixError("Invalid OID " + Dotted, e);
        }
    }

    /** Dotted form of OID content bytes, or null when they are no valid OID. */
    static String oidString(byte[] Content) {
        if (Content == null || Content.length == 0) {
            return null;
        }
        try {
            return ASN1ObjectIdentifier.getInstance(SBASN1.writeOID(Content)).getId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** OID content bytes of an algorithm id, empty when the table has none. */
    static byte[] algorithmOID(int Algorithm) {
        String oid = OIDS.get(Algorithm);
        return oid == null ? new byte[0] : oidBytes(oid);
    }

    /** The algorithm id whose OID has these content bytes, or 32767. */
    static int algorithmByOID(byte[] Content) {
        String oid = oidString(Content);
        if (oid != null) {
            for (Map.Entry<Integer, String> e : OIDS.entrySet()) {
                if (e.getValue().equals(oid)) {
                    return e.getKey();
                }
            }
        }
        return UNKNOWN;
    }

    static boolean isSignatureAlgorithm(int Algorithm) {
        int[] p = PARTS.get(Algorithm);
        return (p != null && p.length == 2) || Algorithm == 11;
    }

    /** Certificate key algorithm (0, 4, 21, ...) of a certificate key or signature id, else 32767. */
    static int keyAlgorithmOf(int Algorithm) {
        int[] p = PARTS.get(Algorithm);
        if (p == null) {
            return UNKNOWN;
        }
        return p.length == 2 ? p[0] : Algorithm;
    }

    private static TByteArrayConst oidConst(String Dotted) {
        return new TByteArrayConst(oidBytes(Dotted));
    }

    // CMC (RFC 5272) content types and control attributes, as BouncyCastle names them.
    public static final TByteArrayConst SB_CMC_OID_PKI_DATA = oidConst(CMCObjectIdentifiers.id_cct_PKIData.getId());
    public static final TByteArrayConst SB_CMC_OID_PKI_RESPONSE = oidConst(CMCObjectIdentifiers.id_cct_PKIResponse.getId());
    public static final TByteArrayConst SB_CMC_OID_STATUS_INFO = oidConst(CMCObjectIdentifiers.id_cmc_statusInfo.getId());
    public static final TByteArrayConst SB_CMC_OID_IDENTIFICATION = oidConst(CMCObjectIdentifiers.id_cmc_identification.getId());
    public static final TByteArrayConst SB_CMC_OID_IDENTITY_PROOF = oidConst(CMCObjectIdentifiers.id_cmc_identityProof.getId());
    public static final TByteArrayConst SB_CMC_OID_DATA_RETURN = oidConst(CMCObjectIdentifiers.id_cmc_dataReturn.getId());
    public static final TByteArrayConst SB_CMC_OID_TRANSACTION_ID = oidConst(CMCObjectIdentifiers.id_cmc_transactionId.getId());
    public static final TByteArrayConst SB_CMC_OID_SENDER_NONCE = oidConst(CMCObjectIdentifiers.id_cmc_senderNonce.getId());
    public static final TByteArrayConst SB_CMC_OID_RECIPIENT_NONCE = oidConst(CMCObjectIdentifiers.id_cmc_recipientNonce.getId());
    public static final TByteArrayConst SB_CMC_OID_ADD_EXTENSIONS = oidConst(CMCObjectIdentifiers.id_cmc_addExtensions.getId());
    public static final TByteArrayConst SB_CMC_OID_ENCRYPTED_POP = oidConst(CMCObjectIdentifiers.id_cmc_encryptedPOP.getId());
    public static final TByteArrayConst SB_CMC_OID_DECRYPTED_POP = oidConst(CMCObjectIdentifiers.id_cmc_decryptedPOP.getId());
    public static final TByteArrayConst SB_CMC_OID_LRA_POP_WITNESS = oidConst(CMCObjectIdentifiers.id_cmc_lraPOPWitness.getId());
    public static final TByteArrayConst SB_CMC_OID_GET_CERT = oidConst(CMCObjectIdentifiers.id_cmc_getCert.getId());
    public static final TByteArrayConst SB_CMC_OID_GET_CRL = oidConst(CMCObjectIdentifiers.id_cmc_getCRL.getId());
    public static final TByteArrayConst SB_CMC_OID_REVOKE_REQUEST = oidConst(CMCObjectIdentifiers.id_cmc_revokeRequest.getId());
    public static final TByteArrayConst SB_CMC_OID_REG_INFO = oidConst(CMCObjectIdentifiers.id_cmc_regInfo.getId());
    public static final TByteArrayConst SB_CMC_OID_RESPONSE_INFO = oidConst(CMCObjectIdentifiers.id_cmc_responseInfo.getId());
    public static final TByteArrayConst SB_CMC_OID_QUERY_PENDING = oidConst(CMCObjectIdentifiers.id_cmc_queryPending.getId());
    public static final TByteArrayConst SB_CMC_OID_POP_LINK_RANDOM = oidConst(CMCObjectIdentifiers.id_cmc_popLinkRandom.getId());
    public static final TByteArrayConst SB_CMC_OID_POP_LINK_WITNESS = oidConst(CMCObjectIdentifiers.id_cmc_popLinkWitness.getId());
    public static final TByteArrayConst SB_CMC_OID_POP_LINK_WITNESS_V2 = oidConst(CMCObjectIdentifiers.id_cmc_popLinkWitnessV2.getId());
    public static final TByteArrayConst SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE = oidConst(CMCObjectIdentifiers.id_cmc_confirmCertAcceptance.getId());
    public static final TByteArrayConst SB_CMC_OID_STATUS_INFO_V2 = oidConst(CMCObjectIdentifiers.id_cmc_statusInfoV2.getId());
    public static final TByteArrayConst SB_CMC_OID_TRUSTED_ANCHORS = oidConst(CMCObjectIdentifiers.id_cmc_trustedAnchors.getId());
    public static final TByteArrayConst SB_CMC_OID_AUTH_DATA = oidConst(CMCObjectIdentifiers.id_cmc_authData.getId());
    public static final TByteArrayConst SB_CMC_OID_BATCH_REQUESTS = oidConst(CMCObjectIdentifiers.id_cmc_batchRequests.getId());
    public static final TByteArrayConst SB_CMC_OID_BATCH_RESPONSES = oidConst(CMCObjectIdentifiers.id_cmc_batchResponses.getId());
    public static final TByteArrayConst SB_CMC_OID_PUBLISH_CERT = oidConst(CMCObjectIdentifiers.id_cmc_publishCert.getId());
    public static final TByteArrayConst SB_CMC_OID_MOD_CERT_TEMPLATE = oidConst(CMCObjectIdentifiers.id_cmc_modCertTemplate.getId());
    public static final TByteArrayConst SB_CMC_OID_CONTROL_PROCESSED = oidConst(CMCObjectIdentifiers.id_cmc_controlProcessed.getId());
    public static final TByteArrayConst SB_CMC_OID_IDENTITY_PROOF_V2 = oidConst(CMCObjectIdentifiers.id_cmc_identityProofV2.getId());

    public static final TByteArrayConst SB_CERT_OID_COMMON_NAME = oidConst("2.5.4.3");
    public static final TByteArrayConst SB_CERT_OID_EMAIL = oidConst("1.2.840.113549.1.9.1");
    /** PKCS#9 extensionRequest attribute. */
    public static final TByteArrayConst SB_OID_CERT_EXTENSIONS = oidConst("1.2.840.113549.1.9.14");
    /** Microsoft's certificate-extensions request attribute. */
    public static final TByteArrayConst SB_OID_CERT_EXTENSIONS_MS = oidConst("1.3.6.1.4.1.311.2.1.14");
    /** id-GostR3410-2001-CryptoPro-A-ParamSet. */
    public static final TByteArrayConst SB_OID_EC_GOST_CP_A = oidConst("1.2.643.2.2.35.1");
    public static final TByteArrayConst SB_OID_EC_SECP192R1 = oidConst("1.2.840.10045.3.1.1");
    public static final TByteArrayConst SB_OID_EC_SECP224R1 = oidConst("1.3.132.0.33");
    public static final TByteArrayConst SB_OID_EC_SECP256R1 = oidConst(OIDS.get(25101));
    public static final TByteArrayConst SB_OID_EC_SECP384R1 = oidConst("1.3.132.0.34");
    public static final TByteArrayConst SB_OID_EC_SECP521R1 = oidConst("1.3.132.0.35");
    /** id-GostR3410-94-CryptoPro-A-ParamSet. */
    public static final TByteArrayConst SB_OID_GOST_R3410_1994_PARAM_CP_A = oidConst("1.2.643.2.2.32.2");

    /** The signature algorithm of certificates for a normalized public-key id and a hash id, or
        65535 when no signature algorithm combines them. */
    public static int getCertAlgorithmFromNormalizedAlgorithms(int PublicKeyAlgorithm, int HashAlgorithm) {
        int pk = PublicKeyAlgorithm == PK_ECDSA ? PK_EC : PublicKeyAlgorithm;
        for (Map.Entry<Integer, int[]> e : PARTS.entrySet()) {
            int[] p = e.getValue();
            if (p.length == 2 && p[1] == HashAlgorithm && HashAlgorithm != UNKNOWN
                    && PARTS.get(p[0])[0] == pk) {
                return e.getKey();
            }
        }
        return 65535;
    }

    /** The hash a signature algorithm id names, or 32767. */
    public static int getHashAlgorithmBySigAlgorithm(int Algorithm) {
        int[] p = PARTS.get(Algorithm);
        return p != null && p.length == 2 ? p[1] : UNKNOWN;
    }

    /** A certificate key or signature algorithm id as the normalized public-key id (29697 RSA,
        29698 DSA, 29700 GOST 94, 29701 EC key, 29702 ECDSA signature, 29703 DH, 29705 GOST
        2001); any other value is returned as it is. */
    public static int normalizeAlgorithmConstant(int Algorithm) {
        int[] p = PARTS.get(Algorithm);
        if (p == null) {
            return Algorithm;
        }
        if (p.length == 2) {
            return p[0] == 21 ? PK_ECDSA : PARTS.get(p[0])[0];
        }
        return p[0];
    }
    public static final int SB_ALGORITHM_UNKNOWN = UNKNOWN;

    public static final TByteArrayConst SB_OID_RSAENCRYPTION = oidConst(OIDS.get(0));
    public static final TByteArrayConst SB_OID_RSAPSS = oidConst(OIDS.get(11));
    public static final TByteArrayConst SB_OID_RSAOAEP = oidConst(OIDS.get(12));
    public static final TByteArrayConst SB_OID_DSA = oidConst(OIDS.get(4));
    public static final TByteArrayConst SB_OID_SHA1 = oidConst(OIDS.get(28929));
    public static final TByteArrayConst SB_OID_MD2_RSAENCRYPTION = oidConst(OIDS.get(1));
    public static final TByteArrayConst SB_OID_MD4_RSAENCRYPTION = oidConst("1.2.840.113549.1.1.3");
    public static final TByteArrayConst SB_OID_MD5_RSAENCRYPTION = oidConst(OIDS.get(2));
    public static final TByteArrayConst SB_OID_SHA1_RSAENCRYPTION = oidConst(OIDS.get(3));
    public static final TByteArrayConst SB_OID_SHA224_RSAENCRYPTION = oidConst(OIDS.get(7));
    public static final TByteArrayConst SB_OID_SHA256_RSAENCRYPTION = oidConst(OIDS.get(8));
    public static final TByteArrayConst SB_OID_SHA384_RSAENCRYPTION = oidConst(OIDS.get(9));
    public static final TByteArrayConst SB_OID_SHA512_RSAENCRYPTION = oidConst(OIDS.get(10));
    public static final TByteArrayConst SB_OID_RSASIGNATURE_RIPEMD160 = oidConst(OIDS.get(13));
    /** ISO/IEC 9796-2 signature with RIPEMD-160 (TeleTrusT). */
    public static final TByteArrayConst SB_OID_RSASIGNATURE_RIPEMD160_ISO9796 = oidConst("1.3.36.3.4.3.2.2");
    public static final TByteArrayConst SB_OID_SHA3_224_RSAENCRYPTION_INT = oidConst("2.16.840.1.101.3.4.3.13");
    public static final TByteArrayConst SB_OID_SHA3_256_RSAENCRYPTION_INT = oidConst("2.16.840.1.101.3.4.3.14");
    public static final TByteArrayConst SB_OID_SHA3_384_RSAENCRYPTION_INT = oidConst("2.16.840.1.101.3.4.3.15");
    public static final TByteArrayConst SB_OID_SHA3_512_RSAENCRYPTION_INT = oidConst("2.16.840.1.101.3.4.3.16");
    /** BLAKE2 with RSA has no registered OID, and no hash id of this table is a BLAKE2 hash. */
    public static final TByteArrayConst SB_OID_BLAKE2S_128_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2S_160_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2S_224_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2S_256_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2B_160_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2B_256_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2B_384_RSAENCRYPTION_INT = new TByteArrayConst();
    public static final TByteArrayConst SB_OID_BLAKE2B_512_RSAENCRYPTION_INT = new TByteArrayConst();
    // PKCS#9 and CMS (RFC 5652) attributes
    public static final TByteArrayConst SB_OID_CONTENT_TYPE = oidConst("1.2.840.113549.1.9.3");
    public static final TByteArrayConst SB_OID_MESSAGE_DIGEST = oidConst("1.2.840.113549.1.9.4");
    public static final TByteArrayConst SB_OID_SIGNING_TIME = oidConst("1.2.840.113549.1.9.5");
    public static final TByteArrayConst SB_OID_COUNTER_SIGNATURE = oidConst("1.2.840.113549.1.9.6");
    // ESS (RFC 2634, RFC 5035) and CAdES (ETSI TS 101 733, EN 319 122) attributes
    public static final TByteArrayConst SB_OID_CONTENT_HINTS = oidConst("1.2.840.113549.1.9.16.2.4");
    public static final TByteArrayConst SB_OID_CONTENT_IDENTIFIER = oidConst("1.2.840.113549.1.9.16.2.7");
    public static final TByteArrayConst SB_OID_CONTENT_REFERENCE = oidConst("1.2.840.113549.1.9.16.2.10");
    public static final TByteArrayConst SB_OID_SIGNING_CERTIFICATE = oidConst("1.2.840.113549.1.9.16.2.12");
    public static final TByteArrayConst SB_OID_SIGNATURE_POLICY = oidConst("1.2.840.113549.1.9.16.2.15");
    public static final TByteArrayConst SB_OID_COMMITMENT_TYPE = oidConst("1.2.840.113549.1.9.16.2.16");
    public static final TByteArrayConst SB_OID_SIGNER_LOCATION = oidConst("1.2.840.113549.1.9.16.2.17");
    public static final TByteArrayConst SB_OID_SIGNER_ATTRIBUTES = oidConst("1.2.840.113549.1.9.16.2.18");
    public static final TByteArrayConst SB_OID_CONTENT_TIMESTAMP = oidConst("1.2.840.113549.1.9.16.2.20");
    public static final TByteArrayConst SB_OID_CERTIFICATE_REFS = oidConst("1.2.840.113549.1.9.16.2.21");
    public static final TByteArrayConst SB_OID_REVOCATION_REFS = oidConst("1.2.840.113549.1.9.16.2.22");
    public static final TByteArrayConst SB_OID_CERTIFICATE_VALUES = oidConst("1.2.840.113549.1.9.16.2.23");
    public static final TByteArrayConst SB_OID_REVOCATION_VALUES = oidConst("1.2.840.113549.1.9.16.2.24");
    public static final TByteArrayConst SB_OID_ESCTIMESTAMP = oidConst("1.2.840.113549.1.9.16.2.25");
    public static final TByteArrayConst SB_OID_CERTCRLTIMESTAMP = oidConst("1.2.840.113549.1.9.16.2.26");
    public static final TByteArrayConst SB_OID_ARCHIVETIMESTAMP = oidConst("1.2.840.113549.1.9.16.2.27");
    public static final TByteArrayConst SB_OID_ARCHIVETIMESTAMP2 = oidConst("1.2.840.113549.1.9.16.2.48");
    public static final TByteArrayConst SB_OID_SIGNING_CERTIFICATEV2 = oidConst("1.2.840.113549.1.9.16.2.47");
    public static final TByteArrayConst SB_OID_TIMESTAMP_TOKEN = oidConst("1.2.840.113549.1.9.16.2.14");
    public static final TByteArrayConst SB_OID_MIME_TYPE = oidConst("0.4.0.1733.2.1");
    public static final TByteArrayConst SB_OID_SIGNER_ATTRIBUTESV2 = oidConst("0.4.0.19122.1.1");
    public static final TByteArrayConst SB_OID_SIGNATURE_POLICY_STORE = oidConst("0.4.0.19122.1.3");
    public static final TByteArrayConst SB_OID_ATSHASHINDEX = oidConst("0.4.0.1733.2.5");
    public static final TByteArrayConst SB_OID_ARCHIVETIMESTAMP3 = oidConst("0.4.0.1733.2.4");
    public static final TByteArrayConst SB_OID_ATSHASHINDEXV2 = oidConst("0.4.0.19122.1.5");

    /** The id of any algorithm of the table with this OID, or 32767. */
    public static int getAlgorithmByOID(byte[] OID, boolean UseCryptoProvConstants) {
        return algorithmByOID(OID);
    }

    /** The hash id with this OID, or the hash a signature algorithm OID signs with, or 32767. */
    public static int getHashAlgorithmByOID(byte[] OID) {
        int alg = algorithmByOID(OID);
        return alg >= 28929 && alg <= 28960 ? alg : getHashAlgorithmBySigAlgorithm(alg);
    }

    /** The signature id with this OID, or 32767. */
    public static int getSigAlgorithmByOID(byte[] OID) {
        int alg = algorithmByOID(OID);
        return isSignatureAlgorithm(alg) ? alg : UNKNOWN;
    }

    /** The certificate public-key id (0 RSA, 4 DSA, 21 EC ...) with this OID, or 32767. */
    public static int getPKAlgorithmByOID(byte[] OID) {
        int alg = algorithmByOID(OID);
        int[] p = PARTS.get(alg);
        return p != null && p.length == 1 ? alg : UNKNOWN;
    }

    public static byte[] getOIDByAlgorithm(int Algorithm) {
        return algorithmOID(Algorithm);
    }

    public static byte[] getOIDByHashAlgorithm(int Algorithm) {
        return algorithmOID(Algorithm);
    }

    public static byte[] getOIDByPKAlgorithm(int Algorithm) {
        return algorithmOID(Algorithm);
    }

    public static byte[] getOIDBySigAlgorithm(int Algorithm) {
        return algorithmOID(Algorithm);
    }

    /** The signature id that signs a hash with a key algorithm (a certificate key id, a signature
        id, or a normalized id), or 32767. */
    public static int getSigAlgorithmByHashAlgorithm(int Algorithm, int HashAlgorithm) {
        int sig = getCertAlgorithmFromNormalizedAlgorithms(normalizeAlgorithmConstant(Algorithm), HashAlgorithm);
        return sig == 65535 ? UNKNOWN : sig;
    }

    /** MGF1 algorithms: 513 is MGF1 over SHA-1 (the PKCS#1 default, and the id the library's
        code writes for MGF1); MGF1 over another hash is named by that hash's id. */
    public static int mgf1AlgorithmByHash(int HashAlgorithm) {
        return HashAlgorithm == 28929 ? 513 : HashAlgorithm;
    }

    public static int hashAlgorithmByMGF1(int MGFAlgorithm) {
        return MGFAlgorithm == 513 ? 28929 : MGFAlgorithm;
    }

    /** id-ct-TSTInfo (RFC 3161) and PKCS#7 data. */
    public static final TByteArrayConst SB_OID_TSTINFO = oidConst("1.2.840.113549.1.9.16.1.4");
    public static final TByteArrayConst SB_OID_PKCS7_DATA = oidConst("1.2.840.113549.1.7.1");

    // digests by OID, and Authenticode (Microsoft) OIDs
    public static final TByteArrayConst SB_OID_MD5 = oidConst(OIDS.get(28930));
    public static final TByteArrayConst SB_OID_SHA224 = oidConst(OIDS.get(28935));
    public static final TByteArrayConst SB_OID_SHA256 = oidConst(OIDS.get(28932));
    public static final TByteArrayConst SB_OID_SHA384 = oidConst(OIDS.get(28933));
    public static final TByteArrayConst SB_OID_SHA512 = oidConst(OIDS.get(28934));
    public static final TByteArrayConst SB_OID_SHA3_224 = oidConst("2.16.840.1.101.3.4.2.7");
    public static final TByteArrayConst SB_OID_SHA3_256 = oidConst("2.16.840.1.101.3.4.2.8");
    public static final TByteArrayConst SB_OID_SHA3_384 = oidConst("2.16.840.1.101.3.4.2.9");
    public static final TByteArrayConst SB_OID_SHA3_512 = oidConst("2.16.840.1.101.3.4.2.10");
    public static final TByteArrayConst SB_OID_SPC_INDIRECT_DATA = oidConst("1.3.6.1.4.1.311.2.1.4");
    public static final TByteArrayConst SB_OID_SPC_STATEMENT_TYPE = oidConst("1.3.6.1.4.1.311.2.1.11");
    public static final TByteArrayConst SB_OID_SPC_SP_OPUS_INFO = oidConst("1.3.6.1.4.1.311.2.1.12");
    public static final TByteArrayConst SB_OID_SPC_PE_IMAGE_DATA = oidConst("1.3.6.1.4.1.311.2.1.15");
    public static final TByteArrayConst SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE = oidConst("1.3.6.1.4.1.311.2.1.21");
    public static final TByteArrayConst SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE = oidConst("1.3.6.1.4.1.311.2.1.22");
    public static final TByteArrayConst SB_OID_SPC_NESTED_SIGNATURE = oidConst("1.3.6.1.4.1.311.2.4.1");
    /** Authenticode's unsigned attribute holding an RFC 3161 time-stamp token. */
    public static final TByteArrayConst SB_OID_SPC_RFC3161_TIMESTAMP = oidConst("1.3.6.1.4.1.311.3.3.1");

    /** The JDK name of an algorithm id of the table, or "" for an id it does not hold. */
    public static String getAlgorithmNameByAlgorithm(int Algorithm) {
        String name = JCA_NAMES.get(Algorithm);
        return name == null ? "" : name;
    }

    // algorithm classes (the ids of the table above)

    public static boolean isPublicKeyAlgorithm(int Algorithm) {
        return Algorithm >= PK_RSA && Algorithm <= PK_GOST2001;
    }

    public static boolean isHashAlgorithm(int Algorithm) {
        return Algorithm >= 28929 && Algorithm <= 28960 && JCA_NAMES.containsKey(Algorithm);
    }

    public static boolean isMACAlgorithm(int Algorithm) {
        return Algorithm >= 29441 && Algorithm <= 29460 && JCA_NAMES.containsKey(Algorithm);
    }

    public static boolean isSymmetricKeyAlgorithm(int Algorithm) {
        return Algorithm >= 28673 && Algorithm <= 28706;
    }
}
