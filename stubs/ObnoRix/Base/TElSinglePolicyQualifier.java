/* Stand-in for ObnoRix.Base.TElSinglePolicyQualifier (absent here): a plain data holder for one
   policy qualifier, a CPS URI or a user notice. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElSinglePolicyQualifier extends TObject {
    private String FCPSURI = "";
    private final TElUserNotice FUserNotice = new TElUserNotice();

    public String getCPSURI() {
        return FCPSURI;
    }

    public TElUserNotice getUserNotice() {
        return FUserNotice;
    }
}
