/* Stand-in for the base library's crypto-provider unit (ObnoRix.Base, absent here): the names of
   the object properties and object types a key container stores; they are this stand-in's own
   keys, so plain readable names. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public final class SBCryptoProv {
    private SBCryptoProv() {
    }

    private static TByteArrayConst name(String Value) {
        return new TByteArrayConst(Value.getBytes(StandardCharsets.US_ASCII));
    }

    public static final TByteArrayConst SB_KEYPROP_LABEL = name("label");
    public static final TByteArrayConst SB_KEYPROP_SUBJECT = name("subject");
    public static final TByteArrayConst SB_KEYPROP_ID = name("id");
    public static final TByteArrayConst SB_KEYPROP_ISSUER = name("issuer");
    public static final TByteArrayConst SB_KEYPROP_SERIAL_NUMBER = name("serial-number");
    public static final TByteArrayConst SB_OBJTYPE_X509CERTIFICATE = name("x509-certificate");

    // crypto-provider algorithm, context, key, object and provider properties, schemes
    public static final TByteArrayConst SB_ALGPROP_BLOCK_SIZE = name("alg-block-size");
    public static final TByteArrayConst SB_ALGPROP_DEFAULT_KEY_SIZE = name("alg-default-key-size");
    public static final TByteArrayConst SB_ALGSCHEME_PKCS1 = name("pkcs1");
    public static final TByteArrayConst SB_ALGSCHEME_OAEP = name("oaep");
    public static final TByteArrayConst SB_ALGSCHEME_PSS = name("pss");
    public static final TByteArrayConst SB_CTXPROP_ALGORITHM_SCHEME = name("ctx-algorithm-scheme");
    public static final TByteArrayConst SB_CTXPROP_HASH_ALGORITHM = name("ctx-hash-algorithm");
    public static final TByteArrayConst SB_CTXPROP_HASH_FUNC_OID = name("ctx-hash-func-oid");
    public static final TByteArrayConst SB_CTXPROP_INPUT_IS_HASH = name("ctx-input-is-hash");
    public static final TByteArrayConst SB_CTXPROP_USE_ALGORITHM_PREFIX = name("ctx-use-algorithm-prefix");
    public static final TByteArrayConst SB_KEYPROP_DH_G = name("dh-g");
    public static final TByteArrayConst SB_KEYPROP_DH_P = name("dh-p");
    public static final TByteArrayConst SB_KEYPROP_DSA_G = name("dsa-g");
    public static final TByteArrayConst SB_KEYPROP_DSA_P = name("dsa-p");
    public static final TByteArrayConst SB_KEYPROP_DSA_Q = name("dsa-q");
    public static final TByteArrayConst SB_KEYPROP_DSA_X = name("dsa-x");
    public static final TByteArrayConst SB_KEYPROP_DSA_Y = name("dsa-y");
    public static final TByteArrayConst SB_KEYPROP_EC_CURVE = name("ec-curve");
    public static final TByteArrayConst SB_KEYPROP_EC_Q = name("ec-q");
    public static final TByteArrayConst SB_KEYPROP_KEYFORMAT = name("key-format");
    public static final TByteArrayConst SB_KEYPROP_MGF_ALGORITHM = name("mgf-algorithm");
    public static final TByteArrayConst SB_KEYPROP_RSA_D = name("rsa-d");
    public static final TByteArrayConst SB_KEYPROP_RSA_E = name("rsa-e");
    public static final TByteArrayConst SB_KEYPROP_RSA_M = name("rsa-m");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT = name("pkcs11-create-free-object");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_CREATE_PUBLIC = name("pkcs11-create-public");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_ID = name("pkcs11-id");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_KEY_HANDLE = name("pkcs11-key-handle");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_LABEL = name("pkcs11-label");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_PERSISTENT = name("pkcs11-persistent");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_PRIVATE = name("pkcs11-private");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_PUBKEY_HANDLE = name("pkcs11-pubkey-handle");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_SENSITIVE = name("pkcs11-sensitive");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_SESSION_HANDLE = name("pkcs11-session-handle");
    public static final TByteArrayConst SB_KEYPROP_PKCS11_SUBJECT = name("pkcs11-subject");
    public static final TByteArrayConst SB_OBJPROP_ID = name("obj-id");
    public static final TByteArrayConst SB_OBJPROP_OBJECT_TYPE = name("obj-object-type");
    public static final TByteArrayConst SB_OBJPROP_PKCS11_OBJ_HANDLE = name("obj-pkcs11-handle");
    public static final TByteArrayConst SB_OBJPROP_PKCS11_SESSION_HANDLE = name("obj-pkcs11-session-handle");
    public static final TByteArrayConst SB_OBJTYPE_DATA = name("data");
    public static final TByteArrayConst SB_OBJTYPE_UNKNOWN = name("unknown");
    public static final TByteArrayConst SB_PROVPROP_DLL_PATH = name("prov-dll-path");
    public static final TByteArrayConst SB_PROVPROP_READER_NAME = name("prov-reader-name");
    public static final TByteArrayConst SB_PROVPROP_SC_HANDLE = name("prov-sc-handle");
    public static final TByteArrayConst SB_PROVPROP_SESSION_HANDLE = name("prov-session-handle");
}
