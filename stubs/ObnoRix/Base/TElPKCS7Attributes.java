/* SKELETON stand-in for ObnoRix.Base.TElPKCS7Attributes (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TElPKCS7Attributes {
    public int getCount() { /* SKELETON */ return 0; }
    public TElByteArrayList getValue(int p0) { /* SKELETON */ return null; }
    public TElPKCS7Attributes() { /* SKELETON */ }
    public void setCount(int p0) { /* SKELETON */  }
    public byte[] getAttribute(int p0) { /* SKELETON */ return null; }
}
