package a5;

import org.json.JSONException;

/** Reply channel of the bus: answers a request, or receives the answer to one. */
public interface ZAuxiliary {
    void onReply(String message) throws JSONException;
}
