/* Stand-in for the base library's public-key signer (ObnoRix.Base, absent here): hashes the input
   with TElHashFunction (unless InputIsHash) and signs or verifies the hash with the key material's
   java.security keys (BouncyCastle). signDetached follows the Pascal size query: when the output
   room is smaller than the largest signature the key can give, that size is returned and nothing
   is written; otherwise the size written is returned. */
package ObnoRix.Base;

public abstract class TElPublicKeyCrypto extends TSBBaseObject {
    protected int FHashAlgorithm;
    protected boolean FInputIsHash;
    protected TElPublicKeyMaterial FKeyMaterial;

    protected TElPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
        FHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(Algorithm);
    }

    public void setInputIsHash(boolean Value) {
        FInputIsHash = Value;
    }

    public void setHashAlgorithm(int Value) {
        FHashAlgorithm = Value;
    }

    /** Decrypts a wrapped key into key material; only keys that encrypt do this. */
    public TElKeyMaterial decryptKey(byte[] InBuffer, int InIndex, int InSize, byte[] AlgOID, byte[] AlgParams) {
        throw new EObnoRixError("Key decryption is not supported by this algorithm");
    }

    public TElPublicKeyMaterial getKeyMaterial() {
        return FKeyMaterial;
    }

    public void setKeyMaterial(TElPublicKeyMaterial Value) {
        FKeyMaterial = Value;
    }

    /** Takes the hash a signature identifier names (the identifier's other parameters are read by
        the subclasses that have some). */
    public void loadParameters(TElAlgorithmIdentifier Algorithm) {
        if (Algorithm != null && Algorithm.getIsSignatureAlgorithm() && Algorithm.getSignatureHashAlgorithm() != SBConstants.UNKNOWN) {
            FHashAlgorithm = Algorithm.getSignatureHashAlgorithm();
        }
    }

    /** The hash used when none is set; 32767 when there is none. */
    protected int effectiveHashAlgorithm() {
        return FHashAlgorithm;
    }

    protected byte[] hash(byte[] Buffer, int Index, int Size) {
        if (FInputIsHash) {
            return java.util.Arrays.copyOfRange(Buffer, Index, Index + Size);
        }
        int alg = effectiveHashAlgorithm();
        if (alg == SBConstants.UNKNOWN) {
            throw new EObnoRixError("No hash algorithm set");
        }
        TElHashFunction f = new TElHashFunction(alg, (TElCustomCryptoProvider) null);
        f.update(Buffer, Index, Size);
        return f.finish();
    }

    protected abstract byte[] signHash(byte[] Hash) throws Exception;

    protected abstract boolean verifyHash(byte[] Hash, byte[] Signature) throws Exception;

    /** The largest signature the key can give. */
    protected abstract int maxSignatureSize();

    protected void checkKey(boolean Secret) {
        if (FKeyMaterial == null || (Secret && !FKeyMaterial.getSecretKey())) {
            throw new EObnoRixError(Secret ? "No secret key" : "No key material");
        }
    }

    public int signDetached(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize) {
        checkKey(true);
        int max = maxSignatureSize();
        if (OutBuffer == null || OutSize < max || OutBuffer.length < OutIndex + max) {
            return max;
        }
        byte[] sig;
        try {
            sig = signHash(hash(InBuffer, InIndex, InSize));
        } catch (EObnoRixError e) {
            throw e;
        } catch (Exception e) {
            throw new EObnoRixError("Signing failed: " + e.getMessage(), e);
        }
        System.arraycopy(sig, 0, OutBuffer, OutIndex, sig.length);
        return sig.length;
    }

    public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InIndex, int InSize, byte[] SigBuffer, int SigIndex, int SigSize) {
        if (FKeyMaterial == null) {
            return TSBPublicKeyVerificationResult.pkvrKeyNotFound;
        }
        try {
            return verifyHash(hash(InBuffer, InIndex, InSize), java.util.Arrays.copyOfRange(SigBuffer, SigIndex, SigIndex + SigSize))
                    ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
        } catch (java.security.SignatureException | IllegalArgumentException | javax.crypto.BadPaddingException e) {
            return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
        } catch (Exception e) {
            return TSBPublicKeyVerificationResult.pkvrFailure;
        }
    }

    /** A JCA signature over the hash itself ("NONEwith..."). */
    protected byte[] jcaSign(String Name, byte[] Data) throws Exception {
        java.security.Signature s = java.security.Signature.getInstance(Name, TElPublicKeyMaterial.BC);
        s.initSign(FKeyMaterial.javaPrivateKey());
        s.update(Data);
        return s.sign();
    }

    protected boolean jcaVerify(String Name, byte[] Data, byte[] Signature) throws Exception {
        java.security.Signature s = java.security.Signature.getInstance(Name, TElPublicKeyMaterial.BC);
        s.initVerify(FKeyMaterial.javaPublicKey());
        s.update(Data);
        return s.verify(Signature);
    }

    /** DER size of SEQUENCE { INTEGER r, INTEGER s } for an order of OrderBits bits. */
    static int derSignatureSize(int OrderBits) {
        int n = OrderBits / 8 + 1;
        int ints = 2 * (n + (n < 128 ? 2 : 3));
        return ints + (ints < 128 ? 2 : 3);
    }
}
