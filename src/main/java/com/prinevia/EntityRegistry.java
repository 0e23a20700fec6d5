package com.prinevia;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The entity classes stored in the detection database, with their tables. */
public class EntityRegistry {
    private final Map<Class<?>, EntityTable> tables = new LinkedHashMap<>();

    void register(Class<?> type) {
        tables.put(type, new EntityTable(type));
    }

    public EntityTable getTable(Class<?> type) {
        return tables.get(type);
    }

    Collection<EntityTable> tables() {
        return tables.values();
    }
}
