/*
 * Checks the topic bus through its shared singleton: a request nobody answers, a reply that comes
 * back synchronously, a publish that reaches a listener past one that throws, and a reply handler
 * that throws. The singleton outlives each test, so every test uses its own topic and unregisters
 * its handles, in finally wherever an assertion could fail first.
 */
package a5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleRegistryTest {
    private final ModuleRegistry bus = ModuleRegistry.getInstance();

    @Test
    public void requestNobodyListensToIsAnsweredNoListeners() {
        AtomicReference<String> reply = new AtomicReference<>();
        bus.request("test.nobody", "{}", reply::set);
        // With no listener on the topic, the callback is still called before request returns, and
        // it gets a no_listeners status JSON.
        assertEquals("{\"status\":\"no_listeners\"}", reply.get());
    }

    @Test
    public void replyArrivesBeforeRequestReturns() {
        Handle handle = bus.register("test.echo", (topic, payload, reply) -> reply.onReply(topic + ":" + payload));
        try {
            AtomicReference<String> reply = new AtomicReference<>();
            bus.request("test.echo", "ping", reply::set);
            assertEquals("test.echo:ping", reply.get());
        } finally {
            bus.unregister(handle);
        }
    }

    @Test
    public void publishReachesEveryListenerPastAFailingOneUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        // The lambda may throw the checked JSONException only because the listener's method
        // declares it.
        Handle failing = bus.addListener("test.event", (t, p, r) -> { throw new JSONException("bad payload"); });
        Handle listening = bus.addListener("test.event", (t, p, r) -> heard.add(p));
        bus.publish("test.event", "one");
        bus.unregister(listening);
        bus.send("test.event", "two");
        bus.unregister(failing);
        // Only "one" is heard. The throwing listener did not stop the second one from hearing the
        // publish, and once unregistered that listener hears nothing sent later.
        assertEquals(List.of("one"), heard);
    }

    @Test
    public void failingReplyHandlerStaysWithTheBus() {
        Handle handle = bus.register("test.reply", (t, p, r) -> r.onReply("not json"));
        try {
            List<String> calls = new ArrayList<>();
            bus.request("test.reply", "{}", reply -> {
                calls.add(reply);
                throw new JSONException("cannot parse " + reply);
            });
            // Reaching this line shows that request returned without passing on the handler's
            // JSONException.
            assertTrue(calls.contains("not json"));
        } finally {
            bus.unregister(handle);
        }
    }
}
