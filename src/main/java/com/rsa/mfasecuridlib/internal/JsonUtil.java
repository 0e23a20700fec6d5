package com.rsa.mfasecuridlib.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads a JSON object into the public String and String[] fields of a plain class; members the
 * class lacks are ignored, fields the JSON lacks stay null.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** @return The object, or null when the text is not a JSON object. */
    public static <T> T fromJson(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            T result = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName())) {
                    continue;
                }
                if (field.getType() == String[].class) {
                    JSONArray array = json.getJSONArray(field.getName());
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.getString(i);
                    }
                    field.set(result, values);
                } else {
                    field.set(result, json.get(field.getName()).toString());
                }
            }
            return result;
        } catch (JSONException | ReflectiveOperationException e) {
            return null;
        }
    }
}
