/* Stand-in for ObnoRix.Base.TElJsonObject (absent here): a JSON object whose parsing and writing
   are handed to Gson. Nested objects and arrays are shared, not copied, so a child filled after it
   was attached is written with its parent. */
package ObnoRix.Base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.freepascal.rtl.TObject;

public class TElJsonObject extends TObject {
    JsonObject FObject;

    public TElJsonObject() {
        FObject = new JsonObject();
    }

    TElJsonObject(JsonObject Value) {
        FObject = Value;
    }

    /** Parses Value, which must be a JSON object. */
    public void setText(String Value) {
        try {
            FObject = JsonParser.parseString(Value).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new EObnoRixError("Invalid JSON object", e);
        }
    }

    public String getText() {
        return FObject.toString();
    }

    /** Object values are left to getValueIfExists; a missing or non-text value raises. */
    public String getStringValue(String Name) {
        JsonElement v = FObject.get(Name);
        if (v == null || !v.isJsonPrimitive()) {
            throw new EObnoRixError("JSON value '" + Name + "' is missing or not a string");
        }
        return v.getAsString();
    }

    public String getStringValue(String Name, String Default) {
        JsonElement v = FObject.get(Name);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : Default;
    }

    public void setStringValue(String Name, String Value) {
        FObject.addProperty(Name, Value);
    }

    public long getIntegerValue(String Name, long Default) {
        JsonElement v = FObject.get(Name);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsLong() : Default;
    }

    public void setIntegerValue(String Name, long Value) {
        FObject.addProperty(Name, Value);
    }

    /** The value of any kind, or null when Name is absent. */
    public Object getValueIfExists(String Name) {
        return FObject.get(Name);
    }

    public TElJsonObject getObjectIfExists(String Name) {
        JsonElement v = FObject.get(Name);
        return v != null && v.isJsonObject() ? new TElJsonObject(v.getAsJsonObject()) : null;
    }

    public void setObject(String Name, TElJsonObject Value) {
        FObject.add(Name, Value.FObject);
    }

    public TElJsonArray getArrayIfExists(String Name) {
        JsonElement v = FObject.get(Name);
        return v != null && v.isJsonArray() ? new TElJsonArray(v.getAsJsonArray()) : null;
    }

    public void setArray(String Name, TElJsonArray Value) {
        FObject.add(Name, Value.FArray);
    }
}
