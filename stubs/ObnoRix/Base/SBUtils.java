/* Stand-in for the base library's utility unit (ObnoRix.Base, absent here): byte and string
   helpers, dates, and the licence check. No licence key exists in this stand-in and none can be
   set, so every licence check refuses. */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EnumSet;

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

    /** True when the caught exception is to be raised again. */
    public static boolean defaultExceptionHandler(Exception e) {
        return true;
    }

    /** An OLE date (days since 1899-12-30) as a Date. */
    public static Date dateTimeFromOADate(double d) {
        return new Date(Math.round((d - 25569.0) * 86400000.0));
    }

    public static String intToHex(long Value, int Digits) {
        String s = Long.toHexString(Value).toUpperCase();
        if (Digits > 8 && Value < 0) {
            s = Long.toHexString(Value).toUpperCase();
        } else if (Digits <= 8) {
            s = Integer.toHexString((int) Value).toUpperCase();
        }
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
}
