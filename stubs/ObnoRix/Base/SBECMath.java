/* Stand-in for ObnoRix.Base.SBECMath (absent here): elliptic curve point multiplication, handed
   to BouncyCastle's ECCurve/ECPoint. */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public final class SBECMath {
    private SBECMath() {
    }

    private static void store(ECPoint R, TLInt[] X, TLInt[] Y) {
        if (X[0] == null) {
            X[0] = new TLInt();
        }
        if (Y[0] == null) {
            Y[0] = new TLInt();
        }
        if (R.isInfinity()) {
            X[0].Value = BigInteger.ZERO;
            Y[0].Value = BigInteger.ZERO;
        } else {
            R = R.normalize();
            X[0].Value = R.getAffineXCoord().toBigInteger();
            Y[0].Value = R.getAffineYCoord().toBigInteger();
        }
    }

    /** (X1, Y1) := D * (X, Y) on y^2 = x^3 + A*x + b over the prime field P. The b of the curve
        is not needed by the arithmetic; it is the one that puts (X, Y) on the curve. Field (the
        base library's fast-reduction id) is not needed here. */
    public static void ecpFpExpJA(TLInt X, TLInt Y, TLInt P, TLInt A, TLInt D, TLInt[] X1, TLInt[] Y1, int Field) {
        BigInteger p = P.Value;
        BigInteger x = X.Value.mod(p);
        BigInteger y = Y.Value.mod(p);
        BigInteger a = A.Value.mod(p);
        BigInteger b = y.multiply(y).subtract(x.pow(3)).subtract(a.multiply(x)).mod(p);
        ECCurve curve = new ECCurve.Fp(p, a, b, null, null);
        ECPoint pt = curve.createPoint(x, y);
        store(pt.multiply(D.Value.signum() < 0 ? D.Value.negate() : D.Value), X1, Y1);
    }

    /** (X1, Y1) := D * (X, Y) on y^2 + x*y = x^3 + A*x^2 + B over GF(2^m) with the reduction
        polynomial P (a trinomial or pentanomial, as the bits of an integer). */
    public static void ecpf2mPExpLDA(TLInt X, TLInt Y, TLInt A, TLInt B, TLInt P, TLInt D, TLInt[] X1, TLInt[] Y1, int Field) {
        BigInteger p = P.Value;
        int m = p.bitLength() - 1;
        int[] ks = new int[3];
        int n = 0;
        for (int i = m - 1; i >= 1; i--) {
            if (p.testBit(i)) {
                if (n == 3) {
                    throw new EObnoRixError("Unsupported reduction polynomial");
                }
                ks[n++] = i;
            }
        }
        ECCurve curve;
        if (n == 1) {
            curve = new ECCurve.F2m(m, ks[0], 0, 0, A.Value, B.Value, null, null);
        } else if (n == 3) {
            curve = new ECCurve.F2m(m, ks[2], ks[1], ks[0], A.Value, B.Value, null, null);
        } else {
            throw new EObnoRixError("Unsupported reduction polynomial");
        }
        ECPoint pt = curve.createPoint(X.Value, Y.Value);
        store(pt.multiply(D.Value), X1, Y1);
    }
}
