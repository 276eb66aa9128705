/* SKELETON stand-in for ObnoRix.Base.TName (absent here). */
package ObnoRix.Base;

import ObnoRix.PKI.*;
import org.freepascal.rtl.*;

public class TName {
    public TName() { /* SKELETON */ }
    public String Country;
    public String StateOrProvince;
    public String Locality;
    public String Organization;
    public String OrganizationUnit;
    public String CommonName;
    public byte[] EMailAddress;
    public void fpcDeepCopy(TName p0) { /* SKELETON */  }
    public void clear() { /* SKELETON */  }
    public int add() { /* SKELETON */ return 0; }
    public TElGeneralName getName(int p0) { /* SKELETON */ return null; }
}
