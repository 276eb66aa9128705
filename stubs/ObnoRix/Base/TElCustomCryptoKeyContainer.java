/* Stand-in for the base library's key container (ObnoRix.Base, absent here): objects (value and
   properties) kept in memory under string ids. */
package ObnoRix.Base;

import java.util.LinkedHashMap;
import java.util.Map;

public class TElCustomCryptoKeyContainer extends TSBBaseObject {
    protected static final class StoredObject {
        byte[] Value;
        TElCPParameters Properties = new TElCPParameters();
    }

    protected final Map<String, StoredObject> FObjects = new LinkedHashMap<>();
    protected int FLastID;
    protected TElCustomCryptoProvider FCryptoProvider;

    public TElCustomCryptoKeyContainer() {
    }

    /** A container of keys and objects held by a provider (PKCS#11 token, smart card). */
    public TElCustomCryptoKeyContainer(TElCustomCryptoProvider CryptoProvider) {
        FCryptoProvider = CryptoProvider;
    }

    public TElCustomCryptoKey acquireKey(String Handle, TElCPParameters Params) {
        throw TElCustomCryptoKey.unsupported();
    }

    public TElCustomCryptoObject acquireObject(String Handle, TElCPParameters Params) {
        throw TElCustomCryptoKey.unsupported();
    }

    /** Stores Size bytes of Value at Index with a copy of Pars; returns the new object's id. */
    public String addObject(byte[] ObjType, byte[] Value, int Index, int Size, TElCPParameters Pars) {
        StoredObject o = new StoredObject();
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
}
