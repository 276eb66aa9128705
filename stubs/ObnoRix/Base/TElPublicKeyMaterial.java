/* Stand-in for the base library's public-key material (ObnoRix.Base, absent here): the common part
   of the RSA/DSA/EC/DH/GOST keys, which are held as java.security keys made by BouncyCastle. Blobs
   follow the Pascal size query: when Size is smaller than the blob, Size gets the length needed and
   nothing is written. */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class TElPublicKeyMaterial extends TElKeyMaterial {
    static final Provider BC = new BouncyCastleProvider();

    /** The largest RSA modulus the JDK's key factories accept. */
    static final int MAX_PUBLIC_KEY_BITS = 16384;

    /** The public key as a java.security key (null when there is none, or when the JDK has no key
        type for it: GOST keys sign through BouncyCastle's own signers). */
    abstract PublicKey javaPublicKey();

    /** The private key as a java.security key (null when there is none). */
    abstract PrivateKey javaPrivateKey();

    /** The key bits of a SubjectPublicKeyInfo. */
    abstract byte[] publicBlob();

    abstract void readPublicBlob(byte[] Blob);

    /** The private key in its traditional form (PKCS#1, OpenSSL DSA, SEC1 or PKCS#8). */
    abstract byte[] secretBlob();

    abstract void readSecretBlob(byte[] Blob);

    abstract void copyFrom(TElPublicKeyMaterial Source);

    /** Takes the keys (and parameters) of a key of the same kind. */
    public void assign(TElPublicKeyMaterial Source) {
        copyFrom(Source);
    }

    public abstract int getBits();

    public abstract void generate(int Bits);

    public abstract boolean getSecretKey();

    /** Takes key parameters from an identifier of the key's own kind; others leave the key as it is. */
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
    }

    /** Writes the key's parameters into an identifier of the key's own kind. */
    public void saveParameters(TElAlgorithmIdentifier Algorithm) {
    }

    public void savePublic(byte[] Buffer, int Index, TSBInteger Size) {
        output(publicBlob(), Buffer, Index, Size);
    }

    public void loadPublic(byte[] Buffer, int Index, int Size) {
        readPublicBlob(java.util.Arrays.copyOfRange(Buffer, Index, Index + Size));
    }

    public void saveSecret(byte[] Buffer, int Index, TSBInteger Size) {
        if (!getSecretKey()) {
            throw new EObnoRixError("No secret key");
        }
        output(secretBlob(), Buffer, Index, Size);
    }

    public void loadSecret(byte[] Buffer, int Index, int Size) {
        readSecretBlob(java.util.Arrays.copyOfRange(Buffer, Index, Index + Size));
    }

    public Object clone() {
        TElPublicKeyMaterial result;
        try {
            result = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EObnoRixError("Cannot clone " + getClass().getName(), e);
        }
        result.FKeyID = FKeyID.clone();
        result.copyFrom(this);
        return result;
    }

    public static int getMaxPublicKeySize(Class<TElPublicKeyMaterial> c, TElCustomCryptoProvider Prov) {
        return MAX_PUBLIC_KEY_BITS;
    }

    /** The Pascal size query: Data goes into Buffer at Index when Size and Buffer give room (true);
        Size gets the length either way. */
    static boolean output(byte[] Data, byte[] Buffer, int Index, TSBInteger Size) {
        boolean fits = Size.value >= Data.length && Buffer != null && Buffer.length >= Index + Data.length;
        if (fits) {
            System.arraycopy(Data, 0, Buffer, Index, Data.length);
        }
        Size.value = Data.length;
        return fits;
    }

    /** Big-endian magnitude without a sign octet (empty for null). */
    static byte[] unsigned(BigInteger Value) {
        if (Value == null) {
            return new byte[0];
        }
        byte[] b = Value.toByteArray();
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** Big-endian magnitude left-padded with zeros to Length octets. */
    static byte[] unsigned(BigInteger Value, int Length) {
        byte[] b = unsigned(Value);
        if (b.length >= Length) {
            return b;
        }
        byte[] r = new byte[Length];
        System.arraycopy(b, 0, r, Length - b.length, b.length);
        return r;
    }

    static BigInteger big(byte[] Value) {
        return new BigInteger(1, Value);
    }

    static PrivateKey pkcs8(String Algorithm, byte[] Der) {
        try {
            return KeyFactory.getInstance(Algorithm, BC).generatePrivate(new PKCS8EncodedKeySpec(Der));
        } catch (java.security.GeneralSecurityException e) {
            throw new EObnoRixError("Invalid private key", e);
        }
    }

    /** A public value written as a DER INTEGER, as DSA and DH keys sit in SubjectPublicKeyInfo. */
    static byte[] integerBlob(BigInteger Value) {
        try {
            return new org.bouncycastle.asn1.ASN1Integer(Value).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw error("Cannot encode public key", e);
        }
    }

    static BigInteger readIntegerBlob(byte[] Blob) {
        try {
            return org.bouncycastle.asn1.ASN1Integer.getInstance(Blob).getPositiveValue();
        } catch (Exception e) {
            throw error("Invalid public key", e);
        }
    }

    static EObnoRixError error(String Message, Exception Cause) {
        return new EObnoRixError(Message, Cause);
    }

    // a key kept by a crypto provider (a PKCS#11 token): its object handles

    public void setKeyHandle(long Value) {
        getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Value));
    }

    public void setPublicKeyHandle(long Value) {
        getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Value));
    }

    public void setSessionHandle(long Value) {
        getCryptoKey().setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(Value));
    }
}
