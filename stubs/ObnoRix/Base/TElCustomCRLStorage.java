/* Stand-in for ObnoRix.Base.TElCustomCRLStorage (absent here): a list of CRLs; add keeps its own
   copy of each CRL. CRLs are told apart by their DER encoding. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElCustomCRLStorage extends TObject {
    final ArrayList<TElAbstractCRL> FCRLs = new ArrayList<>();

    /** Adds a copy of CRL; returns its index. */
    public int add(TElAbstractCRL CRL) {
        TElAbstractCRL copy = new TElAbstractCRL(null);
        copy.assign(CRL);
        FCRLs.add(copy);
        return FCRLs.size() - 1;
    }

    public int getCount() {
        return FCRLs.size();
    }

    public TElAbstractCRL getCRL(int Index) {
        return FCRLs.get(Index);
    }

    public void clear() {
        FCRLs.clear();
    }

    /** Adds a copy of each CRL that Dest does not hold yet. */
    public void exportTo(TElCustomCRLStorage Dest) {
        for (TElAbstractCRL c : FCRLs) {
            if (Dest.indexOf(c) < 0) {
                Dest.add(c);
            }
        }
    }

    /** Index of the CRL with the same encoding as CRL, or -1. */
    public int indexOf(TElAbstractCRL CRL) {
        for (int i = 0; i < FCRLs.size(); i++) {
            if (FCRLs.get(i) == CRL || SBUtils.compareContent(FCRLs.get(i).FData, CRL.FData)) {
                return i;
            }
        }
        return -1;
    }

    public void remove(int Index) {
        FCRLs.remove(Index);
    }
}
