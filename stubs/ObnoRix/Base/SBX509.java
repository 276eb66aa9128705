/* Stand-in for the base library's X.509 unit helpers (ObnoRix.Base, absent here): X.509 errors by
   code and the PVK file pieces (header bytes; RC4 key = SHA-1(salt || password), 16 bytes, or 5
   bytes and 11 zero bytes for the weak form). */
package ObnoRix.Base;

public final class SBX509 {
    private SBX509() {
    }

    /** Throws the X.509 error with the code's message (the library raises 20483, no private key). */
    public static void raiseX509Error(int Code) {
        throw new EElX509Error((Code == 20483 ? "No private key" : "X.509 error") + " (" + Code + ")");
    }

    /** magic, reserved, keytype, encrypted, saltlen, keylen as 32-bit little-endian values. */
    public static byte[] pvkHeaderToByteArray(TPVKHeader Header) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putInt(Header.magic).putInt(Header.reserved).putInt(Header.keytype).putInt(Header.encrypted).putInt(Header.saltlen).putInt(Header.keylen);
        return b.array();
    }

    public static byte[] pvk_DeriveKey(byte[] Password, byte[] Salt, boolean Weak) {
        TElHashFunction h = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
        h.update(Salt);
        h.update(Password);
        byte[] key = java.util.Arrays.copyOf(h.finish(), 16);
        if (Weak) {
            java.util.Arrays.fill(key, 5, 16, (byte) 0);
        }
        return key;
    }

    /** The serial number of a certificate as its INTEGER content octets. */
    public static byte[] getOriginalSerialNumber(TElX509Certificate Cert) {
        return Cert.getSerialNumber();
    }

    /** The certificate's serial number equals Serial (as numbers: leading zero octets aside). */
    public static boolean serialNumberCorresponds(TElX509Certificate Cert, byte[] Serial) {
        return new java.math.BigInteger(1, Cert.FtbsCertificate.FSerialNumber).equals(new java.math.BigInteger(1, Serial));
    }
}
