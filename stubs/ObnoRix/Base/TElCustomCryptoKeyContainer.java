/* Stand-in for the base library's key container (ObnoRix.Base, absent here): objects (type, value,
   properties) kept in memory under string ids. */
package ObnoRix.Base;

import java.util.LinkedHashMap;
import java.util.Map;

public class TElCustomCryptoKeyContainer extends TSBBaseObject {
    protected static final class StoredObject {
        byte[] ObjType;
        byte[] Value;
        TElCPParameters Properties = new TElCPParameters();
    }

    protected final Map<String, StoredObject> FObjects = new LinkedHashMap<>();
    protected int FLastID;

    /** Stores Size bytes of Value at Index with a copy of Pars; returns the new object's id. */
    public String addObject(byte[] ObjType, byte[] Value, int Index, int Size, TElCPParameters Pars) {
        StoredObject o = new StoredObject();
        o.ObjType = ObjType == null ? new byte[0] : ObjType.clone();
        o.Value = java.util.Arrays.copyOfRange(Value == null ? new byte[0] : Value, Index, Index + Size);
        if (Pars != null) {
            for (int i = 0; i < Pars.getCount(); i++) {
                o.Properties.add(Pars.getOID(i), Pars.getValue(i), (byte) 0);
            }
        }
        String id = Integer.toString(++FLastID);
        FObjects.put(id, o);
        return id;
    }

    /** The value stored under ObjectID, or null. */
    public byte[] getObjectValue(String ObjectID) {
        StoredObject o = FObjects.get(ObjectID);
        return o == null ? null : o.Value.clone();
    }

    public byte[] getObjectType(String ObjectID) {
        StoredObject o = FObjects.get(ObjectID);
        return o == null ? null : o.ObjType.clone();
    }

    /** The value of property Name of the object, or null. */
    public byte[] getObjectProperty(String ObjectID, byte[] Name) {
        StoredObject o = FObjects.get(ObjectID);
        if (o != null) {
            for (int i = 0; i < o.Properties.getCount(); i++) {
                if (java.util.Arrays.equals(o.Properties.getOID(i), Name)) {
                    return o.Properties.getValue(i);
                }
            }
        }
        return null;
    }
}
