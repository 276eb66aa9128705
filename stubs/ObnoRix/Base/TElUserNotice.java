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

    public String getExplicitText() {
        return FExplicitText;
    }

    public int getNoticeNumbersCount() {
        return FNoticeNumbers.size();
    }

    public int getNoticeNumber(int Index) {
        return FNoticeNumbers.get(Index);
    }
}
