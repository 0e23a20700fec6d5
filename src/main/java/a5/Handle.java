package a5;

/** One listener registered on one topic of the bus; pass it to {@link ModuleRegistry#unregister}. */
public final class Handle {
    final String topic;
    final ModuleRegistry.Listener listener;

    Handle(String topic, ModuleRegistry.Listener listener) {
        this.topic = topic;
        this.listener = listener;
    }
}
