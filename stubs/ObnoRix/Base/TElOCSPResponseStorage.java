/* Stand-in for ObnoRix.Base.TElOCSPResponseStorage (absent here): a list of OCSP responses; add
   keeps its own copy of each response. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElOCSPResponseStorage extends TObject {
    private final ArrayList<TElOCSPResponse> FResponses = new ArrayList<>();

    public TElOCSPResponseStorage() {
    }

    /** Adds a copy of Response; returns its index. */
    public int add(TElOCSPResponse Response) {
        TElOCSPResponse copy = new TElOCSPResponse();
        copy.assign(Response);
        FResponses.add(copy);
        return FResponses.size() - 1;
    }

    public int getCount() {
        return FResponses.size();
    }

    public TElOCSPResponse getResponse(int Index) {
        return FResponses.get(Index);
    }

    public void clear() {
        FResponses.clear();
    }

    /** Adds a copy of each response to Dest. */
    public void exportTo(TElOCSPResponseStorage Dest) {
        for (TElOCSPResponse r : FResponses) {
            Dest.add(r);
        }
    }

    /** Index of the response equal to Response (equalsTo), or -1. */
    public int indexOf(TElOCSPResponse Response) {
        for (int i = 0; i < FResponses.size(); i++) {
            if (FResponses.get(i).equalsTo(Response)) {
                return i;
            }
        }
        return -1;
    }
}
