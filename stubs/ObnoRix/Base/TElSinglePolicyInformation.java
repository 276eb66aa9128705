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

    public void setPolicyIdentifier(byte[] Value) {
        FPolicyIdentifier = Value == null ? new byte[0] : Value.clone();
    }

    public int getQualifierCount() {
        return FQualifiers.size();
    }

    /** Grows (with empty qualifiers) or cuts the list of qualifiers. */
    public void setQualifierCount(int Value) {
        while (FQualifiers.size() > Math.max(0, Value)) {
            FQualifiers.remove(FQualifiers.size() - 1);
        }
        while (FQualifiers.size() < Value) {
            FQualifiers.add(new TElSinglePolicyQualifier());
        }
    }

    public TElSinglePolicyQualifier getPolicyQualifier(int Index) {
        return FQualifiers.get(Index);
    }
}
