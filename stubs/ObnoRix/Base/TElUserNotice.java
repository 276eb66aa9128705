/* Stand-in for the base library's policy user notice (ObnoRix.Base, absent here): a plain data
   holder (notice reference organization and numbers, explicit text). */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElUserNotice extends TObject {
    private String FOrganization = "";
    private String FExplicitText = "";
    private final ArrayList<Integer> FNoticeNumbers = new ArrayList<>();

    public String getOrganization() {
        return FOrganization;
    }

    public void setOrganization(String Value) {
        FOrganization = Value == null ? "" : Value;
    }

    public String getExplicitText() {
        return FExplicitText;
    }

    public void setExplicitText(String Value) {
        FExplicitText = Value == null ? "" : Value;
    }

    public int getNoticeNumbersCount() {
        return FNoticeNumbers.size();
    }

    /** Grows (with zeros) or cuts the list of notice numbers. */
    public void setNoticeNumbersCount(int Value) {
        while (FNoticeNumbers.size() > Math.max(0, Value)) {
            FNoticeNumbers.remove(FNoticeNumbers.size() - 1);
        }
        while (FNoticeNumbers.size() < Value) {
            FNoticeNumbers.add(0);
        }
    }

    public int getNoticeNumber(int Index) {
        return FNoticeNumbers.get(Index);
    }

    public void setNoticeNumber(int Index, int Value) {
        FNoticeNumbers.set(Index, Value);
    }
}
