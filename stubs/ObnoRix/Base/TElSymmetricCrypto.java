/* Stand-in for the base library's symmetric cipher (ObnoRix.Base, absent here): a javax.crypto
   Cipher from BouncyCastle. The update and finalize calls take the Pascal size query: an output
   size of 0 only returns the most the call could write; otherwise the output is written (Out[0] is
   grown when it is too short) and its length returned. */
package ObnoRix.Base;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TElSymmetricCrypto extends TSBBaseObject {
    protected int FAlgorithm;
    protected TSBSymmetricCryptoMode FMode;
    protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpPKCS5;
    protected TElSymmetricKeyMaterial FKeyMaterial;
    protected Cipher FCipher;

    public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode) {
        FAlgorithm = Algorithm;
        FMode = Mode;
        SBConstants.jcaName(Algorithm);
    }

    public void setPadding(TSBSymmetricCipherPadding Value) {
        FPadding = Value;
    }

    public void setKeyMaterial(TElSymmetricKeyMaterial Value) {
        FKeyMaterial = Value;
    }

    private void init(int CipherMode) {
        if (FKeyMaterial == null) {
            throw new EElSymmetricCryptoError("Key material is not set");
        }
        String name = SBConstants.jcaName(FAlgorithm);
        try {
            boolean stream = Cipher.getInstance(name, TElPublicKeyMaterial.BC).getBlockSize() == 0;
            String mode = FMode == TSBSymmetricCryptoMode.cmCBC ? "/CBC/" : FMode == TSBSymmetricCryptoMode.cmCFB8 ? "/CFB8/" : "/ECB/";
            String transformation = stream ? name : name + mode
                    + (FPadding == TSBSymmetricCipherPadding.cpPKCS5 && FMode != TSBSymmetricCryptoMode.cmCFB8 ? "PKCS5Padding" : "NoPadding");
            FCipher = Cipher.getInstance(transformation, TElPublicKeyMaterial.BC);
            SecretKeySpec key = new SecretKeySpec(FKeyMaterial.FKey, name);
            if (!stream && FMode != TSBSymmetricCryptoMode.cmDefault) {
                FCipher.init(CipherMode, key, new IvParameterSpec(FKeyMaterial.FIV));
            } else {
                FCipher.init(CipherMode, key);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new EElSymmetricCryptoError("Cannot initialize the cipher: " + e.getMessage());
        }
    }

    public void initializeEncryption() {
        init(Cipher.ENCRYPT_MODE);
    }

    public void initializeDecryption() {
        init(Cipher.DECRYPT_MODE);
    }

    private int update(byte[] In, int InIndex, int InSize, byte[][] Out, int OutIndex, int OutSize) {
        if (FCipher == null) {
            throw new EElSymmetricCryptoError("Cipher is not initialized");
        }
        if (OutSize == 0) {
            return FCipher.getOutputSize(InSize);
        }
        return put(FCipher.update(In, InIndex, InSize), Out, OutIndex);
    }

    private int finish(byte[][] Out, int OutIndex, int OutSize) {
        if (FCipher == null) {
            throw new EElSymmetricCryptoError("Cipher is not initialized");
        }
        if (OutSize == 0) {
            return FCipher.getOutputSize(0);
        }
        try {
            return put(FCipher.doFinal(), Out, OutIndex);
        } catch (java.security.GeneralSecurityException e) {
            throw new EElSymmetricCryptoError("Invalid padding or data: " + e.getMessage());
        }
    }

    private static int put(byte[] Data, byte[][] Out, int OutIndex) {
        if (Data == null) {
            return 0;
        }
        if (Out[0] == null || Out[0].length < OutIndex + Data.length) {
            Out[0] = java.util.Arrays.copyOf(Out[0] == null ? new byte[0] : Out[0], OutIndex + Data.length);
        }
        System.arraycopy(Data, 0, Out[0], OutIndex, Data.length);
        return Data.length;
    }

    /** The cipher's block length in bytes (1 for a stream cipher). */
    public int getBlockSize() {
        try {
            return Math.max(1, Cipher.getInstance(SBConstants.jcaName(FAlgorithm), TElPublicKeyMaterial.BC).getBlockSize());
        } catch (java.security.GeneralSecurityException e) {
            throw new EElSymmetricCryptoError("Unsupported algorithm " + FAlgorithm);
        }
    }

    /** Encrypts the whole buffer at once: initialize, update, finalize. */
    public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
        initializeEncryption();
        return whole(InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    /** Decrypts the whole buffer at once. */
    public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
        initializeDecryption();
        return whole(InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    private int whole(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
        if (OutSize == 0) {
            return FCipher.getOutputSize(InSize);
        }
        try {
            return put(FCipher.doFinal(InBuffer, InIndex, InSize), OutBuffer, OutIndex);
        } catch (java.security.GeneralSecurityException e) {
            throw new EElSymmetricCryptoError("Invalid padding or data: " + e.getMessage());
        }
    }

    public int encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
        return update(InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    public int decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
        return update(InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
    }

    public int finalizeEncryption(byte[][] OutBuffer, int OutIndex, int OutSize) {
        return finish(OutBuffer, OutIndex, OutSize);
    }

    public int finalizeDecryption(byte[][] OutBuffer, int OutIndex, int OutSize) {
        return finish(OutBuffer, OutIndex, OutSize);
    }
}
