/* Stand-in for the base library's utility unit (ObnoRix.Base, absent here): byte and string
   helpers, dates, and the licence check. No licence key exists in this stand-in and none can be
   set, so every licence check refuses. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.freepascal.rtl.TObject;

public final class SBUtils {
    private SBUtils() {
    }

    /** Fails: no licence key is held. */
    public static void checkLicenseKey() {
        throw new EElLicenseError("No license key is set");
    }

    public static boolean swSPackageIncluded(int Package) {
        return false;
    }

    public static byte[] emptyArray() {
        return new byte[0];
    }

    public static byte[] cloneArray(byte[] Arr) {
        return Arr == null ? new byte[0] : Arr.clone();
    }

    /** Frees the object in Holder[0] and clears the reference. */
    public static void freeAndNil(Object[] Holder) {
        if (Holder[0] instanceof TObject) {
            ((TObject) Holder[0]).Free();
        }
        Holder[0] = null;
    }

    /** The characters of s as bytes, one byte a character. */
    public static byte[] bytesOfString(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String stringOfBytes(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
    }

    /** True when the caught exception is to be raised again: the converted except-blocks handle
        every error but a licence refusal, which no caller may swallow. */
    public static boolean defaultExceptionHandler(Exception e) {
        return e instanceof EElLicenseError;
    }

    /** An OLE date (days since 1899-12-30) as a Date. */
    public static Date dateTimeFromOADate(double d) {
        return new Date(Math.round((d - 25569.0) * 86400000.0));
    }

    /** Value in upper-case hexadecimal, padded with zeros to Digits. */
    public static String intToHex(long Value, int Digits) {
        String s = Long.toHexString(Value).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < Digits; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    public static Date utcNow() {
        return new Date();
    }

    public static Date dateTimeAddSeconds(Date d, int Seconds) {
        return new Date(d.getTime() + Seconds * 1000L);
    }

    public static boolean compareMem(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a == null ? new byte[0] : a, b == null ? new byte[0] : b);
    }

    public static boolean compareContent(byte[] a, byte[] b) {
        return compareMem(a, b);
    }

    public static byte[] cloneArray(TByteArrayConst Arr) {
        return TByteArrayConst.assign(Arr);
    }

    public static byte[] cloneArray(byte[] Arr, int Index, int Count) {
        return java.util.Arrays.copyOfRange(Arr, Index, Index + Count);
    }

    /** Empties each holder's array. */
    public static void releaseArray(byte[][] Holder) {
        Holder[0] = new byte[0];
    }

    public static int[] cloneArray(int[] Arr) {
        return Arr == null ? new int[0] : Arr.clone();
    }

    public static void releaseArray(int[][] Holder) {
        Holder[0] = new int[0];
    }

    /** Two bytes, most significant first. */
    public static byte[] getByteArrayFromWordBE(short Value) {
        return new byte[]{(byte) (Value >> 8), (byte) Value};
    }

    public static void releaseArrays(byte[][]... Holders) {
        for (byte[][] h : Holders) {
            releaseArray(h);
        }
    }

    public static byte[] getByteArrayFromByte(byte Value) {
        return new byte[]{Value};
    }

    /** Two bytes, least significant first. */
    public static byte[] getByteArrayFromWordLE(short Value) {
        return new byte[]{(byte) Value, (byte) (Value >> 8)};
    }

    /** Four bytes, most significant first. */
    public static byte[] getBytes32(int Value) {
        return new byte[]{(byte) (Value >> 24), (byte) (Value >> 16), (byte) (Value >> 8), (byte) Value};
    }

    /** Eight bytes, most significant first. */
    public static byte[] getByteArrayFromInt64BE(long Value) {
        byte[] r = new byte[8];
        for (int i = 7; i >= 0; i--, Value >>= 8) {
            r[i] = (byte) Value;
        }
        return r;
    }

    public static byte[] getBytesUTF16Str(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    public static String getStringUTF16(byte[] b, int Index, int Count) {
        return new String(b, Index, Count, StandardCharsets.UTF_16LE);
    }

    public static byte[] byteArrayToJByteArray(byte[] b) {
        return b;
    }

    public static void sbMove(byte[] Src, int SrcIndex, byte[] Dest, int DestIndex, int Count) {
        System.arraycopy(Src, SrcIndex, Dest, DestIndex, Count);
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    /** Reads Count bytes of a stream (fewer if it ends first); Count 0 or less reads to the end. */
    public static byte[] streamToBuffer(java.io.InputStream Stream, int Count) {
        try {
            return Count <= 0 ? Stream.readAllBytes() : Stream.readNBytes(Count);
        } catch (java.io.IOException e) {
            throw new EObnoRixError(e.getMessage(), e);
        }
    }

    public static byte[] sbConcatArrays(byte[] a, byte[] b) {
        return sbConcatMultipleArrays(new byte[][]{a, b});
    }

    public static byte[] sbConcatArrays(byte a, byte[] b) {
        return sbConcatMultipleArrays(new byte[][]{{a}, b});
    }

    public static byte[] sbConcatArrays(byte[] a, byte b) {
        return sbConcatArrays(a, new byte[]{b});
    }

    public static byte[] sbConcatArrays(byte a, byte b, byte[] c) {
        return sbConcatArrays(new byte[]{a, b}, c);
    }

    public static byte[] sbConcatArrays(byte[] a, byte[] b, byte[] c) {
        return sbConcatMultipleArrays(new byte[][]{a, b, c});
    }

    public static byte[] sbConcatMultipleArrays(byte[][] Arrays) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] a : Arrays) {
            if (a != null) {
                out.write(a, 0, a.length);
            }
        }
        return out.toByteArray();
    }

    /** The number of significant bits of a big-endian number. */
    public static int bufferBitCount(byte[] Buffer, int Index, int Size) {
        return new java.math.BigInteger(1, java.util.Arrays.copyOfRange(Buffer, Index, Index + Size)).bitLength();
    }

    /** YYMMDDHHMMSSZ, in UTC. */
    public static String dateTimeToUTCTime(Date d, boolean Millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyMMddHHmmss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(d) + "Z";
    }

    /** L[0] := the big-endian unsigned number in the first Size bytes of Buf. */
    public static void pointerToLInt(TLInt[] L, byte[] Buf, int Size) {
        if (L[0] == null) {
            L[0] = new TLInt();
        }
        L[0].Value = Size <= 0 ? java.math.BigInteger.ZERO
            : new java.math.BigInteger(1, java.util.Arrays.copyOf(Buf, Size));
    }

    /** Writes L big-endian into the Size[0] bytes of Buf[0], zeros in front. When the number
        needs more bytes, Buf[0] and Size[0] are enlarged to its length. */
    public static void lIntToPointerTrunc(TLInt L, byte[][] Buf, int[] Size) {
        byte[] v = L.Value.toByteArray();
        int skip = v.length > 1 && v[0] == 0 ? 1 : 0;
        int n = v.length - skip;
        if (n > Size[0]) {
            Size[0] = n;
        }
        if (Buf[0] == null || Buf[0].length < Size[0]) {
            Buf[0] = new byte[Size[0]];
        }
        java.util.Arrays.fill(Buf[0], 0, Size[0], (byte) 0);
        System.arraycopy(v, skip, Buf[0], Size[0] - n, n);
    }
    /** GeneralizedTime YYYYMMDDHHMMSSZ, in UTC. */
    public static String dateTimeToGeneralizedTime(Date d) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(d) + "Z";
    }

    /** Reads a GeneralizedTime (fractions and a Z suffix allowed). */
    public static Date generalizedTimeToDateTime(String s) {
        try {
            return new org.bouncycastle.asn1.ASN1GeneralizedTime(s).getDate();
        } catch (java.text.ParseException e) {
            throw new EObnoRixError("Invalid time: " + s);
        }
    }

    /** Reads a UTCTime (YYMMDDHHMM[SS]Z). */
    public static Date utcTimeToDateTime(String s, boolean Millis) {
        try {
            return new org.bouncycastle.asn1.ASN1UTCTime(s).getAdjustedDate();
        } catch (java.text.ParseException e) {
            throw new EObnoRixError("Invalid time: " + s);
        }
    }

    /** Days since 1899-12-30 (the OLE date). */
    public static double dateTimeToOADate(Date d) {
        return d == null ? 0 : d.getTime() / 86400000.0 + 25569.0;
    }

    public static Date now() {
        return new Date();
    }

    public static long getTickCount() {
        return System.nanoTime() / 1000000;
    }

    /** Time length of the licence: none is held here. */
    public static int getTimeLen() {
        return 0;
    }

    public static String generateGUID() {
        return "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
    }

    public static byte[] getByteArrayFromDWordLE(int Value) {
        return java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(Value).array();
    }

    public static byte[] getByteArrayFromInt64LE(long Value) {
        return java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(Value).array();
    }

    /** Drops the leading zero bytes. */
    public static byte[] trimZeros(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        return java.util.Arrays.copyOfRange(b, i, b.length);
    }

    public static void releaseString(String[] Holder) {
        Holder[0] = "";
    }

    /** The bytes of an ANSI string literal, as a byte-array constant. */
    public static byte[] createByteArrayConst(String Value) {
        return bytesOfString(Value);
    }

    /** The bytes of a 160-bit digest. */
    public static byte[] digestToByteArray160(byte[] Digest) {
        return cloneArray(Digest);
    }

    public static int compareStr(String a, String b) {
        return a.compareTo(b);
    }

    public static int dateTimeCompare(Date a, Date b) {
        return a.compareTo(b);
    }

    /** The empty date, OLE date 0 (1899-12-30), as the base library marks an unset time. */
    public static Date emptyDateTime() {
        return dateTimeFromOADate(0.0);
    }

    public static boolean isEmptyDateTime(Date d) {
        return d == null || d.equals(emptyDateTime());
    }

    public static boolean dateTimeEquals(Date a, Date b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean dateTimeAfter(Date a, Date b) {
        return a.after(b);
    }

    /** True when the running JVM is on Windows (its os.name). */
    public static boolean isWindowsOS() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** The bytes of a 160-bit digest record. */
    public static byte[] digestToBinary160(TMessageDigest160 Digest) {
        return cloneArray(Digest.Digest);
    }

    /** Four bytes, most significant first. */
    public static byte[] getByteArrayFromDWordBE(int Value) {
        return getBytes32(Value);
    }

    /** The number of bytes in a byte-array constant. */
    public static int constLength(TByteArrayConst C) {
        return C == null || C.value == null ? 0 : C.value.length;
    }

    /** Sets Count bytes of Buffer from Index to Value (Count read as an unsigned byte). */
    public static void fillChar(byte[] Buffer, int Index, byte Count, int Value) {
        java.util.Arrays.fill(Buffer, Index, Index + (Count & 0xff), (byte) Value);
    }

    /** 0 when the arrays hold the same bytes; otherwise their unsigned lexicographic order. */
    public static int compareArrays(byte[] a, byte[] b) {
        return java.util.Arrays.compareUnsigned(a == null ? new byte[0] : a, b == null ? new byte[0] : b);
    }

    public static int getWordBEFromByteArray(byte[] Buffer, int Index) {
        return ((Buffer[Index] & 0xff) << 8) | (Buffer[Index + 1] & 0xff);
    }

    public static int getDWordBEFromByteArray(byte[] Buffer, int Index) {
        return java.nio.ByteBuffer.wrap(Buffer, Index, 4).getInt();
    }

    public static void getByteArrayFromDWordBE(int Value, byte[] Dest, int Index) {
        java.nio.ByteBuffer.wrap(Dest, Index, 4).putInt(Value);
    }

    public static void zeroMemory(byte[] Buffer, int Index, int Count) {
        java.util.Arrays.fill(Buffer, Index, Index + Count, (byte) 0);
    }

    public static String stringOfBytes(byte[] b, int Index, int Count) {
        return new String(b, Index, Count, StandardCharsets.ISO_8859_1);
    }

    // PKCS#11 part

    /** The bytes as upper-case hexadecimal. */
    public static String binaryToString(byte[] Buffer) {
        return org.bouncycastle.util.encoders.Hex.toHexString(cloneArray(Buffer)).toUpperCase();
    }

    /** The 32-bit integer at Index, in the platform's byte order (as a native CK_ULONG lies). */
    public static int getInt32(byte[] Buffer, int Index) {
        return java.nio.ByteBuffer.wrap(Buffer, Index, 4).order(java.nio.ByteOrder.nativeOrder()).getInt();
    }

    public static int max(int A, int B) {
        return Math.max(A, B);
    }

    /** Count bytes of Value, then Buffer. */
    public static byte[] prefixByteArray(byte[] Buffer, int Count, byte Value) {
        byte[] p = new byte[Math.max(0, Count)];
        java.util.Arrays.fill(p, Value);
        return sbConcatArrays(p, Buffer);
    }

    /** Buffer, then Count bytes of Value. */
    public static byte[] suffixByteArray(byte[] Buffer, int Count, byte Value) {
        byte[] p = new byte[Math.max(0, Count)];
        java.util.Arrays.fill(p, Value);
        return sbConcatArrays(Buffer, p);
    }

    public static boolean compareMem(byte[] A, int AIndex, byte[] B, int BIndex, int Count) {
        return Count <= 0 || java.util.Arrays.equals(A, AIndex, AIndex + Count, B, BIndex, BIndex + Count);
    }

    /** The size of the digest (or MAC) of a hash (or HMAC) algorithm, in bits. */
    public static int getDigestSizeBits(int Algorithm) {
        try {
            String n = SBConstants.jcaName(Algorithm);
            return 8 * (n.startsWith("Hmac") ? javax.crypto.Mac.getInstance(n, TElPublicKeyMaterial.BC).getMacLength()
                    : java.security.MessageDigest.getInstance(n, TElPublicKeyMaterial.BC).getDigestLength());
        } catch (java.security.GeneralSecurityException e) {
            return 0;
        }
    }

    private static final java.util.List<Object> GLOBAL_OBJECTS = new java.util.ArrayList<>();

    /** Keeps a process-wide object (the library frees these at shutdown). */
    public static void registerGlobalObject(Object Obj) {
        synchronized (GLOBAL_OBJECTS) {
            GLOBAL_OBJECTS.add(Obj);
        }
    }
}
