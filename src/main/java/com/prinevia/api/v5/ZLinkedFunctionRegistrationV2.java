/*
 * Lists the linked-function registrations kept in the settings store as one JSON object. Each key
 * becomes a registration name, and the key's value becomes its text.
 */
package com.prinevia.api.v5;

import a5.SettingsStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** A linked function registered on this device; the tenant's policy lists them under "com.prinevia.linked_functions". */
public class ZLinkedFunctionRegistrationV2 {
    private final String name;
    private final String registration;

    private ZLinkedFunctionRegistrationV2(String name, String registration) {
        this.name = name;
        this.registration = registration;
    }

    public static List<ZLinkedFunctionRegistrationV2> getAll() {
        // When nothing is stored under the key, the empty default makes getAll return an empty
        // list.
        JSONObject stored = (JSONObject) SettingsStore.get("com.prinevia.linked_functions", new JSONObject());
        List<ZLinkedFunctionRegistrationV2> all = new ArrayList<>();
        for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
            String name = names.next();
            // optString turns a non-string value into text, so a stored {"f":"r"} yields an entry
            // printing "f: r".
            all.add(new ZLinkedFunctionRegistrationV2(name, stored.optString(name)));
        }
        return all;
    }

    @Override
    public String toString() {
        return name + ": " + registration;
    }
}
