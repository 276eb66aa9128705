/* Stand-in for ObnoRix.Base.TElRelativeDistinguishedName (absent here): an X.501 Name as a list
   of (OID, value, string tag, group) entries; entries of one group form one multi-valued RDN.
   Reads and writes the Name SEQUENCE OF SET OF AttributeTypeAndValue through the tag classes.
   The library's TElCPParameters is this same type under a second name (its code casts freely
   between the two), so TElCPParameters derives from this class. */
package ObnoRix.Base;

public class TElRelativeDistinguishedName extends org.freepascal.rtl.TObject {
    /** One triple; Group is used by the distinguished name for multi-valued RDNs. */
    protected static final class Entry {
        byte[] OID = new byte[0];
        byte[] Value = new byte[0];
        int Tag;
        int Group;
    }

    protected final java.util.ArrayList<Entry> FEntries = new java.util.ArrayList<>();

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

    public TElRelativeDistinguishedName() {
    }

    public void clear() {
        FEntries.clear();
    }

    /** Grows (with empty entries, each its own group) or cuts the list to Value entries. */
    public void setCount(int Value) {
        while (FEntries.size() > Math.max(0, Value)) {
            FEntries.remove(FEntries.size() - 1);
        }
        while (FEntries.size() < Value) {
            Entry e = new Entry();
            e.Group = FEntries.size();
            FEntries.add(e);
        }
    }

    public void setOID(int Index, byte[] Value) {
        FEntries.get(Index).OID = Value == null ? new byte[0] : Value.clone();
    }

    public void setValue(int Index, byte[] Value) {
        FEntries.get(Index).Value = Value == null ? new byte[0] : Value.clone();
    }

    /** The identifier octet of the value's string type; 0 when none was chosen. */
    public int getTag(int Index) {
        return FEntries.get(Index).Tag;
    }

    public void setTag(int Index, byte Value) {
        FEntries.get(Index).Tag = Value & 0xff;
    }

    public int getGroup(int Index) {
        return FEntries.get(Index).Group;
    }

    public void setGroup(int Index, int Value) {
        FEntries.get(Index).Group = Value;
    }

    public void assign(TElRelativeDistinguishedName Source) {
        FEntries.clear();
        if (Source == null) {
            return;
        }
        for (Entry s : Source.FEntries) {
            Entry e = new Entry();
            e.OID = s.OID.clone();
            e.Value = s.Value.clone();
            e.Tag = s.Tag;
            e.Group = s.Group;
            FEntries.add(e);
        }
    }

    /** Writes the Name into Tag: a SEQUENCE with one SET per run of entries of the same group.
        A value without a tag is written as PrintableString when its characters allow it, else as
        UTF8String. */
    public boolean saveToTag(TElASN1ConstrainedTag Tag) {
        Tag.FFields.clear();
        Tag.setTagId((byte) 0x30);
        TElASN1ConstrainedTag set = null;
        for (int i = 0; i < FEntries.size(); i++) {
            Entry e = FEntries.get(i);
            if (set == null || e.Group != FEntries.get(i - 1).Group) {
                set = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
                set.setTagId((byte) 0x31);
            }
            TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) set.getField(set.addField(true));
            seq.setTagId((byte) 0x30);
            TElASN1SimpleTag oid = (TElASN1SimpleTag) seq.getField(seq.addField(false));
            oid.setTagId((byte) 0x06);
            oid.setContent(e.OID);
            TElASN1SimpleTag val = (TElASN1SimpleTag) seq.getField(seq.addField(false));
            val.setTagId((byte) (e.Tag != 0 ? e.Tag : isPrintable(e.Value) ? 0x13 : 0x0C));
            val.setContent(e.Value);
        }
        return true;
    }

    private static boolean isPrintable(byte[] v) {
        for (byte b : v) {
            char c = (char) (b & 0xff);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || " '()+,-./:=?".indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Reads a Name from Tag (a SEQUENCE OF SET OF SEQUENCE {OID, value}; with
        IgnoreTopSequence the tag's own type is not checked). Each SET becomes one group. The
        value keeps its content octets and its tag. False when the structure does not fit. */
    public boolean loadFromTag(TElASN1ConstrainedTag Tag, boolean IgnoreTopSequence) {
        FEntries.clear();
        if (Tag == null || (!IgnoreTopSequence && !Tag.checkType((byte) 0x30, true))) {
            return false;
        }
        for (int i = 0; i < Tag.getCount(); i++) {
            TElASN1CustomTag s = Tag.getField(i);
            if (!s.checkType((byte) 0x31, true)) {
                return false;
            }
            TElASN1ConstrainedTag set = (TElASN1ConstrainedTag) s;
            for (int j = 0; j < set.getCount(); j++) {
                TElASN1CustomTag q = set.getField(j);
                if (!q.checkType((byte) 0x30, true)) {
                    return false;
                }
                TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) q;
                if (seq.getCount() != 2 || !seq.getField(0).checkType((byte) 0x06, false)) {
                    return false;
                }
                TElASN1CustomTag v = seq.getField(1);
                Entry e = new Entry();
                e.OID = ((TElASN1SimpleTag) seq.getField(0)).getContent();
                e.Value = v.encodeContent().clone();
                e.Tag = v.getTagId() & 0xff;
                e.Group = i;
                FEntries.add(e);
            }
        }
        return true;
    }

    /** The value of the first entry with this OID, or an empty array. */
    public byte[] getFirstValueByOID(byte[] OID) {
        for (Entry e : FEntries) {
            if (java.util.Arrays.equals(e.OID, OID == null ? new byte[0] : OID)) {
                return e.Value.clone();
            }
        }
        return new byte[0];
    }

    /** Appends copies of all entries to Dest. */
    public void copyTo(TElRelativeDistinguishedName Dest) {
        for (int i = 0; i < getCount(); i++) {
            Dest.add(getOID(i), getValue(i), (byte) getTag(i));
        }
    }
}
