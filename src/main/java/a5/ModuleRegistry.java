package a5;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * In-process topic bus of the SDK. Listeners run on the sender's thread, so a request's reply has
 * been delivered when request() returns. A request that no one listens to is answered with
 * {"status":"no_listeners"}.
 */
public class ModuleRegistry {

    /** Receives the messages of a topic; reply answers a request and drops anything else. */
    public interface Listener {
        void onMessage(String topic, String payload, ZAuxiliary reply) throws JSONException;
    }

    private static final ModuleRegistry INSTANCE = new ModuleRegistry();

    private final Map<String, List<Handle>> listeners = new ConcurrentHashMap<>();

    public static ModuleRegistry getInstance() {
        return INSTANCE;
    }

    public static ModuleRegistry getRegistry() {
        return INSTANCE;
    }

    public Handle register(String topic, Listener listener) {
        Handle handle = new Handle(topic, listener);
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handle);
        return handle;
    }

    public Handle addListener(String topic, Listener listener) {
        return register(topic, listener);
    }

    public void unregister(Handle handle) {
        List<Handle> list = listeners.get(handle.topic);
        if (list != null) {
            list.remove(handle);
        }
    }

    /** Tells every listener of the topic; nothing comes back. */
    public void publish(String topic, String payload) {
        dispatch(topic, payload, null);
    }

    public void send(String topic, String payload) {
        dispatch(topic, payload, null);
    }

    /** Asks the listeners of the topic; their replies reach reply (may be null) before this returns. */
    public void request(String topic, String payload, ZAuxiliary reply) {
        if (!dispatch(topic, payload, reply) && reply != null) {
            deliver(reply, "{\"status\":\"no_listeners\"}");
        }
    }

    private boolean dispatch(String topic, String payload, ZAuxiliary reply) {
        List<Handle> list = listeners.get(topic);
        if (list == null || list.isEmpty()) {
            return false;
        }
        ZAuxiliary channel = reply == null ? message -> { } : message -> deliver(reply, message);
        for (Handle handle : list) {
            try {
                handle.listener.onMessage(topic, payload, channel);
            } catch (JSONException | RuntimeException e) {
                LogUtil.error("listener of " + topic + " failed", e);
            }
        }
        return true;
    }

    private static void deliver(ZAuxiliary reply, String message) {
        try {
            reply.onReply(message);
        } catch (Exception e) {
            LogUtil.error("reply handler failed", e);
        }
    }
}
