/* SKELETON stand-in for ObnoRix.Base.SBASN1 (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class SBASN1 {
    public static byte[] writeUTF8String(String p0) { /* SKELETON */ return null; }
    public static byte[] writeOctetString(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeGeneralizedTime(java.util.Date p0) { /* SKELETON */ return null; }
    public static byte[] writeArraySequence(byte[][] p0) { /* SKELETON */ return null; }
    public static byte[] writeExplicit(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeOID(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeInteger(int p0, byte p1) { /* SKELETON */ return null; }
    public static byte[] writePrimitive(byte p0, byte[] p1) { /* SKELETON */ return null; }
    public static byte[] writeBitString(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeSet(byte[][] p0) { /* SKELETON */ return null; }
    public static byte[] writeA0(byte[][] p0) { /* SKELETON */ return null; }
    public static byte[] writeListSequence(TElByteArrayList p0) { /* SKELETON */ return null; }
    public static byte[] writeInteger(byte[] p0, byte p1) { /* SKELETON */ return null; }
    public static byte[] writePrintableString(String p0) { /* SKELETON */ return null; }
    public static byte[] writePrintableString(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeUTF8String(byte[] p0) { /* SKELETON */ return null; }
    public static byte[] writeStringPrimitive(byte p0, String p1) { /* SKELETON */ return null; }
    public static byte[] writeUTCTime(String p0) { /* SKELETON */ return null; }
    public static byte[] writeVisibleString(String p0) { /* SKELETON */ return null; }
    public static byte[] writeIA5String(byte[] p0) { /* SKELETON */ return null; }
}
