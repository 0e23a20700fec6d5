package a5;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Persistent settings of the SDK (SharedPreferences "com.prinevia.settings"); values are read back in the type of the default. */
public class SettingsStore {

    private static SharedPreferences prefs() {
        return DefendImpl.context.getSharedPreferences("com.prinevia.settings", Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object dflt) {
        String value = prefs().getString(key, null);
        if (value == null) {
            return dflt;
        }
        if (dflt instanceof Boolean) {
            return Boolean.valueOf(value);
        }
        if (dflt instanceof JSONObject) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                return dflt;
            }
        }
        return value;
    }

    public static Boolean getBoolean(String key, Boolean dflt) {
        return (Boolean) get(key, dflt);
    }

    public static void set(String key, Object value) {
        prefs().edit().putString(key, String.valueOf(value)).apply();
    }

    public static void setBoolean(String key, boolean value) {
        set(key, value);
    }

    /** Sets one field of the JSON object stored under key. */
    public static synchronized void setField(String key, String field, String value) {
        JSONObject object = (JSONObject) get(key, new JSONObject());
        try {
            object.put(field, value);
        } catch (JSONException ignored) {
            // only a null field name
        }
        set(key, object);
    }
}
