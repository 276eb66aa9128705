/* Stand-in helper for the base library's built-in software crypto provider (ObnoRix.Base, absent
   here), which the default provider manager hands out: keys are the key-material stand-ins (RSA,
   DSA, EC, DH) or plain bytes, and hashing, RSA decryption (PKCS#1 v1.5 or OAEP) and signing
   (RSA PKCS#1 v1.5 or PSS, DSA, ECDSA) go to the JDK and BouncyCastle. Context properties
   (SBCryptoProv.SB_CTXPROP_*) choose the hash, whether the input is a hash already, whether RSA
   puts the DigestInfo prefix on it, and the scheme (SB_ALGSCHEME_* of SBCryptoProv). */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.freepascal.rtl.TObject;

public class JCACryptoProvider extends TElCustomCryptoProvider {
    /** A key: key material for a public-key algorithm, bytes for any other. */
    static final class Key extends TElCustomCryptoKey {
        final int FAlgorithm;
        final TElPublicKeyMaterial FMaterial;
        byte[] FValue = new byte[0];

        Key(TElCustomCryptoProvider Provider, int Algorithm, TElPublicKeyMaterial Material) {
            super(Provider);
            FAlgorithm = Algorithm;
            FMaterial = Material != null ? Material : Algorithm == SBConstants.PK_RSA ? new TElRSAKeyMaterial()
                    : Algorithm == SBConstants.PK_DSA ? new TElDSAKeyMaterial()
                    : Algorithm == SBConstants.PK_EC || Algorithm == SBConstants.PK_ECDSA ? new TElECKeyMaterial()
                    : Algorithm == SBConstants.PK_DH ? new TElDHKeyMaterial() : null;
        }

        @Override
        public int getAlgorithm() {
            return FAlgorithm;
        }

        @Override
        public int getBits() {
            return FMaterial != null ? FMaterial.getBits() : FValue.length * 8;
        }

        @Override
        public boolean getIsSecret() {
            return FMaterial == null || FMaterial.getSecretKey();
        }

        @Override
        public boolean getIsExportable() {
            return true;
        }

        @Override
        public byte[] getValue() {
            return FValue.clone();
        }

        @Override
        public void setValue(byte[] Value) {
            FValue = Value == null ? new byte[0] : Value.clone();
        }

        @Override
        public void importSecret(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params) {
            FMaterial.loadSecret(Buffer, StartIndex, Count);
        }

        @Override
        public void importPublic(byte[] Buffer, int StartIndex, int Count, TElCPParameters Params) {
            FMaterial.loadPublic(Buffer, StartIndex, Count);
        }

        @Override
        public void exportSecret(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params) {
            output(FMaterial.secretBlob(), Buffer, StartIndex, Size);
        }

        @Override
        public void exportPublic(byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params) {
            output(FMaterial.publicBlob(), Buffer, StartIndex, Size);
        }
    }

    /** An operation: its kind, key and properties, the input collected so far, the result. */
    static final class Context extends TElCustomCryptoContext {
        final int FAlgorithm;
        final Key FKey;
        final boolean FSign;
        final TElCPParameters FParams = new TElCPParameters();
        final ByteArrayOutputStream FInput = new ByteArrayOutputStream();
        MessageDigest FDigest;
        byte[] FResult;

        Context(TElCustomCryptoProvider Provider, int Algorithm, TElCustomCryptoKey Key, boolean Sign, TElCPParameters Params) {
            FProvider = Provider;
            FAlgorithm = Algorithm;
            FKey = (Key) Key;
            FSign = Sign;
            if (Params != null) {
                Params.copyTo(FParams);
            }
        }

        @Override
        public int getAlgorithm() {
            return FAlgorithm;
        }

        byte[] prop(TByteArrayConst Id) {
            return SBCryptoProvUtils.getBufferTypeParameter(FParams, TByteArrayConst.assign(Id), null);
        }

        boolean flag(TByteArrayConst Id, boolean Default) {
            return SBCryptoProvUtils.getBoolFromBuffer(prop(Id), Default);
        }

        boolean scheme(TByteArrayConst Scheme) {
            byte[] v = prop(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME);
            return v != null && java.util.Arrays.equals(v, TByteArrayConst.assign(Scheme));
        }

        /** The hash the properties name (SHA-1 when none). */
        int hash() {
            byte[] oid = prop(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM);
            int h = oid == null ? SBConstants.UNKNOWN : SBConstants.getHashAlgorithmByOID(oid);
            return h == SBConstants.UNKNOWN ? 28929 : h;
        }

        byte[] result() {
            if (FResult == null) {
                try {
                    FResult = FSign ? sign(FInput.toByteArray()) : decrypt(FInput.toByteArray());
                } catch (java.security.GeneralSecurityException | java.io.IOException e) {
                    throw new EElCryptoProviderError(88094, "Primitive operation failed", e);
                }
            }
            return FResult;
        }

