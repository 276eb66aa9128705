/* Stand-in for the base library's encoding unit (ObnoRix.Base, absent here): hex and base64,
   handed to BouncyCastle's encoders. */
package ObnoRix.Base;

import org.bouncycastle.util.encoders.Base64;

public final class SBEncoding {
    private SBEncoding() {
    }

    /** Hexadecimal text to bytes, two digits a byte. */
    public static byte[] base16DecodeString(String s) {
        return org.bouncycastle.util.encoders.Hex.decode(s);
    }

    /** Decodes base64 text (whitespace ignored) into Output[0]; Size[0] gets the decoded length,
        0 when the text is no valid base64. Output[0] is reused when it is long enough. */
    public static void base64Decode(byte[] Input, byte[][] Output, int[] Size) {
        byte[] d;
        try {
            d = Base64.decode(stripSpace(Input));
        } catch (RuntimeException e) {
            Size[0] = 0;
            return;
        }
        if (Output[0] == null || Output[0].length < d.length) {
            Output[0] = new byte[d.length];
        }
        System.arraycopy(d, 0, Output[0], 0, d.length);
        Size[0] = d.length;
    }

    /** As base64Decode, for base64 text in UTF-16LE (a byte-order mark is skipped). */
    public static void base64UnicodeDecode(byte[] Input, byte[][] Output, int[] Size) {
        int start = Input.length >= 2 && (Input[0] & 0xff) == 0xFF && (Input[1] & 0xff) == 0xFE ? 2 : 0;
        byte[] narrow = new byte[(Input.length - start) / 2];
        for (int i = 0; i < narrow.length; i++) {
            narrow[i] = Input[start + 2 * i];
        }
        base64Decode(narrow, Output, Size);
    }

    /** Base64 text of Input; with LineBreaks, in lines of 64 characters separated by CRLF. */
    public static String base64EncodeArray(byte[] Input, boolean LineBreaks) {
        String s = Base64.toBase64String(Input == null ? new byte[0] : Input);
        if (!LineBreaks) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 64) {
            sb.append(i == 0 ? "" : "\r\n").append(s, i, Math.min(s.length(), i + 64));
        }
        return sb.toString();
    }

    private static byte[] stripSpace(byte[] In) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte b : In) {
            if (b != ' ' && b != '\r' && b != '\n' && b != '\t' && b != 0) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** The characters of S (one byte a character) in base64; with WrapLines the text is cut into
        lines of 76 characters ended by CR LF (MIME). */
    public static String base64EncodeString(String S, boolean WrapLines) {
        byte[] b = SBUtils.bytesOfString(S);
        return WrapLines ? java.util.Base64.getMimeEncoder().encodeToString(b) : Base64.toBase64String(b);
    }

    public static byte[] base64DecodeArray(String Value) {
        return Base64.decode(stripSpace(SBUtils.bytesOfString(Value)));
    }

    /** The URL-safe alphabet of RFC 4648 section 5, without padding. */
    public static String base64ToBase64Url(String Value) {
        return Value.replace('+', '-').replace('/', '_').replace("=", "");
    }

    public static String base64UrlToBase64(String Value) {
        StringBuilder s = new StringBuilder(Value.replace('-', '+').replace('_', '/'));
        while (s.length() % 4 != 0) {
            s.append('=');
        }
        return s.toString();
    }
}
