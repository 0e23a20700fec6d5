package a5;

/** The type under which the bus is handed out by {@link ModuleRegistry#get()}. */
public interface Registry {
}
