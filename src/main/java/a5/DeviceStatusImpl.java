package a5;

import com.prinevia.api.v5.ZDeviceStatus;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** A tenant's device status: the fields of the previous status, overwritten by those of the new payload. */
public class DeviceStatusImpl implements ZDeviceStatus {
    public final JSONObject status = new JSONObject();

    public DeviceStatusImpl(JSONObject update, DeviceStatusImpl previous) {
        try {
            if (previous != null) {
                copy(previous.status);
            }
            copy(update);
        } catch (JSONException ignored) {
            // keys of a JSONObject are never null
        }
    }

    private void copy(JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            status.put(key, from.get(key));
        }
    }

    @Override
    public String toString() {
        return status.toString();
    }
}