        private byte[] decrypt(byte[] Data) throws java.security.GeneralSecurityException {
            if (FAlgorithm != SBConstants.PK_RSA) {
                throw unsupported();
            }
            Cipher c;
            if (scheme(SBCryptoProv.SB_ALGSCHEME_OAEP)) {
                String h = SBConstants.jcaName(hash());
                c = Cipher.getInstance("RSA/NONE/OAEPPadding", TElPublicKeyMaterial.BC);
                c.init(Cipher.DECRYPT_MODE, FKey.FMaterial.javaPrivateKey(),
                        new OAEPParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), PSource.PSpecified.DEFAULT));
            } else {
                c = Cipher.getInstance("RSA/NONE/PKCS1Padding", TElPublicKeyMaterial.BC);
                c.init(Cipher.DECRYPT_MODE, FKey.FMaterial.javaPrivateKey());
            }
            return c.doFinal(Data);
        }

        private byte[] sign(byte[] Data) throws java.security.GeneralSecurityException, java.io.IOException {
            int h = hash();
            byte[] digest = flag(SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH, false) ? Data
                    : MessageDigest.getInstance(SBConstants.jcaName(h), TElPublicKeyMaterial.BC).digest(Data);
            Signature s;
            if (FAlgorithm == SBConstants.PK_RSA && scheme(SBCryptoProv.SB_ALGSCHEME_PSS)) {
                String n = SBConstants.jcaName(h);
                s = Signature.getInstance("NONEwithRSASSA-PSS", TElPublicKeyMaterial.BC);
                s.setParameter(new PSSParameterSpec(n, "MGF1", new MGF1ParameterSpec(n), digest.length, 1));
            } else if (FAlgorithm == SBConstants.PK_RSA) {
                if (flag(SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX, true)) {
                    digest = new org.bouncycastle.asn1.x509.DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                            new org.bouncycastle.asn1.ASN1ObjectIdentifier(SBConstants.OIDS.get(h)),
                            org.bouncycastle.asn1.DERNull.INSTANCE), digest).getEncoded("DER");
                }
                s = Signature.getInstance("NONEwithRSA", TElPublicKeyMaterial.BC);
            } else if (FAlgorithm == SBConstants.PK_DSA || FAlgorithm == SBConstants.PK_EC || FAlgorithm == SBConstants.PK_ECDSA) {
                s = Signature.getInstance(FAlgorithm == SBConstants.PK_DSA ? "NONEwithDSA" : "NONEwithECDSA", TElPublicKeyMaterial.BC);
            } else {
                throw unsupported();
            }
            s.initSign(FKey.FMaterial.javaPrivateKey());
            s.update(digest);
            return s.sign();
        }
    }

    public JCACryptoProvider() {
    }

    @Override
    public boolean isAlgorithmSupported(int Algorithm, int Mode) {
        return Algorithm == SBConstants.PK_RSA || Algorithm == SBConstants.PK_DSA || Algorithm == SBConstants.PK_EC
                || Algorithm == SBConstants.PK_ECDSA || Algorithm == SBConstants.PK_DH || SBConstants.isHashAlgorithm(Algorithm);
    }

    @Override
    public boolean isOperationSupported(int Operation, int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params) {
        return isAlgorithmSupported(Algorithm, Mode);
    }

    @Override
    public TElCustomCryptoKey createKey(int Algorithm, int Mode, TElCPParameters Params) {
        return new Key(this, SBConstants.normalizeAlgorithmConstant(Algorithm), null);
    }

    @Override
    public TElCustomCryptoContext decryptInit(int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        return new Context(this, SBConstants.normalizeAlgorithmConstant(Algorithm), Key, false, Params);
    }

    @Override
    public TElCustomCryptoContext signInit(int Algorithm, TElCustomCryptoKey Key, boolean Detached, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        return new Context(this, SBConstants.normalizeAlgorithmConstant(Algorithm), Key, true, Params);
    }

    /** Collects the input; the result comes at Final. */
    @Override
    public void decryptUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
            TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        ((Context) Context).FInput.write(InBuffer, InStartIndex, InSize);
        OutSize[0] = 0;
    }

    @Override
    public void signUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
            TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        decryptUpdate(Context, InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Params, func, ProgressData);
    }

    @Override
    public void decryptFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        TElCustomCryptoKey.output(((Context) Context).result(), Buffer, StartIndex, Size);
    }

    @Override
    public void signFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        decryptFinal(Context, Buffer, StartIndex, Size, Params, func, ProgressData);
    }

    @Override
    public TElCustomCryptoContext hashInit(int Algorithm, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        Context c = new Context(this, Algorithm, null, false, Params);
        try {
            c.FDigest = MessageDigest.getInstance(SBConstants.jcaName(Algorithm), TElPublicKeyMaterial.BC);
        } catch (java.security.GeneralSecurityException e) {
            throw new EElCryptoProviderError(88081, "Unsupported algorithm (%d)", Algorithm);
        }
        return c;
    }

    @Override
    public void hashUpdate(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        ((Context) Context).FDigest.update(Buffer, StartIndex, Size);
    }

    @Override
    public byte[] hashFinal(TElCustomCryptoContext Context, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        return ((Context) Context).FDigest.digest();
    }
}
