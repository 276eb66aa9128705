/* Stand-in for ObnoRix.Base.SBPEM (absent here): PEM armour, and the OpenSSL passphrase form
   ("Proc-Type: 4,ENCRYPTED" / "DEK-Info"), with base64 from BouncyCastle and the ciphers of
   javax.crypto (key from the passphrase as OpenSSL's EVP_BytesToKey with MD5). */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public final class SBPEM {
    private SBPEM() {
    }

    private static final int PEM_DECODE_RESULT_OK = 0;
    private static final int PEM_DECODE_RESULT_INVALID_FORMAT = 7425;
    private static final int PEM_DECODE_RESULT_INVALID_PASSPHRASE = 7426;
    private static final int PEM_DECODE_RESULT_NOT_ENOUGH_SPACE = 7427;
    private static final int PEM_DECODE_RESULT_UNKNOWN_CIPHER = 7428;

    /** Symmetric algorithm id with which the code asks for passphrase protection (triple DES). */
    private static final int ALG_3DES = 28675;

    private static boolean isBase64Char(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=';
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    /** True when the bytes are base64 text (whitespace allowed) with at least one character. */
    public static boolean isBase64Sequence(byte[] Buffer, int Offset, int Size) {
        boolean any = false;
        for (int i = Offset; i < Offset + Size; i++) {
            int c = Buffer[i] & 0xff;
            if (isBase64Char(c)) {
                any = true;
            } else if (!isSpace(c)) {
                return false;
            }
        }
        return any;
    }

    /** True when the bytes are base64 text in UTF-16LE (a byte-order mark allowed). */
    public static boolean isBase64UnicodeSequence(byte[] Buffer, int Offset, int Size) {
        int i = Offset;
        if (Size >= 2 && (Buffer[i] & 0xff) == 0xFF && (Buffer[i + 1] & 0xff) == 0xFE) {
            i += 2;
        }
        if ((Offset + Size - i) % 2 != 0) {
            return false;
        }
        boolean any = false;
        for (; i < Offset + Size; i += 2) {
            int c = Buffer[i] & 0xff;
            if (Buffer[i + 1] != 0) {
                return false;
            }
            if (isBase64Char(c)) {
                any = true;
            } else if (!isSpace(c)) {
                return false;
            }
        }
        return any;
    }

    /** Puts the PEM text of Data (label Header) into Output[0]. When Size[0] (the room) is too
        small, Size[0] gets the length needed and false is returned; otherwise (and always when
        Size[0] is -1, no limit) Size[0] gets the length written. With Encrypt the data is protected with Passphrase (triple DES). */
    public static boolean encode(byte[] Data, byte[][] Output, int[] Size, String Header, boolean Encrypt, String Passphrase) {
        return put(armour(Data, Header, Encrypt ? ALG_3DES : 0, Passphrase), Output, Size);
    }

    /** As encode, protected with the symmetric algorithm id given; without a passphrase and with
        an algorithm other than triple DES the data is written in the clear. */
    public static boolean encodeEx(byte[] Data, byte[][] Output, int[] Size, String Header, int EncryptionAlgorithm, TSBSymmetricCryptoMode Mode, String Passphrase) {
        if (EncryptionAlgorithm != ALG_3DES && Passphrase != null && !Passphrase.isEmpty()) {
            throw new EObnoRixError("Unsupported PEM encryption algorithm " + EncryptionAlgorithm);
        }
        return put(armour(Data, Header, EncryptionAlgorithm, Passphrase), Output, Size);
    }

    private static boolean put(String Text, byte[][] Output, int[] Size) {
        byte[] b = Text.getBytes(StandardCharsets.US_ASCII);
        if (Size[0] >= 0 && Size[0] < b.length) {
            Size[0] = b.length;
            return false;
        }
        if (Output[0] == null || Output[0].length < b.length) {
            Output[0] = new byte[b.length];
        }
        System.arraycopy(b, 0, Output[0], 0, b.length);
        Size[0] = b.length;
        return true;
    }

    private static String armour(byte[] Data, String Header, int Alg, String Passphrase) {
        StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN ").append(Header).append("-----\n");
        byte[] body = Data == null ? new byte[0] : Data;
        if (Alg == ALG_3DES) {
            byte[] iv = new byte[8];
            SBRandom.sbRndGenerate(iv, 8);
            body = crypt(Cipher.ENCRYPT_MODE, "DESede", 24, iv, Passphrase, body);
            sb.append("Proc-Type: 4,ENCRYPTED\n");
            sb.append("DEK-Info: DES-EDE3-CBC,").append(Hex.toHexString(iv).toUpperCase()).append("\n\n");
        }
        String b64 = Base64.toBase64String(body);
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        sb.append("-----END ").append(Header).append("-----\n");
        return sb.toString();
    }

    /** OpenSSL EVP_BytesToKey (MD5, one round) with the first 8 IV bytes as salt, then CBC. */
    private static byte[] crypt(int Op, String Alg, int KeyLen, byte[] Iv, String Passphrase, byte[] Data) {
        try {
            byte[] pass = (Passphrase == null ? "" : Passphrase).getBytes(StandardCharsets.UTF_8);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] key = new byte[KeyLen];
            byte[] prev = new byte[0];
            for (int got = 0; got < KeyLen; ) {
                md5.update(prev);
                md5.update(pass);
                md5.update(Iv, 0, 8);
                prev = md5.digest();
                int n = Math.min(prev.length, KeyLen - got);
                System.arraycopy(prev, 0, key, got, n);
                got += n;
            }
            Cipher c = Cipher.getInstance(Alg + "/CBC/PKCS5Padding");
            c.init(Op, new SecretKeySpec(key, Alg), new IvParameterSpec(Iv));
            return c.doFinal(Data);
        } catch (java.security.GeneralSecurityException e) {
            throw new EObnoRixError(e.getMessage(), e);
        }
    }

    /** Reads the first PEM block of Input into Output[0]; Header[0] gets its label. Returns 0 on
        success. When Size[0] (the room) is too small, Size[0] gets the length needed and a
        non-zero code is returned. An encrypted block is opened with Passphrase. */
    public static int decode(byte[] Input, byte[][] Output, String Passphrase, int[] Size, String[] Header) {
        String text = new String(Input == null ? new byte[0] : Input, StandardCharsets.ISO_8859_1);
        int b = text.indexOf("-----BEGIN ");
        if (b < 0) {
            return PEM_DECODE_RESULT_INVALID_FORMAT;
        }
        int le = text.indexOf("-----", b + 11);
        if (le < 0) {
            return PEM_DECODE_RESULT_INVALID_FORMAT;
        }
        String label = text.substring(b + 11, le);
        int e = text.indexOf("-----END " + label + "-----", le + 5);
        if (e < 0) {
            return PEM_DECODE_RESULT_INVALID_FORMAT;
        }
        String[] lines = text.substring(le + 5, e).split("\r?\n|\r");
        StringBuilder b64 = new StringBuilder();
        String dekInfo = null;
        boolean encrypted = false;
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty()) {
                continue;
            }
            int colon = l.indexOf(':');
            if (colon > 0) {
                String name = l.substring(0, colon).trim();
                String value = l.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Proc-Type")) {
                    encrypted = value.toUpperCase().contains("ENCRYPTED");
                } else if (name.equalsIgnoreCase("DEK-Info")) {
                    dekInfo = value;
                }
                continue;
            }
            b64.append(l);
        }
        byte[] data;
        try {
            data = Base64.decode(b64.toString());
        } catch (RuntimeException ex) {
            return PEM_DECODE_RESULT_INVALID_FORMAT;
        }
        if (encrypted) {
            if (dekInfo == null || dekInfo.indexOf(',') < 0) {
                return PEM_DECODE_RESULT_INVALID_FORMAT;
            }
            String cipher = dekInfo.substring(0, dekInfo.indexOf(',')).trim().toUpperCase();
            byte[] iv;
            try {
                iv = Hex.decode(dekInfo.substring(dekInfo.indexOf(',') + 1).trim());
            } catch (RuntimeException ex) {
                return PEM_DECODE_RESULT_INVALID_FORMAT;
            }
            String jce;
            int keyLen;
            switch (cipher) {
                case "DES-EDE3-CBC": jce = "DESede"; keyLen = 24; break;
                case "DES-CBC": jce = "DES"; keyLen = 8; break;
                case "AES-128-CBC": jce = "AES"; keyLen = 16; break;
                case "AES-192-CBC": jce = "AES"; keyLen = 24; break;
                case "AES-256-CBC": jce = "AES"; keyLen = 32; break;
                default: return PEM_DECODE_RESULT_UNKNOWN_CIPHER;
            }
            try {
                data = crypt(Cipher.DECRYPT_MODE, jce, keyLen, iv, Passphrase, data);
            } catch (RuntimeException ex) {
                return PEM_DECODE_RESULT_INVALID_PASSPHRASE;
            }
        }
        Header[0] = label;
        if (Size[0] < data.length) {
            Size[0] = data.length;
            return PEM_DECODE_RESULT_NOT_ENOUGH_SPACE;
        }
        if (Output[0] == null || Output[0].length < data.length) {
            Output[0] = new byte[data.length];
        }
        System.arraycopy(data, 0, Output[0], 0, data.length);
        Size[0] = data.length;
        return PEM_DECODE_RESULT_OK;
    }
}
