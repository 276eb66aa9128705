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
}
