/* Stand-in for ObnoRix.Base.TElJsonArray (absent here): a JSON array handed to Gson; see
   TElJsonObject. */
package ObnoRix.Base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.freepascal.rtl.TObject;

public class TElJsonArray extends TObject {
    final JsonArray FArray;

    public TElJsonArray() {
        FArray = new JsonArray();
    }

    TElJsonArray(JsonArray Value) {
        FArray = Value;
    }

    /** An array of the list's strings. */
    public TElJsonArray(TElStringList Values) {
        this();
        for (String s : Values.FItems) {
            FArray.add(s);
        }
    }

    public int getLength() {
        return FArray.size();
    }

    public String getStringValue(int Index, String Default) {
        JsonElement v = FArray.get(Index);
        return v.isJsonPrimitive() ? v.getAsString() : Default;
    }

    public TElJsonObject getObjectIfExists(int Index) {
        JsonElement v = FArray.get(Index);
        return v.isJsonObject() ? new TElJsonObject(v.getAsJsonObject()) : null;
    }

    public void append(TElJsonObject Value) {
        FArray.add(Value.FObject);
    }
}
