/* Stand-in for ObnoRix.Base.TElSinglePolicyInformation (absent here): a plain data holder for one
   certificate policy, its identifier (OID content bytes) and qualifiers. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElSinglePolicyInformation extends TObject {
    private byte[] FPolicyIdentifier = new byte[0];
    private final ArrayList<TElSinglePolicyQualifier> FQualifiers = new ArrayList<>();

    public byte[] getPolicyIdentifier() {
        return FPolicyIdentifier.clone();
    }

    public int getQualifierCount() {
        return FQualifiers.size();
    }

    public TElSinglePolicyQualifier getPolicyQualifier(int Index) {
        return FQualifiers.get(Index);
    }
}
