/* Stand-in for ObnoRix.Base.TLInt (absent here): the base library's long integer, holding a
   non-negative java.math.BigInteger. */
package ObnoRix.Base;

import java.math.BigInteger;

public class TLInt {
    public BigInteger Value = BigInteger.ZERO;

    public TLInt() {
    }
}
