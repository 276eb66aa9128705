/* Stand-in for ObnoRix.Base.TElCPParameters (absent here): a list of (OID, value, tag) triples,
   kept in a java.util.ArrayList. */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElCPParameters extends TObject {
    /** One triple; Group is used by the distinguished name for multi-valued RDNs. */
    protected static final class Entry {
        byte[] OID = new byte[0];
        byte[] Value = new byte[0];
        int Tag;
        int Group;
    }

    protected final ArrayList<Entry> FEntries = new ArrayList<>();

    public TElCPParameters() {
    }

    public int getCount() {
        return FEntries.size();
    }

    public byte[] getOID(int Index) {
        return FEntries.get(Index).OID.clone();
    }

    public byte[] getValue(int Index) {
        return FEntries.get(Index).Value.clone();
    }

    /** Appends a triple; a new entry is a group of its own. */
    public void add(byte[] OID, byte[] Value, byte Tag) {
        Entry e = new Entry();
        e.OID = OID == null ? new byte[0] : OID.clone();
        e.Value = Value == null ? new byte[0] : Value.clone();
        e.Tag = Tag & 0xff;
        e.Group = FEntries.size();
        FEntries.add(e);
    }
}
