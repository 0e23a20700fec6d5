package a5;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helper of the SDK: a JSONObject with chained setters and typed, defaulted reads. */
public class JsonWrapper {
    public final JSONObject json;

    public JsonWrapper() {
        this(new JSONObject());
    }

    private JsonWrapper(JSONObject json) {
        this.json = json;
    }

    /** Never throws: null or text that is no JSON object gives an empty object. */
    public static JsonWrapper parse(String text) {
        if (text != null) {
            try {
                return new JsonWrapper(new JSONObject(text));
            } catch (JSONException ignored) {
            }
        }
        return new JsonWrapper();
    }

    /** The value of key converted to the type of dflt (a number read for a Double default comes back as Double), else dflt. */
    public static Object get(JSONObject object, String key, Object dflt) {
        if (object == null || object.isNull(key)) {
            return dflt;
        }
        if (dflt instanceof Double) {
            return object.optDouble(key, (Double) dflt);
        }
        if (dflt instanceof String) {
            return object.optString(key, (String) dflt);
        }
        Object value = object.opt(key);
        return dflt == null || dflt.getClass().isInstance(value) ? value : dflt;
    }

    public static String optString(JSONObject object, String key, String dflt) {
        return (String) get(object, key, dflt);
    }

    public JsonWrapper put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // only a null key or a non-finite number, which callers do not pass
        }
        return this;
    }

    public JsonWrapper putString(String key, String value) {
        return put(key, value);
    }

    public JsonWrapper putBoolean(String key, boolean value) {
        return put(key, value);
    }
}
