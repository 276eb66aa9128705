/* Stand-in for ObnoRix.Base.SBECCommon (absent here): conversions between buffers and the
   elements of an elliptic curve's field. */
package ObnoRix.Base;

public final class SBECCommon {
    private SBECCommon() {
    }

    /** A[0] := the big-endian number in Buffer (an element of the field given by P). */
    public static void bufferToFieldElement(byte[] Buffer, TLInt[] A, TLInt P) {
        SBUtils.pointerToLInt(A, Buffer, Buffer == null ? 0 : Buffer.length);
    }

    /** Decodes an encoded point of the domain's curve into its X and Y coordinates (each padded
        to the field size); with too small a size both sizes get the length needed. */
    public static boolean bufferToPoint(byte[] Buffer, TElECDomainParameters Domain, byte[][] X, int[] XSize, byte[][] Y, int[] YSize) {
        org.bouncycastle.math.ec.ECPoint p = Domain.FSpec.getCurve().decodePoint(Buffer).normalize();
        byte[] x = p.getAffineXCoord().getEncoded();
        byte[] y = p.getAffineYCoord().getEncoded();
        boolean room = XSize[0] >= x.length && YSize[0] >= y.length;
        if (room) {
            System.arraycopy(x, 0, X[0], 0, x.length);
            System.arraycopy(y, 0, Y[0], 0, y.length);
        }
        XSize[0] = x.length;
        YSize[0] = y.length;
        return room;
    }
}
